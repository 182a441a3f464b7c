/*
 * Maps a row of indice_reajuste as a JPA entity keyed under idEmpresa, which can point to a
 * RevisaoTarifaria through the column pair oid_empresa and oid_revisao. Its scalar fields hold a
 * description, a three-character usage code, a type code, two ten-character reference strings,
 * three six-decimal values, and insert and update audit data. The foreign-key columns are written
 * only through idEmpresa and idRevisaoTarifaria; revisao is a read-only, lazily loaded view of the
 * same keys. Ids come from the shared seq_table generator. Equality, hashing and toString use the
 * fifteen scalar fields and leave revisao out.
 */
package br.com.galmetec.gesconsys.beans.core;

import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
@Table(name="indice_reajuste")
public class IndiceReajuste implements Serializable {

	private static final long serialVersionUID = 6204880121099586093L;

	/**
	 * Uses its own seq_table row, keyed "indice_reajuste.oid_indice", and fetches one id per
	 * insert because allocationSize=1.
	 */
	@Id
	@Column(name="oid_indice",nullable=false)
	@TableGenerator(name="indiceReajusteSeq",table="seq_table", pkColumnName="oid_sequencia", pkColumnValue="indice_reajuste.oid_indice", valueColumnName="nro_sequencia"
	,initialValue=1, allocationSize=1)
	@GeneratedValue(strategy=GenerationType.TABLE, generator="indiceReajusteSeq")
	private Integer id;
	
	/**
	 * Also the first column of the join to revisao. Because that relation is read-only, this field
	 * is what actually stores oid_empresa.
	 */
	@Column(name="oid_empresa",nullable=false)
	private Integer idEmpresa;
	
	@Column(name="des_indice",nullable=false, length=80)
	private String descricao;
	
	/**
	 * Three-character code, and the column rejects null.
	 */
	@Column(name="ind_utilizacao",length=3, nullable=false)
	private String tipoUso;
	
	/**
	 * The only nullable key of the join. When it is null, revisao resolves to no RevisaoTarifaria,
	 * and changing this field is how the stored link is set or removed.
	 */
	@Column(name="oid_revisao")
	private Integer idRevisaoTarifaria;
	
	@Column(name="ind_tipo_indice", nullable=false)
	private Integer tipoIndice;
		
	/**
	 * Both reference strings are limited to 10 characters and are required.
	 */
	@Column(name="des_database_contrato",nullable=false, length=10)
	private String databaseContrato;
	
	@Column(name="des_database_atual",nullable=false, length=10)
	private String databaseAtual;
	
	/**
	 * precision=10 with scale=6 leaves four integer digits, so the largest value the column fits
	 * is 9999.999999. indiceAtual and indiceIrt share this range.
	 */
	@Column(name="val_indice_contrato", nullable=false, precision=10, scale=6)
	private BigDecimal indiceContrato;
	
	@Column(name="val_indice_atual",nullable=false, precision=10, scale=6)
	private BigDecimal indiceAtual;
	
	/**
	 * Nothing in the entity derives this from indiceContrato or indiceAtual. All three columns are
	 * non-null, so callers must set each one before persisting.
	 */
	@Column(name="val_indice_irt",nullable=false, precision=10, scale=6)
	private BigDecimal indiceIrt;
	
	/**
	 * Insert audit: this timestamp and idUsuarioIns are required and are not filled by the entity.
	 * The update pair below may stay null.
	 */
	@Column(name="dat_hor_cadastro", nullable=false)
	private LocalDateTime datHorCadastro;
	
	@Column(name="oid_usuario_ins", nullable=false)
	private Integer idUsuarioIns;
	
