/*
 * Maps one row of pleito_revisao through JPA: a revision of a pleito identified by the composite
 * key in RevisaoPleitoPK, with its date, description, type and external flags, audit columns and
 * an optional tariff revision. The tariff revision appears twice: as a writable id and as a
 * read-only association joined on the company and tariff-revision columns. Writes therefore go
 * through the id, while reads may use either one. The externo character is also exposed as a
 * Boolean through a pair of converting accessors. Equality and hashing compare every scalar column
 * but not the association.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
@Table(name = "pleito_revisao")
public class RevisaoPleito implements Serializable {

	private static final long serialVersionUID = 3752515929941204271L;

	public static Integer REVISAO_INICIAL = 0;

	/**
	 * Created up front so that getId() on a new instance is not null and callers can fill the key
	 * parts in place before persisting. This holds until setId replaces it.
	 */
	@EmbeddedId
	private RevisaoPleitoPK id = new RevisaoPleitoPK();

	@Column(name = "dat_revisao", nullable = false)
	private LocalDate datRevisao;

	/**
	 * Limited to 40 characters in the column definition, but nothing in this class checks the
	 * length.
	 */
	@Column(name = "des_revisao", length = 40, nullable = false)
	private String descricao;

	/**
	 * Passed through unchanged. Unlike externo, no code here gives any meaning to its characters.
	 */
	@Column(name = "ind_tipo_revisao")
	private Character tipoRevisao;

	@Column(name = "ind_externo")
	private Character externo;

	/**
	 * This is the writable mapping of oid_revisao_tarifaria. The association below maps the same
	 * column read-only, so changing the link means setting this id, and setting revisaoTarifaria
	 * alone writes nothing.
	 */
	@Column(name = "oid_revisao_tarifaria")
	private Integer idRevisaoTarifaria;

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Joins on oid_empresa, which the embedded key also maps, and on oid_revisao_tarifaria. Both
	 * joins are insertable=false and updatable=false, so this field is only ever read from the
	 * database.
	 */
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			   	   @JoinColumn(name = "oid_revisao_tarifaria", referencedColumnName = "oid_revisao", insertable = false, updatable = false) })
	private RevisaoTarifaria revisaoTarifaria;

	public RevisaoPleito() {
		super();
	}

	public RevisaoPleitoPK getId() {
		return id;
	}

	public void setId(RevisaoPleitoPK id) {
		this.id = id;
	}

	public LocalDate getDatRevisao() {
		return datRevisao;
	}

	public void setDatRevisao(LocalDate datRevisao) {
		this.datRevisao = datRevisao;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Character getTipoRevisao() {
		return tipoRevisao;
	}

	public void setTipoRevisao(Character tipoRevisao) {
		this.tipoRevisao = tipoRevisao;
	}

	public Character getExterno() {
		return externo;
	}

	public void setExterno(Character externo) {
		this.externo = externo;
	}

	/**
	 * Returns the raw character as a one-letter string, or null when unset, without translating
	 * it.
	 */
	public String getExternoDesc() {
		if (externo != null) {
			return externo.toString();
		}
		return null;
	}
	
	/**
	 * Works the same way as getExternoDesc: the raw character as a string, or null.
	 */
	public String getTipoRevisaoDesc() {
		if (tipoRevisao != null) {
			return tipoRevisao.toString();
		}
		return null;
	}
	
	/**
	 * Only 'S' yields true. 'N', any other character and null all yield false, so an unset flag
	 * reads as false.
	 */
	public Boolean getExternoBool() {
		
		return (externo != null && externo.equals('S'));
	}
	
	/**
	 * Normalises the value to 'S' or 'N', so the field is never null afterwards. Example:
	 * setExternoBool(null) stores 'N', after which getExternoBool() returns false and getExterno()
	 * returns 'N'.
	 */
	public void setExternoBool(Boolean externo) {
		
		if (externo != null && externo == true) {
			this.externo = 'S';
		} else {
			this.externo = 'N';
		}
	}

	public Integer getIdRevisaoTarifaria() {
		return idRevisaoTarifaria;
	}

	public void setIdRevisaoTarifaria(Integer idRevisaoTarifaria) {
		this.idRevisaoTarifaria = idRevisaoTarifaria;
	}

	public LocalDateTime getDatHorCadastro() {
		return datHorCadastro;
	}

	public void setDatHorCadastro(LocalDateTime datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	public Integer getIdUsuarioIns() {
		return idUsuarioIns;
	}

	public void setIdUsuarioIns(Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	public LocalDateTime getDatHorAlteracao() {
		return datHorAlteracao;
	}

	public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {
		this.datHorAlteracao = datHorAlteracao;
	}

	public Integer getIdUsuarioUpd() {
		return idUsuarioUpd;
	}

	public void setIdUsuarioUpd(Integer idUsuarioUpd) {
		this.idUsuarioUpd = idUsuarioUpd;
	}
	
	public RevisaoTarifaria getRevisaoTarifaria() {
		return revisaoTarifaria;
	}

	public void setRevisaoTarifaria(RevisaoTarifaria revisaoTarifaria) {
		this.revisaoTarifaria = revisaoTarifaria;
	}

	/**
	 * Folds each scalar column, key included, into the result with multiplier 31, and leaves
	 * revisaoTarifaria out, so hashing never reads the association. Because the audit fields take
	 * part, setting any of them changes the hash. An instance should therefore not be changed
	 * while it sits in a hash-based set or serves as a map key.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((datRevisao == null) ? 0 : datRevisao.hashCode());
		result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result + ((externo == null) ? 0 : externo.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idRevisaoTarifaria == null) ? 0 : idRevisaoTarifaria.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((tipoRevisao == null) ? 0 : tipoRevisao.hashCode());
		return result;
	}

	/**
	 * Compares the same ten fields as hashCode, and a null field equals only a null. The exact
	 * class must match, so an instance of a subclass never equals one of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RevisaoPleito other = (RevisaoPleito) obj;
		if (datHorAlteracao == null) {
			if (other.datHorAlteracao != null)
				return false;
		} else if (!datHorAlteracao.equals(other.datHorAlteracao))
			return false;
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null)
				return false;
		} else if (!datHorCadastro.equals(other.datHorCadastro))
			return false;
		if (datRevisao == null) {
			if (other.datRevisao != null)
				return false;
		} else if (!datRevisao.equals(other.datRevisao))
			return false;
		if (descricao == null) {
			if (other.descricao != null)
				return false;
		} else if (!descricao.equals(other.descricao))
			return false;
		if (externo == null) {
			if (other.externo != null)
				return false;
		} else if (!externo.equals(other.externo))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idRevisaoTarifaria == null) {
			if (other.idRevisaoTarifaria != null)
				return false;
		} else if (!idRevisaoTarifaria.equals(other.idRevisaoTarifaria))
			return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null)
				return false;
		} else if (!idUsuarioIns.equals(other.idUsuarioIns))
			return false;
		if (idUsuarioUpd == null) {
			if (other.idUsuarioUpd != null)
				return false;
		} else if (!idUsuarioUpd.equals(other.idUsuarioUpd))
			return false;
		if (tipoRevisao == null) {
			if (other.tipoRevisao != null)
				return false;
		} else if (!tipoRevisao.equals(other.tipoRevisao))
			return false;
		return true;
	}

	/**
	 * Leaves out the revisaoTarifaria association and prints only idRevisaoTarifaria.
	 */
	@Override
	public String toString() {
		return "RevisaoPleito [id=" + id + ", datRevisao=" + datRevisao + ", descricao=" + descricao + ", tipoRevisao="
				+ tipoRevisao + ", externo=" + externo + ", idRevisaoTarifaria=" + idRevisaoTarifaria
				+ ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao="
				+ datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}

}
