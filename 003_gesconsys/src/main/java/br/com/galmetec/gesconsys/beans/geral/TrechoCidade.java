/*
 * JPA entity for table trecho_cidade, linking a trecho and a cidade over a kilometre range on a
 * rodovia, with insert and update audit columns. The foreign keys are written only through the
 * plain Integer id fields, while the lazy cidade and trecho associations read the same columns
 * without ever writing them. equals, hashCode and toString use only the ten scalar columns, so
 * none of them load the associations. isKmCrescente gives a three-state answer about the direction
 * of the km range.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
@Table(name = "trecho_cidade")
public class TrechoCidade implements Serializable {
	private static final long serialVersionUID = 1253300396881554207L;

	/** ID DA TABELA */
	@Id
	@Column(name = "oid_trechocid", nullable = false)
	@TableGenerator(name = "trechoCidSeq", table = "seq_table", pkColumnName = "oid_sequencia",
		pkColumnValue = "trecho_cidade.oid_trechocid", valueColumnName = "nro_sequencia", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "trechoCidSeq")
	private Integer id;
	
	/**
	 * Writable source of oid_trecho; the trecho association maps the same column read-only, so
	 * moving this row to another trecho means changing this id.
	 */
	@Column(name = "oid_trecho", nullable = false)
	private Integer idTrecho;
	
	/**
	 * Writable source of oid_cidade, for the same reason as idTrecho; setCidade alone does not
	 * change the stored column.
	 */
	@Column(name = "oid_cidade", nullable = false)
	private Integer idCidade;
	
	/**
	 * Required column; precision 10 with scale 3 allows seven integer digits and three decimals,
	 * e.g. 1234567.890.
	 */
	@Column(name = "nro_km_inicial", nullable = false, precision = 10, scale = 3)
	private BigDecimal kmInicial;
	
	/**
	 * Optional column; while it is null, isKmCrescente returns null.
	 */
	@Column(name = "nro_km_final", precision = 10, scale = 3)
	private BigDecimal kmFinal;
	
	/**
	 * Stored only as an id; no rodovia association is mapped here.
	 */
	@Column(name = "oid_rodovia", nullable = false)
	private Integer idRodovia;
	
	/**
	 * Set once before the first persist, because the column is required and updatable=false keeps
	 * later merges from overwriting it.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	/**
	 * Nullable, so a newly inserted row can leave this and idUsuarioUpd empty until it is first
	 * changed.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	/**
	 * Loaded on first access, which needs an open persistence context; insertable and updatable
	 * false make idCidade the only writer of oid_cidade.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_cidade", referencedColumnName = "oid_cidade", insertable = false, updatable = false)
	private Cidade cidade;
	
	/**
	 * Read-only view of oid_trecho, loaded lazily; idTrecho is what gets written.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_trecho", referencedColumnName = "oid_trecho", insertable = false, updatable = false)
	private Trecho trecho;

	public Integer getId() {return id;}
	public void setId(Integer id) {this.id = id;}

	public Integer getIdTrecho() {return idTrecho;}
	public void setIdTrecho(Integer idTrecho) {this.idTrecho = idTrecho;}

	public Integer getIdCidade() {return idCidade;}
	public void setIdCidade(Integer idCidade) {this.idCidade = idCidade;}

	public BigDecimal getKmInicial() {return kmInicial;}
	public void setKmInicial(BigDecimal kmInicial) {this.kmInicial = kmInicial;}

	public BigDecimal getKmFinal() {return kmFinal;}
	public void setKmFinal(BigDecimal kmFinal) {this.kmFinal = kmFinal;}

	public Integer getIdRodovia() {return idRodovia;}
	public void setIdRodovia(Integer idRodovia) {this.idRodovia = idRodovia;}

	public LocalDateTime getDatHorCadastro() {return datHorCadastro;}
	public void setDatHorCadastro(LocalDateTime datHorCadastro) {this.datHorCadastro = datHorCadastro;}

	public Integer getIdUsuarioIns() {return idUsuarioIns;}
	public void setIdUsuarioIns(Integer idUsuarioIns) {this.idUsuarioIns = idUsuarioIns;}

	public LocalDateTime getDatHorAlteracao() {return datHorAlteracao;}
	public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {this.datHorAlteracao = datHorAlteracao;}

	public Integer getIdUsuarioUpd() {return idUsuarioUpd;}
	public void setIdUsuarioUpd(Integer idUsuarioUpd) {this.idUsuarioUpd = idUsuarioUpd;}
	
	public Cidade getCidade() {return cidade;}
	public void setCidade(Cidade cidade) {this.cidade = cidade;}

	public Trecho getTrecho() {return trecho;}
	public void setTrecho(Trecho trecho) {this.trecho = trecho;}

	/**
	 * Null when either end is missing; otherwise true when kmInicial is at most kmFinal by
	 * compareTo, which ignores scale: 5.000 to 12.500 gives true, 12.5 to 5 gives false, and 10.0
	 * to 10.000 gives true. Callers that unbox to boolean must check for null first.
	 */
	public Boolean isKmCrescente() {
		if (getKmInicial() != null && kmFinal != null) {
			if (getKmInicial().compareTo(kmFinal) <= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Folds the ten scalar fields with multiplier 31, leaving out the associations, and includes
	 * id and every mutable column, so the hash changes once persist assigns id or a setter runs;
	 * do not mutate an instance while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idCidade == null) ? 0 : idCidade.hashCode());
		result = prime * result + ((idRodovia == null) ? 0 : idRodovia.hashCode());
		result = prime * result + ((idTrecho == null) ? 0 : idTrecho.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((kmFinal == null) ? 0 : kmFinal.hashCode());
		result = prime * result + ((kmInicial == null) ? 0 : kmInicial.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so an instance of any subclass is never equal to
		// a plain TrechoCidade.
		if (getClass() != obj.getClass())
			return false;
		TrechoCidade other = (TrechoCidade) obj;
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
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idCidade == null) {
			if (other.idCidade != null)
				return false;
		} else if (!idCidade.equals(other.idCidade))
			return false;
		if (idRodovia == null) {
			if (other.idRodovia != null)
				return false;
		} else if (!idRodovia.equals(other.idRodovia))
			return false;
		if (idTrecho == null) {
			if (other.idTrecho != null)
				return false;
		} else if (!idTrecho.equals(other.idTrecho))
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
		// BigDecimal.equals counts scale, so a kmFinal of 10.0 differs from 10.000 here even
		// though isKmCrescente treats them as equal, and hashCode agrees with this.
		if (kmFinal == null) {
			if (other.kmFinal != null)
				return false;
		} else if (!kmFinal.equals(other.kmFinal))
			return false;
		if (kmInicial == null) {
			if (other.kmInicial != null)
				return false;
		} else if (!kmInicial.equals(other.kmInicial))
			return false;
		return true;
	}
	/**
	 * Prints only scalar columns, so logging an entity never triggers lazy loading of cidade or
	 * trecho.
	 */
	@Override
	public String toString() {
		return "TrechoCidade [id=" + id + ", idTrecho=" + idTrecho + ", idCidade=" + idCidade + ", kmInicial="
				+ kmInicial + ", kmFinal=" + kmFinal + ", idRodovia=" + idRodovia + ", datHorCadastro=" + datHorCadastro
				+ ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd="
				+ idUsuarioUpd + "]";
	}

}
