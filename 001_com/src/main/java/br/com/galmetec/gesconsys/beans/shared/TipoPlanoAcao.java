/*
 * JPA entity for the tipo_plano_acao table, keyed per company by an embedded composite key, with a
 * description and insert/update audit columns. The DAO assigns the key's type number and fills the
 * audit fields according to whether that number is already set.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.Empresa;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @ToString @EqualsAndHashCode

@Entity
@Table(name = "tipo_plano_acao")
public class TipoPlanoAcao implements Serializable {

	private static final long serialVersionUID = -4255301910230149572L;

	@EmbeddedId
	private TipoPlanoAcaoPK id;

	@Column(name = "des_tipo", length = 50, nullable = false)
	private String descricao;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins")
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Read-only view of the company: with insertable and updatable false, JPA never writes
	 * oid_empresa through this field, so setting empresa does not change the row's company. LAZY
	 * defers loading until first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	private Empresa empresa;

	/**
	 * Starts with an empty key so callers and TipoPlanoAcaoDAO.save can call getId().setIdEmpresa
	 * or getIdTipo without a null check.
	 */
	public TipoPlanoAcao() {
		this.id = new TipoPlanoAcaoPK();
	}

}
