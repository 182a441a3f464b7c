/*
 * A serializable value object that holds one summary row for a pleito: identifiers, descriptive
 * and status text, monetary amounts as BigDecimal, and dates. Lombok's @Data generates the
 * accessors, equals, hashCode and toString from the fields. The hand-written getters derive extra
 * read-only values from those fields without changing any state: approved minus requested amounts
 * for the previous and current bases, and a label that joins the two responsible parties.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class PleitoResumoVO implements Serializable {

	/**
	 * A fixed identifier, so serialization compatibility does not depend on the default value the
	 * JVM would otherwise compute from the class shape.
	 */
	private static final long serialVersionUID = -5632943704484105052L;

	private Integer idEmpresa;
	private Integer sequencia;
	private Integer idPleito;
	private String sigla;
	private String prioridade;
	private String tipoFinalidade;
	private Integer nivelAgencia;
	private String nivelAgenciaDesc;
	private String tipoPleito;
	private String itemPER;
	private String descricao;
	private BigDecimal valIRT;
	private BigDecimal valPleitoBaseAnterior;
	private BigDecimal valAprovadoBaseAnterior;
	private BigDecimal valPleitoBaseAtual;
	private BigDecimal valAprovadoBaseAtual;
	private String statusPleito;
	private String statusExecucao;
	private String siglaPleito;
	private LocalDate dataUltimoHistorico;
	private String ultimoHistorico;
	private String responsavelHolding;
	private String responsavelConcessao;
	private BigDecimal valIndicador;
	private String protocolo;
	private String processo;
	private String areaInteressada;
	private String areaResponsavel;
	private String statusAgencia;
	private String possibilidadeExitoAdm;
	private String possibilidadeExitoJur;
	private Integer anoBaseTarifa;
	private Integer diasConcessao;
	private BigDecimal valImpactoTarifa;
	private BigDecimal perImpactoTarifa;
	private BigDecimal valVplPleitoContrato;
	private BigDecimal valVplPleitoAtual;
	private BigDecimal valVplAprovadoContrato;
	private BigDecimal valVplAprovadoAtual;
	private LocalDate dataInicial;
	private String tipoDesequilibrio;
	private String documentoFatoGerador;
	private LocalDate dataFatoGerador;
	private String formalizacaoDesequilibrio;
	private LocalDate datFormalizacaoDesequilibrio;
	private String processoAdministrativo;
	private String deliberacaoDiretoria;
	private LocalDate dataDeliberacaoDiretoria;
	private String documentoPedidoRecurso;
	private LocalDate dataPedidoRecurso;
	private LocalDate dataDeliberacaoFinalDiretoria;
	private String processoJudicialArbitragem;
	private BigDecimal valTir;
	private LocalDate dataBaseContrato;
	private BigDecimal valorEnvolvido;
	private String passivoAtivo;
	private String expectativaConclusao;
	private Integer qtdPleitos;
	private String nroAreaResponsavel;
	private BigDecimal valTirContrato;
	private BigDecimal valTirAtual;
	private String indiceContrato;
	private String indiceAtual;

	/**
	 * Returns the same text as tipoFinalidade, or null when it is unset.
	 */
	public String getTipoFinalidadeDesc() {

		return (this.tipoFinalidade != null ? this.tipoFinalidade.toString() : null);
	}
	
	public String getStatusExecucaoDesc() {
		return (this.statusExecucao != null ? this.statusExecucao.toString() : null);
	}
	
	/**
	 * Returns null only when both previous-base amounts are null. If just one is missing, it
	 * counts as zero. Example: requested 100 and approved null gives 0 - 100 = -100.
	 */
	public BigDecimal getValDiferencaAnterior() {

		if ((this.valPleitoBaseAnterior == null) && (this.valAprovadoBaseAnterior == null)) {
			
			return null;
		}
		
		BigDecimal baseAnterior = BigDecimal.ZERO;
		if (this.valPleitoBaseAnterior != null) {
			
			baseAnterior = this.valPleitoBaseAnterior;
		}

		BigDecimal aprovadoAnterior = BigDecimal.ZERO;
		if (this.valAprovadoBaseAnterior != null) {
			
			aprovadoAnterior = this.valAprovadoBaseAnterior;
		}

		// Approved minus requested, so the result is negative when less was approved than was
		// asked for.
		return aprovadoAnterior.subtract(baseAnterior);
	}

	/**
	 * Uses the same null and zero rules as the previous-base difference, applied to the
	 * current-base fields. Example: requested 100 and approved 80 gives 80 - 100 = -20.
	 */
	public BigDecimal getValDiferencaAtual() {

		if ((this.valPleitoBaseAtual == null) && (this.valAprovadoBaseAtual == null)) {
			
			return null;
		}
		
		BigDecimal baseAtual = BigDecimal.ZERO;
		if (this.valPleitoBaseAtual != null) {
			
			baseAtual = this.valPleitoBaseAtual;
		}

		BigDecimal aprovadoAtual = BigDecimal.ZERO;
		if (this.valAprovadoBaseAtual != null) {
			
			aprovadoAtual = this.valAprovadoBaseAtual;
		}

		return aprovadoAtual.subtract(baseAtual);
	}

	/**
	 * Never returns null. With both names set to X and Y it yields "X / Y". With one name set it
	 * yields just that name. With neither set it yields the fixed placeholder text.
	 */
	public String getResponsaveis() {

		StringBuilder responsavel = new StringBuilder();
		responsavel = new StringBuilder();
		if ((this.responsavelHolding != null) && (this.responsavelConcessao != null)) {
			
			responsavel.append(this.responsavelHolding);
			responsavel.append(" / ");
			responsavel.append(this.responsavelConcessao);
			
		} else if (this.responsavelHolding != null) {
			
			responsavel.append(this.responsavelHolding);
			
		} else if (this.responsavelConcessao != null) {

			responsavel.append(this.responsavelConcessao);
			
		} else {
			
			// This placeholder is returned whenever neither responsible party is set.
			responsavel.append("Não informado");
		}

		return responsavel.toString();
	}

}
