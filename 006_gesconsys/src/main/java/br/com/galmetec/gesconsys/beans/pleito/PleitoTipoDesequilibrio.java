package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Classe Bean para o controle dos tipos de desequilíbrio, que podem ser
 * associados ao Pleito.
 */
@Entity
@Table(name = "pleito_tipo_desequilibrio")
public class PleitoTipoDesequilibrio implements Serializable {

	private static final long serialVersionUID = 901363921232278247L;

	/**
	 * Ids come from the seq_table row whose oid_sequencia is "pleitoTipoDeseq.oid_tipo", with the
	 * counter kept in nro_sequencia. With allocationSize 1, every insert reads and advances that
	 * row, and no block of ids is held in memory.
	 */
	@Id
	@Column(name = "oid_tipo")
	@TableGenerator(
		name = "tipDeseqSeq",
		table = "seq_table",
		pkColumnName = "oid_sequencia",
		pkColumnValue = "pleitoTipoDeseq.oid_tipo",
		valueColumnName = "nro_sequencia",
		initialValue = 1, allocationSize = 1)
	@GeneratedValue(
		strategy = GenerationType.TABLE,
		generator =	"tipDeseqSeq")
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/**
	 * Required. The column holds at most 150 characters.
	 */
	@Column(name = "des_tipo", length = 150, nullable = false)
	private String descricao;

	/**
	 * Written on insert only. updatable=false keeps later changes to this field out of every
	 * UPDATE, so it must be set before the first persist, and nullable=false rejects an insert
	 * without it.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	/**
	 * Same rule as the insert timestamp: set it once before persisting, because an update never
	 * rewrites it.
	 */
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * Unlike the insert pair, both alteration columns are optional and may stay null.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Gets the id empresa.
	 *
	 * @return the idEmpresa
	 */
	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	/**
	 * Sets the id empresa.
	 *
	 * @param idEmpresa the idEmpresa to set
	 */
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	/**
	 * Gets the descricao.
	 *
	 * @return the descricao
	 */
	public String getDescricao() {
		return descricao;
	}

	/**
	 * Sets the descricao.
	 *
	 * @param descricao the descricao to set
	 */
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	/**
	 * Gets the dat hor cadastro.
	 *
	 * @return the dat hor cadastro
	 */
	public LocalDateTime getDatHorCadastro() {
		return datHorCadastro;
	}

	/**
	 * Sets the dat hor cadastro.
	 *
	 * @param datHorCadastro the new dat hor cadastro
	 */
	public void setDatHorCadastro(LocalDateTime datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	/**
	 * Gets the id usuario ins.
	 *
	 * @return the id usuario ins
	 */
	public Integer getIdUsuarioIns() {
		return idUsuarioIns;
	}

	/**
	 * Sets the id usuario ins.
	 *
	 * @param idUsuarioIns the new id usuario ins
	 */
	public void setIdUsuarioIns(Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	/**
	 * Gets the dat hor alteracao.
	 *
	 * @return the dat hor alteracao
	 */
	public LocalDateTime getDatHorAlteracao() {
		return datHorAlteracao;
	}

	/**
	 * Sets the dat hor alteracao.
	 *
	 * @param datHorAlteracao the new dat hor alteracao
	 */
	public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {
		this.datHorAlteracao = datHorAlteracao;
	}

	/**
	 * Gets the id usuario upd.
	 *
	 * @return the id usuario upd
	 */
	public Integer getIdUsuarioUpd() {
		return idUsuarioUpd;
	}

	/**
	 * Sets the id usuario upd.
	 *
	 * @param idUsuarioUpd the new id usuario upd
	 */
	public void setIdUsuarioUpd(Integer idUsuarioUpd) {
		this.idUsuarioUpd = idUsuarioUpd;
	}

	@Override
	public String toString() {
		return "PleitoTipoDesequilibrio [id=" + id + ", idEmpresa=" + idEmpresa + ", descricao="
				+ descricao + ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" + idUsuarioIns
				+ ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}

}
