/*
 * Maps a JPA entity to the registro_informacao table, one row per information record tied to a
 * company, a date, a responsible user and a subject, with optional area, entity, contract item,
 * stakeholder contact and notes, plus insert and update audit columns. Plain Integer id fields are
 * the writable side of most foreign keys, while the Empresa, EmpresaArea, Entidade, Usuario and
 * EstruturaPer associations reread those same columns as read-only, lazily loaded views. Tema and
 * subTema are the only associations written directly. equals, hashCode and toString work on the
 * scalar columns alone and never touch an association.
 */
package br.com.galmetec.gesconsys.beans.relacoes;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Tema;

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
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Classe que representa a entidade RegistroInformacao
 */
@Entity
@Table(name = "registro_informacao")
public class RegistroInformacao implements Serializable {
	
	/**
	 * Version tag for Java serialization of this Serializable entity; changing it makes previously
	 * serialized instances unreadable.
	 */
	private static final long serialVersionUID = -3482386761071446191L;

	//Atributos
	@Id
	@Column(name = "oid_informacao", nullable = false)
	@TableGenerator(name = "regInfSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "registroInformacao.oid_informacao",
					valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "regInfSeq")
	private Integer id;
	
	/**
	 * Owns the oid_empresa column on insert and update; both the empresa association and the
	 * itemContrato composite join read this same column, so changing it moves both.
	 */
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/**
	 * Date the information refers to, stored without time; the column rejects null.
	 */
	@Column(name = "dat_informacao", nullable = false)
	private LocalDate dataInformacao;
	
	/**
	 * Writable owner of oid_responsavel; the usuario association joins this value against
	 * oid_usuario in the user table.
	 */
	@Column(name = "oid_responsavel", nullable = false)
	private Integer idResponsavel;
	
	/**
	 * Optional; when null the area association resolves to no area.
	 */
	@Column(name = "oid_area")
	private Integer idArea;
	
	@Column(name = "oid_entidade")
	private Integer idEntidade;

	/**
	 * Second half of the composite key used by itemContrato, paired with idEmpresa; a contract
	 * item is found only when both values match an EstruturaPer row.
	 */
	@Column(name = "oid_item_contrato")
	private Integer idItemContrato;
	
	/**
	 * Free text limited to 100 characters by the column definition, like emailStakeholder below;
	 * nomeStakeholder allows 50.
	 */
	@Column(name = "des_setor_entidade", length = 100)
	private String setorEntidade;
	
	@Column(name = "des_nome_stakeholder", length = 50)
	private String nomeStakeholder;
	
	@Column(name = "des_email_stakeholder", length = 100)
	private String emailStakeholder;
	
	/**
	 * Subject text, the only text column declared non-null.
	 */
	@Column(name = "des_assunto", nullable = false)
	private String assunto;
	
	@Column(name = "des_observacao")
	private String observacao;

	/**
	 * Written on insert only; because updatable is false, later changes to this field are left out
	 * of UPDATE statements.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	/**
	 * Same insert-only rule as datHorCadastro, holding the id of the inserting user.
	 */
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * Nullable so a row that was never edited keeps it empty; paired with idUsuarioUpd.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	//Entidades
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_empresa", referencedColumnName="oid_empresa", insertable=false, updatable=false)
	private Empresa empresa;

	/**
	 * Read-only view of oid_area; setting this field does not change the stored area, only idArea
	 * does.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_area", referencedColumnName="oid_area", insertable=false, updatable=false)
	private EmpresaArea area;

	/**
	 * Read-only view of oid_entidade, loaded lazily on first access; write idEntidade to change
	 * it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_entidade", referencedColumnName="oid_entidade", insertable=false, updatable=false)
	private Entidade entidade;

	/**
	 * Reads oid_responsavel, the column written through idResponsavel, and resolves it to a user
	 * by oid_usuario.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_responsavel", referencedColumnName="oid_usuario", insertable=false, updatable=false)
	private Usuario usuario;

	/**
	 * Unlike the other associations this one is writable, so assigning a Tema stores its key in
	 * oid_tema; Lombok generates getTema and setTema.
	 */
	@Getter
	@Setter
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_tema", referencedColumnName="oid_tema")
	private Tema tema;

	/**
	 * Also points at the Tema table, through its own oid_sub_tema column, and is writable in the
	 * same way as tema.
	 */
	@Getter
	@Setter
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_sub_tema", referencedColumnName="oid_tema")
	private Tema subTema;

	/**
	 * Composite lazy join keyed by company plus contract item; both columns are read-only here, so
	 * persist the pair through idEmpresa and idItemContrato.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name="oid_empresa", referencedColumnName="oid_empresa", insertable=false, updatable=false),
		@JoinColumn(name="oid_item_contrato", referencedColumnName="oid_estrutura_per", insertable=false, updatable=false)
	})
	private EstruturaPer itemContrato;
	
	//Getters & Setters
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	/**
	 * Also changes which company the itemContrato join uses once the row is saved and reloaded.
	 */
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public LocalDate getDataInformacao() {
		return dataInformacao;
	}

