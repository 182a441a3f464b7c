/*
 * Maps one row of the pleito_caracteristica_base table as a JPA entity; Lombok @Data generates its
 * accessors, equals, hashCode and toString from the fields. The composite key lives in the
 * embedded id object, and the characteristic type is both a plain integer column and a lazily
 * loaded association.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name="pleito_caracteristica_base")
public class CaracteristicaPleitoBase implements Serializable  {

	private static final long serialVersionUID = -599089646792015931L;

	@EmbeddedId
	private CaracteristicaPleitoBasePK id = new CaracteristicaPleitoBasePK();
	
	@Column(name="des_caracteristica", length=50)
	private String descricao;
	
	@Column(name="des_localizacao", length=10)
	private String localizacao;
	
	@Column(name="ind_tipo", length=1)
	private Character tipo;
	
	@Column(name="oid_tipo_caracteristica")
	private Integer idTipoCaracteristica;
	
	/**
	 * Required by the database, so it must be set before the row is saved.
	 */
	@Column(name="nro_revisao", nullable=false)
	private Integer revisao;
	
	@Column(name="nro_item_per", length=20)
	private String itemPer;
	
	@Column(name="oid_item_per")
	private Integer idItemPer;

	@Column(name="nro_anos_depreciacao")
	private Integer depreciacao;
	
	/**
	 * Nothing here fills this timestamp or the inserting user, so the caller sets both before
	 * persisting.
	 */
	@Column(name="dat_hor_cadastro", nullable=false)
	private LocalDateTime datHorCadastro;
	
	@Column(name="oid_usuario_ins", nullable=false)
	private Integer idUsuarioIns;
	
	@Column(name="dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name="oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	// Read-only association, kept out of equals/hashCode/toString
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(
		name="oid_tipo_caracteristica", referencedColumnName="oid_tipo_caracteristica",
		insertable=false, updatable=false
		)
	private TipoCaracteristica tipoCaracteristica;

}
