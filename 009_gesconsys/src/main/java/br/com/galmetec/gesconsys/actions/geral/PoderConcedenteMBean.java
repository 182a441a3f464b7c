/*
 * Backs the screen for listing and editing PoderConcedente records as a Spring bean kept for the
 * life of one JSF view. search fills the list from a text filter. initEdit reads the optional
 * idPoderConcedente request parameter and prepares either a blank record or a loaded one, plus the
 * city list. save persists with the current user's login and then redirects, and delete removes a
 * record named by a request parameter. The logo upload writes under a directory named by the
 * idPoderConcedente that initEdit stored, so it relies on initEdit having run earlier in the same
 * view.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.PoderConcedente;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("poderConcedenteMBean")
@ViewScoped
public class PoderConcedenteMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -7145898966577300799L;

	private Logger logger = LoggerFactory.getLogger(PoderConcedenteMBean.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private CoreService coreService;

	private List<PoderConcedente> poderConcedentes;
	
	/**
	 * Set only by initEdit from the request. The logo upload also uses it as the name of the
	 * per-record image subdirectory.
	 */
	private Integer idPoderConcedente;
	private String desPesquisa;
	private PoderConcedente poderConcedente;
	/**
	 * Set to "nome" by initEdit, which names the form component that should take focus.
	 */
	private String focus;
	private List<Cidade> cidades;
	private SetorEntidade setor;

	public List<PoderConcedente> getPoderConcedentes() {
		return poderConcedentes;
	}

	public void setPoderConcedentes(List<PoderConcedente> poderConcedentes) {
		this.poderConcedentes = poderConcedentes;
	}

	public Integer getIdPoderConcedente() {
		return idPoderConcedente;
	}

	public void setIdPoderConcedente(Integer idPoderConcedente) {
		this.idPoderConcedente = idPoderConcedente;
	}

	public PoderConcedente getPoderConcedente() {
		return poderConcedente;
	}

	public void setPoderConcedente(PoderConcedente poderConcedente) {
		this.poderConcedente = poderConcedente;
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

	public SetorEntidade getSetor() {
		return setor;
	}

	public void setSetor(SetorEntidade setor) {
		this.setor = setor;
	}

	/**
	 * On a BusinessException this returns null, so JSF stays on the current view with the entered
	 * data and error shown. On success it refreshes the list and redirects, and the flash message
	 * carries over the redirect.
	 */
	public String save() {
		try {
			cadastroService.savePoderConcedente(poderConcedente, coreMBean.getUsuario().getLogin());
			addFlashMessage("growl", "Salvando Poder Concedente", "Poder Concedente salvo com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}
		// Reloads the list with the current filter before navigation.
		search();
		return "/pages/cadastros/poderConcedente.xhtml?faces-redirect=true";
	}

	public String cancel() {
		return "/pages/cadastros/poderConcedente.xhtml?faces-redirect=true";
	}

	public void delete() {
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		// The id comes from the request parameter map of the current request, not from the bean's
		// idPoderConcedente field.
		Integer idPoderConcedente = Integer.valueOf(params.get("idPoderConcedente"));
		if (idPoderConcedente != null) {
			cadastroService.deletePoderConcedente(idPoderConcedente);
			addFlashMessage("growl", "Excluindo Poder Concedente", "Poder Concedente removido com sucesso.");
			search();
		}
	}

	public void search() {
		// Replaces the whole list on each call, using desPesquisa as typed.
		this.poderConcedentes = cadastroService.findPoderConcedente(desPesquisa);
		logger.debug("poderConcedentes.size=" + poderConcedentes.size());
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando PoderConcedenteMBean...");
	}

	public void initEdit() {
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		// Focus is reset to the name field on every edit or create.
		focus = "nome";
		Integer idPoderConcedente = null;
		if (params.containsKey("idPoderConcedente"))
			idPoderConcedente = Integer.valueOf(params.get("idPoderConcedente"));
		this.idPoderConcedente = idPoderConcedente;
		// A blank instance is assigned first, so in create mode, or if loading fails, the form
		// still binds to a non-null object.
		poderConcedente = new PoderConcedente();
		try {
			if (idPoderConcedente != null)
				poderConcedente = cadastroService.getPoderConcedenteById(idPoderConcedente);
			// Cities are loaded in both create and edit mode so the form's choices are available
			// either way.
			cidades = cadastroService.findCidades(null, null);
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro editando", bizExc);
		}
	}

	public void handleUploadLogomarca(FileUploadEvent event) {
		// The base path is a reference value looked up with a null company argument. Each check
		// below adds an error message and returns early, so nothing is written unless all of them
		// pass.
		String defPath = (String) coreService.getRefValueByName(null, TipoRefCode.INFRA_PATH_EXTERIOR);
		if ((defPath == null) || defPath.trim().equals("")) {
			addErrorMessage(null, "Erro logomarca", "Informe um path para uso do sistema, antes de prosseguir.");
			return;
		}
		File filePath = new File(defPath);
		if (!filePath.exists()) {
			addErrorMessage(null, "Erro logomarca", "O diretório de uso default não existe ou está indisponível.");
			return;
		}
		if (!filePath.canWrite()) {
			addErrorMessage(null, "Erro logomarca", "O path para uso default está protegido contra escrita.");
			return;
		}
		// For example, a base path of /data and an idPoderConcedente of 7 give /data/EXT/7.
		File dirImg = new File(defPath + File.separator + "EXT" + File.separator + idPoderConcedente);
		// mkdirs is tried only when the directory is missing, and its false result is treated as a
		// failure.
		if ((!dirImg.exists()) && (!dirImg.mkdirs())) {
			addErrorMessage(null, "Erro logomarca", "Não foi possível criar o path para uso das logomarcas.");
			return;
		}
		if (!dirImg.canWrite()) {
			addErrorMessage(null, "Erro logomarca", "O path para uso das imagens está protegido contra escrita.");
			return;
		}
		UploadedFile uploadFile = event.getFile();
		// try-with-resources closes the upload stream even when the copy fails.
		try (InputStream in = uploadFile.getInputStream()) {
			String extension = FilenameUtils.getExtension(uploadFile.getFileName());
			// The stored name keeps only the uploaded file's extension, so "brasao.png" becomes
			// "logomarca.png". REPLACE_EXISTING overwrites an earlier upload that has the same
			// extension.
			String fileName = "logomarca." + extension;
			Files.copy(in,
					new File(dirImg.getAbsolutePath() + File.separator + fileName).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			addErrorMessage(null, "Erro logomarca", e.getMessage());
			logger.error("IOException", e);
		}
	}

	/**
	 * Builds the path from the repository path of the logged-in user's company and the company's
	 * logo reference value. It returns null when the repository path is empty or the file does not
	 * exist.
	 */
	public String getLogomarca() {
		Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		String defPath = coreService.getRepoPath(idEmpresa);
		String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);
		if ((defPath == null) || (defPath.isEmpty()))
			return null;
		StringBuilder logoFile = new StringBuilder();
		logoFile.append(defPath);
		logoFile.append(File.separator);
		logoFile.append("EXT");
		logoFile.append(File.separator);
		// For example, a repo path of /repo and a logo value of "logo.png" give
		// /repo/EXT/logo.png.
		logoFile.append(logomarca);
		File fileLogo = new File(logoFile.toString());
		if (!fileLogo.exists())
			return null;
		return logoFile.toString();
	}

}
