/*
 * Backs both the entity list page and the entity edit page as one view-scoped bean, so the fields
 * carry state between the requests of a single view. On the list page, search fills the result
 * list, and edit, delete and saveRelacao act on the row held in selEntidade. On the edit page,
 * initEdit reads the idEntidade request parameter and loads the entity with its cities, grantors,
 * company areas, sectors, responsibles and linked companies; save then checks the name and
 * persists. The sector and responsible dialogs follow a prepare, optional edit, then add sequence
 * that shares the setor, idxSetor and responsavel fields. getExemplo renders a sample letter
 * number from a placeholder format that processaFormato splits into tokens.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EntidadeEmpresa;
import br.com.galmetec.gesconsys.beans.geral.PoderConcedente;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.seguranca.PermissaoAcessoGrupoDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Every action reads what earlier actions in the same view left in these fields, so the order of
 * calls within a view matters.
 */
@Component("entidadeMBean")
@ViewScoped
public class EntidadeMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -7145898966577300799L;
	private Logger logger = LoggerFactory.getLogger(EntidadeMBean.class);

	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private CoreService coreService;

	/**
	 * Holds the result of the last search; completeEntidade filters this list, so search must have
	 * run before it is used.
	 */
	private List<EntidadeDTO> entidades;
	/**
	 * The row chosen on the list page; edit, delete and saveRelacao all read its id.
	 */
	private EntidadeDTO selEntidade;
	private String desPesquisa;

	private Entidade entidade;
	private String focus;

	/**
	 * The sector bound to the sector dialog; addSetor, editSetor and removeSetor work on
	 * entidade.getSetores() rather than on the setores list below.
	 */
	private SetorEntidade setor;
	private List<SetorEntidade> setores;
	
	private SetorEntidadeResponsavel responsavel;
	private List<SetorEntidadeResponsavel> responsaveis;

	/**
	 * Position of setor in entidade.getSetores(), found by editSetor; prepareSetor clears it to
	 * null so that addSetor appends.
	 */
	private Integer idxSetor;

	private List<Cidade> cidades;
	/**
	 * Autocomplete value with the city id as key and its description as value; save converts the
	 * key through toString to an Integer.
	 */
	private KeyValue lovCidade;
	
	private List<PoderConcedente> poderesConcedente;

	/**
	 * Set to 1 by prepareParametroFormato and to 2 by prepareParametroSequencia.
	 */
	private Integer tipoParametro;
	private List<EmpresaArea> areas;
	private List<KeyValue> parametrosCarta;
	private KeyValue selecaoParametro;
	
	private List<EntidadeEmpresa> empresasEntidade;
	private EntidadeEmpresa empresaEntidade;
	private Empresa empresa;
	private List<Empresa> empresas;
	private String filtroEmpresa;
	/**
	 * Siglas of the companies linked to the entity; searchEmpresas fills it from the current links
	 * and save sends it back as the link list.
	 */
	private String[] selEmpresas;

	private Integer idEntidade;
	/**
	 * Entity chosen for saveRelacao; its key is parsed as an int.
	 */
	private KeyValue lovEntidade;

	@Autowired
	private PermissaoAcessoGrupoDAO permissaoAcessoGrupoDAO;
	
	/**
	 * Caches the result of checkHasPermissionAddEntidades for the life of the bean; null means it
	 * has not been computed yet.
	 */
	private Boolean permiteAddEntidades;
	
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}
	
	public CoreService getCoreService() {
		return coreService;
	}

	public void setCoreService(CoreService coreService) {
		this.coreService = coreService;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	public EntidadeDTO getSelEntidade() {
		return selEntidade;
	}

	public void setSelEntidade(EntidadeDTO selEntidade) {
		this.selEntidade = selEntidade;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public Entidade getEntidade() {
		return entidade;
	}

	public void setEntidade(Entidade entidade) {
		this.entidade = entidade;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public SetorEntidade getSetor() {
		return setor;
	}

	public void setSetor(SetorEntidade setor) {
		this.setor = setor;
	}

	public Integer getIdxSetor() {
		return idxSetor;
	}

	public void setIdxSetor(Integer idxSetor) {
		this.idxSetor = idxSetor;
	}
	
	public SetorEntidadeResponsavel getResponsavel() {
		return responsavel;
	}

	public void setResponsavel(SetorEntidadeResponsavel responsavel) {
		this.responsavel = responsavel;
	}

	public List<SetorEntidadeResponsavel> getResponsaveis() {
		return responsaveis;
	}

	public void setResponsaveis(List<SetorEntidadeResponsavel> responsaveis) {
		this.responsaveis = responsaveis;
	}

	public List<Cidade> getCidades() {
		return cidades;
	}

	public void setCidades(List<Cidade> cidades) {
		this.cidades = cidades;
	}
	
	/**
	 * Filters responsaveis by the sector id in each item's composite id, so responsaveis must
	 * already be loaded by initEdit or prepareResponsavel. For example, with setor id 7 and items
	 * whose idSetor values are 7, 3 and 7, it returns two items. It returns null when no sector is
	 * selected.
	 */
	public List<SetorEntidadeResponsavel> getResponsaveisSetor() {

		if (setor == null) {
			return null;
		}

		List<SetorEntidadeResponsavel> resp = new ArrayList<SetorEntidadeResponsavel>();
		for (SetorEntidadeResponsavel respItem : responsaveis) {
			if (respItem.getId().getIdSetor().equals(setor.getId())) {
				resp.add(respItem);
			}
		}

		return resp;
	}

	public List<SetorEntidade> getSetores() {
		return setores;
	}

	public void setSetores(List<SetorEntidade> setores) {
		this.setores = setores;
	}

	public KeyValue getLovCidade() {
		return lovCidade;
	}

	public void setLovCidade(KeyValue lovCidade) {
		this.lovCidade = lovCidade;
	}
	
	public List<PoderConcedente> getPoderesConcedente() {
		return poderesConcedente;
	}
	
	public void setPoderesConcedente(List<PoderConcedente> poderesConcedente) {
		this.poderesConcedente = poderesConcedente;
	}

	public Integer getTipoParametro() {
		return tipoParametro;
	}

	public void setTipoParametro(Integer tipoParametro) {
		this.tipoParametro = tipoParametro;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}

	public List<KeyValue> getParametrosCarta() {
		return parametrosCarta;
	}

	public void setParametrosCarta(List<KeyValue> parametrosCarta) {
		this.parametrosCarta = parametrosCarta;
	}
	
	public KeyValue getSelecaoParametro() {
		return selecaoParametro;
	}
	
	public void setSelecaoParametro(KeyValue selecaoParametro) {
		this.selecaoParametro = selecaoParametro;
	}

	public List<EntidadeEmpresa> getEmpresasEntidade() {
		return empresasEntidade;
	}

	public void setEmpresasEntidade(List<EntidadeEmpresa> empresasEntidade) {
		this.empresasEntidade = empresasEntidade;
	}

	public EntidadeEmpresa getEmpresaEntidade() {
		return empresaEntidade;
	}

	public void setEmpresaEntidade(EntidadeEmpresa empresaEntidade) {
		this.empresaEntidade = empresaEntidade;
	}

	public Empresa getEmpresa() {
		return empresa;
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}
	
	public String getFiltroEmpresa() {
		return filtroEmpresa;
	}
	
	public void setFiltroEmpresa(String filtroEmpresa) {
		this.filtroEmpresa = filtroEmpresa;
	}
	
	public String[] getSelEmpresas() {
		return selEmpresas;
	}
	
	public void setSelEmpresas(String[] selEmpresas) {
		this.selEmpresas = selEmpresas;
	}
	
	public Integer getIdEntidade() {
		return idEntidade;
	}

	public void setIdEntidade(Integer idEntidade) {
		this.idEntidade = idEntidade;
	}
	
	public KeyValue getLovEntidade() {
		return lovEntidade;
	}
	
	public void setLovEntidade(KeyValue lovEntidade) {
		this.lovEntidade = lovEntidade;
	}

	/**
	 * Rejects the save when another entity already has the same name, redirects to the edit page
	 * on success and stays on the current page (null) on any error.
	 */
	public String save() {

		try {

			List<EntidadeDTO> entidades = cadastroService.findEntidades(null);
			for (EntidadeDTO entItem : entidades) {
				// The comparison ignores case, so "PREFEITURA" and "Prefeitura" count as the same
				// name.
				if (entidade.getNome().equalsIgnoreCase(entItem.getNome())) {
					// When editing, a match on the entity's own id is skipped, so saving without
					// renaming passes; for a new entity (null id) any match is a conflict.
					if (entidade.getId() != null) {
						if (entidade.getId() == null || entidade.getId().equals(entItem.getId())) {
							continue;
						}
					}
					addErrorMessage(null, "Erro cadastrando entidade.", "Já existe uma entidade cadastrada com esse nome.");
					return null;
				}
			}

			if (lovCidade != null) {
				entidade.setIdCidade(Integer.valueOf(lovCidade.getKey().toString()));
			}

			// A new entity is linked only to the user's current company, and this overwrites any
			// selection; an existing entity keeps the siglas that searchEmpresas loaded.
			if (entidade.getId() == null) {
				selEmpresas = new String[]{coreMBean.getEmpresaUser().getEmpresa().getSigla()};
			}
			
			// Arrays.asList gives a fixed-size list backed by the selEmpresas array.
			entidade.setEmpresasEntidade(Arrays.asList(selEmpresas));
			
			// The returned entity replaces the field so that the id generated for a new record is
			// used in the redirect below.
			entidade = cadastroService.saveEntidade(entidade, coreMBean.getUsuario().getLogin());
			addFlashMessage("growl", "Salvando entidade", "Entidade salva com sucesso.");
			// The redirect reloads the edit page with the id; the flash message survives it.
			return String.format("/pages/cadastros/entidadeEdit.faces?faces-redirect=true&idEntidade=%d", entidade.getId());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addFlashErrorMessage(null, "Erro salvando", bizExc.getMessage());
		}

		return null;
	}

	public String cancel() {
		return "/pages/cadastros/entidades.xhtml?faces-redirect=true";
	}

	/**
	 * Passes null as the second argument and the sigla of the user's current company, then re-runs
	 * search with the current filter so the list drops the removed row.
	 */
	public void delete() {
		try {
			cadastroService.deleteEntidade(selEntidade.getId(), null, coreMBean.getEmpresaUser().getEmpresa().getSigla());
			addFlashMessage("growl", "Excluindo entidade", "Entidade removida com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	/**
	 * Makes the same service call as delete, but with the id of the entity chosen in lovEntidade
	 * as the second argument, and shows no success message.
	 */
	public void saveRelacao() {
		try {
			cadastroService.deleteEntidade(selEntidade.getId(), Integer.parseInt(lovEntidade.getKey().toString()), coreMBean.getEmpresaUser().getEmpresa().getSigla());
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	/**
	 * A selected row without an id returns null, which keeps the user on the list page.
	 */
	public String edit() {

		Integer idEntidade = selEntidade.getId();
		if (idEntidade != null) {
			return String.format("/pages/cadastros/entidadeEdit.faces?faces-redirect=true&idEntidade=%d", idEntidade);
		}

		return null;
	}

	/**
	 * Replaces the result list with the rows matching desPesquisa; the log line needs a non-null
	 * result.
	 */
	public void search() {
		entidades = cadastroService.findEntidades(desPesquisa);
		logger.debug("entidades.size=" + entidades.size());
	}

	/**
	 * Only logs; no data is loaded when the bean is built, because initEdit does the loading.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Inicializando entidadeMBean...");
	}

	/**
	 * Without an idEntidade parameter the page starts from a blank Entidade for a new record.
	 * Integer.valueOf throws NumberFormatException when the parameter is not numeric.
	 */
	public void initEdit() {

		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		// Names the form field that should receive the initial focus.
		focus = "nome";

		Integer idEntidade = null;
		if (params.containsKey("idEntidade")) {
			idEntidade = Integer.valueOf(params.get("idEntidade"));
		}

		entidade = new Entidade();

		cidades = cadastroService.findCidades(null, null);

		poderesConcedente = cadastroService.findPoderConcedente(null);

		List<Integer> idsEmpresa = new ArrayList<Integer>();
		List<EmpresaArea> areasCache = new ArrayList<EmpresaArea>();

		areas = new ArrayList<EmpresaArea>();

		// Gathers the ids of every company the user belongs to and then concatenates the areas of
		// each; getExemplo uses the first area's sigla.
		for (UsuarioEmpresa emp : coreMBean.getEmpresasUser()) {
			idsEmpresa.add(emp.getId().getIdEmpresa());
		}

		for (Integer idEmpresaArea : idsEmpresa) {
			areasCache = cadastroService.findAreasByEmpresa(idEmpresaArea, false);
			areas.addAll(areasCache);
		}

		try {
			// The sector, responsible and company data apply only to an existing entity.
			if (idEntidade != null) {
				entidade = cadastroService.getEntidadeById(idEntidade);
				responsaveis = cadastroService.findResponsaveisBySetor(idEntidade, null);
				setores = cadastroService.findSetoresByEntidade(idEntidade);
				empresasEntidade = cadastroService.findEntidadesEmpresa(idEntidade);
				filtroEmpresa = null;
	
				// Rebuilds the autocomplete value so the stored city shows in the field.
				if (entidade.getIdCidade() != null) {
					Cidade cidade = cadastroService.getCidadeById(entidade.getIdCidade());
					lovCidade = new KeyValue(cidade.getId(), cidade.getDescricao());
				}
				
				// Must come after the entity is loaded, because searchEmpresas reads
				// entidade.getId().
				searchEmpresas();
			}
			// Runs for both new and existing entities, so the placeholder list is always
			// available.
			fillParametrosCarta();
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro initEdit", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Checks the configured base path in order (set, exists, writable), creates base/EXT/entity
	 * id, and copies the upload there as logomarca plus the original extension, replacing any
	 * earlier file. For example, base /srv/data, id 12 and "logo.PNG" give
	 * /srv/data/EXT/12/logomarca.PNG. Each failed check shows a message and stops.
	 */
	public void handleUploadLogomarca(FileUploadEvent event) {

		String defPath = (String) coreService.getRefValueByName(null, TipoRefCode.INFRA_PATH_EXTERIOR);
		if (defPath == null || defPath.trim().equals("")) {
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

		File dirImg = new File(defPath + File.separator + "EXT" + File.separator + entidade.getId());
		if (!dirImg.exists()) {
			// mkdirs also creates the EXT directory when the base path lacks it.
			if (!dirImg.mkdirs()) {
				addErrorMessage(null, "Erro logomarca", "Não foi possível criar o path para uso das logomarcas.");
				return;
			}
		}
		if (!dirImg.canWrite()) {
			addErrorMessage(null, "Erro logomarca", "O path para uso das imagens está protegido contra escrita.");
			return;
		}

		UploadedFile uploadFile = event.getFile();

		try {

			// getExtension keeps the original case and returns an empty string when the name has
			// no dot, which yields "logomarca.".
			String extension = FilenameUtils.getExtension(uploadFile.getFileName());
			String fileName = "logomarca." + extension;

			// try-with-resources closes the upload stream even when the copy fails.
			try (InputStream in = uploadFile.getInputStream()) {
				Files.copy(in, new File(dirImg.getAbsolutePath() + File.separator + fileName).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}

		} catch (IOException e) {
			addErrorMessage(null, "Erro logomarca", e.getMessage());
			logger.error("IOException", e);
		}
	}
	
	/**
	 * Builds the path from the repository path of the user's current company, the EXT folder and
	 * the logo name taken from the INFRA_LOGOMARCA reference value. It returns the path only when
	 * that file exists on disk, and null otherwise or when no repository path is set.
	 */
	public String getLogomarca() {
		
		Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		
		String defPath = coreService.getRepoPath(idEmpresa);
		String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);
		if (defPath != null && !defPath.isEmpty()) {
			StringBuilder logoFile = new StringBuilder();
			logoFile.append(defPath).append(File.separator).append("EXT").append(File.separator).append(logomarca);
			File fileLogo = new File(logoFile.toString());
			if (!fileLogo.exists()) {
				return null;
			}
			return logoFile.toString();
		}

		return null;		
	}

	/**
	 * Validates sigla and description, saves through the service with the user id, and then
	 * mirrors the result into entidade.getSetores() in memory. A null entidade returns without any
	 * message.
	 */
	public void addSetor() {

		logger.debug("Adicionando setor={}", setor);

		if (entidade == null) {
			return;
		}

		if (setor == null) {
			addErrorMessage("setorForm", "Erro setor", "Setor não definido.");
			return;
		}
		if (setor.getSigla() == null || setor.getSigla().isEmpty()) {
			addErrorMessage("setorForm", "Erro setor", "Informe a sigla do setor.");
			return;
		}
		if (setor.getDescricao() == null || setor.getDescricao().isEmpty()) {
			addErrorMessage("setorForm", "Erro setor", "Informe a descrição do setor.");
			return;
		}

		// The list is created on first use so that an entity without sectors can take its first
		// one.
		List<SetorEntidade> setores = entidade.getSetores();
		if (setores == null) {
			setores = new ArrayList<SetorEntidade>();
			entidade.setSetores(setores);
		}

		try {
			setor = cadastroService.saveSetor(setor, coreMBean.getUsuario().getId());
			// A null result from the service leaves the in-memory list unchanged.
			if (setor != null) {
				// idxSetor is set by editSetor. When it is set, the edited sector replaces that
				// element. When it is null or negative, the sector is appended.
				if (idxSetor != null && idxSetor >= 0) {
					setores.set(idxSetor, setor);
				} else {
					setores.add(setor);
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	/**
	 * Requires responsavel.getId() to carry the sector id, which is used to attach the
	 * SetorEntidade before saving. On success the whole list is reloaded from the service, not
	 * patched locally, so it reflects the stored state.
	 */
	public void addResponsavel() {

		logger.debug("Adicionando responsável={}", setor);

		if (entidade == null) {
			return;
		}

		if (responsavel == null) {
			addErrorMessage("responsavelForm", "Erro responsável", "Responsável para alterar não definido.");
			return;
		}
		
		if (responsavel.getNome() == null || responsavel.getNome().isEmpty()) {
			addErrorMessage("responsavelForm", "Erro responsável", "Informe o nome.");
			return;
		}
		
		if (responsavel.getEmail() == null || responsavel.getEmail().isEmpty()) {
			addErrorMessage("responsavelForm", "Erro responspavel", "Informe o email.");
			return;
		}

		// An entity id that is already set is kept; only a missing one is filled from the current
		// entity.
		if (responsavel.getIdEntidade() == null) {
			responsavel.setIdEntidade(entidade.getId());
		}

		try {
			SetorEntidade str = cadastroService.getSetorEntidade(responsavel.getId().getIdSetor());
			responsavel.setSetor(str);
			responsavel = cadastroService.saveResponsavel(responsavel, coreMBean.getUsuario().getId());
			if (responsavel != null) {
				responsaveis = cadastroService.findResponsaveisBySetor(entidade.getId(), null);
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro initEdit", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * The new sector is tied to the current entity, and idxSetor is cleared so the next addSetor
	 * appends instead of replacing.
	 */
	public void prepareSetor() {
		if (entidade == null) {
			return;
		}

		setor = new SetorEntidade();
		setor.setIdEntidade(entidade.getId());
		idxSetor = null;
	}

	/**
	 * Starts a blank responsible and reloads every responsible of the entity, which
	 * getResponsaveisSetor then filters by sector.
	 */
	public void prepareResponsavel() {
		if (entidade == null) {
			return;
		}

		logger.debug("iniciando prepare responsáveis...");
		
		responsavel = new SetorEntidadeResponsavel();
		
		responsaveis = new ArrayList<SetorEntidadeResponsavel>();
		responsaveis = cadastroService.findResponsaveisBySetor(entidade.getId(), null);
	}
	
	/**
	 * Only checks that a responsible is selected; the save itself happens in addResponsavel.
	 */
	public void editResponsavel() {
		
		logger.debug("Modificando responsável...");
		if (responsavel == null) {
			addErrorMessage(null, "Erro", "Responsável para alterar não selecionado.");
			return;
		}
		
	}

	/**
	 * indexOf matches by equals. When nothing matches, -1 stays in idxSetor and addSetor then
	 * appends.
	 */
	public void editSetor() {

		logger.debug("Modificando setor");

		if (setor == null) {
			addErrorMessage(null, "Erro", "Setor para alterar não selecionado.");
			return;
		}

		idxSetor = entidade.getSetores().indexOf(setor);
		if (idxSetor == -1) {
			addErrorMessage(null, "Erro", "Setor para alterar não encontrado.");
			return;
		}
	}

	/**
	 * The sector leaves the in-memory list only when the service reports that the delete
	 * succeeded.
	 */
	public void removeSetor() {
		logger.debug("Removendo setor...");
		if (setor == null) {
			addErrorMessage(null, "Erro", "Setor para excluir não selecionado.");
			return;
		}

		try {
			if (cadastroService.deleteSetorEntidade(setor.getId())) {
				entidade.getSetores().remove(setor);
				addInfoMessage(null, "Exclusão", "Setor excluído com sucesso.");
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo", bizExc);
			logger.error("BizExc", bizExc);
		}
	}
	
	/**
	 * Deletes by the composite key (sector id, sequence) and reloads the list using the
	 * responsible's own entity id.
	 */
	public void removeResponsavel() {
		logger.debug("Removendo responsável...");
		if (responsavel == null) {
			addErrorMessage(null, "Erro", "Responsável para excluir não selecionado.");
			return;
		}

		try {
			if (cadastroService.deleteResponsavel(responsavel.getId().getIdSetor(), responsavel.getId().getSequencia())) {
				addInfoMessage(null, "Exclusão", "Responsável excluído com sucesso.");
				responsaveis = cadastroService.findResponsaveisBySetor(responsavel.getIdEntidade(), null);
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo", bizExc);
			logger.error("BizExc", bizExc);
		}
	}

	/**
	 * Maps each matching city to a KeyValue of id and description and also overwrites the cidades
	 * field. It returns an empty list when the service returns null.
	 */
	public List<KeyValue> completeCidade(String searchToken) {
		try {

			List<KeyValue> keys = new ArrayList<KeyValue>();

			cidades = cadastroService.findCidades(searchToken, null);
			if (cidades != null) {
				for (Cidade cdd : cidades) {
					keys.add(new KeyValue(cdd.getId(), cdd.getDescricao()));
				}
			}
			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando pleito", bizExc);
			logger.error("bizExc", bizExc);
		}
		return null;
	}

	public void prepareParametroFormato() {
		tipoParametro = 1;
	}

	public void prepareParametroSequencia() {
		tipoParametro = 2;
	}

	/**
	 * Renders a format with current values, for example "{SIGLA_AREA}.{SEQUENCIA_2}/{ANO_2}" with
	 * first area "JUR" becomes "JUR.01/" followed by the year modulo 100 padded to two digits, so
	 * a year ending in 5 gives "05". Sequences are always shown as 01 or 0001.
	 */
	public String getExemplo(String formato) {

		if (formato == null || formato.isEmpty()) {
			return null;
		}

		// "GAC" is used as the area sigla when the user has no areas.
		String areaTeste = "GAC";
		if (areas != null && !areas.isEmpty()) {
			areaTeste = areas.get(0).getSigla();
		}

		Calendar calData = Calendar.getInstance();

		StringBuilder sample = new StringBuilder();
		for (String var : processaFormato(formato)) {
			if (var.equals("{SIGLA_EMPRESA}")) {
				sample.append(coreMBean.getEmpresaUser().getEmpresa().getSigla());
			} else if (var.equals("{SIGLA_AREA}")) {
				sample.append(areaTeste);
			} else if (var.equals("{ANO}") || var.equals("{ANO_4}")) {
				sample.append(calData.get(Calendar.YEAR));
			} else if (var.equals("{ANO_2}")) {
				sample.append(String.format("%02d", calData.get(Calendar.YEAR) % 100));
			} else if (var.equals("{MES}")) {
				// Calendar.MONTH is zero-based, hence the +1; month and day are not zero-padded,
				// so March gives "3".
				sample.append(calData.get(Calendar.MONTH) + 1);
			} else if (var.equals("{DIA}")) {
				sample.append(calData.get(Calendar.DAY_OF_MONTH));
			} else if (var.equals("{SEQUENCIA_2}")) {
				sample.append("01");
			} else if (var.equals("{SEQUENCIA_4}")) {
				sample.append("0001");
			} else {
				// A token such as "{VAR_SIGLA_1:XYZ}" loses its braces and is split on ':' to
				// print "XYZ". The bare "{VAR_SIGLA_1}" offered by fillParametrosCarta has no
				// colon, so it fails this test and is printed literally.
				if (var.contains("{VAR_SIGLA_1:") || var.contains("{VAR_SIGLA_2:")) {
					sample.append(var.substring(1, var.length() - 1).split(":", -1)[1]);
				} else {
					// Single literal characters and unknown placeholders are copied unchanged.
					sample.append(var);
				}
			}
		}

		return sample.toString();
	}

	/**
	 * Splits a format into tokens: each {...} group becomes one token with its braces, and every
	 * other character becomes its own one-character token. For example, "A{ANO}-" gives "A",
	 * "{ANO}", "-". An unclosed "{ANO" at the end is added once, through the break path, and the
	 * check after the loop then fails because the last character read is not '}'.
	 */
	private List<String> processaFormato(String formato) {

		if (formato == null || formato.isEmpty()) {
			return null;
		}

		List<String> vars = new ArrayList<String>();

		for (int i = 0; i < formato.length(); i++) {
			char item = formato.charAt(i);
			if (item == '{') {
				StringBuilder variavel = new StringBuilder();
				variavel.append(item);

				while (item != '}') {
					// The inner loop advances i itself, so the outer loop's i++ steps past the
					// closing brace.
					i++;
					// variable left unclosed at the end of the format
					if (i >= formato.length()) {
						vars.add(variavel.toString());
						break;
					}
					item = formato.charAt(i);
					variavel.append(item);
				}

				if (item == '}') {
					vars.add(variavel.toString());
				}

			} else {
				vars.add(String.valueOf(item));
			}
		}

		return vars;
	}

	/**
	 * Rebuilds the list on each call; the key is the label and the value is the placeholder text
	 * inserted into a format.
	 */
	public void fillParametrosCarta() {
		parametrosCarta = new ArrayList<KeyValue>();
		parametrosCarta.add(new KeyValue("SIGLA_EMPRESA", "{SIGLA_EMPRESA}"));
		parametrosCarta.add(new KeyValue("SIGLA_AREA", "{SIGLA_AREA}"));
		parametrosCarta.add(new KeyValue("ANO_2D", "{ANO_2}"));
		parametrosCarta.add(new KeyValue("ANO_4D", "{ANO_4}"));
		parametrosCarta.add(new KeyValue("MES", "{MES}"));
		parametrosCarta.add(new KeyValue("DIA", "{DIA}"));
		parametrosCarta.add(new KeyValue("SEQUENCIA_2", "{SEQUENCIA_2}"));
		parametrosCarta.add(new KeyValue("SEQUENCIA_4", "{SEQUENCIA_4}"));
		parametrosCarta.add(new KeyValue("VAR_SIGLA_1", "{VAR_SIGLA_1}"));
		parametrosCarta.add(new KeyValue("VAR_SIGLA_2", "{VAR_SIGLA_2}"));
	}
	
	/**
	 * Clears the filter and the previous results before the add-company dialog opens.
	 */
	public void prepareAddEmpresa() {
		logger.debug("prepareAddEmpresa...");

		filtroEmpresa = null;
		empresas = null;
		empresa = null;
		
	}
	
	/**
	 * Lists the user's companies and keeps those whose trade name, sigla or legal name contains
	 * the filter, ignoring case. A null filter keeps all of them, and so does an empty one,
	 * because contains("") is true.
	 */
	public void handleSearchEmpresas() {
		logger.debug("Iterando empresas, via cache...");
		empresas = new ArrayList<Empresa>();
		List<UsuarioEmpresa> emps = segurancaService.findEmpresasByUsuario(coreMBean.getUsuario().getId());
		List<Empresa> empresasCache = new ArrayList<Empresa>();
		for (UsuarioEmpresa usr : emps) {
			empresasCache.add(usr.getEmpresa());
		}
		for (Empresa item : empresasCache) {
			if (filtroEmpresa != null) {
				if (item.getNomeFantasia().toUpperCase().contains(filtroEmpresa.toUpperCase())
						|| item.getSigla().toUpperCase().contains(filtroEmpresa.toUpperCase())
						|| item.getRazaoSocial().toUpperCase().contains(filtroEmpresa.toUpperCase())) {
					empresas.add(item);
				}
			} else {
				empresas.add(item);
			}
		}
		
	}

	/**
	 * Deletes the link by entity id and the company id from the composite key, then reloads the
	 * entity's links.
	 */
	public void removeEmpresa() {
		logger.debug("Executando removeEmpresa..");
		if (empresaEntidade == null) {
			addErrorMessage(null, "Error", "Empresa não selecionada.");
			return;
		}
		try {
			cadastroService.deleteEntidadeEmpresa(entidade.getId(), empresaEntidade.getId().getIdEmpresa());
			addFlashMessage(null, "Sucesso", "Empresa removida com sucesso!");
			empresasEntidade = cadastroService.findEntidadesEmpresa(entidade.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Remover empresa", bizExc);
		}
	}

	/**
	 * Offers every company of the user and presets selEmpresas to the siglas of the companies
	 * already linked, so the selection shows the current links and save sends them back.
	 */
	public void searchEmpresas() {
		logger.debug("Executando searchEmpresas..");
		empresas = new ArrayList<Empresa>();
		List<UsuarioEmpresa> emps = segurancaService.findEmpresasByUsuario(coreMBean.getUsuario().getId());
		List<Empresa> empresasCache = new ArrayList<Empresa>();
		for (UsuarioEmpresa usr : emps) {
			empresasCache.add(usr.getEmpresa());
		}
		for (Empresa item : empresasCache) {
			empresas.add(item);
		}
		
		List<EntidadeEmpresa> ents = cadastroService.findEntidadesEmpresa(entidade.getId());
		List<String> entidades = new ArrayList<String>();
		if (ents != null) {
			for (EntidadeEmpresa emp : ents) {
				entidades.add(emp.getEmpresa().getSigla());
			}
		}
		
		selEmpresas = entidades.toArray(new String[0]);
		
	}
	
	/**
	 * Only logs.
	 */
	public void loadEmpresas() {
		logger.debug("Executando loadEmpresas..");
	}

	/**
	 * Filters the last search result by a case-insensitive substring of the name; duplicates are
	 * skipped through result.contains, which depends on KeyValue.equals.
	 */
	public List<KeyValue> completeEntidade(String searchToken) {

		try {

			List<KeyValue> result = new ArrayList<KeyValue>();
			for (EntidadeDTO entidade : entidades) {
				KeyValue entidadeCache = new KeyValue(entidade.getId(), entidade.getNome());
				if ((entidade.getNome().toUpperCase().indexOf(searchToken.toUpperCase()) != -1) && !result.contains(entidadeCache)) {
					result.add(new KeyValue(entidade.getId(), entidade.getNome()));
				}
			}

			return result;
		} catch (BusinessException bizExc) {
			logger.debug("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando entidade.", bizExc);
		}
		return null;
	}
	
	/**
	 * Returns true at the first permission of any of the user's groups whose module description is
	 * exactly "Entidades". Either outcome is cached, so later calls ignore the grupos argument.
	 */
	public Boolean checkHasPermissionAddEntidades(List<UsuarioGrupo> grupos) {
		if (permiteAddEntidades != null) {
			return permiteAddEntidades;
		}
		
		if (grupos != null) {
			for (UsuarioGrupo grupo : grupos) {
				List<PermissaoAcessoGrupo> gruposAcesso = permissaoAcessoGrupoDAO.findPermissoesByGrupo(grupo.getId().getIdGrupoUsuario());
				if (gruposAcesso != null) {
					for (PermissaoAcessoGrupo grupoAcesso : gruposAcesso) {
						if (grupoAcesso != null && grupoAcesso.getModulo().getDescricao().equals("Entidades")) {
							permiteAddEntidades = true;
							return true;
						}
					}
				}
			}
		}
		
		permiteAddEntidades = false;
		return false;
	}

}
