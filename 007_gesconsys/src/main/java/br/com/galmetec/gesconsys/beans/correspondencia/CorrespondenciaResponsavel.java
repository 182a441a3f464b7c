/*
 * Maps one row of correspondencia_responsavel, which holds a responsible user assigned to a
 * correspondence together with an order, a status, a deadline and approval and rejection data. The
 * row is keyed by the embedded CorrespondenciaResponsavelPK, made up of company, correspondence
 * and sequence. The stored foreign keys are written through plain Integer fields and through the
 * key. The three lazy associations read the same columns but never write them. equals, hashCode
 * and toString work on the scalar values only and never touch the associations.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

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
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
@Table(name = "correspondencia_responsavel")
public class CorrespondenciaResponsavel implements Serializable {

    private static final long serialVersionUID = 8691126246271023468L;
	
	@EmbeddedId
	private CorrespondenciaResponsavelPK id = new CorrespondenciaResponsavelPK();
	
	/**
	 * Declared NOT NULL in the mapping, like status and idResponsavel, so these must be set before
	 * the row is inserted or the database rejects it.
	 */
	@Column(name = "nro_ordem", nullable = false)
	private Integer ordem;
	
	@Column(name = "ind_status", nullable = false)
	private Integer status;
	
	/**
	 * This is the writable copy of oid_responsavel. The responsavel association maps the same
	 * column with insertable and updatable false, so changing who is responsible means setting
	 * this field.
	 */
	@Column(name = "oid_responsavel", nullable = false)
	private Integer idResponsavel;
	
	@Column(name = "nro_prazo")
	private Integer prazo;
	
	@Column(name = "dat_prev_resposta")
	private LocalDate datPrevisaoResposta;
	
	/**
	 * This is the writable copy of seq_anexo, which is also one of the anexo join columns. A null
	 * here leaves the join with no value to match.
	 */
	@Column(name = "seq_anexo")
	private Integer seqAnexo;
	
	@Column(name = "des_reprovacao", length = 200)
	private String reprovacao;
	
	@Column(name = "des_aprovacao", length = 200)
	private String aprovacao;
	
	@Column(name = "dat_hor_aprovacao")
	private LocalDateTime datHorAprovacao;
	
	@Column(name = "dat_hor_reprovacao")
	private LocalDateTime datHorReprovacao;
	
	@Column(name = "oid_usuario_aprovacao")
	private Integer idUsuarioAprovacao;
	
	@Column(name = "oid_usuario_reprovacao")
	private Integer idUsuarioReprovacao;
	
	/**
	 * With updatable = false, datHorCadastro and idUsuarioIns are written only on insert. Later
	 * changes to them on a managed entity are left out of UPDATE statements.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	/**
	 * Lazy and read-only. Reading it needs the persistence context that loaded this entity, and it
	 * reflects idResponsavel as stored in the database.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavel;
	
	/**
	 * Joined on three columns. Two of them, oid_empresa and oid_correspondencia, are the key
	 * columns of this row, and the third is seq_anexo. The attachment is therefore looked up
	 * within the same company and correspondence as this responsible.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_correspondencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false),
		@JoinColumn(name = "seq_anexo", referencedColumnName = "seq_anexo", insertable = false, updatable = false)
	})
	private CorrespondenciaAnexo anexo;
	
	/**
	 * The parent correspondence is found through the first two key columns. It follows
	 * id.idEmpresa and id.idCorrespondencia, not whatever is passed to setCorrespondencia.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
        @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
        @JoinColumn(name = "oid_correspondencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false)
    })
    private Correspondencia correspondencia;

	// =================== Getter's ===================
	public CorrespondenciaResponsavelPK getId() {
		return id;
	}
	
	public Integer getOrdem() {
		return ordem;
	}
	
	public Integer getIdResponsavel() {
		return idResponsavel;
	}
	
	public Integer getPrazo() {
		return prazo;
	}
	
	public Integer getSeqAnexo() {
	 	return seqAnexo;
	}
	
	public Integer getStatus() {
	 	return status;
	}
	
	public LocalDateTime getDatHorAprovacao() {
	 	return datHorAprovacao;
	}
	
	public Integer getIdUsuarioAprovacao() {
	 	return idUsuarioAprovacao;
	}
	
	public Integer getIdUsuarioIns() {
	 	return idUsuarioIns;
	}
	
	public LocalDateTime getDatHorCadastro() {
	 	return datHorCadastro;
	}
	
	public Usuario getResponsavel() {
	 	return responsavel;
	}
	
	public CorrespondenciaAnexo getAnexo() {
	 	return anexo;
	}
	 
	public String getReprovacao() {
	 	return reprovacao;
	}
	 
	public String getAprovacao() {
	 	return aprovacao;
	}
	 
	public LocalDateTime getDatHorReprovacao() {
	 	return datHorReprovacao;
	}
	 
	public Integer getIdUsuarioReprovacao() {
	 	return idUsuarioReprovacao;
	}
	 
	public Correspondencia getCorrespondencia() {
	 	return correspondencia;
	}
	 
	public LocalDate getDatPrevisaoResposta() {
	 	return datPrevisaoResposta;
	}
	
	// =================== Setter's ===================
	public void setId(CorrespondenciaResponsavelPK id) {
		this.id = id;
	}
	
	public void setOrdem(Integer ordem) {
	 	this.ordem = ordem;
	}
	
	public void setIdResponsavel(Integer idResponsavel) {
	 	this.idResponsavel = idResponsavel;
	}
	
	public void setPrazo(Integer prazo) {
		this.prazo = prazo;
	}
	
	public void setSeqAnexo(Integer seqAnexo) {
	 	this.seqAnexo = seqAnexo;
	}
	
	public void setStatus(Integer status) {
	 	this.status = status;
	}
	
	public void setDatHorAprovacao(LocalDateTime datHorAprovacao) {
	 	this.datHorAprovacao = datHorAprovacao;
	}
	
	public void setIdUsuarioAprovacao(Integer idUsuarioAprovacao) {
	 	this.idUsuarioAprovacao = idUsuarioAprovacao;
	}
	
	public void setIdUsuarioIns(Integer idUsuarioIns) {
	 	this.idUsuarioIns = idUsuarioIns;
	}
	
	public void setDatHorCadastro(LocalDateTime datHorCadastro) {
	 	this.datHorCadastro = datHorCadastro;
	}
	
	/**
	 * Only replaces the in-memory reference; because the join column is not insertable or
	 * updatable, oid_responsavel in the database still comes from idResponsavel.
	 */
	public void setResponsavel(Usuario responsavel) {
	 	this.responsavel = responsavel;
	}
	
	/**
	 * Same as setResponsavel: the stored seq_anexo comes from seqAnexo and the key, not from this
	 * reference.
	 */
	public void setAnexo(CorrespondenciaAnexo anexo) {
	 	this.anexo = anexo;
	}
	 
	public void setReprovacao(String reprovacao) {
	 	this.reprovacao = reprovacao;
	}
	 
	public void setAprovacao(String aprovacao) {
	 	this.aprovacao = aprovacao;
	}
	 
	public void setDatHorReprovacao(LocalDateTime datHorReprovacao) {
	 	this.datHorReprovacao = datHorReprovacao;
	}
	 
	public void setIdUsuarioReprovacao(Integer idUsuarioReprovacao) {
	 	this.idUsuarioReprovacao = idUsuarioReprovacao;
	}
	 
	/**
	 * The stored link to the correspondence comes from the key parts, so this only changes what
	 * getCorrespondencia returns in memory.
	 */
	public void setCorrespondencia(Correspondencia correspondencia) {
	 	this.correspondencia = correspondencia;
	}
	
	public void setDatPrevisaoResposta(LocalDate datPrevisaoResposta) {
	 	this.datPrevisaoResposta = datPrevisaoResposta;
	}
	
	// =================== HashCode & Equals ===================
	@Override
	public int hashCode() {
		// Folds each scalar field in with multiplier 31, counting null as 0. The associations are
		// left out, so hashing never loads them. Because every field takes part, the hash changes
		// whenever any value is set, so an instance kept in a hash-based collection must not be
		// modified while it is there.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aprovacao == null) ? 0 : aprovacao.hashCode());
		result = prime * result + ((datHorAprovacao == null) ? 0 : datHorAprovacao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((datHorReprovacao == null) ? 0 : datHorReprovacao.hashCode());
		result = prime * result + ((datPrevisaoResposta == null) ? 0 : datPrevisaoResposta.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idResponsavel == null) ? 0 : idResponsavel.hashCode());
		result = prime * result + ((idUsuarioAprovacao == null) ? 0 : idUsuarioAprovacao.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioReprovacao == null) ? 0 : idUsuarioReprovacao.hashCode());
		result = prime * result + ((ordem == null) ? 0 : ordem.hashCode());
		result = prime * result + ((prazo == null) ? 0 : prazo.hashCode());
		result = prime * result + ((reprovacao == null) ? 0 : reprovacao.hashCode());
		result = prime * result + ((seqAnexo == null) ? 0 : seqAnexo.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((datPrevisaoResposta == null) ? 0 : datPrevisaoResposta.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares exact runtime classes, so an instance of any subclass never equals an instance
		// of this class, even when every field matches.
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Goes through the same scalar fields that hashCode uses. Two nulls count as equal, a null
		// against a value returns false, and the first difference found ends the check.
		CorrespondenciaResponsavel other = (CorrespondenciaResponsavel) obj;
		if (aprovacao == null) {
			if (other.aprovacao != null) {
				return false;
			}
		} else if (!aprovacao.equals(other.aprovacao)) {
			return false;
		}
		if (datHorAprovacao == null) {
			if (other.datHorAprovacao != null) {
				return false;
			}
		} else if (!datHorAprovacao.equals(other.datHorAprovacao)) {
			return false;
		}
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null) {
				return false;
			}
		} else if (!datHorCadastro.equals(other.datHorCadastro)) {
			return false;
		}
		if (datHorReprovacao == null) {
			if (other.datHorReprovacao != null) {
				return false;
			}
		} else if (!datHorReprovacao.equals(other.datHorReprovacao)) {
			return false;
		}
		if (datPrevisaoResposta == null) {
			if (other.datPrevisaoResposta != null) {
				return false;
			}
		} else if (!datPrevisaoResposta.equals(other.datPrevisaoResposta)) {
			return false;
		}
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		if (idResponsavel == null) {
			if (other.idResponsavel != null) {
				return false;
			}
		} else if (!idResponsavel.equals(other.idResponsavel)) {
			return false;
		}
		if (idUsuarioAprovacao == null) {
			if (other.idUsuarioAprovacao != null) {
				return false;
			}
		} else if (!idUsuarioAprovacao.equals(other.idUsuarioAprovacao)) {
			return false;
		}
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null) {
				return false;
			}
		} else if (!idUsuarioIns.equals(other.idUsuarioIns)) {
			return false;
		}
		if (idUsuarioReprovacao == null) {
			if (other.idUsuarioReprovacao != null) {
				return false;
			}
		} else if (!idUsuarioReprovacao.equals(other.idUsuarioReprovacao)) {
			return false;
		}
		if (ordem == null) {
			if (other.ordem != null) {
				return false;
			}
		} else if (!ordem.equals(other.ordem)) {
			return false;
		}
		if (prazo == null) {
			if (other.prazo != null) {
				return false;
			}
		} else if (!prazo.equals(other.prazo)) {
			return false;
		}
		if (reprovacao == null) {
			if (other.reprovacao != null) {
				return false;
			}
		} else if (!reprovacao.equals(other.reprovacao)) {
			return false;
		}
		if (seqAnexo == null) {
			if (other.seqAnexo != null) {
				return false;
			}
		} else if (!seqAnexo.equals(other.seqAnexo)) {
			return false;
		}
		if (status == null) {
			if (other.status != null) {
				return false;
			}
		} else if (!status.equals(other.status)) {
			return false;
		}
		if (datPrevisaoResposta == null) {
			if (other.datPrevisaoResposta != null) {
				return false;
			}
		} else if (!datPrevisaoResposta.equals(other.datPrevisaoResposta)) {
			return false;
		}
		return true;
	}
	
	// =================== To String ===================
	@Override
	public String toString() {
		// Prints the key through CorrespondenciaResponsavelPK.toString and then the scalar
		// columns. The associations are omitted, so logging an entity does not trigger lazy loads.
		return "CorrespondenciaResponsavel [id=" + id + ", ordem=" + ordem + ", status=" + status + ", idResponsavel="
				+ idResponsavel + ", prazo=" + prazo + ", datPrevisaoResposta=" + datPrevisaoResposta + ", seqAnexo="
				+ seqAnexo + ", reprovacao=" + reprovacao + ", aprovacao=" + aprovacao + ", datHorAprovacao="
				+ datHorAprovacao + ", datHorReprovacao=" + datHorReprovacao + ", idUsuarioAprovacao="
				+ idUsuarioAprovacao + ", idUsuarioReprovacao=" + idUsuarioReprovacao + ", datHorCadastro="
				+ datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + "]";
	}
	
}
