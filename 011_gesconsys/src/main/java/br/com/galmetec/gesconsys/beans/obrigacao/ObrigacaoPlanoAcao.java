/*
 * JPA entity for one row of the obrigacao_plano_acao table, keyed by an embedded composite key.
 * Getters and setters carry the column values. The responsible user is mapped twice over the same
 * column: as the writable integer idResponsavel and as a read-only lazy Usuario association.
 * equals and hashCode compare every column field but not the association, and toString prints the
 * same set.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "obrigacao_plano_acao")
public class ObrigacaoPlanoAcao implements Serializable {
	
	/**
	 * Fixed serial version, so serialized instances stay readable across builds as long as the
	 * fields remain compatible.
	 */
	private static final long serialVersionUID = -3421123482236247616L;

	/**
	 * Created with the entity, so key parts can be filled in on a new instance without calling
	 * setId first; only setId(null) leaves it null.
	 */
	@EmbeddedId
	private ObrigacaoPlanoAcaoPK id = new ObrigacaoPlanoAcaoPK();

	/**
	 * updatable = false means the value is written on insert only, and later changes to this field
	 * are not sent in updates.
	 */
	@Column(name = "dat_plano", nullable = false, updatable = false)
	private LocalDate datPlano;

	@Column(name = "des_plano")
	private String descricao;

	@Column(name = "des_plano_html")
	private String descricaoHtml;

	/**
	 * The only mapping that writes oid_responsavel, so set this field, not responsavel, to change
	 * who is stored as responsible.
	 */
	@Column(name = "oid_responsavel")
	private Integer idResponsavel;

	/**
	 * Insert-only like datPlano. Together with idUsuarioIns it records the creation, and updates
	 * never rewrite it.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * Unlike the creation pair, this column and oid_usuario_upd are nullable and updatable, so
	 * they stay null until a caller records a change.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Read-only view of oid_responsavel: insertable and updatable are false, so a Usuario assigned
	 * here is not written when saving. The user is requested lazily, on first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavel;

	public ObrigacaoPlanoAcaoPK getId() {
		return id;
	}

	public void setId(ObrigacaoPlanoAcaoPK id) {
		this.id = id;
	}

	public LocalDate getDatPlano() {
		return datPlano;
	}

	public void setDatPlano(LocalDate datPlano) {
		this.datPlano = datPlano;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricaoHtml() {
		return descricaoHtml;
	}

	public void setDescricaoHtml(String descricaoHtml) {
		this.descricaoHtml = descricaoHtml;
	}

	public Integer getIdResponsavel() {
		return idResponsavel;
	}

	public void setIdResponsavel(Integer idResponsavel) {
		this.idResponsavel = idResponsavel;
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

	public Usuario getResponsavel() {
		return responsavel;
	}

	/**
	 * Changes only the in-memory association. Keep idResponsavel in step, since that field decides
	 * what is stored.
	 */
	public void setResponsavel(Usuario responsavel) {
		this.responsavel = responsavel;
	}

	/**
	 * Covers every column field, including mutable ones; responsavel is left out because
	 * idResponsavel already holds its key. Any change alters the hash, so do not modify an
	 * instance while it is held in a hash-based set or map.
	 */
	@Override
	public int hashCode() {
		// Each step computes 31 * result plus the field's hash, with a null field adding 0, so the
		// order of fields changes the result.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((datPlano == null) ? 0 : datPlano.hashCode());
		result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result + ((descricaoHtml == null) ? 0 : descricaoHtml.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idResponsavel == null) ? 0 : idResponsavel.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		return result;
	}

	/**
	 * Compares the same nine fields as hashCode and treats two nulls as equal, so equal objects
	 * always hash alike. The getClass check matches only the exact same class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObrigacaoPlanoAcao other = (ObrigacaoPlanoAcao) obj;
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
		if (datPlano == null) {
			if (other.datPlano != null)
				return false;
		} else if (!datPlano.equals(other.datPlano))
			return false;
		if (descricao == null) {
			if (other.descricao != null)
				return false;
		} else if (!descricao.equals(other.descricao))
			return false;
		if (descricaoHtml == null) {
			if (other.descricaoHtml != null)
				return false;
		} else if (!descricaoHtml.equals(other.descricaoHtml))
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
		return true;
	}

	/**
	 * Omits responsavel, so printing an entity never reads the lazy association.
	 */
	@Override
	public String toString() {
		return "ObrigacaoPlanoAcao [id=" + id + ", datPlano=" + datPlano + ", descricao=" + descricao
				+ ", descricaoHtml=" + descricaoHtml + ", idResponsavel=" + idResponsavel + ", datHorCadastro="
				+ datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao
				+ ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}

}
