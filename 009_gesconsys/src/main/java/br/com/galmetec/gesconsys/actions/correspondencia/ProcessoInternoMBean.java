/*
 * Backs a view-scoped search of internal processes for the user's current company. search reads
 * the company id from coreMBean on every call instead of caching it. It passes descricao as the
 * text filter and stores the result in processos for the page. There is no setter for processos,
 * so it changes only through search.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("processoInternoMBean")
@ViewScoped
public class ProcessoInternoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 2803689756349511581L;
	private Logger logger = LoggerFactory.getLogger(ProcessoInternoMBean.class);
	
	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	
	private String descricao;
	private ProcessoInterno processo;
	
	/**
	 * Null until search runs for the first time.
	 */
	private List<ProcessoInterno> processos;
		

	
	public ProcessoInternoMBean() {
		
	}

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public List<ProcessoInterno> getProcessos() {
		return processos;
	}
	
	public ProcessoInterno getProcesso() {
		return processo;
	}
	
	public void setProcesso(ProcessoInterno processo) {
		this.processo = processo;
	}
		
	public void search() {
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		
		// The last two criteria are passed as null.
		processos = correspondenciaService.findProcessosInternos(idEmpresa, descricao, null, null);
		
		logger.debug("processos.size=" + processos.size());
	}
	
	
}
