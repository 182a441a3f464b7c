/*
 * View-scoped JSF backing bean that lists, edits, saves and deletes FaleConosco records for the
 * logged-in user's company through DemandaService. The edit page calls initEdit, which reads an
 * idFaleConosco request parameter to either load an existing record or start a new one, then takes
 * uf from the record's city and filters the city list by it. search fills listFaleConosco for the
 * current company using desPesquisa, and both save and delete call it again when they succeed. The
 * selected faleConosco is shared state that edit, save and delete all act on.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.demanda.FaleConosco;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("faleConoscoMBean")
@ViewScoped
public class FaleConoscoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 7086502764517181277L;
	
	private Logger logger = LoggerFactory.getLogger(FaleConoscoMBean.class);

	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private DemandaService demandaService;
	
	private List<FaleConosco> listFaleConosco;
	private FaleConosco faleConosco;
	private String desPesquisa;
	/**
	 * Set to "motivoContato" by initEdit.
	 */
	private String focus;
	/**
	 * Cities whose uf equals the uf field, rebuilt by handleSelectCidade.
	 */
	private List<Cidade> cidades;
	private String uf;
	
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}
	public List<FaleConosco> getListFaleConosco() {
		return listFaleConosco;
	}

	public void setListFaleConosco(List<FaleConosco> listFaleConosco) {
		this.listFaleConosco = listFaleConosco;
	}

	public FaleConosco getFaleConosco() {
		return faleConosco;
	}

	public void setFaleConosco(FaleConosco faleConosco) {
		this.faleConosco = faleConosco;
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

	public List<Cidade> getCidades() {
		return cidades;
	}

	public void setCidades(List<Cidade> cidades) {
		this.cidades = cidades;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	@PostConstruct
	public void init() {
		this.logger.debug("Inicializando faleConoscoMBean...");
	}
	
	public void initEdit() {
		this.logger.debug("Iniciando initedit faleConoscoMBean...");
		
		Map<String, String> params = this.getFacesCtx()
				.getExternalContext().getRequestParameterMap();
		
		// Reset on every initEdit call, for both new and existing records.
		this.focus = "motivoContato";
		Integer idFaleConosco = null;
		if (params.containsKey("idFaleConosco"))
		{
			// A non-numeric parameter throws NumberFormatException, which the BusinessException
			// handler below does not catch.
			idFaleConosco = Integer.valueOf(params.get("idFaleConosco"));
		}
		
		try {
			if ( idFaleConosco != null )
			{
				this.faleConosco = this.demandaService.getFaleConoscoById(idFaleConosco);
				// With no city, uf keeps its previous value, and handleSelectCidade still runs
				// with it; if that value is null, no city matches and cidades ends up empty.
				if ( this.faleConosco.getCidade() != null )
				{
					this.uf = this.faleConosco.getCidade().getUf();
				}
				this.handleSelectCidade();
			}
			else
			{
				// A new record has no idEmpresa yet; save fills it in from the current user's
				// company.
				this.faleConosco = new FaleConosco();
			}
			
		}
		catch ( BusinessException bizExc )
		{
			this.logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando", bizExc);
		}
	}
	
	public void search() {
		
		this.logger.debug("Search de fale conosco");
		
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		this.listFaleConosco = this.demandaService.findFaleConosco(idEmpresa, this.desPesquisa);
		
		this.logger.debug("this.listFaleConosco.size=" + this.listFaleConosco.size());
	}
	
	public String save() {
		
		this.logger.debug("Save fale conosco");
		
		try
		{
			// Only records without a company get the current user's company, so an existing record
			// keeps the one it was loaded with.
			if ( this.faleConosco.getIdEmpresa() == null )
			{
				Integer idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
				this.faleConosco.setIdEmpresa(idEmpresa);
			}
			this.demandaService.saveFaleConosco(this.faleConosco, this.coreMBean.getUsuario().getId());
			this.addFlashMessage("growl", "Salvando fale conosco", "Fale conosco salvo com sucesso.");
			// Reloads listFaleConosco with the current desPesquisa filter before the redirect.
			this.search();
			return "/pages/demandas/faleConosco.faces?faces-redirect=true";
		}
		catch ( BusinessException bizExc )
		{
			this.logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
		
		// A null outcome keeps JSF on the current view, so the error message added above is shown
		// there.
		return null;
	}
	
	public String cancel() {
		return "/pages/demandas/faleConosco.xhtml?faces-redirect=true";
	}
	
	public String edit() {

        if ( this.faleConosco == null )
        {
            this.addErrorMessage(null, "Fale conosco", "Selecione um fale conosco para editar.");
            return null;
        }

        Integer idFaleConosco = this.faleConosco.getId();

        if ( idFaleConosco != null ) {

            // For example, id 42 gives "...faces-redirect=true&idFaleConosco=42", which initEdit
            // on the edit page parses back into an Integer.
            return String.format("/pages/demandas/faleConoscoEdit.faces?faces-redirect=true&idFaleConosco=%d", idFaleConosco);

        }

        // A selected record with no id yet gives a null outcome, so the page stays as it is and no
        // message is shown.
        return null;
	}
	
	public void delete() {
		
		this.logger.debug("Delete fale conosco");
		
		if ( this.faleConosco == null )
		{
			this.addErrorMessage(null, "Fale conosco", "Selecione um fale conosco para deletar.");
			return;
		}
		
		try {
			this.demandaService.deleteFaleConosco(this.faleConosco.getId());
			this.addFlashMessage("growl", "Excluindo fale conosco", "Fale conosco removida com sucesso.");
			// Refreshes the list so the removed record no longer appears.
			this.search();
		}
		catch ( BusinessException bizExc )
		{
			this.logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	public void handleSelectCidade() {
		
		// Fetches cities with both arguments null and filters them in memory; for example, uf "SP"
		// keeps only the cities whose getUf() equals "SP".
		List<Cidade> cidades = this.cadastroService.findCidades(null, null);
		
		this.cidades = new ArrayList<Cidade>();
		
		for (Cidade cid : cidades) {
			if ( cid.getUf().equals(this.uf))
			{
				this.cidades.add(cid);
			}
		}
	}
}
