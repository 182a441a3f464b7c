/*
 * Maps one frequently-asked-question row of the demanda.pergunta_frequente table. Each row holds a
 * company id, and a question and an answer, each kept both as plain text and as HTML. It also
 * holds insert and last-change timestamps and user ids. Lombok generates accessors, equals,
 * hashCode and toString over every field.
 */
package br.com.galmetec.gesconsys.beans.demanda;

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

@Data
@Entity
@Table(name = "pergunta_frequente", schema = "demanda")
@NoArgsConstructor
public class PerguntaFrequente implements Serializable {
	private static final long serialVersionUID = 685971426587787306L;

	@Id
	@Column(name = "oid_pergunta")
	@TableGenerator(name = "perguntaFreqSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "pergunta_frequente.oid_pergunta", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "perguntaFreqSeq")
	private Integer id;
	
	@Column(name = "oid_empresa")
	private Integer idEmpresa;
		
	@Column(name = "txt_pergunta")
	private String pergunta;
	
	@Column(name = "txt_pergunta_html")
	private String perguntaHtml;
	
	@Column(name = "txt_resposta")
	private String resposta;
	
	@Column(name = "txt_resposta_html")
	private String respostaHtml;
	
	/**
	 * Not updatable, so the value written at insert is kept on every later merge, whatever the
	 * field then holds.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
}
