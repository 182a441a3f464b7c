/*
 * A view-scoped bean for searching the company's attachments by description. init fixes the
 * company of the logged-in user when the bean is created. search passes that company and the
 * descricao bound from the page to gedService.fullSearch and stores the results in documentos. A
 * service failure adds an error message and leaves the previous result list in place.
 */
package br.com.galmetec.gesconsys.actions.documentos;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("workflowDocumentosMBean")
@ViewScoped
public class WorkflowDocumentosMBean extends BaseMBean implements Serializable {

	private static final long	serialVersionUID	= 6560507512118304005L;

	private Logger				logger				= LoggerFactory.getLogger(WorkflowDocumentosMBean.class);

	@Autowired
	private GedService			gedService;

	@Autowired
	private CoreMBean			coreMBean;

	private Integer				idEmpresa;
	private String				descricao;

	private List<Anexo>			documentos;

	private Anexo				documento;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public List<Anexo> getDocumentos() {
		return documentos;
	}

	public Anexo getDocumento() {
		return documento;
	}

	public void setDocumento(Anexo documento) {
		this.documento = documento;
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando ConsultaDocumentosMBean...");
		// Set once per view; setIdEmpresa can override it before a search.
		idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
	}

	public void initView() {
		logger.debug("Executando initView...");
	}

	public void search() {
		logger.debug("Executando search...");
		try {
			// Only the company and the description filter the search; the date range and the
			// remaining filters are passed as null.
			documentos = gedService.fullSearch(idEmpresa, descricao, null, null, null, 100, null);

		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando anexos", bizExc);
			logger.error("EJBExc", bizExc);
		}
	}

}
