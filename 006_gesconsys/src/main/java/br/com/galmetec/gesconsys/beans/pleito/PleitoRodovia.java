/*
 * Maps one row linking a pleito to a rodovia, keyed by the company, pleito and rodovia ids held in
 * PleitoRodoviaPK. The rodovia id is written only through the key, while the rodovia association
 * reads the same column lazily. Equality, hashing and the text form are built from the key and the
 * two insert audit fields.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.geral.Rodovia;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Classe de mapeamento da entidade de associação entre pleito
 * e as rodovias incluídas na definição do pleito a que se destina.
 *
 * @see PleitoRodoviaPK
 *
 */
@Entity
@Table(name = "pleito_rodovia")
public class PleitoRodovia implements Serializable {

	private static final long serialVersionUID = -3328288438740685266L;

	/**
	 * Starts with an empty key so key setters can be called before setId; its three ids stay null
	 * until set.
	 */
	@EmbeddedId
    private PleitoRodoviaPK id = new PleitoRodoviaPK();
    
    @Column(name = "dat_hor_cadastro", nullable = false)
    private LocalDateTime datHorCadastro;
    
    @Column(name = "oid_usuario_ins", nullable = false)
    private Integer idUsuarioIns;
    
    /**
     * Read-only over oid_rodovia, so setRodovia never changes the stored rodovia; set id.idRodovia
     * instead and keep both pointing at the same rodovia.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_rodovia", referencedColumnName = "oid_rodovia", insertable = false, updatable = false)
    private Rodovia rodovia;

	/**
	 * @return the id
	 */
	public PleitoRodoviaPK getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(PleitoRodoviaPK id) {
		this.id = id;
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
	 * @return the rodovia
	 */
	public Rodovia getRodovia() {
		return rodovia;
	}

	/**
	 * @param rodovia the rodovia to set
	 */
	public void setRodovia(Rodovia rodovia) {
		this.rodovia = rodovia;
	}
    
	/**
	 * Uses the same three fields as equals, counting null as 0, so equal objects hash alike;
	 * rodovia is left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so an instance of any other class, a subclass included,
		// compares unequal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		PleitoRodovia other = (PleitoRodovia) obj;
		// Two rows with the same key but a different registration time or inserting user are not
		// equal.
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null) {
				return false;
			}
		} else if (!datHorCadastro.equals(other.datHorCadastro)) {
			return false;
		}
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null) {
				return false;
			}
		} else if (!idUsuarioIns.equals(other.idUsuarioIns)) {
			return false;
		}
		return true;
	}

	/**
	 * Leaves out rodovia, so printing never reads the lazy association.
	 */
	@Override
	public String toString() {
		return "PleitoRodovia [id=" + id + ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + "]";
	}    

}
