/*
 * JPA entity for one row of obrigacao_contratual, keyed by an embedded composite id. Plain integer
 * and code columns are the writable state. The associated objects are lazy, read-only views that
 * reuse those same columns. The derived getters at the end turn the periodicity code and the
 * itensContratuais collection into display text, some with HTML line breaks. Because several of
 * them walk the lazy collection, it must still be loadable when they are called.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "obrigacao_contratual")
public class ObrigacaoContratual implements Serializable {
	
	private static final long serialVersionUID = 3291453352525391166L;

	/**
	 * Initialised eagerly so key parts can be set through getId() on a new instance without a null
	 * check first.
	 */
	@EmbeddedId
	private ObrigacaoContratualPK id = new ObrigacaoContratualPK();

	@Column(name = "des_nome", length = 120, nullable = false)
	private String nome;

	@Column(name = "des_obrigacao")
	private String descricao;

	/**
	 * This id is what gets persisted; the classificacao relation below reads the same column but
	 * is never written through.
	 */
	@Column(name = "oid_tipo_documento")
	private Integer idTipoDocumento;

	@Column(name = "oid_area")
	private Integer idArea;

	@Column(name = "oid_responsavel_area")
	private Integer idResponsavelArea;

	@Column(name = "oid_entidade")
	private Integer idEntidade;

	@Column(name = "oid_setor_entidade")
	private Integer idSetorEntidade;

	@Column(name = "oid_responsavel_setor")
	private Integer idResponsavelSetor;

	/**
	 * Single-character codes; periodicidade is matched against TipoPeriodicidade codes in
	 * getPeriodicidadeDesc.
	 */
	@Column(name = "ind_formato", length = 1, nullable = false)
	private Character formato;

	@Column(name = "ind_periodicidade", length = 1, nullable = false)
	private Character periodicidade;

	@Column(name = "nro_frequencia")
	private Integer frequencia;

	/**
	 * Semicolon-separated tokens, read only by getPeriodicidadeDesc for the monthly case.
	 */
	@Column(name = "des_meses_utilizar", length = 30)
	private String mesesUtilizar;

	@Column(name = "nro_dia_util", length = 3)
	private String diaUtil;

	@Column(name = "nro_dia_fixo")
	private Integer diaFixo;

	@Column(name = "nro_dia_semana")
	private Integer diaSemana;

	@Column(name = "nro_dias_aviso", length = 30)
	private String diasAviso;

	/**
	 * Stored as an integer flag and exposed as a Boolean through the
	 * getIntegraCorrespondenciaBool/setIntegraCorrespondenciaBool pair.
	 */
	@Column(name = "ind_corresp", nullable = false)
	private Integer integraCorrespondencia;

	/**
	 * updatable = false keeps this column out of UPDATE statements, so changing it after insert
	 * has no effect in the database; the same holds for datHorCadastro and idUsuarioIns.
	 */
	@Column(name = "dat_inicio_obrigacao", nullable = false, updatable = false)
	private LocalDate datInicioObrigacao;

	@Column(name = "dat_final_obrigacao")
	private LocalDate datFinalObrigacao;

	@Column(name = "oid_responsavel_entrega")
	private Integer idResponsavelEntrega;

	@Column(name = "des_prazo_entrega", length = 550)
	private String prazoEntrega;

	@Column(name = "ind_status", nullable = false)
	private Integer status;

	@Column(name = "dat_hor_encerrar")
	private LocalDateTime datHorEncerrar;

	@Column(name = "dat_hor_cancelar")
	private LocalDateTime datHorCancelar;

	@Column(name = "des_motivo_encerrar", length = 80)
	private String motivoEncerrar;

	@Column(name = "txt_observacao")
	private String observacao;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	@Column(name = "dat_hor_importacao")
	private LocalDateTime datHorImportacao;

	// RELACIONAMENTOS DE TABELA

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			// All join columns here are insertable = false, updatable = false, so assigning a
			// relation object changes nothing on save; set the matching id field instead.
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_tipo_documento", referencedColumnName = "oid_tipo_documento", insertable = false, updatable = false) })
	private TipoDocumento classificacao;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_entidade", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
	private Entidade entidade;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	private EmpresaArea area;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_setor_entidade", referencedColumnName = "oid_setor", insertable = false, updatable = false)
	private SetorEntidade setor;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			// Composite join: the sector id together with the responsible's sequence picks one
			// responsible. It shares oid_setor_entidade with the setor relation.
			@JoinColumn(name = "oid_setor_entidade", referencedColumnName = "oid_setor", updatable = false, insertable = false),
			@JoinColumn(name = "oid_responsavel_setor", referencedColumnName = "seq_responsavel", updatable = false, insertable = false) })
	private SetorEntidadeResponsavel responsavelSetor;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel_area", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavelArea;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel_entrega", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavelEntrega;
	
	/**
	 * For these collections the join columns name this entity's oid_empresa and oid_obrigacao, and
	 * child rows are matched on them; both collections are read-only.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@OneToMany(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_obrigacao", referencedColumnName = "oid_obrigacao", insertable = false, updatable = false) })
	private Set<ObrigacaoItem> itensContratuais;
	
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@OneToMany(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_obrigacao", referencedColumnName = "oid_obrigacao", insertable = false, updatable = false) })
	private Set<ObrigacaoResponsavel> responsaveis;
	
	/*
	 * MÉTODOS ESPECIAIS
	 */
	
	public Boolean getIntegraCorrespondenciaBool() {
		// Only exactly 1 maps to true; 0, any other number and null all give false, so this never
		// returns null.
		if(this.integraCorrespondencia != null && this.integraCorrespondencia.equals(1))
			return true;
		
		return false;
	}
	
	public void setIntegraCorrespondenciaBool(Boolean integraCorrespBool) {
		// Cleared first so that a null argument leaves the column null rather than keeping the old
		// value.
		this.integraCorrespondencia = null;
		if(integraCorrespBool != null)
			this.integraCorrespondencia = (integraCorrespBool.booleanValue() ? 1 : 0);
	}
	
	public String getPeriodicidadeDesc() {
		
		// Requires periodicidade to be non-null; a null code throws NullPointerException at the
		// first equals call.
		if(this.periodicidade.equals(TipoPeriodicidade.ANUAL.getCode())) {
			return "Anual";
		} else if(this.periodicidade.equals(TipoPeriodicidade.SEMESTRAL.getCode())) {
			return "Semestral";
		} else if(this.periodicidade.equals(TipoPeriodicidade.MENSAL.getCode())) {
			if(this.mesesUtilizar != null) {
				
				// Quando nem todos os meses são utilizados, lista os meses em vez de "Mensal"
				String[] meses = this.mesesUtilizar.split(";");
				// Fewer than twelve tokens are listed instead of "Mensal", e.g. "A;B" gives "a -
				// b", while twelve or more tokens give "Mensal".
				if(meses.length < 12) {
					StringBuilder mesesTxt = new StringBuilder();
					for (String mes : meses) {

						// Separator goes only between tokens, never before the first.
						if(mesesTxt.length() > 0)
							mesesTxt.append(" - ");

						mesesTxt.append(mes.toLowerCase());
					}
					return mesesTxt.toString();
				} else {
					return "Mensal";	
				}
			} else {
				return "Mensal";
			}
		} else if(this.periodicidade.equals(TipoPeriodicidade.SEMANAL.getCode())) {
			return "Semanal";
		} else if(this.periodicidade.equals(TipoPeriodicidade.DIARIO.getCode())) {
			return "Diário";
		} else if(this.periodicidade.equals(TipoPeriodicidade.UNICA.getCode())) {
			return "Única";
		}
		
		// Reached for any code not matched above.
		return "Indefinida";
	}
	
	public String getItemContratualDesc() {
		
		// A null or empty collection yields null, not an empty string.
		if(this.itensContratuais != null && !this.itensContratuais.isEmpty()) {
			StringBuilder itemTxt = new StringBuilder();
			int i = 0;
			for (ObrigacaoItem item : this.itensContratuais) {
				
				// i counts visited items, so at most the first two are used. A Set guarantees no
				// order in general, so which two appear can vary between loads.
				if(i > 1)
					break;
				
				if(item.getItemContrato()!= null) {
					
					// Spaces separate parts only once something is already written; items with
					// neither part add nothing but still count toward the limit.
					if(!itemTxt.isEmpty())
						itemTxt.append(" ");
					
					itemTxt.append(item.getItemContrato().getNumeroItemDescricao());
				}
				
				if(item.getTipoDemanda()!= null) {
					
					if(!itemTxt.isEmpty())
						itemTxt.append(" ");
					
					// Uses the variant that prints "Não informado" when the number, paragraph or
					// e-mail is missing.
					itemTxt.append(this.getTipoDemandaConcat(item));
				}
				i++;
			}
			
			return itemTxt.toString();
		}
		
		return null;
	}
	
	public String getItemContratualDescLineBreak() {
		
		if(this.itensContratuais != null && !this.itensContratuais.isEmpty()) {
			StringBuilder itemTxt = new StringBuilder();
			int i = 0;
			for (ObrigacaoItem item : this.itensContratuais) {
				
				// Same scheme as getItemContratualDesc but allows three items (i from 0 to 2).
				if(i > 2)
					break;
				
				if(item.getItemContrato()!= null) {
					
					if(!itemTxt.isEmpty())
						itemTxt.append(" ");
					
					// Each part ends with <br/>, and later parts are still prefixed with a space,
					// giving text such as "X<br/> Y<br/>".
					itemTxt.append(item.getItemContrato().getNumeroItemDescricao()+"<br/>");
				}
				
				if(item.getTipoDemanda()!= null) {
					
					if(!itemTxt.isEmpty())
						itemTxt.append(" ");
					
					// Here a missing value leaves the label with a trailing " - " and nothing
					// after it.
					itemTxt.append(this.getTipoDemandaConcatNull(item)+"<br/>");
				}
				
				i++;
			}
			
			return itemTxt.toString();
		}
		
		return null;
	}
	
	public String getVolumeItemContratualLineBreak() {
		
		if(this.itensContratuais != null && !this.itensContratuais.isEmpty()) {
			StringBuilder itemTxt = new StringBuilder();
			int i = 0;
			for (ObrigacaoItem item : this.itensContratuais) {
				
				if(i > 2)
					break;
				
				if(item.getItemContrato()!= null && item.getItemContrato().getVolume() != null) {
					
					// The limit of three counts every item, including "N/A" lines.
					itemTxt.append(item.getItemContrato().getVolume()+"<br/>");
				} else {
					// Keeps one line per visited item even when there is no contract item or no
					// volume.
					itemTxt.append("N/A<br/>");
				}
				i++;
			}
			
			return itemTxt.toString();
		}
		
		return null;
	}
	
	public String getRegulacaoDescLineBreak() {
		
		if(this.itensContratuais != null && !this.itensContratuais.isEmpty()) {
			StringBuilder itemTxt = new StringBuilder();
			for (ObrigacaoItem item : this.itensContratuais) {

				// Items without a regulation description are skipped; there is no item limit here.
				if(item.getDescricaoRegulacao() == null)
					continue;
				
				itemTxt.append(item.getDescricaoRegulacao()+"<br/>");
			}
			
			return itemTxt.toString();
		}
		
		return null;
	}
	
	public String getRegulacaoDesc() {
		
		if(this.itensContratuais != null && !this.itensContratuais.isEmpty()) {
			StringBuilder itemTxt = new StringBuilder();
			for (ObrigacaoItem item : this.itensContratuais) {

				if(item.getDescricaoRegulacao() == null)
					continue;

				// Descriptions are joined with no separator, so if every one is null the result is
				// an empty string rather than null.
				itemTxt.append(item.getDescricaoRegulacao());
			}
			
			return itemTxt.toString();
		}
		
		return null;
	}
	
	public String getTipoDemandaConcat(ObrigacaoItem item) {
		
		// A switch on a null String throws NullPointerException, so callers check getTipoDemanda()
		// first. For example, code "O" with a null office number gives "Ofício - Não informado",
		// and an unknown code gives "".
		return switch (item.getTipoDemanda()) {
		
			case "R" -> "Resolução - "+Objects.toString(item.getParagrafo(),"Não informado");
			case "P" -> "Portaria - "+Objects.toString(item.getParagrafo(),"Não informado");
			case "O" -> "Ofício - "+Objects.toString(item.getNumeroOficio(),"Não informado");
			case "E" -> "E-mail - "+Objects.toString(item.getEmailDemanda(),"Não informado");
			
			default -> "";
		};
	}
	
	public String getTipoDemandaConcatNull(ObrigacaoItem item) {
		
		// Same mapping as getTipoDemandaConcat, but a missing value becomes an empty string, so
		// "O" with no number yields "Ofício - ".
		return switch (item.getTipoDemanda()) {
		
		case "R" -> "Resolução - "+Objects.toString(item.getParagrafo(),"");
		case "P" -> "Portaria - "+Objects.toString(item.getParagrafo(),"");
		case "O" -> "Ofício - "+Objects.toString(item.getNumeroOficio(),"");
		case "E" -> "E-mail - "+Objects.toString(item.getEmailDemanda(),"");
		
		default -> "";
		};
		
	}
	
}
