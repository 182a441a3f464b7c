/*
 * Manages frequently asked questions for the logged-in user's company within a single view. Every
 * action returns void, so listing, adding, editing and deleting all happen on the same page.
 * prepareAdd puts a blank question into perguntaFrequente, and edit reloads the selected question
 * from DemandaService. save and delete then act on that same field and call search to refresh
 * perguntasFrequentes. CoreMBean supplies the company id, and each save also passes the user id.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.demanda.PerguntaFrequente;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("perguntaFrequenteMBean")
@ViewScoped
public class PerguntaFrequenteMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 7086502764517181277L;
	
	private Logger logger = LoggerFactory.getLogger(PerguntaFrequenteMBean.class);

	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private DemandaService demandaService;
	
	/**
	 * Result of the last search; it is null until search first runs.
	 */
	private List<PerguntaFrequente> perguntasFrequentes;
	private PerguntaFrequente perguntaFrequente;
	/**
	 * Filter text passed unchanged to findPerguntasFrequentes.
	 */
	private String desPesquisa;
	/**
	 * Exposed to the page but never assigned anywhere in this class.
	 */
	private String focus;
	
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}
	public List<PerguntaFrequente> getPerguntasFrequentes() {
		return perguntasFrequentes;
	}

	public void setPerguntasFrequentes(List<PerguntaFrequente> perguntasFrequentes) {
		this.perguntasFrequentes = perguntasFrequentes;
	}

	public PerguntaFrequente getPerguntaFrequente() {
		return perguntaFrequente;
	}

	public void setPerguntaFrequente(PerguntaFrequente perguntaFrequente) {
		this.perguntaFrequente = perguntaFrequente;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	@PostConstruct
	public void init() {
		this.logger.debug("Inicializando perguntaFrequenteMBean...");
	}
	
	public void search() {
		
		this.logger.debug("Search de perguntas frequentes");
		
		// The company id is read through getEmpresaUser().getId().getIdEmpresa(), whereas save
		// reads it through getEmpresa().getId().
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		this.perguntasFrequentes = this.demandaService.findPerguntasFrequentes(idEmpresa, this.desPesquisa);
		
		// Calling size() requires the service to return a list rather than null.
		this.logger.debug("perguntasFrequentes.size=" + this.perguntasFrequentes.size());
	}
	
	public void save() {
		
		this.logger.debug("Save perguntas frequentes");
		
		try
		{
			// Only a question without a company gets the user's company, so an edited question
			// keeps its stored owner.
			if ( this.perguntaFrequente.getIdEmpresa() == null )
			{
				this.perguntaFrequente.setIdEmpresa(this.coreMBean.getEmpresaUser().getEmpresa().getId());
			}
			this.demandaService.savePerguntaFrequente(this.perguntaFrequente, this.coreMBean.getUsuario().getId());
			this.addFlashMessage("growl", "Salvando pergunta", "Pergunta salva com sucesso.");
			// After a successful save the list reloads, but perguntaFrequente still refers to the
			// object that was just saved.
			this.search();
		}
		catch ( BusinessException bizExc )
		{
			this.logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
	}
	
	public void delete() {
		
		this.logger.debug("Delete pergunta");
		
		// Guards against delete being called before any row is selected or after the field was
		// cleared.
		if ( this.perguntaFrequente == null )
		{
			this.addErrorMessage(null, "Pergunta", "Selecione uma pergunta para deletar.");
			return;
		}
		
		try {
			this.demandaService.deletePerguntaFrequente(this.perguntaFrequente.getId());
			this.addFlashMessage("growl", "Excluindo pergunta", "Pergunta removida com sucesso.");
			this.search();
		}
		catch ( BusinessException bizExc )
		{
			this.logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAdd() {
		
		this.logger.debug("PrepareAdd pergunta frequente");
		// The new object has no id and no company; save fills in the company from the session
		// user.
		this.perguntaFrequente = new PerguntaFrequente();
	}
	
	public void edit() {
		
		this.logger.debug("edit pergunta frequente");
		
		// Edit needs a question to be selected first, usually bound from the list row that was
		// clicked.
		if ( this.perguntaFrequente == null )
		{
			this.addErrorMessage(null, "Pergunta", "Selecione uma pergunta para editar.");
			return;
		}
		
		try {
			// The selected row is replaced with a fresh copy fetched by id, so the form starts
			// from the stored values rather than the list's copy. On failure the list's copy is
			// kept.
			this.perguntaFrequente = this.demandaService.getPerguntaFrequenteById(this.perguntaFrequente.getId());
		}
		catch ( BusinessException bizExc )
		{
			this.logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}
}