	public void setDataInformacao(LocalDate dataInformacao) {
		this.dataInformacao = dataInformacao;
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

	public Integer getIdItemContrato() {
		return idItemContrato;
	}

	public void setIdItemContrato(Integer idItemContrato) {
		this.idItemContrato = idItemContrato;
	}

	public Integer getIdResponsavel() {
		return idResponsavel;
	}

	public void setIdResponsavel(Integer idResponsavel) {
		this.idResponsavel = idResponsavel;
	}

	public String getSetorEntidade() {
		return setorEntidade;
	}

	public void setSetorEntidade(String setorEntidade) {
		this.setorEntidade = setorEntidade;
	}

	public String getNomeStakeholder() {
		return nomeStakeholder;
	}

	public void setNomeStakeholder(String nomeStakeholder) {
		this.nomeStakeholder = nomeStakeholder;
	}

	public String getEmailStakeholder() {
		return emailStakeholder;
	}

	public void setEmailStakeholder(String emailStakeholder) {
		this.emailStakeholder = emailStakeholder;
	}

	public String getAssunto() {
		return assunto;
	}

	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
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

	public Empresa getEmpresa() {
		return empresa;
	}

	/**
	 * Only replaces the in-memory reference; the stored company comes from idEmpresa.
	 */
	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	public EmpresaArea getArea() {
		return area;
	}

	public void setArea(EmpresaArea area) {
		this.area = area;
	}

	public Entidade getEntidade() {
		return entidade;
	}

	public void setEntidade(Entidade entidade) {
		this.entidade = entidade;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public EstruturaPer getItemContrato() {
		return itemContrato;
	}

	/**
	 * In-memory only, as with the other read-only associations; set idEmpresa and idItemContrato
	 * to persist the link.
	 */
	public void setItemContrato(EstruturaPer itemContrato) {
		this.itemContrato = itemContrato;
	}

	/**
	 * Folds the sixteen scalar fields into one value, multiplying the running result by 31 before
	 * adding each field's hash, with null counting as 0. Example: with every field null the result
	 * is 1 multiplied by 31 sixteen times, wrapped to int. id is part of the mix, so the value
	 * differs before and after the generator fills it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((assunto == null) ? 0 : assunto.hashCode());
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((dataInformacao == null) ? 0 : dataInformacao.hashCode());
		result = prime * result + ((emailStakeholder == null) ? 0 : emailStakeholder.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idArea == null) ? 0 : idArea.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idEntidade == null) ? 0 : idEntidade.hashCode());
		result = prime * result + ((idItemContrato == null) ? 0 : idItemContrato.hashCode());
		result = prime * result + ((idResponsavel == null) ? 0 : idResponsavel.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((nomeStakeholder == null) ? 0 : nomeStakeholder.hashCode());
		result = prime * result + ((observacao == null) ? 0 : observacao.hashCode());
		result = prime * result + ((setorEntidade == null) ? 0 : setorEntidade.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Same reference is equal without comparing fields.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so an instance of a subclass never equals this
		// one.
		if (getClass() != obj.getClass())
			return false;
		RegistroInformacao other = (RegistroInformacao) obj;
		// Each of the sixteen fields from hashCode is compared null-safely in turn, two nulls
		// counting as a match, and the first mismatch returns false; using the same field set
		// keeps equal objects with equal hashes.
		if (assunto == null) {
			if (other.assunto != null)
				return false;
		} else if (!assunto.equals(other.assunto))
			return false;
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
		if (dataInformacao == null) {
			if (other.dataInformacao != null)
				return false;
		} else if (!dataInformacao.equals(other.dataInformacao))
			return false;
		if (emailStakeholder == null) {
			if (other.emailStakeholder != null)
				return false;
		} else if (!emailStakeholder.equals(other.emailStakeholder))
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
		if (idItemContrato == null) {
			if (other.idItemContrato != null)
				return false;
		} else if (!idItemContrato.equals(other.idItemContrato))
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
		if (nomeStakeholder == null) {
			if (other.nomeStakeholder != null)
				return false;
		} else if (!nomeStakeholder.equals(other.nomeStakeholder))
			return false;
		if (observacao == null) {
			if (other.observacao != null)
				return false;
		} else if (!observacao.equals(other.observacao))
			return false;
		if (setorEntidade == null) {
			if (other.setorEntidade != null)
				return false;
		} else if (!setorEntidade.equals(other.setorEntidade))
			return false;
		// Reached only when every compared field matched.
		return true;
	}

	@Override
	public String toString() {
		// Prints scalar fields only, so logging an instance never loads a lazy association.
		return "RegistroInformacao [id=" + id + ", idEmpresa=" + idEmpresa + ", dataInformacao=" + dataInformacao + ", idResponsavel=" + idResponsavel + ", idArea="
				+ idArea + ", idEntidade=" + idEntidade + ", idItemContrato=" + idItemContrato + ", setorEntidade=" + setorEntidade + ", nomeStakeholder="
				+ nomeStakeholder + ", emailStakeholder=" + emailStakeholder + ", assunto=" + assunto + ", observacao=" + observacao + ", datHorCadastro="
				+ datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}
}
