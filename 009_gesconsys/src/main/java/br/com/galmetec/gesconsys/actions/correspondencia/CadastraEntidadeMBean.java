/*
 * Backs a form that registers a new entity together with one sector and its responsible person.
 * The view binds the five text fields, and saveEntidade passes them to CadastroService along with
 * the abbreviation of the user's company and the user's login, returning the saved Entidade.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("cadastraEntidadeMBean")
@ViewScoped
public class CadastraEntidadeMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 1343994245784020712L;
	private Logger logger = LoggerFactory.getLogger(CadastraEntidadeMBean.class);
	@Autowired private CoreService coreService;
	@Autowired private CadastroService cadastroService;
	@Autowired private CoreMBean coreMBean;
	private String nomeEntidade;
	private String siglaSetor;
	private String descricaoSetor;
	private String nomeResponsavel;
	private String emailResponsavel;
	
	public String getNomeEntidade() {
		return nomeEntidade;
	}
	
	public void setNomeEntidade(String nomeEntidade) {
		this.nomeEntidade = nomeEntidade;
	}
	
	public String getSiglaSetor() {
		return siglaSetor;
	}
	
	public void setSiglaSetor(String siglaSetor) {
		this.siglaSetor = siglaSetor;
	}
	
	public String getDescricaoSetor() {
		return descricaoSetor;
	}
	
	public void setDescricaoSetor(String descricaoSetor) {
		this.descricaoSetor = descricaoSetor;
	}
	
	public String getNomeResponsavel() {
		return nomeResponsavel;
	}
	
	public void setNomeResponsavel(String nomeResponsavel) {
		this.nomeResponsavel = nomeResponsavel;
	}
	
	public String getEmailResponsavel() {
		return emailResponsavel;
	}
	
	public void setEmailResponsavel(String emailResponsavel) {
		this.emailResponsavel = emailResponsavel;
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando CadastraEntidadeMBean...");
	}
	
	/**
	 * The company id is read from the key of the user's company link and then loaded again to
	 * obtain its abbreviation. The method returns the saved entity, or null with an error message
	 * when either service call throws BusinessException, so callers must check for null.
	 */
	public Entidade saveEntidade() {
		logger.debug("Salvando entidade...");
		String usuario = coreMBean.getUsuario().getLogin();
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		try {
			Empresa empresa = coreService.getEmpresaById(idEmpresa);
			return cadastroService.saveEntidadeSetorResponsavel(nomeEntidade, siglaSetor, 
					descricaoSetor, nomeResponsavel, emailResponsavel, empresa.getSigla(), usuario);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}
	}
	
}
