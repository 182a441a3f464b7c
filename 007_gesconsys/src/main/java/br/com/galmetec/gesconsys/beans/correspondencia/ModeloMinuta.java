/*
 * Maps one row of the modelo_minuta table to a JPA entity holding a document model's description,
 * file name and extension, owning company and optional area and entity, plus who created or last
 * changed it and when. Each foreign key is kept twice: as a writable Integer column field and as a
 * lazily loaded read-only association over the same column. Setting the Integer field is what gets
 * persisted. The association only reflects it after the row is reloaded. Equality, hashing and
 * text output use only the scalar columns.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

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
import java.time.LocalDateTime;

@Entity
@Table(name = "modelo_minuta")
public class ModeloMinuta implements Serializable {


	private static final long serialVersionUID = 1937903966846347037L;

	/**
	 * The key comes from the seq_table row whose oid_sequencia is "modelo_minuta.oid_modelo". With
	 * allocationSize 1, each insert reads and advances nro_sequencia by one, with no block of ids
	 * cached in memory. initialValue 1 is used only if the generator has to create that row.
	 */
	@Id
	@TableGenerator(name="modeloSeq", table="seq_table", pkColumnName="oid_sequencia", pkColumnValue="modelo_minuta.oid_modelo", valueColumnName="nro_sequencia",
	initialValue=1, allocationSize=1)
	@GeneratedValue(generator="modeloSeq", strategy=GenerationType.TABLE)
	@Column(name = "oid_modelo", nullable = false)
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "des_modelo", length = 50, nullable = false)
	private String descricao;
	
	@Column(name = "des_nome_arquivo", length = 80, nullable = false)
	private String nome;
	
	@Column(name = "des_extensao", length = 4)
	private String extensao;
		
	@Column(name = "oid_area")
	private Integer idArea;
	
	@Column(name = "oid_entidade", length = 4)
	private Integer idEntidade;
	
	/**
	 * Creation time and creating user are marked updatable=false, so they are written on insert
	 * only. A later merge that changes them leaves the stored values as they were.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	/**
	 * Change time and changing user are nullable and updatable, so they stay null until the first
	 * update sets them.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;	

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;		

	/**
	 * Each association shares its join column with one of the Integer id fields and is
	 * insertable=false, updatable=false. The Integer field alone decides what is stored, and
	 * assigning an object here writes nothing. LAZY means the referenced row is loaded on first
	 * access rather than with this entity.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	private Empresa empresa;


	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_entidade", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
	private Entidade entidade;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	private EmpresaArea area;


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

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
			this.nome = nome;
	}

	public String getExtensao() {
		return extensao;
	}

	public void setExtensao(String extensao) {
		this.extensao = extensao;
	}

	public Integer getIdArea() {
		return idArea;
	}

	public void setIdArea(Integer idArea) {
		this.idArea = idArea;
	}

	public Integer getIdEntidade() {
		return idEntidade;
	}

	public void setIdEntidade(Integer idEntidade) {
		this.idEntidade = idEntidade;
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

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public Empresa getEmpresa() {
		return empresa;
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	public Entidade getEntidade() {
		return entidade;
	}

	public void setEntidade(Entidade entidade) {
		this.entidade = entidade;
	}

	public EmpresaArea getArea() {
		return area;
	}

	public void setArea(EmpresaArea area) {
		this.area = area;
	}

	/**
	 * Folds the 11 scalar fields in a fixed order, multiplying the running value by 31 and adding
	 * each field's hash, or 0 for null. With every field null the result is 31 to the eleventh
	 * power, wrapped into int range. The fields are the same ones equals compares, so equal
	 * objects hash alike. Because id and every mutable column take part, the value changes
	 * whenever any of them is set. The associations are left out and are never loaded here.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result + ((extensao == null) ? 0 : extensao.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idArea == null) ? 0 : idArea.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idEntidade == null) ? 0 : idEntidade.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((nome == null) ? 0 : nome.hashCode());
		return result;
	}

	/**
	 * Two instances are equal only when all 11 scalar fields match, each null-safe. Two unsaved
	 * rows with identical data and null ids are therefore equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so an instance of any subclass never equals a plain
		// ModeloMinuta, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		ModeloMinuta other = (ModeloMinuta) obj;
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
		if (descricao == null) {
			if (other.descricao != null)
				return false;
		} else if (!descricao.equals(other.descricao))
			return false;
		if (extensao == null) {
			if (other.extensao != null)
				return false;
		} else if (!extensao.equals(other.extensao))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idArea == null) {
			if (other.idArea != null)
				return false;
		} else if (!idArea.equals(other.idArea))
			return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (idEntidade == null) {
			if (other.idEntidade != null)
				return false;
		} else if (!idEntidade.equals(other.idEntidade))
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
		if (nome == null) {
			if (other.nome != null)
				return false;
		} else if (!nome.equals(other.nome))
			return false;
		return true;
	}

	/**
	 * Builds the text from scalar fields only, so printing never touches the lazy associations.
	 */
	@Override
	public String toString() {
		return "ModeloMinuta [id=" + id + ", idEmpresa=" + idEmpresa + ", descricao=" + descricao + ", nome=" + nome
				+ ", extensao=" + extensao + ", idArea=" + idArea + ", idEntidade=" + idEntidade + ", posicaoVertical="
				+ ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao="
				+ datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}

}
