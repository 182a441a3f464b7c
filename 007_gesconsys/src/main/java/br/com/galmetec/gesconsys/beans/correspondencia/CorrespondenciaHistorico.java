/*
 * JPA entity for one history entry of a correspondence, stored in correspondencia_historico and
 * keyed by company, correspondence and sequence number. Column oid_usuario is mapped twice:
 * idUsuario writes it, and the lazy usuario association only reads it.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "correspondencia_historico")
public class CorrespondenciaHistorico implements Serializable {

	private static final long serialVersionUID = 4633840719617124930L;
	

	@EmbeddedId
	private CorrespondenciaHistoricoPK id = new CorrespondenciaHistoricoPK();
	
	@Column(name = "oid_usuario")
	private Integer idUsuario;
	
	@Column(name = "des_historico", length = 150)
	private String descricaoHistorico;
	
	@Column(name = "des_historico_complemento")
	private String descricaoComplementar;
	
	/**
	 * Written only on insert, so later changes to this field never reach the row.
	 */
	@Column(name = "dat_hor_historico", nullable = false, updatable = false)
	private LocalDateTime datHorHistorico;
	
	/**
	 * Left out so comparing or printing an entry never touches the lazily loaded user.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;
	
	
	
	public CorrespondenciaHistorico() {
		super();
	}

	public CorrespondenciaHistorico( Integer idEmpresa, Integer idCorrespondencia,
									Integer seqHistorico, String descricao, LocalDateTime datHorHistorico, Integer idUsuario) {
		this();
		id.setIdEmpresa(idEmpresa);
		id.setIdCorrespondencia(idCorrespondencia);
		id.setSequencia(seqHistorico);
		this.descricaoHistorico = descricao;
		this.datHorHistorico = datHorHistorico;
		this.idUsuario = idUsuario;
	}



}
