/*
 * Drives a form that creates a demand of the FAIXA_DOMINIO group for the logged-in user's company.
 * It loads lookup lists once, then refreshes dependent lists on each selection: objective to
 * types, type to required attachments, and city to road segments and back. Uploaded files are
 * checked against the attachment's file-type code and held in memory, keyed by attachment
 * sequence. On save, the demand is validated, its city, segment and road ids are resolved from the
 * cached city list, and it is created. Then each staged file is written as a history entry plus an
 * attachment, and the browser is redirected to the query page. init must run before any handler,
 * because the handlers rely on the lists and the map it creates.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaPK;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;
import br.com.galmetec.gesconsys.beans.shared.TipoSentido;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.helper.DescricaoAnexoAbertura;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.model.SelectItem;
import jakarta.faces.model.SelectItemGroup;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Serializable, and uploads are stored as plain TempUpload objects rather than the upload
 * component's file, so all state kept between requests of one view can be serialized.
 */
@Component("faixaDominioCreateMBean")
@ViewScoped
public class FaixaDominioCreateMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private Logger logger = LoggerFactory.getLogger(FaixaDominioCreateMBean.class);
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private DemandaService demandaService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * The demand being built. Form fields bind into it, the selection handlers write into it, and
	 * save fills in the remaining fields in place before passing this same object to the service.
	 */
	private Demanda faixaDominio;
	private Empresa empresa;
	private String focus;
	
	private List<DemandaTipo> tipos;
	private List<DemandaArea> areas;
	private List<DemandaObjetivo> objetivos;
	
	private List<TrechoCidade> cidades; // todas as cidades dos trechos da empresa
	private List<TrechoCidade> cidadesSelecao; // cidades únicas exibidas na seleção
	
	private List<SelectItem> rodoviasSelecao;
	private List<Rodovia> rodovias;
	private List<Trecho> trechos;
	
	private List<DemandaTipoArquivo> anexosTipo;
	/**
	 * Staged uploads keyed by the sequence of a DemandaTipoArquivo in anexosTipo, with at most one
	 * file per sequence. handleSelectTipo empties the map, and save turns each entry into one
	 * history record and one attachment.
	 */
	private Map<Integer, TempUpload> arquivosUpload;
	
	/**
	 * Id of the chosen TrechoCidade row, or null when no city is chosen. It decides which segments
	 * handleSelectCidade offers, and in save it takes precedence over a directly chosen segment.
	 */
	private Integer idTrechoCidade;

	// Wrapper para armazenar temporariamente os dados do arquivo que será submetido num POJO serializável
	private static class TempUpload implements Serializable {
		private static final long serialVersionUID = 1L;
		String fileName;
		String contentType;
		long size;
		/**
		 * The whole file content stays in memory until save runs. size is the value the upload
		 * reported and is kept apart from data.length.
		 */
		byte[] data;
	}

	public Demanda getFaixaDominio() {
		return faixaDominio;
	}

	public void setFaixaDominio(Demanda faixaDominio) {
		this.faixaDominio = faixaDominio;
	}

	/**
	 * Builds the direction options from the company's configured default. A null company passes a
	 * null id to the config lookup. Each TipoSentido returned for that setting becomes a
	 * code/description pair.
	 */
	public List<KeyValue> getSentidos() {
		Integer idEmpresa = empresa != null ? empresa.getId() : null;
		String padrao = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.DEMANDA_PADRAO_SENTIDO);		
		List<KeyValue> opcoes = new ArrayList<KeyValue>();
		for (TipoSentido sentido : TipoSentido.getByConfig(padrao)) {
			opcoes.add(new KeyValue(sentido.getCode(), sentido.getDescricao()));
		}
		
		// The extra "A" (both directions) option is only offered when the configuration resolves
		// to the conventional pattern.
		if (TipoSentido.Padrao.fromConfig(padrao) == TipoSentido.Padrao.CONVENCIONAL) {
			opcoes.add(new KeyValue("A", "Ambos"));
		}
		
		return opcoes;
	}

	public Empresa getEmpresa() {
		return empresa;
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}
	
	public List<DemandaTipo> getTipos() {
		return tipos;
	}

	public void setTipos(List<DemandaTipo> tipos) {
		this.tipos = tipos;
	}

	public List<DemandaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<DemandaArea> areas) {
		this.areas = areas;
	}

	public List<DemandaObjetivo> getObjetivos() {
		return objetivos;
	}

	public void setObjetivos(List<DemandaObjetivo> objetivos) {
		this.objetivos = objetivos;
	}

	public List<TrechoCidade> getCidades() {
		return cidades;
	}

	public void setCidades(List<TrechoCidade> cidades) {
		this.cidades = cidades;
	}

	public List<TrechoCidade> getCidadesSelecao() {
		return cidadesSelecao;
	}

	public void setCidadesSelecao(List<TrechoCidade> cidadesSelecao) {
		this.cidadesSelecao = cidadesSelecao;
	}

	public List<SelectItem> getRodoviasSelecao() {
		return rodoviasSelecao;
	}

	public void setRodoviasSelecao(List<SelectItem> rodoviasSelecao) {
		this.rodoviasSelecao = rodoviasSelecao;
	}

	public Integer getIdTrechoCidade() {
		return idTrechoCidade;
	}

	public void setIdTrechoCidade(Integer idTrechoCidade) {
		this.idTrechoCidade = idTrechoCidade;
	}

	public List<Rodovia> getRodovias() {
		return rodovias;
	}

	public void setRodovias(List<Rodovia> rodovias) {
		this.rodovias = rodovias;
	}

	public List<Trecho> getTrechos() {
		return trechos;
	}

	public void setTrechos(List<Trecho> trechos) {
		this.trechos = trechos;
	}

	public List<DemandaTipoArquivo> getAnexosTipo() {
		return anexosTipo;
	}

	public void setAnexosTipo(List<DemandaTipoArquivo> anexosTipo) {
		this.anexosTipo = anexosTipo;
	}

	/**
	 * Runs once after injection. The lists must exist before any AJAX handler fires, and the
	 * fields are filled in the order their dependencies require.
	 */
	@PostConstruct
	public void init() {
		try {
			// The company of the logged-in user scopes every lookup and is used again in save for
			// the key and the attachment path.
			this.empresa = this.coreMBean.getEmpresaUser().getEmpresa();
			
	    	this.faixaDominio = new Demanda();
	    	// The key, objective and type are created empty so nested form bindings on them
	    	// resolve to objects instead of null.
	    	this.faixaDominio.setId(new DemandaPK());
	    	this.faixaDominio.setObjetivo(new DemandaObjetivo());
	    	this.faixaDominio.setTipo(new DemandaTipo());
	    	
	    	this.faixaDominio.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
	    	this.faixaDominio.setPrazoDemanda(30); // prazo inicial padrão
	    	// Must come before handleSelectCidade, which iterates cidades and rodovias and clears
	    	// trechos, all of which are filled or created here.
	    	this.loadDadosBasicos();
	    	
	    	this.tipos = new ArrayList<DemandaTipo>();
            
            // Called with idTrechoCidade still null, so rodoviasSelecao starts out grouping every
            // segment of every loaded city under its road.
            this.handleSelectCidade();
            
            // These are created only after the loading above succeeds. If a BusinessException is
            // thrown earlier, tipos, anexosTipo and arquivosUpload stay null.
            this.anexosTipo = new ArrayList<DemandaTipoArquivo>();
            this.arquivosUpload = new HashMap<Integer, TempUpload>();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro inicializando criação de faixa de domínio", bizExc);
		}
	}

	/**
	 * Fills the objective, area, road and city lists for the company, creates the empty segment
	 * list, and builds the first deduplicated city list. init depends on all of these being set
	 * before handleSelectCidade runs.
	 */
	private void loadDadosBasicos() throws BusinessException {
		logger.debug("Carregando dados para criação de faixa de domínio...");
			
		// Carregando objetivos de demanda		
		List<DemandaObjetivo> objsCache = this.demandaService.findObjetivos(this.empresa.getId(), null, TipoDemanda.FAIXA_DOMINIO.getCode());
		this.objetivos = new ArrayList<DemandaObjetivo>();
		// Only objectives whose group equals the FAIXA_DOMINIO code are kept, even though that
		// code is also passed to the query.
		for (DemandaObjetivo obj : objsCache) {
			if (obj.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode())) {
				this.objetivos.add(obj);
			}
		}
		this.areas = this.demandaService.findAreas(this.empresa.getId(), null);
		
		// Carregando rodovias e cidades para o card de faixa de domínio
		this.rodovias = this.cadastroService.findRodovias(null, this.empresa.getId(), null);
		// The cities come from the segments of the roads loaded just above, so a city appears once
		// per segment it lies on.
		this.cidades = this.cadastroService.findCidadesTrechoByEmpresa(this.rodovias);
		
		
		// Created empty here so that handleSelectCidade can clear and refill it.
		this.trechos = new ArrayList<Trecho>();
        
        this.cidadesSelecao = new ArrayList<TrechoCidade>();
        // Evitando que uma mesma cidade que faça parte de diferentes trechos ou rodovias apareça duplicada na seleção
        Set<String> cidadesUnicas = new HashSet<String>();
        // The first row for each city name wins. For example, rows (id 1, city X, segment 10) and
        // (id 2, city X, segment 20) leave only id 1 in cidadesSelecao.
        for (TrechoCidade cid : this.cidades) {
            String nomeCidade = cid.getCidade().getDescricao();
            if (!cidadesUnicas.contains(nomeCidade)) {
                cidadesUnicas.add(nomeCidade);
                this.cidadesSelecao.add(cid);
            }
        }
	}

	/**
	 * Rebuilds the type list for the chosen objective. With no objective chosen the list becomes
	 * empty, and a lookup error is shown as a page message.
	 */
	public void handleSelectObjetivo() {
		logger.debug("handleSelectObjetivo...");
		try {
			if (this.tipos != null) {
				this.tipos.clear();
			}
			
			if (this.faixaDominio.getIdObjetivo() != null) {				
				// Fetches every type of the company and filters in memory, keeping those whose
				// objective id equals the selected one.
				List<DemandaTipo> tiposCache = this.demandaService.findTipos(this.empresa.getId(), null, null);
				
				this.tipos = new ArrayList<DemandaTipo>();
				for (DemandaTipo obj : tiposCache) {
					if (obj.getIdObjetivo().equals(this.faixaDominio.getIdObjetivo())) {
						this.tipos.add(obj);
					}
				}
			} else {
				this.tipos = new ArrayList<DemandaTipo>();
			}		
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro carregando tipos", bizExc);
		}
	}

	/**
	 * Replaces the attachment requirements with those of the selected type. Staged uploads are
	 * dropped, because their keys are sequences of the previous type.
	 */
	public void handleSelectTipo() {
		logger.debug("handleSelectTipo...");
		try {
			this.anexosTipo = new ArrayList<DemandaTipoArquivo>();
			// Clearing before the lookup means a failing lookup still leaves no stale files. It
			// assumes init created the map.
			this.arquivosUpload.clear();
			if (this.faixaDominio.getIdTipo() != null) {
				DemandaTipo tipo = this.demandaService.getTipoById(this.faixaDominio.getIdTipo());
				
				if (tipo != null && tipo.getArquivos() != null) {
					this.anexosTipo.addAll(tipo.getArquivos());
				}
			}
			// Re-renders the attachment card so the new requirement rows and the now-empty upload
			// state appear.
			this.updateAnexosCard();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro carregando tipos de arquivo", bizExc);
		}
	}

	/**
	 * Compares the text after the last dot, lower-cased, with the extensions allowed for a
	 * file-type code. The codes are the same 1 to 9 that getTipoArquivo labels.
	 */
	private boolean isExtensaoValida(String fileName, Integer tipoArquivo) {
		// A null type code means the upload's sequence matched no entry in anexosTipo, so the file
		// is rejected.
		if (fileName == null || tipoArquivo == null) return false;

		// For "Planta.DWG" this gives "dwg". A name with no dot yields the whole name lower-cased,
		// because lastIndexOf returns -1 and substring(0) keeps everything.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		switch (tipoArquivo) {
			case 1: return ext.equals("pdf");
			case 2: return ext.equals("docx");
			case 3: return ext.equals("xlsx");
			case 4: return ext.equals("png") || ext.equals("jpg") || ext.equals("bmp");
			case 5: return ext.equals("ppt") || ext.equals("pptx");
			case 6: return ext.equals("msg") || ext.equals("eml");
			case 7: return ext.equals("zip") || ext.equals("rar");
			case 8: return ext.equals("dwg") || ext.equals("dxf");
			case 9: return ext.equals("kmz");
			// Codes outside 1 to 9 accept any extension.
			default: return true;
		}
	}

	/**
	 * Evento de upload do arquivo do anexo identificado pelo atributo "sequencia" do componente.
	 * @param event
	 */
	public void handleUploadTipo(FileUploadEvent event) {
		// The upload component must carry a "sequencia" attribute naming the attachment slot.
		// Without it the event is ignored.
		Object seqObj = event.getComponent().getAttributes().get("sequencia");
		if (seqObj == null) return;
		// The attribute has to hold an Integer. Any other type fails this cast.
		Integer sequencia = (Integer) seqObj;

		UploadedFile file = event.getFile();
		if (file != null) {
			Integer tipoArquivo = null;
			// Finds the file-type code of the slot by sequence. If no slot matches, the code stays
			// null and the extension check rejects the file.
			if (this.anexosTipo != null) {
				for (DemandaTipoArquivo arq : this.anexosTipo) {
					if (arq.getId().getSequencia().equals(sequencia)) {
						tipoArquivo = arq.getTipoArquivo();
						break;
					}
				}
			}

			// A rejected file is not staged, so any file already staged for this slot is kept.
			if (!this.isExtensaoValida(file.getFileName(), tipoArquivo)) {
				this.addErrorMessage(null, "Tipo de arquivo inválido", "O arquivo enviado não corresponde ao tipo exigido.");
				return;
			}

			// Guards against the map being absent when init stopped before creating it.
			if (this.arquivosUpload == null) {
				this.arquivosUpload = new HashMap<Integer, TempUpload>();
			}

			TempUpload tmp = new TempUpload();
			tmp.fileName = file.getFileName();
			tmp.contentType = file.getContentType();
			tmp.size = file.getSize();

			// Some upload modes keep no in-memory content. In that case the bytes are read from
			// the stream now, because the upload object is not kept after this request.
			byte[] content = file.getContent();
			if (content == null || content.length == 0) {
				try (java.io.InputStream is = file.getInputStream()) {
					content = is.readAllBytes();
				} catch (java.io.IOException ioExc) {
					this.addErrorMessage(null, "Erro upload", ioExc.getMessage());
					return;
				}
			}

			tmp.data = content;
			// A second upload to the same slot replaces the first.
			this.arquivosUpload.put(sequencia, tmp);
		}
	}

	/**
	 * Drops the staged file for one slot. An unknown sequence is a no-op.
	 */
	public void removeUploadTipo(Integer sequencia) {
		if (this.arquivosUpload != null) {
			this.arquivosUpload.remove(sequencia);
		}
	}

	/**
	 * Returns the staged file name for a slot, or null when nothing is staged or the map does not
	 * exist yet.
	 */
	public String getUploadedFileName(Integer sequencia) {
		if (this.arquivosUpload == null) return null;
		TempUpload tmp = this.arquivosUpload.get(sequencia);
		return tmp != null ? tmp.fileName : null;
	}

	/**
	 * Converte o código do tipo de arquivo para um texto amigável e humano.
	 *
	 * @param tipoArquivo Inteiro com o código do tipo parametrizado
	 * @return O texto descritivo (ex: "Arquivo PDF")
	 */
	public String getTipoArquivo(Integer tipoArquivo) {
		// Null yields an empty label, and unknown codes fall to the generic "Arquivo". The labels
		// must stay aligned with the extension rules in isExtensaoValida.
		if(tipoArquivo == null) return "";
		
		switch (tipoArquivo) {
		case 1: 	// pdf
			return "Arquivo PDF";
		case 2: 	// docx
			return "Documento Texto (DOCX)";
		case 3: 	// xlsx
			return "Planilha Eletrônica (XLSX)";
		case 4: 	// imagem
			return "Imagem (PNG/JPG/BMP)";
		case 5: 	// ppt
			return "PowerPoint (PPT)";
		case 6: 	// email
			return "E-mail (MSG/EML)";
		case 7:		// compactado
			return "Arquivo compactado (ZIP/RAR)";
		case 8: 	// cad
			return "Projeto CAD (DWG/DXF)";
		case 9: 	// kmz
			return "Arquivo KMZ";
		default:	// todos os demais
			return "Arquivo";
		}
	}

	/**
	 * Recomputes the offered segments and the grouped road/segment options from idTrechoCidade.
	 * When a city row is chosen, its city is also copied onto the demand. It must run after
	 * loadDadosBasicos.
	 */
	public void handleSelectCidade() {
		logger.debug("handleSelectCidade...");

		// Requires trechos to be non-null, which loadDadosBasicos guarantees when it succeeds.
		this.trechos.clear();

		for (TrechoCidade cid : this.cidades) {
			// With no city chosen, every row contributes its segment, so a segment shared by
			// several cities is added more than once. The else branch below removes those repeats.
			if (this.idTrechoCidade == null) {
				this.trechos.add(cid.getTrecho());
			} else if (this.idTrechoCidade.equals(cid.getId())) {
				this.trechos.add(cid.getTrecho());
				this.faixaDominio.setCidade(cid.getCidade());
				this.faixaDominio.setIdCidade(cid.getIdCidade());
				// Row ids are matched one at a time, so the loop stops at the chosen row and
				// trechos holds exactly that one segment.
				break;
			}
		}

		// Preenchendo o list da opção da seleção de rodovias
		NumberFormat nmf = DecimalFormat.getInstance();
		// Km values are formatted in the default locale with grouping and zero to two decimals.
		// For example, 12.5 becomes "12.5" and 100 becomes "100" in an English locale, giving
		// labels like "Segment - [Km 0 ao Km 12.5]".
		nmf.setGroupingUsed(true);
		nmf.setMaximumFractionDigits(2);
		nmf.setMinimumFractionDigits(0);
		this.rodoviasSelecao = new ArrayList<SelectItem>();
		// Each road becomes one option group. The branches differ only in where the segments come
		// from: the single chosen city row, or the list collected above.
		for (Rodovia rdv : this.rodovias) {
			SelectItemGroup rodovia = new SelectItemGroup(rdv.getDescricao());
			if (this.idTrechoCidade != null) {
				for (TrechoCidade trc : this.cidades) {
					// Only the chosen row passes this check, so the group below gets at most one
					// item.
					if (this.idTrechoCidade != null && !trc.getId().equals(this.idTrechoCidade)) continue;
					
					if (trc.getIdRodovia().equals(rdv.getId())) {
						// Every match sets a new one-element array, so the last matching row would
						// win. With one passing row, the group holds that row's segment.
						rodovia.setSelectItems(new SelectItem[] {
								new SelectItem(trc.getIdTrecho(), String.format("%s - [Km %s ao Km %s]", 
									trc.getTrecho().getDescricao(),
									trc.getTrecho().getKmInicial() == null ? "" : nmf.format(trc.getTrecho().getKmInicial()),
									trc.getTrecho().getKmFinal() == null ? "" : nmf.format(trc.getTrecho().getKmFinal()))
								)
						});
					}
				}
				// Roads for which no item was set are left out of the options.
				if (rodovia.getSelectItems() != null) {
					this.rodoviasSelecao.add(rodovia);
				}
			} else {
				// With no city chosen, every distinct segment of this road from trechos becomes an
				// option.
				List<SelectItem> itens = new ArrayList<SelectItem>();
				Set<Object> idsTrecho = new HashSet<Object>();
				for (Trecho trc : this.trechos) {
					// HashSet.add returns false for an id already seen, so a segment listed under
					// several cities appears only once per road.
					if (trc.getIdRodovia().equals(rdv.getId()) && idsTrecho.add(trc.getId())) {
						itens.add(
								new SelectItem(trc.getId(), String.format("%s - [Km %s ao Km %s]", 
									trc.getDescricao(),
									trc.getKmInicial() == null ? "" : nmf.format(trc.getKmInicial()),
									trc.getKmFinal() == null ? "" : nmf.format(trc.getKmFinal()))
								)
						);
					}
				}
				if (!itens.isEmpty()) {
					rodovia.setSelectItems(itens.toArray(new SelectItem[0]));
				}
				if (rodovia.getSelectItems() != null) {
					this.rodoviasSelecao.add(rodovia);
				}
			}
		}
	}

	/**
	 * Narrows the city list after a segment choice. With a segment chosen, the service supplies
	 * that segment's cities. With none, the cached company list is used. Both paths keep one entry
	 * per city name.
	 */
	public void handleSelectRodovia() {
		logger.debug("handleSelectRodovia...");
		
		this.cidadesSelecao = new ArrayList<TrechoCidade>();
		
		// Evitando que uma mesma cidade que faça parte de diferentes trechos ou rodovias apareça duplicada na seleção
        Set<String> cidadesUnicas = new HashSet<String>();
		
		// The segment id is the value of the road/segment select, bound directly onto the demand.
		if (this.faixaDominio.getIdTrecho() != null) {
			
			// Se houver um trecho selecionado, buscar apenas as cidades vinculadas a ele através do service
			List<TrechoCidade> cidadesTrecho = this.cadastroService.findCidadesByTrecho(
					this.faixaDominio.getIdTrecho());
			
			// As in loadDadosBasicos, the first row per city name is the one offered, so its id
			// becomes idTrechoCidade if the user picks it.
			for (TrechoCidade cid : cidadesTrecho) {
				String nomeCidade = cid.getCidade().getDescricao();
				if (!cidadesUnicas.contains(nomeCidade)) {
					cidadesUnicas.add(nomeCidade);
					this.cidadesSelecao.add(cid);
				}
			}
		} else {
			// Se nenhum trecho for selecionado (Todos), exibe todas as cidades da lista em cache
			for (TrechoCidade cid : this.cidades) {
				String nomeCidade = cid.getCidade().getDescricao();
				if (!cidadesUnicas.contains(nomeCidade)) {
					cidadesUnicas.add(nomeCidade);
					this.cidadesSelecao.add(cid);
				}
			}
		}
	}
	
	/**
	 * Formata a cidade do trecho com os Km inicial e final.
	 * 
	 * @param trechoCid Trecho da cidade com os dados da cidade, trecho e rodovia.
	 * @return String contendo a cidade e trecho nos seus respectivos Kms.
	 */
	public String getCidadeFmt(TrechoCidade trechoCid) {
		// A null row gives a null label rather than an empty string.
		if (trechoCid == null) return null;
		
		NumberFormat nmf = DecimalFormat.getInstance();
		nmf.setGroupingUsed(true);
		nmf.setMaximumFractionDigits(2);
		nmf.setMinimumFractionDigits(0);
		
		StringBuilder output = new StringBuilder();
		
		output.append(trechoCid.getCidade().getDescricao()); // Descricao da cidade
		output.append(" - ");
		
		// The start km is formatted without a null check, so it must be set on every row shown.
		output.append("[Km ").append(nmf.format(trechoCid.getKmInicial()));
		
		output.append(" ao Km ");
		
		// A missing end km leaves the slot empty, producing labels like "City - [Km 5 ao Km ]".
		if (trechoCid.getKmFinal() != null) {
			output.append(nmf.format(trechoCid.getKmFinal()));
		}		
		output.append("]");
		
		return output.toString();
	}

	/**
	 * Atualiza a exibição do card de upload de anexos
	 */
	public void updateAnexosCard() {
		// The view must contain a component with id "anexosCardWrapper" for this update to find
		// it.
		PrimeFaces.current().ajax().update(new String[]{"anexosCardWrapper"});
	}

	/**
	 * Retorna a lista parametrizada de faixas, do tipo chave-valor, para dropdown do formulário de demanda. 
	 */
	public List<KeyValue> getFaixas() {
		// Keys are the stored codes and values are the labels shown. A new list is built on every
		// call, in a fixed order.
		List<KeyValue> faixas = new ArrayList<KeyValue>();
		faixas.add(new KeyValue("FAIXA_1", "1"));
		faixas.add(new KeyValue("FAIXA_2", "2"));
		faixas.add(new KeyValue("FAIXA_3", "3"));
		faixas.add(new KeyValue("FAIXA_4", "4"));
		faixas.add(new KeyValue("FAIXA_5", "5"));
		faixas.add(new KeyValue("FAIXA_6", "6"));
		faixas.add(new KeyValue("ACOSTAMENTO_INTERNO", "Acostamento Interno"));
		faixas.add(new KeyValue("ACOSTAMENTO_EXTERNO", "Acostamento Externo"));
		return faixas;
	}

	/**
	 * Validates the form, completes the demand, creates it through the service, and stores each
	 * staged file as a history entry with an attachment. On success it returns the redirect
	 * outcome. On a validation or service failure it returns null so the same view is shown again
	 * with the message.
	 */
	public String save() {
		logger.debug("Salvando faixa de domínio...");

		try {
			// Coletando os campos que não foram preenchidos pelo usuário
			List<String> camposFaltantes = new ArrayList<String>();
			List<String> anexosFaltantes = new ArrayList<String>();

			// Texto livre
			if (this.faixaDominio.getTitulo() == null || this.faixaDominio.getTitulo().trim().isEmpty()) {
				camposFaltantes.add("Título");
			}

			// Dropdown de objetivos
			if (this.faixaDominio.getIdObjetivo() == null) {
				camposFaltantes.add("Objetivo");
			}
			
			// Dropdown de tipos
			if (this.faixaDominio.getIdTipo() == null) {
				camposFaltantes.add("Tipo");
			}

			// Dropdown de área
			if (this.faixaDominio.getIdAreaDemanda() == null) {
				camposFaltantes.add("Área");
			}

			// Dropdown de cidade
			if (this.idTrechoCidade == null && this.faixaDominio.getIdTrecho() == null) {
				// A chosen segment alone satisfies this check, because later steps derive the city
				// from the segment when no city row was picked.
				camposFaltantes.add("Cidade");
			}

			// Dropdown de rodovia
			if (this.faixaDominio.getIdTrecho() == null) {
				// Reported whenever no segment is bound, even when a city row is chosen, because
				// the segment comes from the road/segment select.
				camposFaltantes.add("Rodovia");
			}

			// Numérico inicial
			if (this.faixaDominio.getKmInicial() == null) {
				camposFaltantes.add("Km Inicial");
			}

			// Numérico final
			if (this.faixaDominio.getKmFinal() == null) {
				camposFaltantes.add("Km Final");
			}

			// Textarea Observações
			if (this.faixaDominio.getObservacoes() == null || this.faixaDominio.getObservacoes().trim().isEmpty()) {
				camposFaltantes.add("Observações");
			}

			// Verificando anexos obrigatórios staged na memória
			if (this.anexosTipo != null && !this.anexosTipo.isEmpty()) {
				// A required slot counts as missing unless an upload is staged under its sequence.
				// The missing attachment is reported by its name.
				for (DemandaTipoArquivo arq : this.anexosTipo) {
					if (arq.getObrigatorio() != null && arq.getObrigatorio().intValue() == 1) {
						if (this.arquivosUpload == null || !this.arquivosUpload.containsKey(arq.getId().getSequencia())) {
							anexosFaltantes.add(arq.getNomeArquivo());
						}
					}
				}
			}

			// Montando mensagem de campos obrigatórios em falta
			if (!camposFaltantes.isEmpty() || !anexosFaltantes.isEmpty()) {
				// Both lists are joined into one message, and the service is not called.
				StringBuilder mensagem = new StringBuilder();
				mensagem.append("Erro ao enviar solicitação, preencha os seguintes campos: ");

				// Items are separated with commas, and the last one is joined with " e ". For
				// example, Título, Tipo and Área give "Título, Tipo e Área", while a single item
				// gets no separator.
				for (int i = 0; i < camposFaltantes.size(); i++) {
					if (i > 0) {
						if (i == camposFaltantes.size() - 1) {
							mensagem.append(" e ");
						} else {
							mensagem.append(", ");
						}
					}
					mensagem.append(camposFaltantes.get(i));
				}

				if (!anexosFaltantes.isEmpty()) {
					if (!camposFaltantes.isEmpty()) {
						// The "; " separator is added only when field names were written before
						// the attachment names.
						mensagem.append("; ");
					}
					mensagem.append("Anexos obrigatórios: ");
					for (int i = 0; i < anexosFaltantes.size(); i++) {
						if (i > 0) {
							if (i == anexosFaltantes.size() - 1) {
								mensagem.append(" e ");
							} else {
								mensagem.append(", ");
							}
						}
						mensagem.append(anexosFaltantes.get(i));
					}
				}
				this.addErrorMessage(null, "Erro ao enviar solicitação", mensagem.toString());
				// Returning null keeps the user on the form with the entered data intact.
				return null;
			}
				
			// The group is written again here so the saved demand belongs to this form's group
			// whatever the bound object holds.
			this.faixaDominio.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
				
			// A chosen city row wins, and its city, segment and road overwrite whatever segment
			// was selected directly.
			if (this.idTrechoCidade != null) {
				for (TrechoCidade treCid : this.cidades) {
					if(this.idTrechoCidade.equals(treCid.getId())) {
						this.faixaDominio.setIdCidade(treCid.getIdCidade());
						this.faixaDominio.setIdTrecho(treCid.getIdTrecho());
						this.faixaDominio.setIdRodovia(treCid.getIdRodovia());
						break;
					}
				}
			} else if (this.faixaDominio.getIdTrecho() != null) {
				// Without a city row, the first cached row on the chosen segment supplies the city
				// and road, so for a multi-city segment the city is the first one listed.
				for (TrechoCidade treCid : this.cidades) {
					if (treCid.getIdTrecho().equals(this.faixaDominio.getIdTrecho())) {
						this.faixaDominio.setIdCidade(treCid.getIdCidade());
						this.faixaDominio.setIdRodovia(treCid.getIdRodovia());
						break;
					}
				}
			}

			if (this.faixaDominio.getId().getIdEmpresa() == null) {
				// The key's company is filled only when it is still empty.
				this.faixaDominio.getId().setIdEmpresa(this.empresa.getId());
			}

			// Datas e usuário automáticos
			this.faixaDominio.setIdUsuarioDemanda(this.coreMBean.getUsuario().getId());
			// The requester and the request time come from the session user and the server clock,
			// not from the form.
			this.faixaDominio.setDatHorSolicitacao(LocalDateTime.now());

			// Carregando o objetivo completo a partir do id informado
			if (this.faixaDominio.getIdObjetivo() != null) {
				// Replaces the placeholder objective created in init with the full one for the
				// selected id.
				DemandaObjetivo objetivo = this.demandaService.getObjetivoById(this.faixaDominio.getIdObjetivo());
				this.faixaDominio.setObjetivo(objetivo);
			}
			
			// Configurações padrão
			this.faixaDominio.setFaixa("FAIXA_1");

			// Direction, status and public flag fall back to 'C', 1 and 0 only when the form left
			// them null.
			if (this.faixaDominio.getSentido() == null) {
				this.faixaDominio.setSentido('C');
			}

			if (this.faixaDominio.getStatus() == null) {
				this.faixaDominio.setStatus(1);
			}
			
			if(this.faixaDominio.getDemandaPublica() == null) {
				this.faixaDominio.setDemandaPublica(0);
			}
			
			// The service returns the stored demand. Its key and protocol number are used below to
			// attach the files.
			Demanda demandaSalva = this.demandaService.createFaixaDominio(this.faixaDominio, this.coreMBean.getUsuario().getLogin(), null, null);

			// Each staged entry becomes one history record followed by one attachment. Map
			// iteration order is not defined, so the files are written in no fixed order.
			if (demandaSalva != null && this.arquivosUpload != null && !this.arquivosUpload.isEmpty()) {
				for (Map.Entry<Integer, TempUpload> entry : this.arquivosUpload.entrySet()) {
					TempUpload tmp = entry.getValue();
					// The stream wraps the staged bytes and is closed once the attachment call
					// returns.
					try (java.io.ByteArrayInputStream istream = new java.io.ByteArrayInputStream(tmp.data)) {
						UploadedFileInfo fileInfo = new UploadedFileInfo(
								tmp.fileName,
								tmp.contentType,
								tmp.size,
								istream
						);

						// Montando o POJO DemandaHistorico para registrar o anexo
						DemandaHistorico hist = new DemandaHistorico();
						// The history key is copied from the saved demand, including its version,
						// so the entry belongs to the record just created.
						hist.getId().setIdEmpresa(demandaSalva.getId().getIdEmpresa());
						hist.getId().setIdDemanda(demandaSalva.getId().getIdDemanda());
						hist.getId().setVersao(demandaSalva.getId().getVersao());

						// Obtendo o nome do tipo de arquivo exigido para exibir na descrição do anexo
						String nomeTipoArquivo = this.nomeTipoArquivo(entry.getKey());
						// The description pairs the slot's required-file name, looked up by
						// sequence, with the uploaded file name. The name is null if the slot is
						// no longer in anexosTipo.
						hist.setDescricao(DescricaoAnexoAbertura.texto(nomeTipoArquivo, tmp.fileName));
						hist.setDescricaoHtml(DescricaoAnexoAbertura.html(nomeTipoArquivo, tmp.fileName));
						hist.setDatHorHistorico(LocalDateTime.now());
						hist.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
						hist.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
						hist.setIdUsuarioHistorico(this.coreMBean.getUsuario().getId());

						// Primeiro salva o histórico
						this.demandaService.saveHistorico(hist, this.coreMBean.getUsuario().getId());

						// Depois salva o anexo vinculado a este histórico
						this.demandaService.saveAnexoHistorico(
								empresa.getSigla(), hist, 
								demandaSalva.getNroProtocolo(), 
								this.coreMBean.getUsuario().getId(), fileInfo);
					}
				}
			}

			// When the service assigns no protocol number, a fixed placeholder text is shown
			// instead.
			String mensagem = String.format("Solicitação enviada com sucesso! Número de Protocolo: %s", 
					demandaSalva.getNroProtocolo() != null ? demandaSalva.getNroProtocolo() : "Gerado automaticamente");

			this.addFlashMessage("growl", "Solicitação enviada", mensagem);
			// The redirect request makes the browser load the query page, so a refresh there does
			// not post the form again.
			return "/pages/demandas/faixaDominio/consultaFaixaDominio.faces?faces-redirect=true";
		} catch (BusinessException bizExc) {
			// A service failure after the demand was created leaves what was already saved in
			// place. The user stays on the form with the error shown.
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		} catch (java.io.IOException ioExc) {
			// Closing the byte-array stream is the declared source of this exception.
			logger.error("ioExc", ioExc);
			this.addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
		// Reached only after one of the caught exceptions, so the form view is shown again.
		return null;
	}

	/**
	 * Linear search of anexosTipo by sequence. It returns null for a null sequence, a missing
	 * list, or no match.
	 */
	private String nomeTipoArquivo(Integer sequencia) {
		if (this.anexosTipo == null || sequencia == null) return null;
		for (DemandaTipoArquivo tipo : this.anexosTipo) {
			if (sequencia.equals(tipo.getId().getSequencia()))
				return tipo.getNomeArquivo();
		}

		return null;
	}

	/**
	 * Leaves without validating or saving anything, and staged uploads are discarded with the
	 * view.
	 */
	public String cancel() {
		return "/pages/demandas/faixaDominio/consultaFaixaDominio.faces?faces-redirect=true";
	}
}
