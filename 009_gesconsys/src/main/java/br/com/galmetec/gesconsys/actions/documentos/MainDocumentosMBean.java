/*
 * Spring-managed, view-scoped backing bean for a document screen that holds both a dashboard
 * summary and the detail of one selected document. findMainDocumentos fills the dashboard state:
 * folder hierarchy, recent documents, a pending list and indicator counts serialized as JSON.
 * viewDocumento fills the detail fields for the document set through setDocumento, so setDocumento
 * must come first. viewDocumento resolves the document's folder from the hierarquias list that
 * findMainDocumentos loads, so findMainDocumentos should run earlier in the same view. Service and
 * JSON failures are logged rather than rethrown, leaving the screen with whatever state was
 * already set.
 */
package br.com.galmetec.gesconsys.actions.documentos;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.ged.AnexoPermissao;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.beans.AnexoHierarquia;
import br.com.galmetec.gesconsys.ged.beans.AnexoHistorico;
import br.com.galmetec.gesconsys.ged.beans.AnexoTema;
import br.com.galmetec.gesconsys.ged.business.GedService;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("mainDocumentosMBean")
@ViewScoped
public class MainDocumentosMBean extends BaseMBean implements Serializable {

	private static final long		serialVersionUID	= 3490439855320858722L;
	private static final Logger		LOG					= LoggerFactory.getLogger(MainDocumentosMBean.class);

	@Autowired
	private CadastroService			cadastroService;

	@Autowired
	private GedService				gedService;

	@Autowired
	private SegurancaService		segurancaService;

	@Autowired
	private CoreMBean				coreMBean;

	/**
	 * Company documents whose dates fall from the first day of last month through today, capped at
	 * 100 by the search call.
	 */
	private List<Anexo>				documentos;
	private Anexo					documento;

	/**
	 * Keys and values parsed from the selected document's metadata JSON; rebuilt on each
	 * viewDocumento call.
	 */
	private Map<String, Object>		doctoMetadata;
	private List<AnexoTema>			doctoTemas;
	private AnexoConteudo			doctoConteudo;
	private List<EmpresaArea>		permissoesAreas;
	private List<AnexoPermissao>	permissoesUsuarios;
	private List<AnexoHistorico>	historicos;
	private List<Anexo>				versoes;
	private List<AnexoHierarquia>	hierarquias;
	/**
	 * Instancia para visualizacao da hierarquia do documento
	 */
	public AnexoHierarquia			hierarquiaView;

	private List<Anexo>				pendencias;
	/**
	 * JSON text of the indicator map, kept as a string so the view can embed it directly.
	 */
	private String					indicadores;

	@PostConstruct
	public void init() {
		LOG.debug("Iniciando MainDocumentosMBean...");
	}

	/**
	 * Entry point for loading the module; it only delegates to findMainDocumentos.
	 */
	public void initDocumentos() {
		LOG.debug("Init módulo GED...");

		findMainDocumentos();
	}

