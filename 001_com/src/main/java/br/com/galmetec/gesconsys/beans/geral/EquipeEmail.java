/*
 * JPA entity for the equipe_email table, keyed by an embedded composite id, with audit columns and
 * a visibility flag stored as the text "S" or "N". The flag can also be read and written as a
 * Boolean through the two derived accessors.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Entity
@Table(name = "equipe_email")
@Data
public class EquipeEmail implements Serializable {
	
	private static final long serialVersionUID = 6139849988914938305L;

	/**
	 * The key object is created with the entity, so callers can fill its fields without a null
	 * check.
	 */
	@EmbeddedId
	private EquipeEmailPK id = new EquipeEmailPK();

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "des_nome", length = 80, nullable = false)
	private String nome;

	@Column(name = "des_email", length = 100, nullable = false)
	private String email;

	@Column(name = "ind_visivel", length = 1, nullable = false)
	private String visivel;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	
    /**
     * Returns true only for exactly "S"; null or any other text, such as "s", gives false.
     */
    public Boolean getVisivelBool() {
    	Boolean booleano = false;

    	if ((visivel != null) && (visivel.equals("S"))) {
        	booleano = true;
    	}
	
    	return booleano;
	}

    
	/**
	 * Null is treated as false, so the column always receives "S" or "N".
	 */
	public void setVisivelBool(Boolean visivel) {

		if ((visivel == null) || (!visivel)) {
			this.visivel = "N";
		} else {
			this.visivel = "S";
		}
	}

}
