/*
 * Backs a dialog that links one correspondence to another. The view sets idEmpresa and
 * idCorrespondencia for the source item. prepareSearch resets the search inputs,
 * handleRemoteSearch fills the candidate list, and addReferencia links the chosen selecao through
 * CorrespondenciaService on behalf of the current user.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("associaCorrespondenciaMBean")
@ViewScoped
public class AssociaCorrespondenciaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 1499588460585765612L;
	private Logger logger = LoggerFactory.getLogger(AssociaCorrespondenciaMBean.class);
	
	@Autowired private CorrespondenciaService correspondenciaService;
	@Autowired private CoreMBean coreMBean;
	private Integer idEmpresa;
	private Integer idCorrespondencia;
	private String filtro;
	private String numeroProcesso;
	private List<Correspondencia> correspondencias;
	/**
	 * This is the candidate the user picks from correspondencias; addReferencia links it to the
	 * current correspondence.
	 */
	private Correspondencia selecao;
	private Integer idCorrespondenciaSearch;
	
	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdCorrespondencia() {
		return idCorrespondencia;
	}

	public void setIdCorrespondencia(Integer idCorrespondencia) {
		this.idCorrespondencia = idCorrespondencia;
	}
	
	public String getFiltro() {
		return filtro;
	}
	
	public void setFiltro(String filtro) {
		this.filtro = filtro;
	}
	
	public String getNumeroProcesso() {
		return numeroProcesso;
	}
	
	public void setNumeroProcesso(String numeroProcesso) {
		this.numeroProcesso = numeroProcesso;
	}
	
	public List<Correspondencia> getCorrespondencias() {
		return correspondencias;
	}

	public void setCorrespondencias(List<Correspondencia> correspondencias) {
		this.correspondencias = correspondencias;
	}

	public Correspondencia getSelecao() {
		return selecao;
	}

	public void setSelecao(Correspondencia selecao) {
		this.selecao = selecao;
	}

	public Integer getIdCorrespondenciaSearch() {
		return idCorrespondenciaSearch;
	}

	public void setIdCorrespondenciaSearch(Integer idCorrespondenciaSearch) {
		this.idCorrespondenciaSearch = idCorrespondenciaSearch;
	}

	@PostConstruct
	public void init() {
		logger.debug("Init MBean...");
	}
	
	/**
	 * The service reports success as a boolean. When it returns true, a flash message goes to the
	 * "growl" component so that it survives a redirect. When it returns false, an inline error is
	 * shown, and a BusinessException shows its own error instead.
	 */
	public void addReferencia() {
		logger.debug("Add referencia à correspondência.");
		
		try {
			if ( correspondenciaService.associarCorrespondencia(idEmpresa, idCorrespondencia, selecao, coreMBean.getUsuario().getId()) ) {
				addFlashMessage("growl", "Associação", "Correspondência referenciada com sucesso.");
			} else {
				addErrorMessage(null, "Erro de Associação", "Não foi possível associar esta correspondência.");
			}	
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro associação", bizExc);
			logger.error("bizExc", bizExc);
		}
	}
	
	public void handleRemoteSearch() {
		logger.debug("Buscando correspondências...");
		// The list is cleared before querying, so after a failed search it stays null rather than
		// showing stale results.
		correspondencias = null;
		try {
			// Besides the typed filters, the search is limited by the user's granting-authority
			// id. It also receives the current correspondence id, which the service can use to
			// exclude or relate to the item being linked.
			correspondencias = correspondenciaService.findCorrespondenciasAssociar(idEmpresa, filtro, 
					numeroProcesso, idCorrespondenciaSearch, coreMBean.getUsuario().getIdPoderConcedente(), idCorrespondencia);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro", bizExc);
			logger.error("bizExc", bizExc);
		}
	}
	
	/**
	 * Clears the free-text filter, the process number and the results, but keeps
	 * idCorrespondenciaSearch from the previous search.
	 */
	public void prepareSearch() {
		logger.debug("Iniciando remoteSearch...");
		filtro = null;
		numeroProcesso = null;
		correspondencias = null;
	}
	
	
	
}
