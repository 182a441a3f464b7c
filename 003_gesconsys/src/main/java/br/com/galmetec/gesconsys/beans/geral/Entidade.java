/*
 * JPA entity for a row of table "entidade", also indexed by Hibernate Search for searching and
 * sorting by name. Lombok's @Data generates the accessors, equals, hashCode and toString. The id
 * comes from a table-based sequence. Audit columns are hidden from JSON. Sectors load lazily
 * through a join the entity never writes, and empresasEntidade travels only through JSON.
 */
package br.com.galmetec.gesconsys.beans.geral;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.engine.backend.types.Sortable;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.KeywordField;

/**
 * The generated equals and hashCode cover every field except setores, so two instances with the
 * same column values compare equal even when their ids are both still null.
 */
@Data
@Entity
@Indexed
@Table(name = "entidade")
public class Entidade implements Serializable {

	/**
	 * Keep this constant unchanged so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -5705225401294523255L;

	/**
	 * Each insert reads and increments the "entidade.oid_entidade" row of seq_table, because
	 * allocationSize is 1 and no ids are cached. The first id issued is 1.
	 */
	@Id
	@TableGenerator(name = "entidadeSeq", table = "seq_table", pkColumnName="oid_sequencia", pkColumnValue = "entidade.oid_entidade", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "entidadeSeq")
	@GenericField(projectable = Projectable.YES)
	@Column(name = "oid_entidade", nullable = false)
	private Integer id;

	/**
	 * The name is indexed twice. The full-text field, analyzed with baseAnalyzer, serves searches.
	 * The "nome_sort" keyword, normalized to lowercase, serves sorting, so "abc" and "ABC" sort
	 * together.
	 */
	@Column(name = "des_entidade", length = 120, nullable = false)
	@FullTextField(analyzer = "baseAnalyzer", projectable = Projectable.YES)
	@KeywordField(name = "nome_sort", normalizer = "lowercase", sortable = Sortable.YES)
	private String nome;
	
	@Column(name = "oid_setor_padrao")
	private Integer idSetorPadrao;
	
	@Column(name = "des_endereco", length = 50)
	private String endereco;
	
	@Column(name = "nro_endereco", length = 20)
	private String numeroEndereco;

	@Column(name = "des_complemento", length = 50)
	private String complementoEndereco;

	@Column(name = "des_bairro", length = 80)
	private String bairro;

	@Column(name = "oid_cidade")
	private Integer idCidade;
	
	@Column(name = "nro_cep", length = 9)
	private String cep;
	
	@Column(name = "ind_classificacao", length = 3)
	private String classificacao;
	
	@Column(name = "nro_cnpj", length = 18)
	private String cnpj;

	@Column(name = "des_razao_social", length = 120)
	private String razaoSocial;

	@Column(name = "des_cnae_1", length = 250)
	private String cnae;

	@Column(name = "des_cnae_2")
	private String cnaeSecundario;

	@Column(name = "des_contato_nome", length = 80)
	private String contatoNome;

	@Column(name = "des_contato_cargo", length = 70)
	private String contatoCargo;

	@Column(name = "des_contato_email", length = 80)
	private String contatoEmail;

	@Column(name = "des_contato_telefone", length = 20)
	private String contatoTelefone;

	@Column(name = "des_contato_celular", length = 20)
	private String contatoCelular;
	
	/**
	 * The audit fields are left out of JSON in both directions, so callers must set datHorCadastro
	 * and idUsuarioIns on the server before an insert, because both columns are non-null.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@JsonIgnore
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@JsonIgnore
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Because the join column is neither insertable nor updatable, adding a SetorEntidade here
	 * never writes its foreign key. The field is excluded from equals, hashCode and toString so
	 * those methods don't load the lazy collection.
	 */
	@JsonManagedReference
	@OneToMany(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_entidade", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private List<SetorEntidade> setores = new ArrayList<SetorEntidade>();
	
	/**
	 * This field is not persisted by JPA. It exists only as a property that JSON can read and
	 * write.
	 */
	@Transient
	@JsonProperty(access = JsonProperty.Access.READ_WRITE)
	private List<String> empresasEntidade;

}
