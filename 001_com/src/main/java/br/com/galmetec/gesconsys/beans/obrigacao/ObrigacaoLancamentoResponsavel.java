/*
 * Maps one row of obrigacao_lcto_responsavel, linking a Usuario (through oid_responsavel) to an
 * ObrigacaoLancamento. Each row also holds an order, a status, an optional prazo, an optional
 * Anexo, and approval and rejection timestamps and user ids. The row is keyed by the embedded
 * four-part key, and the first three parts of that key also link the row to its
 * ObrigacaoLancamento. The Usuario, ObrigacaoLancamento and Anexo associations are lazy, read-only
 * views over columns that are written through the plain Integer fields and the key. To change a
 * link, set idResponsavel, idAnexo or the key, not the association objects.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table( name = "obrigacao_lcto_responsavel" )
public class ObrigacaoLancamentoResponsavel implements Serializable {

	private static final long serialVersionUID = 5138615023397242553L;
	
	/**
	 * Starts as an empty key rather than null, so a new instance can have its parts filled through
	 * getId() and the key's setters before it is persisted.
	 */
	@EmbeddedId
	private ObrigacaoLancamentoResponsavelPK id = new ObrigacaoLancamentoResponsavelPK();

	@Column( name = "nro_ordem", nullable = false )
	private Integer ordem;
	
	@Column( name = "ind_status", nullable = false )
	private Integer status;
	
	/**
	 * This is the writable copy of oid_responsavel. The responsavel association below maps the
	 * same column read-only, so this field is what gets inserted and updated.
	 */
	@Column( name = "oid_responsavel", nullable = false )
	private Integer idResponsavel;
	
	@Column( name = "nro_prazo" )
	private Integer prazo;
	
	/**
	 * This is likewise the writable source of oid_anexo, which the anexo association reads
	 * together with oid_empresa.
	 */
	@Column( name = "oid_anexo" )
	private Integer idAnexo;
	
	/**
	 * The column is declared 200 characters long, so callers must keep the text within that
	 * length.
	 */
	@Column( name = "des_reprovacao", length = 200 )
	private String reprovacao;

	/**
	 * Approval and rejection each have their own nullable timestamp and user-id columns, and the
	 * setters change them independently of each other.
	 */
	@Column( name = "dat_hor_aprovacao" )
	private LocalDateTime datHorAprovacao;
	
	@Column( name = "dat_hor_reprovacao" )
	private LocalDateTime datHorReprovacao;
	
	@Column( name = "oid_usuario_aprovacao" )
	private Integer idUsuarioAprovacao;
	
	@Column( name = "oid_usuario_reprovacao" )
	private Integer idUsuarioReprovacao;
	
	/**
	 * A lazy, read-only view of the Usuario whose oid_usuario equals oid_responsavel.
	 * setResponsavel changes only the in-memory reference, not the stored column.
	 */
	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumn( name = "oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false )
	private Usuario responsavel;
	
	/**
	 * Joins on oid_empresa, oid_obrigacao and seq_lancamento, the same columns held in the
	 * embedded key, so the key fixes the parent entry. Marking them non-insertable and
	 * non-updatable leaves the key as the only writer of those columns.
	 */
	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumns({
		@JoinColumn( name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false ),
		@JoinColumn( name = "oid_obrigacao", referencedColumnName = "oid_obrigacao", insertable = false, updatable = false ),
		@JoinColumn( name = "seq_lancamento", referencedColumnName = "seq_lancamento", insertable = false, updatable = false )
	})
	private ObrigacaoLancamento obrigacao;
	
	/**
	 * The composite join shares oid_empresa with the key and oid_anexo with idAnexo. Both are
	 * read-only here, so the attachment follows whatever those fields hold.
	 */
	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumns({
		@JoinColumn( name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false ),
		@JoinColumn( name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false )
	})
	private Anexo anexo;

	public ObrigacaoLancamentoResponsavelPK getId() {
		return id;
	}

	public void setId(ObrigacaoLancamentoResponsavelPK id) {
		this.id = id;
	}

	public Integer getOrdem() {
		return ordem;
	}

	public void setOrdem(Integer ordem) {
		this.ordem = ordem;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getIdResponsavel() {
		return idResponsavel;
	}

	public void setIdResponsavel(Integer idResponsavel) {
		this.idResponsavel = idResponsavel;
	}

	public Integer getPrazo() {
		return prazo;
	}

	public void setPrazo(Integer prazo) {
		this.prazo = prazo;
	}

	public String getReprovacao() {
		return reprovacao;
	}

	public void setReprovacao(String reprovacao) {
		this.reprovacao = reprovacao;
	}

	public LocalDateTime getDatHorAprovacao() {
		return datHorAprovacao;
	}

	public void setDatHorAprovacao(LocalDateTime datHorAprovacao) {
		this.datHorAprovacao = datHorAprovacao;
	}

	public LocalDateTime getDatHorReprovacao() {
		return datHorReprovacao;
	}

	public void setDatHorReprovacao(LocalDateTime datHorReprovacao) {
		this.datHorReprovacao = datHorReprovacao;
	}

	public Integer getIdUsuarioAprovacao() {
		return idUsuarioAprovacao;
	}

	public void setIdUsuarioAprovacao(Integer idUsuarioAprovacao) {
		this.idUsuarioAprovacao = idUsuarioAprovacao;
	}

	public Integer getIdUsuarioReprovacao() {
		return idUsuarioReprovacao;
	}

	public void setIdUsuarioReprovacao(Integer idUsuarioReprovacao) {
		this.idUsuarioReprovacao = idUsuarioReprovacao;
	}

	public Usuario getResponsavel() {
		return responsavel;
	}

	public void setResponsavel(Usuario responsavel) {
		this.responsavel = responsavel;
	}

	public ObrigacaoLancamento getObrigacao() {
		return obrigacao;
	}

	public void setObrigacao(ObrigacaoLancamento obrigacao) {
		this.obrigacao = obrigacao;
	}

	public Integer getIdAnexo() {
		return idAnexo;
	}

	public void setIdAnexo(Integer idAnexo) {
		this.idAnexo = idAnexo;
	}

	public Anexo getAnexo() {
		return anexo;
	}

	public void setAnexo(Anexo anexo) {
		this.anexo = anexo;
	}

	/**
	 * Folds the key and the scalar columns with multiplier 31, using 0 for each null. None of the
	 * three associations is read, so hashing never touches the lazy relations.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAprovacao == null) ? 0 : datHorAprovacao.hashCode());
		result = prime * result + ((datHorReprovacao == null) ? 0 : datHorReprovacao.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idResponsavel == null) ? 0 : idResponsavel.hashCode());
		result = prime * result + ((idUsuarioAprovacao == null) ? 0 : idUsuarioAprovacao.hashCode());
		result = prime * result + ((idUsuarioReprovacao == null) ? 0 : idUsuarioReprovacao.hashCode());
		result = prime * result + ((ordem == null) ? 0 : ordem.hashCode());
		result = prime * result + ((prazo == null) ? 0 : prazo.hashCode());
		result = prime * result + ((reprovacao == null) ? 0 : reprovacao.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((idAnexo == null) ? 0 : idAnexo.hashCode());
		return result;
	}

	/**
	 * Compares field by field over the same eleven values as hashCode, with two nulls counting as
	 * equal. Two rows with the same key but a different status or date are therefore unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses an exact class comparison, so an instance is never equal to an instance of a
		// subclass.
		if (getClass() != obj.getClass())
			return false;
		ObrigacaoLancamentoResponsavel other = (ObrigacaoLancamentoResponsavel) obj;
		if (datHorAprovacao == null) {
			if (other.datHorAprovacao != null)
				return false;
		} else if (!datHorAprovacao.equals(other.datHorAprovacao))
			return false;
		if (datHorReprovacao == null) {
			if (other.datHorReprovacao != null)
				return false;
		} else if (!datHorReprovacao.equals(other.datHorReprovacao))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idResponsavel == null) {
			if (other.idResponsavel != null)
				return false;
		} else if (!idResponsavel.equals(other.idResponsavel))
			return false;
		if (idUsuarioAprovacao == null) {
			if (other.idUsuarioAprovacao != null)
				return false;
		} else if (!idUsuarioAprovacao.equals(other.idUsuarioAprovacao))
			return false;
		if (idUsuarioReprovacao == null) {
			if (other.idUsuarioReprovacao != null)
				return false;
		} else if (!idUsuarioReprovacao.equals(other.idUsuarioReprovacao))
			return false;
		if (ordem == null) {
			if (other.ordem != null)
				return false;
		} else if (!ordem.equals(other.ordem))
			return false;
		if (prazo == null) {
			if (other.prazo != null)
				return false;
		} else if (!prazo.equals(other.prazo))
			return false;
		if (reprovacao == null) {
			if (other.reprovacao != null)
				return false;
		} else if (!reprovacao.equals(other.reprovacao))
			return false;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status))
			return false;
		if (idAnexo == null) {
			if (other.idAnexo != null)
				return false;
		} else if (!idAnexo.equals(other.idAnexo))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints only the key and scalar fields, so logging an instance reads none of the lazy
		// associations.
		return "ObrigacaoResponsavel [id=" + id + ", ordem=" + ordem + ", status=" + status + ", idResponsavel="
				+ idResponsavel + ", prazo=" + prazo + ", reprovacao=" + reprovacao + ", datHorAprovacao="
				+ datHorAprovacao + ", datHorReprovacao=" + datHorReprovacao + ", idUsuarioAprovacao="
				+ idUsuarioAprovacao + ", idUsuarioReprovacao=" + idUsuarioReprovacao + "]";
	}
}
