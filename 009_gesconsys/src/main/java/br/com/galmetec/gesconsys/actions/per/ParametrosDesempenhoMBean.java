/*
 * Lists the ParametroDesempenho records of the logged-in user's company for a view-scoped JSF
 * page. search takes the company id from the shared CoreMBean, asks CoreService for the records
 * and stores them in parametros, which the page reads through getParametros. initView only writes
 * a debug log line.
 */
package br.com.galmetec.gesconsys.actions.per;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.ParametroDesempenho;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("parametrosDesempenhoMBean")
@ViewScoped
public class ParametrosDesempenhoMBean extends BaseMBean implements Serializable {  
	
	private static final long serialVersionUID = 6387448031921315198L;
	private static Logger LOG = LoggerFactory.getLogger(ParametrosDesempenhoMBean.class);

    @Autowired
	private CoreService coreService;
    @Autowired
   	private CoreMBean coreMBean;

	private String pesquisa;
	/**
	 * Null until the first successful search, and kept as it was when a later search fails.
	 */
	private List<ParametroDesempenho> parametros;

	public String getPesquisa() {
		return pesquisa;
	}

	public void setPesquisa(String pesquisa) {
		this.pesquisa = pesquisa;
	}
	
	public List<ParametroDesempenho> getParametros() {
		return parametros;
	}
	
	public void initView() {
	    LOG.debug("Iniciando parâmetros de desempenho...");
	}

	public void search() {
		// Runs before the try, so a missing user or company fails here with an exception, not with
		// a page message.
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		try {
			this.parametros = coreService.findParametrosDesempenho(idEmpresa);
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}
	
	
}
