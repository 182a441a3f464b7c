/*
 * A view-scoped page bean, registered as a Spring component, that searches obligation entries
 * (ObrigacaoLancamento) for selection. Both search methods read idEmpresa and idArea from the
 * current request parameters and pass them to ObrigacaoService.findLancamentosByFiltro.
 * handleSearchObrigacoes fills the obrigacoes list with pending entries matching filtroObrigacoes.
 * completeObrigacao returns autocomplete pairs instead of storing results. prepareAddObrigacao
 * clears the filter and results and sets actualFocus before a new search.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("selecionaObrigacaoMBean")
@ViewScoped
public class SelecionaObrigacaoMBean extends BaseMBean {
	private Logger logger = LoggerFactory.getLogger(SelecionaObrigacaoMBean.class);

    @Autowired
    private ObrigacaoService obrigacaoService;
    
    private List<ObrigacaoLancamento> obrigacoes;
    private String filtroObrigacoes;
    private ObrigacaoLancamento obrigacao;
    
    /**
     * Holds a component client id; prepareAddObrigacao sets it to the filter field of
     * obrigacaoForm.
     */
    private String actualFocus;
    
    public List<ObrigacaoLancamento> getObrigacoes() { return obrigacoes; }
	public String getFiltroObrigacoes() { return filtroObrigacoes; }
	public void setFiltroObrigacoes(String filtroObrigacoes) { this.filtroObrigacoes = filtroObrigacoes; }
	public ObrigacaoLancamento getObrigacao() { return obrigacao; }
	public void setObrigacao(ObrigacaoLancamento obrigacao) { this.obrigacao = obrigacao; }
	public String getActualFocus() { return actualFocus; }
	public void setActualFocus(String actualFocus) { this.actualFocus = actualFocus; }

    @PostConstruct
    public void init() {
        logger.debug("Iniciando SelecionaObrigacaoMBean...");
    }

    public void handleSearchObrigacoes() {
        Integer idEmpresa = null;
        Integer idArea = null;

		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
        String parmTxt = params.get("idEmpresa");
        // A missing or empty parameter leaves the id null; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException, which is not caught here.
        if(parmTxt != null && !parmTxt.isEmpty()) {
            idEmpresa = Integer.valueOf(parmTxt);
        }
        parmTxt = params.get("idArea");
        if(parmTxt != null && !parmTxt.isEmpty()) {
            idArea = Integer.valueOf(parmTxt);
        }

        // The list is replaced before the filter check, so with a null filter the page gets an
        // empty list rather than the previous results.
        obrigacoes = new ArrayList<>();
        if(filtroObrigacoes != null) {
            List<Integer> emprs = new ArrayList<>();
            // The company id is added even when null, so the service always receives a one-element
            // list.
            emprs.add(idEmpresa);
            List<Integer> listAreas = null;
            // Without an area parameter listAreas stays null rather than an empty list.
            if(idArea != null) {
                listAreas = new ArrayList<>();
                listAreas.add(idArea);
            }
            // Only pending entries are requested here, with no correspondence type;
            // completeObrigacao does the opposite, passing tipoCorresp and no status.
            List<ObrigacaoLancamento> obrigacoesDB = obrigacaoService.findLancamentosByFiltro(emprs,
                filtroObrigacoes, listAreas, null, TipoStatusLancamentoObrigacao.PENDENTE.getCode(),
                null, true, null, null, null, null, null, false, false);

            for(ObrigacaoLancamento obr: obrigacoesDB) {
                obrigacoes.add(obr);
            }
            logger.debug("Obrigacoes.size={}", obrigacoes.size());
        }
    }

    public void prepareAddObrigacao() {
		logger.debug("Preparando addObrigacao");
        // Resetting both fields makes the next render start with no filter text and no result
        // list.
        filtroObrigacoes = null;
        obrigacoes = null;
        actualFocus = ":obrigacaoForm:filtroObrigacao";
    }

    /**
     * Builds autocomplete suggestions for searchToken; returns an empty list when the service
     * returns null, and null after queuing an error message when a BusinessException occurs.
     */
    public List<KeyValue> completeObrigacao(String searchToken) {
        logger.debug("Iniciando completeObrigacao...");
		List<KeyValue> keys = new ArrayList<>();
		List<Integer> emprs = new ArrayList<>();
		List<ObrigacaoLancamento> obrigacoesDB = new ArrayList<>();

		Integer idEmpresa = null;
		Integer idArea = null;
		Integer tipoCorresp = null;
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if(params.containsKey("idEmpresa") && !params.get("idEmpresa").isEmpty()) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		if(params.containsKey("idArea") && !params.get("idArea").isEmpty()) {
			idArea = Integer.valueOf(params.get("idArea"));
		}
		// tipoCorresp is read only by this method and is passed in the position where
		// handleSearchObrigacoes passes null.
		if(params.containsKey("tipoCorresp") && !params.get("tipoCorresp").isEmpty()) {
			tipoCorresp = Integer.valueOf(params.get("tipoCorresp"));
		}
		
		emprs.add(idEmpresa);

		try {
			List<Integer> listAreas = null;
			if(idArea != null) {
				listAreas = new ArrayList<>();
				listAreas.add(idArea);
			}
			// Pattern gives a two-digit day and month and a four-digit year, separated by slashes.
			DateTimeFormatter sdfData = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			
			obrigacoesDB = obrigacaoService.findLancamentosByFiltro(emprs, searchToken, listAreas, tipoCorresp, null, null, true, null, null, null, null, null, false, false);
			if(obrigacoesDB != null) {
				for (ObrigacaoLancamento lcto : obrigacoesDB) {
					StringBuilder outDesc = new StringBuilder();
					outDesc.append(lcto.getObrigacao().getNome());
					outDesc.append(" - ");
					outDesc.append(sdfData.format(lcto.getDatObrigacao()));
					// The key joins obligation id and sequence with a semicolon, so obligation 12,
					// sequence 3 gives "12;3"; the label is the obligation name, " - ", then the
					// formatted date.
					keys.add(new KeyValue(lcto.getId().getIdObrigacao().toString() + ";" + lcto.getId().getSequencia().toString(), outDesc.toString()));
				}
			}
	    }
	    catch(BusinessException bizExc) {
	    	addErrorMessage(null, "Erro buscando obrigações", bizExc);
	    	logger.error("bizExc", bizExc);

	    	// Returns null rather than an empty list; the error is reported through
	    	// addErrorMessage and the log.
	    	return null;
	    }
		return keys;
    }
}
