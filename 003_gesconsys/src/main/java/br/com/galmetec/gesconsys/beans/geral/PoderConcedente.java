/*
 * Maps a granting authority to poder_concedente. It holds a required name of up to 150 characters
 * and an optional short name of up to 50. Its id is drawn from seq_table, and audit columns record
 * creation and the last change.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entity for poder_concedente: the granting authority of a concession, by name and short name.
 */
@Entity
@Table(name = "poder_concedente")
@Data
@NoArgsConstructor
public class PoderConcedente implements Serializable {

	private static final long serialVersionUID = 2806518391623734530L;

	/**
	 * Each new authority takes the next value of the seq_table row keyed
	 * "poder_concedente.oid_poder_concedente". allocationSize 1 advances that row once per insert.
	 */
	@Id
	@Column(name = "oid_poder_concedente", nullable = false)
	@TableGenerator(name = "poderConcedenteSeq", table = "seq_table", pkColumnName = "oid_sequencia",
		pkColumnValue = "poder_concedente.oid_poder_concedente", valueColumnName = "nro_sequencia", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "poderConcedenteSeq")
	private Integer id;

	@Column(name = "des_nome", length = 150, nullable = false)
	private String nome;

	@Column(name = "des_apelido", length = 50)
	private String apelido;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

}
