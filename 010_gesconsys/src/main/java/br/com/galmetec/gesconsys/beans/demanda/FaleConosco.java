/*
 * JPA entity for a row of demanda.fale_conosco: a contact message with sender details, a reason
 * code, subject, text and attachment id, plus creation and update audit columns. The city column
 * is mapped twice. idCidade writes oid_cidade, while the lazy cidade association only reads it.
 * cidade is left out of toString and equals/hashCode, so printing or comparing an entity does not
 * touch the association.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import br.com.galmetec.gesconsys.beans.geral.Cidade;

import com.fasterxml.jackson.annotation.JsonIgnore;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Entity
@ToString(exclude = { "cidade" })
@NoArgsConstructor
@EqualsAndHashCode(exclude = { "cidade" })
@Table(schema = "demanda", name = "fale_conosco")
public class FaleConosco implements Serializable {

	private static final long serialVersionUID = 7742929406218367688L;

	// Ids come from the seq_table row keyed "faleConosco.oid_fale_conosco". With allocationSize 1,
	// each insert reads and advances nro_sequencia by one instead of caching a block.
	@Id
	@GeneratedValue(generator = "faleConoscoSeq", strategy = GenerationType.TABLE)
	@TableGenerator(name = "faleConoscoSeq", table = "seq_table", pkColumnName = "oid_sequencia", valueColumnName = "nro_sequencia", pkColumnValue = "faleConosco.oid_fale_conosco", initialValue = 1, allocationSize = 1)
	@Column(name = "oid_fale_conosco")
	private Integer id;

	@Column(name = "oid_empresa")
	private Integer idEmpresa;

	// Column holds at most one character.
	@Column(name = "ind_motivo", length = 1)
	private String motivoContato;

	@Column(name = "des_assunto", length = 100, nullable = false)
	private String assunto;

	@Column(name = "des_nome", length = 80)
	private String nome;

	@Column(name = "des_email", length = 150)
	private String email;

	@Column(name = "nro_telefone", length = 30)
	private String telefone;

	@Column(name = "des_endereco", length = 80)
	private String endereco;

	@Column(name = "oid_cidade")
	private Integer idCidade;

	@Column(name = "txt_mensagem")
	private String mensagem;

	@Column(name = "oid_anexo")
	private Integer anexo;

	// Hidden from JSON output and written only on insert. Declared not null, so it must be set
	// before the first persist.
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	// Read-only view of oid_cidade: changing this reference is not saved, so set idCidade instead.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_cidade", referencedColumnName = "oid_cidade", insertable = false, updatable = false)
	private Cidade cidade;
}