	@Column(name="dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name="oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	/**
	 * Lazy fetch loads the RevisaoTarifaria on first access, which needs the persistence context
	 * to still be open.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumns({
        // insertable=false and updatable=false on both columns stop the provider from writing them
        // through this relation, because idEmpresa and idRevisaoTarifaria already map them.
        // Assigning a different revisao therefore changes nothing stored unless the two id fields
        // change too.
        @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable=false, updatable=false),
        @JoinColumn(name = "oid_revisao", referencedColumnName = "oid_revisao", insertable=false, updatable=false),
	})
	private RevisaoTarifaria revisao;
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getTipoUso() {
		return tipoUso;
	}

	public void setTipoUso(String tipoUso) {
		this.tipoUso = tipoUso;
	}

	public Integer getIdRevisaoTarifaria() {
		return idRevisaoTarifaria;
	}

	public void setIdRevisaoTarifaria(Integer idRevisaoTarifaria) {
		this.idRevisaoTarifaria = idRevisaoTarifaria;
	}

	public Integer getTipoIndice() {
		return tipoIndice;
	}

	public void setTipoIndice(Integer tipoIndice) {
		this.tipoIndice = tipoIndice;
	}

	public String getDatabaseContrato() {
		return databaseContrato;
	}

	public void setDatabaseContrato(String databaseContrato) {
		this.databaseContrato = databaseContrato;
	}

	public String getDatabaseAtual() {
		return databaseAtual;
	}

	public void setDatabaseAtual(String databaseAtual) {
		this.databaseAtual = databaseAtual;
	}

	public BigDecimal getIndiceContrato() {
		return indiceContrato;
	}

	public void setIndiceContrato(BigDecimal indiceContrato) {
		this.indiceContrato = indiceContrato;
	}

	public BigDecimal getIndiceAtual() {
		return indiceAtual;
	}

	public void setIndiceAtual(BigDecimal indiceAtual) {
		this.indiceAtual = indiceAtual;
	}

	public BigDecimal getIndiceIrt() {
		return indiceIrt;
	}

	public void setIndiceIrt(BigDecimal indiceIrt) {
		this.indiceIrt = indiceIrt;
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

	public RevisaoTarifaria getRevisao() {
		return revisao;
	}

	/**
	 * Only replaces the in-memory reference. The stored keys come from setIdEmpresa and
	 * setIdRevisaoTarifaria.
	 */
	public void setRevisao(RevisaoTarifaria revisao) {
		this.revisao = revisao;
	}

	/**
	 * Combines the fifteen scalar fields with multiplier 31, and a null adds 0. revisao is
	 * skipped, so hashing never triggers the lazy load. Because id is included, a new object's
	 * hash changes once its id is assigned.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((databaseAtual == null) ? 0 : databaseAtual.hashCode());
		result = prime * result + ((databaseContrato == null) ? 0 : databaseContrato.hashCode());
		result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idRevisaoTarifaria == null) ? 0 : idRevisaoTarifaria.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((indiceAtual == null) ? 0 : indiceAtual.hashCode());
		result = prime * result + ((indiceContrato == null) ? 0 : indiceContrato.hashCode());
		result = prime * result + ((indiceIrt == null) ? 0 : indiceIrt.hashCode());
		result = prime * result + ((tipoIndice == null) ? 0 : tipoIndice.hashCode());
		result = prime * result + ((tipoUso == null) ? 0 : tipoUso.hashCode());
		return result;
	}

	/**
	 * Compares the same fifteen fields as hashCode and requires exactly the same class. Keep the
	 * two methods in step when adding a field. BigDecimal scale matters here, so 1.000000 and 1.0
	 * differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		IndiceReajuste other = (IndiceReajuste) obj;
		if (datHorAlteracao == null) {
			if (other.datHorAlteracao != null) return false;
		} else if (!datHorAlteracao.equals(other.datHorAlteracao)) return false;
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null) return false;
		} else if (!datHorCadastro.equals(other.datHorCadastro)) return false;
		if (databaseAtual == null) {
			if (other.databaseAtual != null) return false;
		} else if (!databaseAtual.equals(other.databaseAtual)) return false;
		if (databaseContrato == null) {
			if (other.databaseContrato != null) return false;
		} else if (!databaseContrato.equals(other.databaseContrato)) return false;
		if (descricao == null) {
			if (other.descricao != null) return false;
		} else if (!descricao.equals(other.descricao)) return false;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null) return false;
		} else if (!idEmpresa.equals(other.idEmpresa)) return false;
		if (idRevisaoTarifaria == null) {
			if (other.idRevisaoTarifaria != null) return false;
		} else if (!idRevisaoTarifaria.equals(other.idRevisaoTarifaria)) return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null) return false;
		} else if (!idUsuarioIns.equals(other.idUsuarioIns)) return false;
		if (idUsuarioUpd == null) {
			if (other.idUsuarioUpd != null) return false;
		} else if (!idUsuarioUpd.equals(other.idUsuarioUpd)) return false;
		if (indiceAtual == null) {
			if (other.indiceAtual != null) return false;
		} else if (!indiceAtual.equals(other.indiceAtual)) return false;
		if (indiceContrato == null) {
			if (other.indiceContrato != null) return false;
		} else if (!indiceContrato.equals(other.indiceContrato)) return false;
		if (indiceIrt == null) {
			if (other.indiceIrt != null) return false;
		} else if (!indiceIrt.equals(other.indiceIrt)) return false;
		if (tipoIndice == null) {
			if (other.tipoIndice != null) return false;
		} else if (!tipoIndice.equals(other.tipoIndice)) return false;
		if (tipoUso == null) {
			if (other.tipoUso != null) return false;
		} else if (!tipoUso.equals(other.tipoUso)) return false;
		return true;
	}

	/**
	 * Leaves out revisao, so printing the entity never touches the lazy relation.
	 */
	@Override
	public String toString() {
		return "IndiceReajuste [id=" + id + ", idEmpresa=" + idEmpresa + ", descricao=" + descricao + ", tipoUso="
				+ tipoUso + ", idRevisaoTarifaria=" + idRevisaoTarifaria + ", tipoIndice=" + tipoIndice
				+ ", databaseContrato=" + databaseContrato + ", databaseAtual=" + databaseAtual + ", indiceContrato="
				+ indiceContrato + ", indiceAtual=" + indiceAtual + ", indiceIrt=" + indiceIrt + ", datHorCadastro="
				+ datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao
				+ ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}
}
