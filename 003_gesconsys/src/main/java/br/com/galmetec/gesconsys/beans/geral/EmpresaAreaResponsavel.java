/*
 * Maps the empresa_area_responsavel table as a JPA entity that ties a responsible user to a
 * company area, with audit columns for who inserted and last changed each row. The key is an
 * embedded composite id. The oid_responsavel column is mapped twice: as the writable Integer
 * idResponsavel and as the read-only lazy responsavel association. equals, hashCode and toString
 * work only on the scalar fields, never on the associations or status.
 */
package br.com.galmetec.gesconsys.beans.geral;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name = "empresa_area_responsavel")
public class EmpresaAreaResponsavel implements Serializable {

	private static final long serialVersionUID = 6338964492681164767L;

	/**
	 * Created eagerly so getId() on a new entity returns an object whose key fields can be filled
	 * in directly. setId can still store null, and equals and hashCode handle that case.
	 */
	@EmbeddedId
	private EmpresaAreaResponsavelPK id = new EmpresaAreaResponsavelPK();

	/**
	 * This is the field JPA writes for oid_responsavel, because the responsavel association on the
	 * same column is insertable=false and updatable=false. Changing this value does not refresh an
	 * already loaded responsavel object.
	 */
	@Column(name = "oid_responsavel", nullable = false)
	private Integer idResponsavel;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "ind_copia_emails", length = 20)
	private String copiaEmails;

	/**
	 * "A" while the responsible is active.
	 */
	@Column(name = "ind_status", length = 1)
	private String status;

	/**
	 * The insert timestamp and inserting user are both non-null columns, so they must be set
	 * before the first flush.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	/**
	 * The update timestamp and updating user may be null, for example on a row that has never been
	 * changed.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * The mapping is read-only and loaded lazily. Calling setArea changes only the in-memory
	 * reference and never the stored oid_area value.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	private EmpresaArea area;
	
	/**
	 * This joins oid_responsavel to the user's oid_usuario. Like area, it cannot be written, so
	 * the key comes from idResponsavel.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavel;

	/**
	 * @return the id
	 */
	public EmpresaAreaResponsavelPK getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(EmpresaAreaResponsavelPK id) {
		this.id = id;
	}

	/**
	 * @return the idResponsavel
	 */
	public Integer getIdResponsavel() {
		return idResponsavel;
	}

	/**
	 * @param idResponsavel the idResponsavel to set
	 */
	public void setIdResponsavel(Integer idResponsavel) {
		this.idResponsavel = idResponsavel;
	}

	/**
	 * @return the idEmpresa
	 */
	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	/**
	 * @param idEmpresa the idEmpresa to set
	 */
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	/**
	 * @return the copiaEmails
	 */
	public String getCopiaEmails() {
		return copiaEmails;
	}

	/**
	 * @param copiaEmails the copiaEmails to set
	 */
	public void setCopiaEmails(String copiaEmails) {
		this.copiaEmails = copiaEmails;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the datHorCadastro
	 */
	public LocalDateTime getDatHorCadastro() {
		return datHorCadastro;
	}

	/**
	 * @param datHorCadastro the datHorCadastro to set
	 */
	public void setDatHorCadastro(LocalDateTime datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	/**
	 * @return the idUsuarioIns
	 */
	public Integer getIdUsuarioIns() {
		return idUsuarioIns;
	}

	/**
	 * @param idUsuarioIns the idUsuarioIns to set
	 */
	public void setIdUsuarioIns(Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	/**
	 * @return the datHorAlteracao
	 */
	public LocalDateTime getDatHorAlteracao() {
		return datHorAlteracao;
	}

	/**
	 * @param datHorAlteracao the datHorAlteracao to set
	 */
	public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {
		this.datHorAlteracao = datHorAlteracao;
	}

	/**
	 * @return the idUsuarioUpd
	 */
	public Integer getIdUsuarioUpd() {
		return idUsuarioUpd;
	}

	/**
	 * @param idUsuarioUpd the idUsuarioUpd to set
	 */
	public void setIdUsuarioUpd(Integer idUsuarioUpd) {
		this.idUsuarioUpd = idUsuarioUpd;
	}

	/**
	 * @return the area
	 */
	public EmpresaArea getArea() {
		return area;
	}

	/**
	 * @param area the area to set
	 */
	public void setArea(EmpresaArea area) {
		this.area = area;
	}

	/**
	 * @return the responsavel
	 */
	public Usuario getResponsavel() {
		return responsavel;
	}

	/**
	 * @param responsavel the responsavel to set
	 */
	public void setResponsavel(Usuario responsavel) {
		this.responsavel = responsavel;
	}

	/**
	 * Eight fields are folded in with the usual 31 multiplier, matching the fields equals
	 * compares. status and both associations are left out, so hashing never touches a lazy proxy.
	 * Example: if all eight fields are null, the result is 31^8, which wraps in int arithmetic to
	 * -1807454463. All these fields are mutable, so changing one after the entity is placed in a
	 * hash-based collection makes it unfindable there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((copiaEmails == null) ? 0 : copiaEmails.hashCode());
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idResponsavel == null) ? 0 : idResponsavel.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		return result;
	}

	/**
	 * The fields are compared in the same order and set as in hashCode, which keeps the two
	 * methods consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The getClass() test means an instance of any subclass never equals an instance of
		// exactly this class, even when all fields match.
		if (getClass() != obj.getClass())
			return false;
		EmpresaAreaResponsavel other = (EmpresaAreaResponsavel) obj;
		// Each block treats two nulls as equal and null against non-null as unequal, and stops at
		// the first difference.
		if (copiaEmails == null) {
			if (other.copiaEmails != null)
				return false;
		} else if (!copiaEmails.equals(other.copiaEmails))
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
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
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
	 * status and the two associations are not printed, so calling toString never initializes a
	 * lazy relation.
	 */
	@Override
	public String toString() {
		return "EmpresaAreaResponsavel [id=" + id + ", idResponsavel=" + idResponsavel + ", idEmpresa=" + idEmpresa
				+ ", copiaEmails=" + copiaEmails + ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns="
				+ idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}

}
