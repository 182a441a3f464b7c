/*
 * Maps a recipient row of correspondencia_destino, keyed by an embedded composite id. Each row
 * holds the recipient user, a type code, the read time, and who inserted and last changed it. The
 * insertion fields are written only on insert, while datHorLeitura, datHorAlteracao and
 * idUsuarioUpd can change later. The lazy link to Usuario reads the same oid_usuario column that
 * idUsuario writes. equals and hashCode compare the id and every stored scalar field, but not the
 * association.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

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
@Table(name = "correspondencia_destino")
public class CorrespondenciaDestinatario implements Serializable {
	private static final long serialVersionUID = 1479128711238644494L;
	
	/**
	 * Initialized on construction, so a new recipient starts with a key object whose parts can be
	 * set before persisting.
	 */
	@EmbeddedId
	private CorrespondenciaDestinatarioPK id = new CorrespondenciaDestinatarioPK();
	
	/**
	 * Required, and the only field that writes oid_usuario. Setting usuario alone leaves the
	 * stored user unchanged because that association is read-only.
	 */
	@Column(name = "oid_usuario", nullable  = false)
	private Integer idUsuario;
	
	/**
	 * Insert-only: this field and idUsuarioIns are left out of updates, so changing them on a
	 * loaded entity does not change the row.
	 */
	@Column(name = "dat_hor_cadastro", nullable  = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	@Column(name = "ind_tipo")
	private Integer tipo;
	
	@Column(name = "dat_hor_leitura")
	private LocalDateTime datHorLeitura;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;
	
	public CorrespondenciaDestinatarioPK getId() {
		return id;
	}

	public void setId(CorrespondenciaDestinatarioPK id) {
		this.id = id;
	}

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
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

	public Integer getTipo() {
		return tipo;
	}

	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}

	public LocalDateTime getDatHorLeitura() {
		return datHorLeitura;
	}

	public void setDatHorLeitura(LocalDateTime datHorLeitura) {
		this.datHorLeitura = datHorLeitura;
	}

	/**
	 * Combines eight fields with multiplier 31, counting null as 0, over the same set that equals
	 * checks. Int arithmetic wraps: with every field null the result is 31^8 = 852891037441
	 * reduced modulo 2^32, which is -1807454463.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idUsuario == null) ? 0 : idUsuario.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((tipo == null) ? 0 : tipo.hashCode());
		result = prime * result + ((datHorLeitura == null) ? 0 : datHorLeitura.hashCode());
		return result;
	}

	/**
	 * Requires the same runtime class and matching id, idUsuario, tipo, the three timestamps and
	 * both user-audit ids, where null matches only null. Marking a recipient as read by setting
	 * datHorLeitura makes it unequal to its earlier copy.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CorrespondenciaDestinatario other = (CorrespondenciaDestinatario) obj;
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
		if (idUsuario == null) {
			if (other.idUsuario != null)
				return false;
		} else if (!idUsuario.equals(other.idUsuario))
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
		if (tipo == null) {
			if (other.tipo != null)
				return false;
		} else if (!tipo.equals(other.tipo))
			return false;
		if (datHorLeitura == null) {
			if (other.datHorLeitura != null)
				return false;
		} else if (!datHorLeitura.equals(other.datHorLeitura))
			return false;
		return true;
	}

	/**
	 * Prints under the label CorrespondenciaDestino and omits tipo, datHorLeitura and the usuario
	 * association. Two objects that print the same can therefore still differ under equals.
	 */
	public String toString() {
		return "CorrespondenciaDestino [id=" + id + ", idUsuario=" + idUsuario + ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + 
				", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
	}
	
}