	public void findMainDocumentos() {
		LOG.debug("Iniciando findMainDocumentos...");

		Date dataInicial = new Date(System.currentTimeMillis());
		Calendar calendar = Calendar.getInstance();
		dataInicial.getTime();
		// Steps back one month and then sets day 1, keeping the time of day; for example, 15 March
		// becomes 1 February of the same year.
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		dataInicial = calendar.getTime();

		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		// Cached here because getHierarquia searches this list when a document is opened.
		hierarquias = gedService.findHierarquiaByModulo(idEmpresa, null, null);
		// Recent documents: those of the company uploaded since the first day of last month.
		documentos = gedService.fullSearch(idEmpresa, null,
				dataInicial.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now(), null, 100, null);
		// One 30-day horizon is shared by both pending queries below.
		LocalDate datExpiracao = LocalDate.now().plusDays(30);
		pendencias = gedService.findAnexosExpiracao(idEmpresa, datExpiracao);
		List<Anexo> anexosRevisao = gedService.findAnexosRevisao(idEmpresa, datExpiracao);
		if (anexosRevisao != null && !anexosRevisao.isEmpty()) {
			// Revision results go after the expiration results, and nothing removes duplicates, so
			// a document returned by both queries appears twice.
			pendencias.addAll(anexosRevisao);
		}
		Map<String, Integer> indicadoresObj = gedService.findIndicadoresAnexos(idEmpresa);
		try {
			//Transformando JSON
			ObjectMapper mapper = new ObjectMapper();
			// If serialization fails, the error is logged and indicadores keeps its previous
			// value, which is null on the first load.
			indicadores = mapper.writeValueAsString(indicadoresObj);
		} catch (JsonProcessingException jspExc) {
			LOG.error("JSONPExc", jspExc);
		}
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

	public Map<String, Object> getDoctoMetadata() {
		return doctoMetadata;
	}

	public List<AnexoTema> getDoctoTemas() {
		return doctoTemas;
	}

	public AnexoConteudo getDoctoConteudo() {
		return doctoConteudo;
	}

	public List<EmpresaArea> getPermissoesAreas() {
		return permissoesAreas;
	}

	public List<AnexoPermissao> getPermissoesUsuarios() {
		return permissoesUsuarios;
	}

	public List<AnexoHistorico> getHistoricos() {
		return historicos;
	}

	public List<Anexo> getVersoes() {
		return versoes;
	}

	public List<AnexoHierarquia> getHierarquias() {
		return hierarquias;
	}

	public AnexoHierarquia getHierarquiaView() {
		return hierarquiaView;
	}

	public List<Anexo> getPendencias() {
		return pendencias;
	}

	public String getIndicadores() {
		return indicadores;
	}

	public void viewDocumento() {
		LOG.debug("Visualizando documento...");
		// Requires documento to be set through setDocumento; its id supplies both the company and
		// the attachment keys for every lookup below.
		Integer idEmpresa = documento.getId().getIdEmpresa();

		List<EmpresaArea> areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
		try {
			permissoesUsuarios = new ArrayList<>();
			List<AnexoPermissao> permissaoDB = gedService.findPermissoesAnexo(documento.getId().getIdEmpresa(), documento.getId().getIdAnexo());
			for (AnexoPermissao anx : permissaoDB) {
				// Only entries tied to a user are kept here; area permissions are read from the
				// document's own permission JSON further down.
				if (anx.getIdUsuario() != null) {
					permissoesUsuarios.add(anx);
				}
			}

			// Reset on every call so data from a previously viewed document does not remain.
			doctoMetadata = new HashMap<>();
			doctoTemas = new ArrayList<>();
			if (documento != null) {

				//Transformando JSON
				ObjectMapper mapper = new ObjectMapper();
				mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
				mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

				//Buscando conteudo metadata
				doctoConteudo = gedService.getAnexoConteudoById(documento.getId().getIdEmpresa(), documento.getId().getIdAnexo());
				// An empty content object lets the metadata check below run without a null test.
				if (doctoConteudo == null) {
					doctoConteudo = new AnexoConteudo();
				}
				if (doctoConteudo.getMetadata() != null && !doctoConteudo.getMetadata().isEmpty()) {
					// The metadata must be a JSON object; any other shape throws a mapping error,
					// which the handlers below log, and the remaining fields are not loaded.
					Map<String, Object> mapJson = mapper.readValue(doctoConteudo.getMetadata(), Map.class);
					doctoMetadata.putAll(mapJson);
				}

				//Buscando as permissoes do anexo
				permissoesAreas = new ArrayList<>();
				if (documento.getPermissao() != null && !documento.getPermissao().isEmpty()) {
					// The permission JSON is read as an object whose "areas" key holds a list of
					// area ids.
					Map mapJson = mapper.readValue(documento.getPermissao(), Map.class);

					//Setando permissoes de areas
					permissoesAreas = new ArrayList<>();
					if (mapJson.containsKey("areas")) {
						List<Integer> areasId = (List<Integer>) mapJson.get("areas");
						if (areasId != null && !areasId.isEmpty()) {
							// Matches are added in the order of the company's areas, not the order
							// of the ids. For example, ids [7, 3] against areas 1 to 10 yield
							// areas 3 and then 7.
							for (EmpresaArea area : areas) {
								for (Integer areaId : areasId) {
									if (areaId.equals(area.getId())) {
										permissoesAreas.add(area);

										break;
									}
								}
							}
						}
					}
				}

				//Buscando area do documento
				if (documento.getIdArea() != null) {
					// Attaches the matching area object to the document; if no area matches, the
					// document's area is left unchanged.
					for (EmpresaArea area : areas) {
						if (area.getId().equals(documento.getIdArea())) {
							documento.setArea(area);

							break;
						}
					}
				}

				Integer idAnexo = documento.getId().getIdAnexo();
				doctoTemas = gedService.findTemasAnexo(idEmpresa, idAnexo);
				versoes = gedService.findVersoesAnexo(idEmpresa, idAnexo);
				historicos = gedService.findHistoricosAnexo(idEmpresa, idAnexo);

				//Buscando responsavel
				if (documento.getIdProprietario() != null) {
					Usuario usuario = segurancaService.getUsuarioById(documento.getIdProprietario());
					documento.setUsuario(usuario);
				}

				// Buscando pasta do documento
				hierarquiaView = null;
				if (documento.getIdHierarquia() != null) {
					hierarquiaView = getHierarquia(documento.getIdHierarquia());
				}
			}

		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
		} catch (JsonParseException jsonExc) {
			LOG.error("jsonExc", jsonExc);
		} catch (JsonMappingException jsonExc) {
			LOG.error("jsonExc", jsonExc);
		} catch (IOException ioExc) {
			LOG.error("ioExc", ioExc);
		}
	}

	/**
	 * Linear search over the hierarchy loaded by findMainDocumentos; returns null when that list
	 * is missing or empty, or when no id matches.
	 */
	private AnexoHierarquia getHierarquia(Integer idHierarquia) {
		if (hierarquias == null || hierarquias.isEmpty()) {
			return null;
		}
		for (AnexoHierarquia hier : hierarquias) {
			if (hier.getId().equals(idHierarquia)) {
				return hier;
			}
		}
		return null;
	}

	/**
	 * True only when the logged-in user's id equals the selected document's owner id; false when
	 * no document is selected or the owner is unset.
	 */
	public Boolean isProprietario() {
		if (documento == null) {
			return false;
		}
		Integer idUsuario = coreMBean.getEmpresaUser().getUsuario().getId();
		return documento.getIdProprietario() != null && documento.getIdProprietario().equals(idUsuario);
	}

}
