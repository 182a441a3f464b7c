/*
 * Maps one row of correspondencia_api_integra, which is tied to a Correspondencia and keyed by an
 * embedded composite id. Each row holds the module reference of an external API integration and
 * the user, time and description of its last update. Two transient fields, integracaoExterna and
 * integrar, travel with the object in memory but are never stored. The many-to-one link to
 * Correspondencia only reads the oid_empresa and oid_correspondencia columns and never writes
 * them. Equality and hashing compare the id and the stored scalar fields only.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.geral.IntegracaoExterna;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Entidade usada na comunicação de quem está pedindo a integração com a API externa e a api externa em si.
 */
@Entity 
@Table (name = "correspondencia_api_integra")
public class CorrespondenciaApiIntegracao implements Serializable {
	private static final long serialVersionUID = 5032485998935889609L;
	
	// Created with the object, so a new entity has a key whose parts callers can fill before
	// persisting without building a key first.
	@EmbeddedId
	private CorrespondenciaApiIntegracaoPK id = new CorrespondenciaApiIntegracaoPK();
	
	// Declared NOT NULL with room for 100 characters in des_modulo_sistema, so a row cannot be
	// stored with this left null.
	@Column(name = "des_modulo_sistema", length = 100, nullable = false)
	private String referenciaIntegracao;
	
	@Column(name = "oid_usuario_atualizacao")
	private Integer idUsuarioAtualizacao;

	@Column(name = "dat_hor_atualizacao")
	private LocalDateTime datHorAtualizacao;

	@Column(name = "des_atualizacao", length = 100)
	private String descricaoAtualizacao;
	
	// Not persisted: after a load from the database this field and integrar are null until a
	// caller sets them. Neither takes part in equals, hashCode or toString.
	@Transient
	private IntegracaoExterna integracaoExterna;
	
	@Transient
	private Boolean integrar;
	
	// Both join columns are insertable = false and updatable = false, so assigning this field
	// never changes the stored key and the columns must be written through another mapping. The
	// related Correspondencia is fetched lazily on first access.
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
    	           @JoinColumn(name = "oid_correspondencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false)
    })
	public Correspondencia correspondencia;
	
	public CorrespondenciaApiIntegracaoPK getId() {
		return id;
	}

	public void setId(CorrespondenciaApiIntegracaoPK id) {
		this.id = id;
	}

	public String getReferenciaIntegracao() {
		return referenciaIntegracao;
	}

	public void setReferenciaIntegracao(String referenciaIntegracao) {
		this.referenciaIntegracao = referenciaIntegracao;
	}

	public Integer getIdUsuarioAtualizacao() {
		return idUsuarioAtualizacao;
	}

	public void setIdUsuarioAtualizacao(Integer idUsuarioAtualizacao) {
		this.idUsuarioAtualizacao = idUsuarioAtualizacao;
	}

	public LocalDateTime getDatHorAtualizacao() {
		return datHorAtualizacao;
	}

	public void setDatHorAtualizacao(LocalDateTime datHorAtualizacao) {
		this.datHorAtualizacao = datHorAtualizacao;
	}

	public String getDescricaoAtualizacao() {
		return descricaoAtualizacao;
	}

	public void setDescricaoAtualizacao(String descricaoAtualizacao) {
		this.descricaoAtualizacao = descricaoAtualizacao;
	}

	public IntegracaoExterna getIntegracaoExterna() {
		return integracaoExterna;
	}

	public void setIntegracaoExterna(IntegracaoExterna integracaoExterna) {
		this.integracaoExterna = integracaoExterna;
	}

	public Boolean getIntegrar() {
		return integrar;
	}

	public void setIntegrar(Boolean integrar) {
		this.integrar = integrar;
	}

	public Correspondencia getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(Correspondencia correspondencia) {
		this.correspondencia = correspondencia;
	}

	// Folds five fields into the hash with multiplier 31, starting from 1 and using 0 for null.
	// For example, with all five null the steps give 31, 961, 29791, 923521 and 28629151. It
	// covers the same fields that equals compares, so equal objects hash alike. Changing any of
	// them while the object sits in a hash set moves it to another bucket.
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAtualizacao == null) ? 0 : datHorAtualizacao.hashCode());
		result = prime * result + ((descricaoAtualizacao == null) ? 0 : descricaoAtualizacao.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idUsuarioAtualizacao == null) ? 0 : idUsuarioAtualizacao.hashCode());
		result = prime * result + ((referenciaIntegracao == null) ? 0 : referenciaIntegracao.hashCode());
		return result;
	}

	// Equal only for the same runtime class with matching datHorAtualizacao, descricaoAtualizacao,
	// id, idUsuarioAtualizacao and referenciaIntegracao, where null matches only null. Two objects
	// with the same id but different descricaoAtualizacao are therefore not equal.
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CorrespondenciaApiIntegracao other = (CorrespondenciaApiIntegracao) obj;
		if (datHorAtualizacao == null) {
			if (other.datHorAtualizacao != null)
				return false;
		} else if (!datHorAtualizacao.equals(other.datHorAtualizacao))
			return false;
		if (descricaoAtualizacao == null) {
			if (other.descricaoAtualizacao != null)
				return false;
		} else if (!descricaoAtualizacao.equals(other.descricaoAtualizacao))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idUsuarioAtualizacao == null) {
			if (other.idUsuarioAtualizacao != null)
				return false;
		} else if (!idUsuarioAtualizacao.equals(other.idUsuarioAtualizacao))
			return false;
		if (referenciaIntegracao == null) {
			if (other.referenciaIntegracao != null)
				return false;
		} else if (!referenciaIntegracao.equals(other.referenciaIntegracao))
			return false;
		return true;
	}

	// Lists the key and the four stored scalar fields only. The transient fields and the lazy
	// correspondencia association are left out, so printing never reads that association.
	public String toString() {
		return "CorrespondenciaApiIntegracao [id=" + id + ", referenciaIntegracao=" + referenciaIntegracao + ", idUsuarioAtualizacao=" + idUsuarioAtualizacao + ", datHorAtualizacao=" + datHorAtualizacao + ", descricaoAtualizacao=" + descricaoAtualizacao + "]";
	}
	
}
