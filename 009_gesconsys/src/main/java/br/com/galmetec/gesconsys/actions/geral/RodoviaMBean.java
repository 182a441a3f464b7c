/*
 * Backs the road registration screens: searching, creating, editing and deleting roads. On the
 * edit page it also manages the road's sections (trechos), their segments, cities and teams, and
 * the road's coordinates and indicators. The actions read the view's fields, call CadastroService
 * or ImportacaoRodoviaHelper, and then reload the affected list field so the page shows stored
 * data. Failures are logged and turned into faces messages rather than thrown to the page. Most
 * edit-page actions rely on rodovia having been loaded, normally by initEdit, and the segment,
 * city and team handlers also rely on idTrecho being set by the section selection.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.RodoviaIndicador;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoEquipe;
import br.com.galmetec.gesconsys.beans.geral.TrechoGrupo;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.business.helper.ImportacaoRodoviaHelper;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under the name rodoviaMBean so it can be resolved by that name.
 */
@Component("rodoviaMBean")
@ViewScoped
public class RodoviaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 5272892922294312170L;

	private Logger logger = LoggerFactory.getLogger(RodoviaMBean.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private ImportacaoRodoviaHelper importacaoHelper;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Search text for search; delete runs search again with it, so the list refreshes under the
	 * same filter.
	 */
	private String desPesquisa;
	private Rodovia rodovia;
	private List<Rodovia> rodovias;

	/**
	 * Road being edited; initEdit fills it from the request parameter, and save replaces it with
	 * the saved road's id.
	 */
	private Integer idRodovia;

	// trechos
	private Trecho trecho;
	private List<Trecho> trechos;

	// segmentos
	private TrechoSegmento segmento;
	private List<TrechoSegmento> segmentos;

	/**
	 * Selected section. addSegmento, saveCidade, saveEquipe and the three handleSelect methods all
	 * read it, so it must be set before they run.
	 */
	private Integer idTrecho;

	private List<RodoviaCoordenada> coordenadas;
	private List<RodoviaIndicador> indicadores;
	private RodoviaIndicador indicador;

	private Boolean barreira;
	private Boolean defensa;
	private Boolean canteiro;

	// trecho cidades
	private TrechoCidade cidade;
	private List<TrechoCidade> cidades;

	/**
	 * Options for a new section-city link, loaded with no filters by prepareAddCidade.
	 */
	private List<Cidade> cidadesSelecao;

	private String segmentosOpcao;

	/**
	 * Section groups for the logged-in company, loaded by initEdit for both new and existing
	 * roads.
	 */
	private List<TrechoGrupo> gruposTrecho;

	// trecho equipe
	private TrechoEquipe equipe;
	private List<TrechoEquipe> equipes;

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public Rodovia getRodovia() {
		return rodovia;
	}

	public void setRodovia(Rodovia rodovia) {
		this.rodovia = rodovia;
	}

	public List<Rodovia> getRodovias() {
		return rodovias;
	}

	public void setRodovias(List<Rodovia> rodovias) {
		this.rodovias = rodovias;
	}

	public Integer getIdRodovia() {
		return idRodovia;
	}

	public void setIdRodovia(Integer idRodovia) {
		this.idRodovia = idRodovia;
	}

	public Trecho getTrecho() {
		return trecho;
	}

	public void setTrecho(Trecho trecho) {
		this.trecho = trecho;
	}

	public List<Trecho> getTrechos() {
		return trechos;
	}

	public void setTrechos(List<Trecho> trechos) {
		this.trechos = trechos;
	}

	public TrechoSegmento getSegmento() {
		return segmento;
	}

	public void setSegmento(TrechoSegmento segmento) {
		this.segmento = segmento;
	}

	public List<TrechoSegmento> getSegmentos() {
		return segmentos;
	}

	public void setSegmentos(List<TrechoSegmento> segmentos) {
		this.segmentos = segmentos;
	}

	public Integer getIdTrecho() {
		return idTrecho;
	}

	public void setIdTrecho(Integer idTrecho) {
		this.idTrecho = idTrecho;
	}

	public List<RodoviaCoordenada> getCoordenadas() {
		return coordenadas;
	}

	public void setCoordenadas(List<RodoviaCoordenada> coordenadas) {
		this.coordenadas = coordenadas;
	}

	public List<RodoviaIndicador> getIndicadores() {
		return indicadores;
	}

	public void setIndicadores(List<RodoviaIndicador> indicadores) {
		this.indicadores = indicadores;
	}

	public RodoviaIndicador getIndicador() {
		return indicador;
	}

	public void setIndicador(RodoviaIndicador indicador) {
		this.indicador = indicador;
	}

	public Boolean getBarreira() {
		return barreira;
	}

	public void setBarreira(Boolean barreira) {
		this.barreira = barreira;
	}

	public Boolean getDefensa() {
		return defensa;
	}

	public void setDefensa(Boolean defensa) {
		this.defensa = defensa;
	}

	public Boolean getCanteiro() {
		return canteiro;
	}

	public void setCanteiro(Boolean canteiro) {
		this.canteiro = canteiro;
	}

	public TrechoCidade getCidade() {
		return cidade;
	}

	public void setCidade(TrechoCidade cidade) {
		this.cidade = cidade;
	}

	public List<TrechoCidade> getCidades() {
		return cidades;
	}

	public void setCidades(List<TrechoCidade> cidades) {
		this.cidades = cidades;
	}

	public List<Cidade> getCidadesSelecao() {
		return cidadesSelecao;
	}

	public void setCidadesSelecao(List<Cidade> cidadesSelecao) {
		this.cidadesSelecao = cidadesSelecao;
	}

	public String getSegmentosOpcao() {
		return segmentosOpcao;
	}

	public void setSegmentosOpcao(String segmentosOpcao) {
		this.segmentosOpcao = segmentosOpcao;
	}

	public List<TrechoGrupo> getGruposTrecho() {
		return gruposTrecho;
	}

	public void setGruposTrecho(List<TrechoGrupo> gruposTrecho) {
		this.gruposTrecho = gruposTrecho;
	}

	public TrechoEquipe getEquipe() {
		return equipe;
	}

	public void setEquipe(TrechoEquipe equipe) {
		this.equipe = equipe;
	}

	public List<TrechoEquipe> getEquipes() {
		return equipes;
	}

	public void setEquipes(List<TrechoEquipe> equipes) {
		this.equipes = equipes;
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando RodoviaMBean...");
	}

	public void search() {
		try {

			// Replaces rodovias with the roads that match desPesquisa in the user's company; if
			// the service throws, the assignment is skipped and the previous list stays.
			rodovias = cadastroService.findRodovias(desPesquisa, coreMBean.getEmpresaUser().getId().getIdEmpresa(), null);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	public void initEdit() {
		logger.debug("Iniciando initedit RodoviaMBean...");
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.containsKey("idRodovia")) {
			// If the parameter is absent, the previous idRodovia is kept, which lets save call
			// this after setting it. A non-numeric value throws NumberFormatException, which the
			// BusinessException catch below does not handle.
			this.idRodovia = Integer.valueOf(params.get("idRodovia"));
		}

		try {
			this.gruposTrecho = cadastroService.findTrechosGrupos(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			if (idRodovia != null) {
				rodovia = cadastroService.getRodoviaById(idRodovia);
				// Cities and teams are not loaded here; they are loaded per section by
				// handleSelectTrechoCidade and handleSelectTrechoEquipe.
				trechos = cadastroService.findTrechos(idRodovia, coreMBean.getEmpresaUser().getEmpresa().getId());
				coordenadas = cadastroService.findCoordenadas(idRodovia, null, null);
				indicadores = cadastroService.findIndicadoresRodovia(this.idRodovia);
			} else {
				// New road: empty lists let the page render empty tables instead of working with
				// nulls.
				setRodovia(new Rodovia());
				trechos = new ArrayList<>();
				cidades = new ArrayList<>();
				equipes = new ArrayList<>();
				coordenadas = new ArrayList<>();
				indicadores = new ArrayList<>();
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	public void save() {
		try {
			// The road is stamped with the logged-in company before saving, so a new road belongs
			// to that company.
			rodovia.setIdEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
			rodovia = this.cadastroService.saveRodovia(rodovia, this.coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando rodovia", "Rodovia salva com sucesso.");
			// The saved entity carries the id. For example, a new road stored with id 42 sets
			// idRodovia to 42, and initEdit then loads its sections, coordinates and indicators.
			// If the request still carries idRodovia, initEdit uses that value instead.
			this.idRodovia = this.rodovia.getId();
			this.initEdit();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public String cancel() {
		// faces-redirect makes the browser issue a fresh GET for the list page instead of
		// rendering it in this request.
		return "/pages/cadastros/rodovias.xhtml?faces-redirect=true";
	}

	/**
	 * Returns null, so the current page stays, when nothing is selected or the road has no id.
	 * Otherwise it returns a redirect URL; for id 7 that ends in idRodovia=7, which initEdit then
	 * reads.
	 */
	public String editRodivia() {
		if (rodovia == null) {
			super.addErrorMessage(null, "Erro", "Selecione uma rodovia.");
			return null;
		}
		try {
			if (rodovia.getId() == null) {
				return null;
			}
			return String.format("/pages/cadastros/rodoviaEdit.faces?faces-redirect=true&idRodovia=%d", rodovia.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			super.addErrorMessage(null, "Exclusão", bizExc);
		}
		return null;

	}

	public void delete() {
		if (rodovia == null) {
			super.addErrorMessage(null, "Erro", "Selecione uma rodovia.");
			return;
		}
		try {
			this.cadastroService.deleteRodovia(rodovia.getId());
			addFlashMessage("growl", "Excluindo rodovia", "Rodovia removida com sucesso.");
			// Running search again with the same text makes the deleted road drop out of the list.
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			super.addErrorMessage(null, "Exclusão", bizExc);
		}
	}

	public void saveTrecho() {
		try {
			this.trecho = this.cadastroService.saveTrecho(this.trecho, this.coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando trecho", "Trecho salvo com sucesso.");
			// Reloads with the saved section's own road id, so a newly created section appears in
			// the list.
			this.trechos = this.cadastroService.findTrechos(this.trecho.getIdRodovia(), this.coreMBean.getEmpresaUser().getEmpresa().getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void removeTrecho() {
		if (this.trecho == null) {
			addErrorMessage("growl", "Trecho", "Selecione um trecho");
			return;
		}
		try {
			this.cadastroService.deleteTrecho(trecho.getId());
			// Here the road id comes from rodovia, not from the removed section.
			this.trechos = this.cadastroService.findTrechos(this.rodovia.getId(), this.coreMBean.getEmpresaUser().getEmpresa().getId());
			addFlashMessage("growl", "Excluindo trecho", "Trecho removido com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Excluindo", bizExc);
		}
	}

	public void handleSelectTrecho() {
		logger.debug("Iniciando handleSelectTrecho...");
		try {
			// Loads the segments of idTrecho, passing the three null filters as given. The import
			// methods call this method to refresh the table.
			this.segmentos = this.cadastroService.findSegmentosByTrecho(this.idTrecho, null, null, null);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Seleção trecho", bizExc);
		}
	}

	public void saveSegmentos() {
		try {
			// Persists the whole segment list, including rows that addSegmento added only in
			// memory.
			this.cadastroService.saveSegmentos(segmentos, this.coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando trecho", "Trecho salvo com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void prepareAddTrecho() {
		trecho = new Trecho();
		// Needs rodovia loaded; the new section is linked to it now, and the form fills its other
		// fields before saveTrecho.
		trecho.setIdRodovia(this.rodovia.getId());
	}

	public void prepareEditTrecho() {
		// Only checks that the view has bound a section; the edits go into that same object and
		// saveTrecho persists them.
		if (trecho == null) {
			addErrorMessage("growl", "Trecho", "Selecione um trecho");
			return;
		}
	}

	public void prepareAddCidade() {
		cidade = new TrechoCidade();
		cidade.setIdRodovia(this.rodovia.getId());
		try {
			// Loads every city, because both filters are null, as choices for the form.
			this.cidadesSelecao = this.cadastroService.findCidades(null, null);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Buscando cidades", bizExc);
		}
	}

	public void prepareEditCidade() {
		if (cidade == null) {
			addErrorMessage("growl", "Cidade", "Selecione uma cidade");
			return;
		}
	}

	public void saveCidade() {
		try {
			// The form sets only the city id on cidade. The full Cidade is fetched and attached
			// here, and the section is taken from idTrecho at save time.
			Cidade cid = this.cadastroService.getCidadeById(cidade.getIdCidade());
			cidade.setIdTrecho(idTrecho);
			cidade.setCidade(cid);
			cidade = this.cadastroService.saveTrechoCidade(cidade, this.coreMBean.getUsuario().getId());
			if (cidades == null) {
				cidades = new ArrayList<>();
			}
			// contains uses TrechoCidade equality, so a row that is already listed is not added
			// twice, while a newly saved link is appended.
			if (!cidades.contains(cidade)) {
				cidades.add(cidade);
			}
			addFlashMessage("growl", "Salvando cidade", "Cidade salva com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void removeCidade() {
		if (cidade == null) {
			addErrorMessage("growl", "Cidade", "Selecione uma cidade");
			return;
		}
		try {
			this.cadastroService.deleteTrechoCidade(cidade.getId());
			// Reloads from the removed row's own section id rather than from idTrecho.
			this.cidades = this.cadastroService.findCidadesByTrecho(cidade.getIdTrecho());
			addFlashMessage("growl", "Excluindo cidade", "Cidade removida com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Removendo trecho cidade", bizExc);
		}
	}

	public void handleSelectTrechoCidade() {
		logger.debug("Iniciando handleSelectTrechoCidade...");
		try {
			this.cidades = this.cadastroService.findCidadesByTrecho(this.idTrecho);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Selecionando cidade", bizExc);
		}
	}

	public void addSegmento() {
		try {
			// The segment exists only in the in-memory list until saveSegmentos persists it. The
			// section lookup supplies its road id.
			var newSeg = new TrechoSegmento();
			// Adiciona novo segmento
			newSeg.setIdTrecho(idTrecho);
			Trecho trc = this.cadastroService.getTrechoById(this.idTrecho);
			newSeg.setIdRodovia(trc.getIdRodovia());
			// new BigDecimal(3.5) is exact because 3.5 is representable as a double, so the
			// default width is precisely 3.5.
			newSeg.setLarguraFaixa(new BigDecimal(3.5));
			if (segmentos == null) {
				segmentos = new ArrayList<>();
			}
			segmentos.add(newSeg);
			addFlashMessage("growl", "Criando segmento", "Segmento criado com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro incluindo novo segmento", bizExc);
		}

	}

	public void importarSegmentos(FileUploadEvent event) {
		logger.debug("importarSegmentos, arquivo={}", event.getFile().getFileName());
		try {
			// The company comes from the loaded road rather than from the user, so rodovia must be
			// set before the upload.
			Integer idEmpresa = this.rodovia.getIdEmpresa();
			Integer idUsuario = coreMBean.getUsuario().getId();
			// Processamento
			this.importacaoHelper.importarSegmentos(idEmpresa, idUsuario, event.getFile().getInputStream());
			// Refreshes the segments of the currently selected section, which may not be the one
			// the imported rows belong to.
			this.handleSelectTrecho();
			addFlashMessage("growl", "Importação", "Segmentos importados com sucesso.");
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			super.addErrorMessage(null, "Erro importação", bizExc);
		}
	}

	public void importarTrechosECidades(FileUploadEvent event) {
		logger.debug("importarTrechosECidades, arquivo={}", event.getFile().getFileName());
		try {
			Integer idEmpresa = this.rodovia.getIdEmpresa();
			Integer idUsuario = coreMBean.getUsuario().getId();

			// Verifica extensão do arquivo
			String fileName = event.getFile().getFileName().toLowerCase().trim();
			if (!fileName.endsWith(".xlsx") && !fileName.endsWith(".xls")) {
				throw new BusinessException("Formato de arquivo não suportado. Use XLSX ou XLS.");
			}

			logger.debug("Importando trechos e cidades do arquivo Excel");
			int trechosCriados = this.importacaoHelper.importarTrechosECidades(
					idEmpresa, idUsuario, this.rodovia.getId(), event.getFile().getInputStream());

			// Verifica se houve erros na importação
			List<String> erros = this.importacaoHelper.getErros();
			if (erros != null && !erros.isEmpty()) {
				for (String erro : erros) {
					addErrorMessage("growl", "Aviso na importação", erro);
				}
			}

			// Reloads the sections so the imported ones appear, then refreshes the segments of the
			// selected section.
			this.trechos = this.cadastroService.findTrechos(this.rodovia.getId(), this.coreMBean.getEmpresaUser().getEmpresa().getId());
			this.handleSelectTrecho();
			addFlashMessage("growl", "Importação", String.format("Importados %d trechos com sucesso.", trechosCriados));
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			super.addErrorMessage(null, "Erro importação", bizExc);
		}
	}

	public void importarCoordenadas(FileUploadEvent event) {
		logger.debug("importarCoordenadas, arquivo={}", event.getFile().getFileName());
		try {
			Integer idEmpresa = this.rodovia.getIdEmpresa();
			Integer idUsuario = coreMBean.getUsuario().getId();

			// Verifica extensão do arquivo
			String fileName = event.getFile().getFileName().toLowerCase().trim();
			List<RodoviaCoordenada> coords = null;

			// The extension picks the parser: .xlsx or .xls, .kmz, or .kml. Each parser receives
			// the road id, so the returned coordinates belong to this road.
			if (fileName.endsWith(".xlsx") || fileName.endsWith(".xls")) {
				// Processar arquivo Excel
				logger.debug("Importando arquivo Excel");
				coords = this.importacaoHelper.importarCoordenadas(
						idEmpresa, idUsuario, event.getFile().getInputStream(), this.rodovia.getId());
			} else if (fileName.endsWith(".kmz")) {
				// Processar arquivo KMZ
				logger.debug("Importando arquivo KMZ");
				coords = this.importacaoHelper.importarKmz(
						idEmpresa, idUsuario, event.getFile().getInputStream(), this.rodovia.getId());
			} else if (fileName.endsWith(".kml")) {
				// Processar arquivo KML
				logger.debug("Importando arquivo KML");
				coords = this.importacaoHelper.importarKml(
						idEmpresa, idUsuario, event.getFile().getInputStream(), this.rodovia.getId());
			} else {
				throw new BusinessException("Formato de arquivo não suportado. Use XLSX, KML ou KMZ.");
			}

			// Verificar se houve erros durante a importação
			if (coords == null || coords.isEmpty()) {
				List<String> erros = this.importacaoHelper.getErros();
				if (erros != null && !erros.isEmpty()) {
					for (String erro : erros) {
						addErrorMessage("growl", "Erro na importação", erro);
					}
					return;
				} else {
					addErrorMessage("growl", "Importação", "Nenhuma coordenada válida foi encontrada no arquivo.");
					return;
				}
			}

			// Salvar as coordenadas
			logger.debug("Salvando {} coordenadas", coords.size());
			// Coordinates are stored under the road's company; the boolean argument is passed as
			// false as given.
			this.cadastroService.saveCoordenadasRodovias(idEmpresa, coords, idUsuario, false);

			// Atualizar a lista de coordenadas na interface
			this.coordenadas = this.cadastroService.findCoordenadas(this.rodovia.getId(), null, null);

			// Mensagem de sucesso
			addFlashMessage("growl", "Importação", String.format("Importadas %d coordenadas com sucesso.", coords.size()));

			// Forçar recarregamento da página
			PrimeFaces.current().executeScript("location.reload();");
		} catch (Exception e) {
			logger.error("Erro na importação:", e);
			addErrorMessage("growl", "Erro na importação", e.getMessage());
		}
	}

	// Métodos para Equipes
	public void prepareAddEquipe() {
		// The team starts empty; saveEquipe assigns its company and section.
		equipe = new TrechoEquipe();
	}

	public void prepareEditEquipe() {
		if (equipe == null) {
			addErrorMessage("growl", "Equipe", "Selecione uma equipe");
			return;
		}
	}

	public void saveEquipe() {
		try {
			// Company and section are assigned at save time, so a team is saved under whatever
			// idTrecho is selected when save runs.
			equipe.setIdEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
			equipe.setIdTrecho(idTrecho);
			equipe = this.cadastroService.saveTrechoEquipe(equipe, this.coreMBean.getUsuario().getId());
			if (equipes == null) {
				equipes = new ArrayList<>();
			}
			// Same rule as for cities: equality decides whether the saved team is already listed,
			// so an edit does not add a duplicate row.
			if (!equipes.contains(equipe)) {
				equipes.add(equipe);
			}
			addFlashMessage("growl", "Salvando equipe", "Equipe salva com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void removeEquipe() {
		if (equipe == null) {
			addErrorMessage("growl", "Equipe", "Selecione uma equipe");
			return;
		}
		try {
			this.cadastroService.deleteTrechoEquipe(equipe.getId());

			// Reloads the teams of the removed team's own section.
			this.equipes = this.cadastroService.findTrechosEquipe(this.equipe.getIdTrecho());
			addFlashMessage("growl", "Excluindo equipe", "Equipe removida com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Removendo trecho Equipe", bizExc);
		}
	}

	public void handleSelectTrechoEquipe() {
		logger.debug("Iniciando handleSelectTrechoEquipe...");
		try {
			// Loads the teams of the selected section into equipes.
			this.equipes = this.cadastroService.findTrechosEquipe(this.idTrecho);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Selecionando equipe", bizExc);
		}
	}

	/**
	 * Método para criar trechos e cidades automaticamente baseado nas coordenadas
	 * da rodovia
	 */
	public void criarTrechosECidadesAutomaticamente() {
		// An unsaved road has no id, so there would be nothing to link the new sections to.
		if (this.rodovia == null || this.rodovia.getId() == null) {
			addErrorMessage("growl", "Erro", "Rodovia não selecionada.");
			return;
		}

		// Checks the coordinates loaded by initEdit or importarCoordenadas; the service call
		// itself receives only ids.
		if (this.coordenadas == null || this.coordenadas.isEmpty()) {
			addErrorMessage("growl", "Erro", "Nenhuma coordenada disponível para criar trechos e cidades.");
			return;
		}

		try {
			logger.info("Iniciando criação automática de trechos e cidades para rodovia: {}", this.rodovia.getId());

			// The service returns the sections it created; a null or empty list means none were
			// created, which takes the warning branch.
			List<Trecho> trechosCriados = this.cadastroService.criarTrechosECidadesAutomaticamente(
					this.rodovia.getId(),
					this.coreMBean.getEmpresaUser().getId().getIdEmpresa(),
					this.coreMBean.getUsuario().getId());

			if (trechosCriados != null && !trechosCriados.isEmpty()) {
				addFlashMessage("growl", "Sucesso",
						String.format("Criados %d trechos com cidades automaticamente.", trechosCriados.size()));

				// Recarregar trechos e cidades
				this.trechos = this.cadastroService.findTrechos(this.rodovia.getId(),
						this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
				// Cities are reloaded for the whole road, not for the selected section.
				this.cidades = this.cadastroService.findCidadesByRodovia(this.rodovia.getId());

			} else {
				addErrorMessage("growl", "Aviso",
						"Nenhum trecho foi criado. Verifique se existem cidades cadastradas próximas às coordenadas.");
			}

		} catch (BusinessException bizExc) {
			// The business message is shown as it stands; any other exception gets generic text
			// below, and its detail goes only to the log.
			logger.error("Erro ao criar trechos e cidades automaticamente", bizExc);
			addErrorMessage("growl", "Erro na criação", bizExc.getMessage());
		} catch (Exception e) {
			logger.error("Erro inesperado ao criar trechos e cidades automaticamente", e);
			addErrorMessage("growl", "Erro inesperado", "Ocorreu um erro durante a criação. Tente novamente.");
		}
	}

}
