/*
 * Composite key of user id and area id for UsuarioArea, whose Lombok-generated value equals and
 * hashCode give JPA key identity.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@NoArgsConstructor
@Data
public class UsuarioAreaPK implements Serializable {
	
	private static final long serialVersionUID = 4167957120593668640L;

	@Column(name="oid_usuario", nullable=false)
	private Integer idUsuario;

	@Column(name="oid_area", nullable=false)
	private Integer idArea;

	// Método auxiliar que retorna a chave composta separada por dois-pontos (:)
	public String getKey() {
		// With idUsuario 5 and idArea 12 this yields "5:12"; if either part is null it returns
		// null rather than a partial key.
		if (idUsuario != null && idArea != null) {
			return idUsuario + ":" + idArea;
		}
		return null;
	}
	
}
