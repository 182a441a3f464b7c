/*
 * Stores one session's search criteria as a Spring session-scoped bean: free text, area, selected
 * companies, classification, status values, a date range and text filters. Lombok @Data generates
 * the accessors, equals, hashCode and toString. clean() resets every criterion at once.
 */
package br.com.galmetec.gesconsys.actions.obrigacao;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

@Component("filtroObrigacaoMBean")
@SessionScope
@Data
public class FiltroObrigacaoMBean implements Serializable {

	private static final long serialVersionUID = -7642174700660581348L;

	private Logger logger = LoggerFactory.getLogger(FiltroObrigacaoMBean.class);

	private String searchTxt;
	private Integer idArea;
	/**
	 * Holds plain Integer ids, while empresas holds full Empresa objects.
	 */
	private List<Integer> selectedEmp;
	private List<EmpresaArea> areas;
	private Integer idClassificacao;
	private List<Empresa> empresas;
	private Integer status;
	private Integer statusObrigacao;
	private LocalDate datInicial;
	private LocalDate datFinal;
	private String nroCarta;
	private String responsavelResposta;
	private String periodicidade;

	/**
	 * Sets each list to null rather than empty, so any caller reading selectedEmp, areas or
	 * empresas afterwards must handle null.
	 */
	public void clean() {
		this.searchTxt = null;
		this.idArea = null;
		this.selectedEmp = null;
		this.idClassificacao = null;
		this.empresas = null;
		this.areas = null;
		this.status = null;
		this.statusObrigacao = null;
		this.datInicial = null;
		this.datFinal = null;
		this.nroCarta = null;
		this.responsavelResposta = null;
		this.periodicidade = null;

	}

}
