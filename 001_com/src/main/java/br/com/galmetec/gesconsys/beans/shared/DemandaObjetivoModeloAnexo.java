/*
 * JPA entity for a row of demanda_objetivo_modelo_anexo: an embedded composite key pairs an
 * objective with an attachment, and the row adds company, display order and insertion audit
 * columns. Lombok @Data generates accessors, equals and hashCode over every field.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * Ligação entre objetivo de demanda e anexo, com a ordem de exibição dos anexos.
 */
@Entity
@Table(name="demanda_objetivo_modelo_anexo")
@Data
public class DemandaObjetivoModeloAnexo  implements Serializable {

	private static final long serialVersionUID = -7148295369841260533L;

	/**
	 * Created eagerly, so a new instance can have its key parts set through getId() without a null
	 * check.
	 */
	@EmbeddedId
	private DemandaObjetivoModeloAnexoPK id = new DemandaObjetivoModeloAnexoPK();

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "nro_ordem", nullable = false)
	private Integer ordem;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

}
