/*
 * View-scoped JSF bean, managed by Spring, behind an audit-trail search page. The form binds the
 * search criteria to its fields. Choosing a module code calls handleSelectModulo, which rebuilds
 * the type options the form offers for that module. search hands the criteria to
 * SegurancaService.findAuditoria and keeps the rows in auditorias for the page to show.
 */
package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.seguranca.TipoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAuditoria;
import br.com.galmetec.gesconsys.business.services.SegurancaService;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("usuarioAuditoriaMBean")
@ViewScoped
public class UsuarioAuditoriaMBean implements Serializable {
	
	private static final long serialVersionUID = -6225120746485038531L;
	
	private Logger logger = LoggerFactory.getLogger(UsuarioAuditoriaMBean.class);
	@Autowired private SegurancaService segurancaService;
	
	private List<UsuarioAuditoria> auditorias;
	private UsuarioAuditoria auditoria;
	
	//Critérios de pesquisa.
	private String desPesquisa;
	/**
	 * Numeric audit type code picked from the options in tipos; null means no type was chosen.
	 */
	private Integer tipo;
	private Date datInicial;
	private Date datFinal;
	/**
	 * Single-letter module code; handleSelectModulo reads it to decide which type options to
	 * build.
	 */
	private String modulo;
	private List<KeyValue> tipos;
	
	public List<UsuarioAuditoria> getAuditorias() {
		return auditorias;
	}

	/**
	 * Overloads setAuditoria by parameter type; this version replaces the result list rather than
	 * the selected record.
	 */
	public void setAuditoria(List<UsuarioAuditoria> auditorias) {
		this.auditorias = auditorias;
	}
	
	public UsuarioAuditoria getAuditoria() {
		return auditoria;
	}

	public void setAuditoria(UsuarioAuditoria auditoria) {
		this.auditoria = auditoria;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public Integer getTipo() {
		return tipo;
	}

	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}

	public Date getDatInicial() {
		return datInicial;
	}

	public void setDatInicial(Date datInicial) {
		this.datInicial = datInicial;
	}

	public Date getDatFinal() {
		return datFinal;
	}

	public void setDatFinal(Date datFinal) {
		this.datFinal = datFinal;
	}

	public String getModulo() {
		return modulo;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	public List<KeyValue> getTipos() {
		return tipos;
	}

	public void setTipos(List<KeyValue> tipos) {
		this.tipos = tipos;
	}
	
	/**
	 * The faces-redirect flag makes the browser issue a new GET, so the page opens as a new view
	 * with a new instance of this view-scoped bean and the criteria entered here are not carried
	 * over.
	 */
	public String cancel() {
		return "/pages/seguranca/auditoria.xhtml?faces-redirect=true";
	}
	
	/**
	 * With no type chosen, TipoAuditoria.INFRAESTRUTURA is passed and the numeric type is null.
	 * With a type chosen, that argument is null and the type code is passed as the last argument
	 * instead.
	 */
	public void search() {
		auditorias = segurancaService.findAuditoria(null, desPesquisa, datInicial, datFinal, null, null, 
									tipo == null ? TipoAuditoria.INFRAESTRUTURA : null, tipo);
		logger.debug("auditoria.size=" + auditorias.size());
	}
	
	/**
	 * A fresh list is built on every call, so options from the module chosen before are dropped. A
	 * code other than S, P, C, D or O leaves the list empty. modulo must not be null, because
	 * equals is called on it.
	 */
	public void handleSelectModulo() {
		logger.debug("HandleSelectModulo...");
		tipos = new ArrayList<KeyValue>();
		
		//Seguranca.
		if(modulo.equals("S")) {
			tipos.add(new KeyValue("Login", 1));
			tipos.add(new KeyValue("Login Inválido", 2));
			tipos.add(new KeyValue("Processo", 3));
			tipos.add(new KeyValue("Script Externo", 4));			
		}
		
		//Processos.
		if(modulo.equals("P")) {
			// The list order is the display order, not the numeric order of the codes; for example
			// Inclusão is 11 but comes before Modificação, which is 10.
			tipos.add(new KeyValue("Inclusão", 11));
			tipos.add(new KeyValue("Modificação", 10));
			tipos.add(new KeyValue("Exclusão", 12));
			tipos.add(new KeyValue("Anexo - Inclusão", 19));
			tipos.add(new KeyValue("Anexo - Modificação", 20));
			tipos.add(new KeyValue("Anexo - Exclusão", 21));
			tipos.add(new KeyValue("Bridge - Modificação", 13));
			tipos.add(new KeyValue("Característica - Inclusão", 22));
			tipos.add(new KeyValue("Característica - Modificação", 23));
			tipos.add(new KeyValue("Característica - Exclusão", 24));
			tipos.add(new KeyValue("Histórico - Inclusão", 16));
			tipos.add(new KeyValue("Histórico - Modificação", 17));
			tipos.add(new KeyValue("Histórico - Exclusão", 18));
			tipos.add(new KeyValue("Valor Aprovado - Inclusão", 14));
			tipos.add(new KeyValue("Valor Aprovado - Modificação", 15));
		}

		//Chamados
		if(modulo.equals("C")) {
			tipos.add(new KeyValue("Inclusão", 26));
			tipos.add(new KeyValue("Modificação", 27));
			tipos.add(new KeyValue("Exclusão", 25));
			tipos.add(new KeyValue("Aprovação", 28));
			tipos.add(new KeyValue("Reprovação", 29));
			tipos.add(new KeyValue("Protocolo", 30));
			tipos.add(new KeyValue("Encerramento", 31));
			tipos.add(new KeyValue("Reabertura", 32));
			tipos.add(new KeyValue("Revisão", 33));
		}
			
		//Documentos
		if(modulo.equals("D")) {
			tipos.add(new KeyValue("Inclusão", 35));
			tipos.add(new KeyValue("Modificação", 36));
			tipos.add(new KeyValue("Exclusão", 34));
			tipos.add(new KeyValue("Histórico - Inclusão", 38));
			tipos.add(new KeyValue("Histórico - Inclusão de Anexo", 39));
			tipos.add(new KeyValue("Histórico - Modificação", 40));
			tipos.add(new KeyValue("Histórico - Exclusão", 37));
		}
		
		//Ocorrências
		if(modulo.equals("O")) {
			tipos.add(new KeyValue("Inclusão", 42));
			tipos.add(new KeyValue("Modificação", 43));
			tipos.add(new KeyValue("Exclusão", 41));
		}		
	}
	
	/**
	 * Only logs; criteria and results start as null until the form submits them.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Iniciando UsuarioAuditoriaMBean...");
	}
}
