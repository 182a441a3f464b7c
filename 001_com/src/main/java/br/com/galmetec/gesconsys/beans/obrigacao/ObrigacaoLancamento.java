/*
 * JPA entity for one dated entry of a contractual obligation, keyed by an embedded composite id.
 * Its plain columns are the writable state. Its four lazy associations reuse those same columns
 * read-only, so they only reflect the id values stored in the columns. The derived getters turn
 * the status code, due date and execution date into status text, a deadline label, month, year and
 * a day count. The responsible-person and attachment lists are never persisted.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaBase;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(exclude = {"obrigacao", "correspondencia", "empresa", "responsavelEntrega"})
@ToString(exclude = {"obrigacao", "correspondencia", "empresa", "responsavelEntrega"})
@Entity
@Table(name = "obrigacao_lancamento")
public class ObrigacaoLancamento implements Serializable {
	
	private static final long serialVersionUID = 2281201207284932294L;

	// Created eagerly so a new entity has a key object ready to fill before it is saved.
	@EmbeddedId
	private ObrigacaoLancamentoPK id = new ObrigacaoLancamentoPK();
	
	@Column(name="dat_obrigacao", nullable=false)
	private LocalDate datObrigacao;
	
	@Column(name="oid_responsavel_entrega")
	private Integer idResponsavelEntrega;
	
	@Column(name = "dat_execucao")
	private LocalDate datExecucao;
	
	@Column(name = "dat_encerramento")
	private LocalDateTime datEncerramento;
	
	@Column(name = "nro_prazo")
	private Integer prazo;
	
	@Column(name = "ind_prioridade")
	private Integer prioridade;
	
	@Column(name = "txt_observacao_encerrar")
	private String observacaoEncerramento;
	
	@Column(name="oid_correspondencia")
	private Integer idCorrespondencia;
	
	@Column(name = "ind_status", nullable=false)
	private Integer status;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	// Joined on the company column plus the obligation column; insertable/updatable false means
	// this field never writes either column.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({ @JoinColumn(name="oid_empresa", referencedColumnName="oid_empresa", insertable=false, updatable=false),
			       @JoinColumn(name="oid_obrigacao", referencedColumnName="oid_obrigacao", insertable=false, updatable=false)
	})
	private ObrigacaoContratual obrigacao;
	
	// Shares oid_empresa with the key and uses idCorrespondencia, so change the correspondence by
	// setting that Integer column, not this field.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({ @JoinColumn(name="oid_empresa", referencedColumnName="oid_empresa", insertable=false, updatable=false),
			       @JoinColumn(name="oid_correspondencia", referencedColumnName="oid_correspondencia", insertable=false, updatable=false)
	})
	private CorrespondenciaBase correspondencia;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_empresa", referencedColumnName="oid_empresa", insertable=false, updatable=false)
	private Empresa empresa;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_responsavel_entrega", referencedColumnName="oid_usuario", insertable=false, updatable=false)
	private Usuario responsavelEntrega;
	
	@Transient
	private String externalUrl;
	
	// READ_ONLY makes Jackson write this list to JSON but ignore it when reading JSON in.
	@Transient
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private List<ObrigacaoLancamentoResponsavel> responsaveis;
	
	@Transient
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private List<ObrigacaoAnexo> anexos;

	public String getStatusDesc(){
		// A null status gives "Indefinido". A code matching none of the five constants falls
		// through to an empty string.
		if(this.status == null)
			return "Indefinido";
		else if(this.status.equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()))
			return "Em Andamento";
		else if(this.status.equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode()))
			return "Integrado externamente";
		else if(this.status.equals(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode()))
			return "Protocolado";
		else if(this.status.equals(TipoStatusLancamentoObrigacao.ENCERRADO.getCode()))
			return "Encerrado";
		else if(this.status.equals(TipoStatusLancamentoObrigacao.CANCELADO.getCode()))
			return "Cancelado";
		
		return "";
	}
	
	public String getStatusPrazoDesc() {
		// Only the sign of the comparison is used. It stays 0 when there is no due date, so such
		// entries count as on time or as due today.
		int prazoCmp = 0;
		if(this.getDatObrigacao() != null)
			if(this.getDatExecucao() == null)
				prazoCmp = this.getDatObrigacao().compareTo(LocalDate.now());
			else
				prazoCmp = this.getDatObrigacao().compareTo(this.getDatExecucao());
		
		String prazoDesc = null;
		if(this.getStatus() != null) {
			// A pending entry whose due date is today (no execution) is reported as due today;
			// other pending cases go to the final branch.
			if(this.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()) && prazoCmp == 0)
				prazoDesc = "Obrigação na data atual";
			else if(this.getStatus().equals(TipoStatusLancamentoObrigacao.ENCERRADO.getCode()) || this.getStatus().equals(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode())) {
				if(prazoCmp >= 0)
					prazoDesc = "Obrigação encerrada no prazo";
				else
					prazoDesc = "Obrigação encerrada com atraso";
			} else {
				// Reached by pending entries not due today, integrated, cancelled and unknown
				// codes. A due date on or after the reference date gives an open label, with a
				// special text for integrated entries. An earlier due date gives "em atraso".
				if(prazoCmp >= 0) {
					if(this.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode()))
						prazoDesc = "Obrigação incluída em correspondência";
					else
						prazoDesc = "Obrigação em aberto, pendente";
				} else
					prazoDesc = "Obrigação em atraso";
			}
		}
		
		return prazoDesc;
	}
	
	// Returns the month 1–12 of the due date, or null without one.
	public Integer gesMes(){
		if(this.datObrigacao == null)
			return null;
		
		return this.datObrigacao.getMonthValue();
	}
	
	public Integer getAno(){
		if(this.datObrigacao == null)
			return null;
		
		return this.datObrigacao.getYear();
	}
	
	public Integer getPrazoAtual(){
		// Counts days from the reference date to the due date. If execution was two days after the
		// due date, this gives -2. If the due date is three days ahead and nothing has been
		// executed yet, it gives 3. Without a due date it gives 0.
		Long prazoCmp = 0l;
        if(this.getDatObrigacao() != null)
            if(this.getDatExecucao() == null)
                prazoCmp = ChronoUnit.DAYS.between(LocalDate.now(), this.getDatObrigacao());
            else
                prazoCmp = ChronoUnit.DAYS.between(this.getDatExecucao(), this.getDatObrigacao());
        
        return prazoCmp.intValue();
	}

}
