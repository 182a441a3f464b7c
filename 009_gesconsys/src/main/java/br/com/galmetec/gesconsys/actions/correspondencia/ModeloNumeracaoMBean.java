/*
 * View-scoped backing bean for listing, creating, editing and deleting numbering models for
 * correspondence within the logged-in user's company. init fills the placeholder list and the
 * company's areas, and search lists models filtered by idArea and idEntidade. prepareAdd or edit
 * sets modeloNumeracao and reloads the areas and document-type caches, which save and the class
 * filter then read. Entity picking, by autocomplete or by a search dialog, writes both the model's
 * entity and the lovEntidade pair. Format and sequence strings are built by appending placeholder
 * tokens, and getExemplo tokenizes a string to render a sample number.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("modeloNumeracaoMBean")
@ViewScoped
public class ModeloNumeracaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -8882090169187181175L;

	private Logger logger = LoggerFactory.getLogger(ModeloNumeracaoMBean.class);

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CorrespondenciaService correspondenciaService;

	private String desPesquisa;

	private String focus;

	private List<ModeloNumeracao> modelosNumeracao;

	private ModeloNumeracao modeloNumeracao;

	private List<EmpresaArea> areas;

	private List<EntidadeDTO> entidades;

	private EntidadeDTO entidade;

	private String filtroEntidades;

	private List<TipoDocumento> tipoDocumentos;

	private List<TipoDocumento> subTipoDocumentos;

	/**
	 * Selected entity as a key/value pair whose key is the entity id; it serves both the list
	 * filter and the edit form.
	 */
	private KeyValue lovEntidade;

	/**
	 * Placeholders offered for insertion: the key is the label, and the value is the token text
	 * that addParametro appends.
	 */
	private List<KeyValue> parametrosCarta;

	private KeyValue selecaoParametro;

	/**
	 * Target of addParametro: 1 is the format field and 2 is the sequence field, set by
	 * prepareParametroFormato and prepareParametroSequencia.
	 */
	private Integer tipoParametro;

	/**
	 * Correspondence class that internalHandleSelectClasse compares, ignoring case, to build
	 * tiposCorrespondencia.
	 */
	private String tipoClasseCorresp;

	/**
	 * Every document type of the company, loaded by prepareAdd and edit; save and
	 * internalHandleSelectClasse look types up here.
	 */
	private List<TipoDocumento> tiposDocumentosCache;
	private List<TipoDocumento> tiposCorrespondencia;

	/**
	 * Filters passed to findModelosNumeracao by search; clearFiltro resets them to null.
	 */
	private Integer idArea;
	private Integer idEntidade;

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public List<ModeloNumeracao> getModelosNumeracao() {
		return modelosNumeracao;
	}

	public void setModelosNumeracao(List<ModeloNumeracao> modelosNumeracao) {
		this.modelosNumeracao = modelosNumeracao;
	}

	public ModeloNumeracao getModeloNumeracao() {
		return modeloNumeracao;
	}

	public void setModeloNumeracao(ModeloNumeracao modeloNumeracao) {
		this.modeloNumeracao = modeloNumeracao;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	public EntidadeDTO getEntidade() {
		return entidade;
	}

	public void setEntidade(EntidadeDTO entidade) {
		this.entidade = entidade;
	}

	public String getFiltroEntidades() {
		return filtroEntidades;
	}

	public void setFiltroEntidades(String filtroEntidades) {
		this.filtroEntidades = filtroEntidades;
	}

	public List<TipoDocumento> getTipoDocumentos() {
		return tipoDocumentos;
	}

	public void setTipoDocumentos(List<TipoDocumento> tipoDocumentos) {
		this.tipoDocumentos = tipoDocumentos;
	}

	public List<TipoDocumento> getSubTipoDocumentos() {
		return subTipoDocumentos;
	}

	public void setSubTipoDocumentos(List<TipoDocumento> subTipoDocumentos) {
		this.subTipoDocumentos = subTipoDocumentos;
	}

	public KeyValue getLovEntidade() {
		return lovEntidade;
	}

	public void setLovEntidade(KeyValue lovEntidade) {
		this.lovEntidade = lovEntidade;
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

	public Integer getTipoParametro() {
		return tipoParametro;
	}

	public void setTipoParametro(Integer tipoParametro) {
		this.tipoParametro = tipoParametro;
	}

	public String getTipoClasseCorresp() {
		return tipoClasseCorresp;
	}

	public void setTipoClasseCorresp(String tipoClasseCorresp) {
		this.tipoClasseCorresp = tipoClasseCorresp;
	}

	/**
	 * The view binds this list under the property name tiposCorrespondenciaCache, not the field's
	 * name.
	 */
	public List<TipoDocumento> getTiposCorrespondenciaCache() {
		return tiposDocumentosCache;
	}

	public void setTiposCorrespondenciaCache(List<TipoDocumento> tiposCorrespondenciaCache) {
		this.tiposDocumentosCache = tiposCorrespondenciaCache;
	}

	public List<TipoDocumento> getTiposCorrespondencia() {
		return tiposCorrespondencia;
	}

	public void setTiposCorrespondencia(List<TipoDocumento> tiposCorrespondencia) {
		this.tiposCorrespondencia = tiposCorrespondencia;
	}

	public Integer getIdArea() {
		return idArea;
	}

	public void setIdArea(Integer idArea) {
		this.idArea = idArea;
	}

	public Integer getIdEntidade() {
		return idEntidade;
	}

	public void setIdEntidade(Integer idEntidade) {
		this.idEntidade = idEntidade;
	}

	@PostConstruct
	public void init() {
		// Placeholders are built before the areas query, so they are available even if loading
		// areas fails.
		logger.debug("Inicializando modeloNumeracaoMBean...");
		fillParametrosCarta();

		areas = cadastroService.findAreasByEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa(), false);
	}

	public void search() {
		logger.debug("Search de modeloNumeracaoMBean");

		modelosNumeracao = correspondenciaService.findModelosNumeracao(coreMBean.getEmpresaUser().getEmpresa().getId(),
				idArea, idEntidade);
		logger.debug("modelosNumeracao.size=" + modelosNumeracao.size());
	}

	/**
	 * Only resets the filter values; the current result list stays until search runs again.
	 */
	public void clearFiltro() {
		idArea = null;
		lovEntidade = null;
		idEntidade = null;
	}

	/**
	 * Attaches the full area and document-type objects matching the ids chosen in the form, then
	 * persists the model with the current user's id.
	 */
	public void save() {

		logger.debug("Save modeloNumeracaoMBean");

		try {
			// Each match overwrites the previous one, so the last matching area wins; when none
			// matches, the model keeps whatever area it already had.
			for (EmpresaArea area : areas) {
				if (area.getId() == modeloNumeracao.getIdArea()) {
					modeloNumeracao.setArea(area);
				}
			}

			// The cache is null until prepareAdd or edit has run, and in that case the document
			// type is left unchanged.
			if (tiposDocumentosCache != null) {
				for (TipoDocumento tipo : tiposDocumentosCache) {
					if (tipo.getId().getIdTipoDocumento() == modeloNumeracao.getIdTipoDocumento()) {
						modeloNumeracao.setTipoDocumento(tipo);
					}
				}
			}

			correspondenciaService.saveModeloNumeracao(modeloNumeracao, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando unidade", "Unidade de Medida salva com sucesso.");
			// Refreshes the list with the current filters so it shows the saved model.
			search();

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void delete() {
		logger.debug("Delete modeloNumeracaoMBean");

		// A row must be selected first; otherwise only an error message is shown.
		if (modeloNumeracao == null) {
			addErrorMessage(null, "Modelo de Numeração", "Selecione um modelo para deletar.");
			return;
		}

		try {
			correspondenciaService.deleteModeloNumeracao(modeloNumeracao.getId());
			addFlashMessage("growl", "Excluindo modelo", "Modelo de numeração removida com sucesso.");
			// Reloads the list so the deleted model disappears from it.
			search();

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAdd() {
		logger.debug("PrepareAdd modeloNumeracaoMBean");

		// A fresh model tied to the user's company, so handleSearchEntidades can read its company
		// id.
		modeloNumeracao = new ModeloNumeracao();
		modeloNumeracao.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());

		areas = cadastroService.findAreasByEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa(), false);
		tiposDocumentosCache = cadastroService.findTiposDocumentos(coreMBean.getEmpresaUser().getId().getIdEmpresa(),
				null);
		// Class and entity selections left from a previous edit are cleared so the form starts
		// empty.
		tipoClasseCorresp = null;

		lovEntidade = null;
	}

	public void edit() {
		logger.debug("edit modeloNumeracaoMBean");

		if (modeloNumeracao == null) {
			addErrorMessage(null, "Modelo de Numeração", "Selecione um modelo para editar.");
			return;
		}

		try {
			// Replaces the selected row object with the model the service returns for its id.
			modeloNumeracao = correspondenciaService.getModeloNumeracaoById(modeloNumeracao.getId());

			tiposDocumentosCache = cadastroService.findTiposDocumentos(coreMBean.getEmpresaUser().getId().getIdEmpresa(),
					null);

			areas = cadastroService.findAreasByEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa(), false);

			// The types cache is loaded above, before this step, because
			// internalHandleSelectClasse iterates it; restoring the class rebuilds the type list
			// that holds the saved type.
			if (modeloNumeracao.getIdTipoDocumento() != null) {
				tipoClasseCorresp = modeloNumeracao.getTipoDocumento().getClasse();
				internalHandleSelectClasse();
			}

			// Rebuilds the autocomplete pair so the form shows the model's current entity.
			if (modeloNumeracao.getIdEntidade() != null) {
				lovEntidade = new KeyValue(modeloNumeracao.getEntidade().getId(),
						modeloNumeracao.getEntidade().getNome());
			}

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	/**
	 * Autocomplete source: maps the company's entities that match the typed text to id/name pairs,
	 * and returns null after showing an error if the service throws BusinessException.
	 */
	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			List<KeyValue> result = new ArrayList<KeyValue>();

			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			List<EntidadeDTO> entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);

			for (EntidadeDTO entidade : entidades) {
				result.add(new KeyValue(entidade.getId(), entidade.getNome()));
			}

			return result;

		} catch (BusinessException bizExc) {
			logger.debug("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando entidades.", bizExc);
		}
		return null;
	}

	public void handleSelectEntidadeComplete() {
		logger.debug("handleSelectCompleteEntidade....");

		// The key is cast to Integer because completeEntidade stores entity ids as keys.
		Entidade entidadeDB = cadastroService.getEntidadeById((Integer) lovEntidade.getKey());
		setEntidade(new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome()));
		handleSelectEntidade();
	}

	public void prepareAddEntidade() {
		logger.debug("Preparando addEntidade");

		filtroEntidades = null;
		entidades = null;
	}

	public void handleSearchEntidades() {

		logger.debug("Iterando entidades, via cache...");

		// Uses the company id of modeloNumeracao, so prepareAdd or edit must have set the model
		// first.
		entidades = cadastroService.findEntidadesByEmpresa(modeloNumeracao.getIdEmpresa(), filtroEntidades);
	}

	/**
	 * Copies the chosen entity into the model, both its id and the entity loaded from the service,
	 * then mirrors it into lovEntidade; when nothing is chosen, it does nothing.
	 */
	public void handleSelectEntidade() {
		logger.debug("handleSelectEntidade...");

		if (entidade == null) {
			return;
		}

		logger.debug("Selecionando Entidade");
		modeloNumeracao.setIdEntidade(entidade.getId());
		modeloNumeracao.setEntidade(cadastroService.getEntidadeById(entidade.getId()));
		internalSelectEntidade();
	}

	public void handleSelectEntidadeFiltro() {
		logger.debug("handleSelectEntidadeFiltro...");
		// Going through toString accepts any key type whose text is an integer; any other text
		// throws NumberFormatException.
		setIdEntidade(Integer.parseInt(lovEntidade.getKey().toString()));
	}

	public void internalSelectEntidade() {
		if (entidade == null) {
			return;
		}

		lovEntidade = new KeyValue(entidade.getId(), entidade.getNome());
	}

	/**
	 * Label ANO_2D inserts {ANO_2} and ANO_4D inserts {ANO_4}, the tokens getExemplo recognizes.
	 * The VAR_SIGLA tokens have no ":value" part, so the preview prints them unchanged.
	 */
	public void fillParametrosCarta() {
		this.parametrosCarta = new ArrayList<KeyValue>();
		this.parametrosCarta.add(new KeyValue("SIGLA_EMPRESA", "{SIGLA_EMPRESA}"));
		this.parametrosCarta.add(new KeyValue("SIGLA_AREA", "{SIGLA_AREA}"));
		this.parametrosCarta.add(new KeyValue("ANO_2D", "{ANO_2}"));
		this.parametrosCarta.add(new KeyValue("ANO_4D", "{ANO_4}"));
		this.parametrosCarta.add(new KeyValue("MES", "{MES}"));
		this.parametrosCarta.add(new KeyValue("DIA", "{DIA}"));
		this.parametrosCarta.add(new KeyValue("SEQUENCIA_2", "{SEQUENCIA_2}"));
		this.parametrosCarta.add(new KeyValue("SEQUENCIA_4", "{SEQUENCIA_4}"));
		this.parametrosCarta.add(new KeyValue("SEQUENCIA_6", "{SEQUENCIA_6}"));
		this.parametrosCarta.add(new KeyValue("VAR_SIGLA_1", "{VAR_SIGLA_1}"));
		this.parametrosCarta.add(new KeyValue("VAR_SIGLA_2", "{VAR_SIGLA_2}"));
	}

	/**
	 * Appends the selected token to the current text of the target field; for example, format
	 * "{SIGLA_AREA}/" with {ANO_4} selected becomes "{SIGLA_AREA}/{ANO_4}". A null current value
	 * counts as empty, and any tipoParametro other than 1 or 2 changes nothing.
	 */
	public void addParametro() {

		StringBuilder parametro = new StringBuilder();
		if (tipoParametro == 1) {
			if (modeloNumeracao.getNumeroCartaFormato() != null) {
				parametro.append(modeloNumeracao.getNumeroCartaFormato());
			}

			if (selecaoParametro != null) {
				parametro.append(selecaoParametro.getValue());
			}
			modeloNumeracao.setNumeroCartaFormato(parametro.toString());
		}

		if (tipoParametro == 2) {
			if (modeloNumeracao.getNumeroCartaSequencia() != null) {
				parametro.append(modeloNumeracao.getNumeroCartaSequencia());
			}

			if (selecaoParametro != null) {
				parametro.append(selecaoParametro.getValue());
			}
			modeloNumeracao.setNumeroCartaSequencia(parametro.toString());
		}
	}

	public void cleanParametrosFormato() {
		modeloNumeracao.setNumeroCartaFormato(null);
	}

	public void cleanParametrosSequencia() {
		modeloNumeracao.setNumeroCartaSequencia(null);
	}

	/**
	 * Resets the selection so a token picked for the other field is not appended here.
	 */
	public void prepareParametroFormato() {
		this.tipoParametro = 1;
		this.selecaoParametro = null;
	}

	public void prepareParametroSequencia() {
		this.tipoParametro = 2;
		this.selecaoParametro = null;
	}

	// Splits the format into "{...}" variables and single literal characters.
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

				// The inner loop advances the shared index i, so the outer loop resumes after the
				// closing brace.
				while (item != '}') {
					i++;
					if (i >= formato.length()) {
						vars.add(variavel.toString());
						break;
					} else {
						item = formato.charAt(i);
						variavel.append(item);
					}
				}

				// After the break for an unclosed brace, item is not '}', so the token is not
				// added a second time.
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
	 * Builds a sample number from a format by replacing each known token with a value from today's
	 * date, the company, the first area or a fixed sequence.
	 */
	public String getExemplo(String formato) {

		if (formato == null || formato.isEmpty()) {
			return null;
		}

		// processar formato.
		String areaTeste = "GAC";
		// Uses the code of the first loaded area; "GAC" is used only when no areas are loaded.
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
			} else if (var.equals("{ANO_2}")) {
				// The last two digits of the year, zero-padded, so a year ending in 5 gives "05".
				sample.append(String.format("%02d", calData.get(Calendar.YEAR) % 100));
			} else if (var.equals("{ANO}") || var.equals("{ANO_4}")) {
				sample.append(calData.get(Calendar.YEAR));
			} else if (var.equals("{MES}")) {
				// Calendar.MONTH counts from zero, hence the +1; it has no padding, so March gives
				// "3" and not "03".
				sample.append(calData.get(Calendar.MONTH) + 1);
			} else if (var.equals("{DIA}")) {
				sample.append(calData.get(Calendar.DAY_OF_MONTH));
			} else if (var.equals("{SEQUENCIA_2}")) {
				// Sequences show the first number at their width: 2, 4 or 6 digits.
				sample.append("01");
			} else if (var.equals("{SEQUENCIA_4}")) {
				sample.append("0001");
			} else if (var.equals("{SEQUENCIA_6}")) {
				sample.append("000001");
			} else if (var.contains("{VAR_SIGLA_1:") || var.contains("{VAR_SIGLA_2:")) {
				// A token such as "{VAR_SIGLA_1:XYZ}" loses its braces, becomes "VAR_SIGLA_1:XYZ"
				// and is split at ':', giving "XYZ".
				sample.append(var.substring(1, var.length() - 1).split(":")[1]);
			} else {
				// Literal characters and unrecognized tokens are copied as they are.
				sample.append(var);
			}
		}

		return sample.toString();
	}

	public void handleSelectClasse() {
		logger.debug("Iniciando handleSelectClasse...");
		internalHandleSelectClasse();
	}

	/**
	 * Starts from a new empty list, so a null class leaves the type choices empty; types are kept
	 * only when their class matches ignoring case and they have no parent type.
	 */
	public void internalHandleSelectClasse() {
		this.tiposCorrespondencia = new ArrayList<TipoDocumento>();

		if (this.tipoClasseCorresp == null) {
			return;
		}

		for (TipoDocumento tip : tiposDocumentosCache) {
			if (tip.getClasse().toUpperCase().equals(this.tipoClasseCorresp.toUpperCase())) {
				if (tip.getIdTipoDocumentoPai() == null) {
					this.tiposCorrespondencia.add(tip);
				}
			}

		}
	}

}
