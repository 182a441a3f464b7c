/*
 * Maps one row of estrutura_per as a JPA entity that Hibernate Search also indexes, keyed by a
 * composite of company id and structure id that is indexed as a nested object. Item number and
 * description are each indexed twice: as full text with the ptBR analyzer, and as lowercase
 * keyword fields for sorting. The parent item is stored through the plain idEstruturaPerPai
 * column, and that same column drives the read-only, lazily loaded itemPrincipal link. The integer
 * flags obrigatorio and cronogramaPer are exposed as Booleans, and only the value 1 counts as
 * true.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.search.engine.backend.types.ObjectStructure;
import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.engine.backend.types.Searchable;
import org.hibernate.search.engine.backend.types.Sortable;
import org.hibernate.search.mapper.pojo.bridge.mapping.annotation.IdentifierBridgeRef;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.DocumentId;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FullTextField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.Indexed;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexedEmbedded;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.KeywordField;

/**
 * The parent link is left out of equals, hashCode and toString, so those calls never touch the
 * lazy parent and never walk up the parent chain.
 */
@Entity
@Indexed
@Data
@Table(name = "estrutura_per")
@EqualsAndHashCode(exclude = { "itemPrincipal" })
@ToString(exclude = { "itemPrincipal" })
public class EstruturaPer implements Serializable {

	private static final long serialVersionUID = -5760422270285432264L;

	// Starts with an empty key object, so callers can set the company and structure ids on it
	// right away without creating the key first.
	@EmbeddedId
	@DocumentId(identifierBridge =
	  @IdentifierBridgeRef(type = EstruturaContratoIdBridge.class))
	@IndexedEmbedded(structure = ObjectStructure.NESTED)
	private EstruturaPerPK id = new EstruturaPerPK();

	// This is the writable parent reference; itemPrincipal reads the same column but cannot write
	// it, so a change of parent must go through this field.
	@Column(name = "oid_estrutura_per_pai")
	private Integer idEstruturaPerPai;

	// The full-text field serves searching, and the "item_sort" keyword, lowercased, gives
	// case-insensitive sorting and exact matching.
	@Column(name = "nro_item_per", length = 20, nullable = false)
	@FullTextField(analyzer = "ptBR", projectable = Projectable.YES)
	@KeywordField(name = "item_sort", normalizer = "lowercase", sortable = Sortable.YES, searchable = Searchable.YES)
	private String itemPer;

	@Column(name = "des_estrutura_per", length = 200, nullable = false)
	@FullTextField(analyzer = "ptBR", projectable = Projectable.YES)
	@KeywordField(name = "descricao_sort", normalizer = "lowercase", sortable = Sortable.YES, searchable = Searchable.YES)
	private String descricao;

	@Column(name = "ind_obrigatorio")
	private Integer obrigatorio;

	@Column(name = "ind_cronograma_per")
	private Integer cronogramaPer;

	@Column(name = "des_observacao")
	private String observacao;

	@Column(name = "nro_elemento_pep", length = 30)
	private String nroElementoPep;

	@Column(name = "des_elemento_pep", length = 100)
	private String descricaoElementoPep;

	// Set only on insert; with updatable=false, later changes to this field are not written by
	// updates.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	// Campo de Volume
	@Column(name = "ind_volume", nullable = true)
	private Integer volume;

	// Campo de Tipo de Estrutura
	@Column(name = "ind_tipo_estrutura", length = 3, nullable = false, columnDefinition = "CHAR(3)")
	private String tipoEstrutura;

	// Item Principal
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
	        // Both join columns are read-only because oid_empresa is already mapped by the key and
	        // oid_estrutura_per_pai by idEstruturaPerPai; the parent is thus always in the same
	        // company.
	        @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
	        @JoinColumn(name = "oid_estrutura_per_pai", referencedColumnName = "oid_estrutura_per", insertable = false, updatable = false)
	})
	private EstruturaPer itemPrincipal;
	
	// With itemPer "1.2" and descricao "Obra" it returns "1.2 - Obra"; with only one of them set
	// it returns that one; with neither set it returns "Indefinido".
	public String getNumeroItemDescricao() {
		if (this.itemPer != null && this.descricao != null) {
			return this.itemPer + " - " + this.descricao;
		} else if (this.itemPer != null) {
			return this.itemPer;
		} else if (this.descricao != null) {
			return this.descricao;
		} else {
			return "Indefinido";
		}
	}

	public Boolean getObrigatorioBoolean() {
		// Null, 0 or any number other than 1 all read as false.
		return this.obrigatorio != null && this.obrigatorio.equals(1);
	}

	public void setObrigatorioBoolean(Boolean isObrigatorio) {
		// Null or false stores 0, so after this call the column holds 0 or 1, never null.
		this.obrigatorio = isObrigatorio != null && isObrigatorio.equals(Boolean.TRUE) ? 1 : 0;
	}

	public Boolean getCronogramaPerBoolean() {
		return this.cronogramaPer != null && this.cronogramaPer.equals(1);
	}

	public void setCronogramaPerBoolean(Boolean isCronogramaPer) {
		this.cronogramaPer = isCronogramaPer != null && isCronogramaPer.equals(Boolean.TRUE) ? 1 : 0;
	}
	
	// Gives the same result as getCronogramaPerBoolean, with the null case handled first.
	public Boolean isCronogramaPerFlag() {
		if (this.cronogramaPer == null) {
			return false;
		}
		
		return this.cronogramaPer.equals(1);
	}
	
	// Gives the same result as getObrigatorioBoolean.
	public Boolean isObrigatorioFlag() {
		if (this.obrigatorio == null) {
			return false;
		}
		
		return this.obrigatorio.equals(1);
	}

}
