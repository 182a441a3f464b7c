/*
 * View-scoped JSF bean, managed by Spring, that backs an audit-log search screen. The page binds
 * the search criteria (free text, date range, module and event type) to the fields. search()
 * passes those criteria to SegurancaService.findAuditoria and keeps the returned list for display.
 * handleSelectModulo() rebuilds the event-type options each time the module changes, so tipo is
 * normally chosen from the tipos list built for the current modulo. cancel() returns a redirect
 * outcome back to the audit page.
 */
package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.seguranca.TipoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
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
	/**
	 * The only data source here; every search goes through findAuditoria.
	 */
	@Autowired private SegurancaService segurancaService;
	
	/**
	 * Result of the most recent search(); null until the first search runs.
	 */
	private List<UsuarioAuditoria> auditorias;
	/**
	 * Single selected record; in this class it is touched only by its accessors.
	 */
	private UsuarioAuditoria auditoria;
	
	//Critérios de pesquisa.
	private String desPesquisa;
	/**
	 * Event code picked from tipos; null means no type was chosen, which also changes the category
	 * argument that search() sends.
	 */
	private Integer tipo;
	private Date datInicial;
	private Date datFinal;
	/**
	 * One-letter module code ("S", "P", "C", "D" or "O") that selects which option set
	 * handleSelectModulo builds.
	 */
	private String modulo;
	/**
	 * Label/code pairs for the event-type selector; handleSelectModulo replaces the whole list.
	 */
	private List<KeyValue> tipos;
	
	public List<UsuarioAuditoria> getAuditorias() {
		return auditorias;
	}

	/**
	 * Shares its name with the single-record setter and is chosen by argument type; this overload
	 * replaces the result list.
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
	 * The faces-redirect flag makes the browser issue a fresh GET for the audit page instead of
	 * rendering it from the current post.
	 */
	public String cancel() {
		return "/pages/seguranca/auditoria.xhtml?faces-redirect=true";
	}
	
	public void search() {
		// With no type chosen, the category TipoAuditoria.INFRAESTRUTURA is sent with a null type.
		// Once a type is picked, the category goes as null and the type code is sent instead. The
		// remaining positions are always null here.
		auditorias = segurancaService.findAuditoria(null, desPesquisa, datInicial, datFinal, null, null, 
									tipo == null ? TipoAuditoria.INFRAESTRUTURA : null, tipo);
		logger.debug("auditoria.size=" + auditorias.size());
	}
	
	public void handleSelectModulo() {
		logger.debug("HandleSelectModulo...");
		// A new list on every call, so options from the previous module never carry over; a code
		// that matches no branch leaves the list empty. The branches are separate ifs, but at most
		// one can match a given code.
		tipos = new ArrayList<KeyValue>();
		
		//Seguranca.
		if(modulo.equals("S")) {
			tipos.add(new KeyValue("Login", TipoEventoAuditoria.EVENTO_LOGIN.getCode()));
			tipos.add(new KeyValue("Login Inválido", TipoEventoAuditoria.EVENTO_LOGIN_INVALIDO.getCode()));
			tipos.add(new KeyValue("Processo", TipoEventoAuditoria.EVENTO_PROCESSO_SYS.getCode()));
			tipos.add(new KeyValue("Script Externo", TipoEventoAuditoria.EVENTO_SCRIPT_EXTERNO.getCode()));			
		}
		
		//Processos.
		if(modulo.equals("P")) {
			tipos.add(new KeyValue("Inclusão", TipoEventoAuditoria.PLEITO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Modificação", TipoEventoAuditoria.PLEITO_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Exclusão", TipoEventoAuditoria.PLEITO_REMOVER.getCode()));
			tipos.add(new KeyValue("Anexo - Inclusão", TipoEventoAuditoria.ARQUIVO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Anexo - Modificação", TipoEventoAuditoria.ARQUIVO_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Anexo - Exclusão", TipoEventoAuditoria.ARQUIVO_REMOVER.getCode()));
			tipos.add(new KeyValue("Bridge - Modificação", TipoEventoAuditoria.PLEITO_BRIDGE_ATUALIZAR.getCode()));
			// These three codes are written as literals rather than read from TipoEventoAuditoria,
			// so changing that enum does not change them.
			tipos.add(new KeyValue("Característica - Inclusão", 22));
			tipos.add(new KeyValue("Característica - Modificação", 23));
			tipos.add(new KeyValue("Característica - Exclusão", 24));
			// In this module the history events share the Inclusão/Modificação/Exclusão labels
			// used elsewhere; only the codes tell them apart.
			tipos.add(new KeyValue("Histórico - Inclusão", TipoEventoAuditoria.HISTORICO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Histórico - Modificação", TipoEventoAuditoria.HISTORICO_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Histórico - Exclusão", TipoEventoAuditoria.HISTORICO_REMOVER.getCode()));
			tipos.add(new KeyValue("Valor Aprovado - Inclusão", TipoEventoAuditoria.PLEITO_VALOR_APROVADO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Valor Aprovado - Modificação", TipoEventoAuditoria.PLEITO_VALOR_APROVADO_MODIFICAR.getCode()));
		}

		//Chamados
		if(modulo.equals("C")) {
			tipos.add(new KeyValue("Inclusão", TipoEventoAuditoria.CORRESPONDENCIA_CRIAR.getCode()));
			tipos.add(new KeyValue("Modificação", TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Exclusão", TipoEventoAuditoria.CORRESPONDENCIA_REMOVER.getCode()));
			tipos.add(new KeyValue("Aprovação", TipoEventoAuditoria.CORRESPONDENCIA_APROVAR.getCode()));
			tipos.add(new KeyValue("Reprovação", TipoEventoAuditoria.CORRESPONDENCIA_REPROVAR.getCode()));
			tipos.add(new KeyValue("Protocolo", TipoEventoAuditoria.CORRESPONDENCIA_PROTOCOLAR.getCode()));
			tipos.add(new KeyValue("Encerramento", TipoEventoAuditoria.CORRESPONDENCIA_ENCERRAR.getCode()));
			tipos.add(new KeyValue("Reabertura", TipoEventoAuditoria.CORRESPONDENCIA_REABRIR.getCode()));
			tipos.add(new KeyValue("Revisão", TipoEventoAuditoria.CORRESPONDENCIA_REVISAR.getCode()));
		}
			
		//Documentos
		if(modulo.equals("D")) {
			tipos.add(new KeyValue("Inclusão", TipoEventoAuditoria.DEMANDA_INCLUIR.getCode()));
			tipos.add(new KeyValue("Modificação", TipoEventoAuditoria.DEMANDA_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Exclusão", TipoEventoAuditoria.DEMANDA_REMOVER.getCode()));
			tipos.add(new KeyValue("Histórico - Inclusão", TipoEventoAuditoria.DEMANDA_HISTORICO_INCLUIR.getCode()));
			tipos.add(new KeyValue("Histórico - Inclusão de Anexo", TipoEventoAuditoria.DEMANDA_HISTORICO_INCLUSAO_ANEXO.getCode()));
			tipos.add(new KeyValue("Histórico - Modificação", TipoEventoAuditoria.DEMANDA_HISTORICO_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Histórico - Exclusão", TipoEventoAuditoria.DEMANDA_HISTORICO_REMOVER.getCode()));
		}
		
		//Ocorrências
		if(modulo.equals("O")) {
			tipos.add(new KeyValue("Inclusão", TipoEventoAuditoria.OBRIGACAO_CRIAR.getCode()));
			tipos.add(new KeyValue("Modificação", TipoEventoAuditoria.OBRIGACAO_MODIFICAR.getCode()));
			tipos.add(new KeyValue("Exclusão", TipoEventoAuditoria.OBRIGACAO_REMOVER.getCode()));
		}		
	}
	
	/**
	 * Only logs; every search criterion starts as null until the page sets it.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Iniciando UsuarioAuditoriaMBean...");
	}
}
