/*
 * Composite key of correspondencia_revisao, made up of company, correspondence and revision
 * sequence. Lombok @Data generates equals, hashCode and toString over all three fields, which
 * gives the value equality an embedded id relies on.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Embeddable
@NoArgsConstructor
@Data
public class CorrespondenciaRevisaoPK implements Serializable{

	private static final long serialVersionUID = -5132002772736794056L;

	@Column(name = "oid_empresa", nullable = false)
	@Getter
	@Setter
	private Integer idEmpresa;
	
	@Column(name = "oid_correspondencia", nullable = false)
	@Getter
	@Setter
	private Integer idCorrespondencia;

	@Column(name = "seq_revisao", nullable = false)
	@Getter
	@Setter
	private Integer sequencia;

}
