/*
 * Flattens one CorrespondenciaReferencia link into a serializable value object holding the
 * company, a correspondence id, its subject, document class, receipt date and a caller-given
 * level. The constructor picks which end of the link to describe by comparing it with the
 * correspondence id the caller passes in. The inner comparator orders these objects by receipt
 * date, newest first.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Comparator;

/**
 * Representação de objeto VO para {@link CorrespondenciaReferencia}.
 */
public class CorrespondenciaReferenciaVO implements Serializable {

	/** Atributo {@value} */
	private static final long serialVersionUID = 427813134130721309L;

	private Integer idEmpresa;
	private Integer idCorrespondencia;
	private String assunto;
	private String classeDocumento;
	private Integer nivel;
	private LocalDate datRecebimento;

	/**
	 * Construtores.
	 */

	public CorrespondenciaReferenciaVO() {
	}

	/**
	 * With a null base every field stays null, nivel included; otherwise
	 * base.getIdCorrespReferencia() must be non-null, since equals is called on it.
	 */
	public CorrespondenciaReferenciaVO(Integer idCorrespondencia, CorrespondenciaReferencia base, Integer nivel) {
		this();

		if (base != null) {
			this.nivel = nivel;

			this.idEmpresa = base.getId().getIdEmpresa();

			// Describes the other end of the link: for a caller id of 10 and an
			// idCorrespReferencia of 25, the object gets id 25 and the referenced correspondence's
			// data, while an idCorrespReferencia of 10 makes it take base's own correspondence id
			// instead.
			if (!base.getIdCorrespReferencia().equals(idCorrespondencia)) {
				this.idCorrespondencia = base.getIdCorrespReferencia();
				// When the related entity is null, only idEmpresa, idCorrespondencia and nivel are
				// set; when it is present, its tipoCorrespondencia must be non-null.
				if (base.getReferencia() != null) {
					this.assunto = base.getReferencia().getAssunto();
					this.classeDocumento = base.getReferencia().getTipoCorrespondencia().getClasse();
					this.datRecebimento = base.getReferencia().getDatRecebimento();
				}
			} else {
				this.idCorrespondencia = base.getId().getIdCorrespondencia();
				if (base.getCorrespondencia() != null) {
					this.assunto = base.getCorrespondencia().getAssunto();
					this.classeDocumento = base.getCorrespondencia().getTipoCorrespondencia().getClasse();
					this.datRecebimento = base.getCorrespondencia().getDatRecebimento();
				}
			}
		}
	}

	/**
	 * Métodos Getters e Setters.
	 */

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdCorrespondencia() {
		return idCorrespondencia;
	}

	public void setIdCorrespondencia(Integer idCorrespondencia) {
		this.idCorrespondencia = idCorrespondencia;
	}

	public String getAssunto() {
		return assunto;
	}

	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	public String getClasseDocumento() {
		return classeDocumento;
	}

	public void setClasseDocumento(String classeDocumento) {
		this.classeDocumento = classeDocumento;
	}

	public Integer getNivel() {
		return nivel;
	}

	public void setNivel(Integer nivel) {
		this.nivel = nivel;
	}

	public LocalDate getDatRecebimento() {
		return datRecebimento;
	}

	public void setDatRecebimento(LocalDate datRecebimento) {
		this.datRecebimento = datRecebimento;
	}

	/**
	 * Métodos sobrescritos.
	 */

	@Override
	public String toString() {
		// datRecebimento is not part of this text.
		return "CorrespondenciaReferenciaVO [idEmpresa=" + idEmpresa + ", idCorrespondencia=" + idCorrespondencia
				+ ", assunto=" + assunto + ", classeDocumento=" + classeDocumento + ", nivel=" + nivel + "]";
	}

	/**
	 * Classe de comparação.
	 */

	public final class CorrespondenciaReferenciaComparator implements Comparator<CorrespondenciaReferenciaVO> {
		/**
		 * Inner class, so an instance is built from an existing VO. Null items compare as equal,
		 * leaving their order to the sort; items with a null date come after dated ones.
		 */
		@Override
		public int compare(CorrespondenciaReferenciaVO obj, CorrespondenciaReferenciaVO other) {
			if (obj == null)
				return 0;

			if (other == null)
				return 0;

			// Ordem decrescente pela data de recebimento
			if ((obj.getDatRecebimento() != null) && (other.getDatRecebimento() != null)) {
				// Negating compareTo reverses the natural order, so the later date gives a
				// negative result and sorts first.
				int iCmp = obj.getDatRecebimento().compareTo(other.getDatRecebimento()) * -1;
				return iCmp;
			}

			// Only obj has a date, so it goes before other.
			if (obj.getDatRecebimento() != null)
				return -1;

			if (other.getDatRecebimento() != null)
				return 1;

			return 0;
		}
	}

}
