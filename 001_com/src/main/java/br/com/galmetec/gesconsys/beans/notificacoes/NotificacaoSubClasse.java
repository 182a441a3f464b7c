/*
 * Maps one row of notificacao_subclasse as a JPA entity: a description tied to a class and a
 * company, with insert and update audit fields. Lombok's @Data supplies the accessors, equals,
 * hashCode and toString, and the class link is a read-only view of the same column that idClasse
 * holds.
 */
package br.com.galmetec.gesconsys.beans.notificacoes;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "notificacao_subclasse")
public class NotificacaoSubClasse implements Serializable {

	private static final long serialVersionUID = 8180381844000068606L;

	/**
	 * Keys come from the seq_table row whose oid_sequencia is notificacaoSubclasse.oid_subclasse;
	 * with allocationSize 1 each insert bumps nro_sequencia once, so ids run 1, 2, 3 with no
	 * cached block.
	 */
	@Id
	@Column(name = "oid_subclasse", nullable = false)
	@TableGenerator(
		name = "notSubclasSeq",
		table = "seq_table",
		pkColumnName = "oid_sequencia",
		pkColumnValue = "notificacaoSubclasse.oid_subclasse",
		valueColumnName = "nro_sequencia",
		initialValue = 1,
		allocationSize = 1
	)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "notSubclasSeq")
	private Integer id;

	@Column(name = "oid_classe", nullable = false)
	private Integer idClasse;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "des_subclasse", length = 80, nullable = false)
	private String descricao;

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	/**
	 * Stays null until the row is first changed, unlike the insert pair above, which must be set
	 * before persisting.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Shares oid_classe with idClasse but is never written, so change the link through idClasse;
	 * it is kept out of toString, equals and hashCode so they never force the lazy load.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_classe", referencedColumnName = "oid_classe", insertable = false, updatable = false)
	private NotificacaoClasse classe;

}
