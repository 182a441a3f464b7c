/*
 * Backs a view-scoped JSF screen that searches file attachments across one or more companies and
 * opens the record each attachment belongs to. initView loads the user's company id, and search
 * needs that id whenever no company is selected, so initView must run first. search sends the same
 * filters to pleitoService.findAnexos and correspondenciaService.findAnexos and joins both results
 * into anexos. viewUploadedFile picks one entry of those results into anexo, which editAnexoPleito
 * then reads, while the isUpload* helpers sort file names by extension for the page.
 */
package br.com.galmetec.gesconsys.actions.core;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MBean para localizar os anexos de pleitos e correspondências.
 */
@Component("localizarAnexoMBean")
@ViewScoped
public class LocalizarAnexoMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 8986383008174269378L;
	private Logger logger = LoggerFactory.getLogger(LocalizarAnexoMBean.class);
	@Autowired
	private PleitoService pleitoService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CoreService coreService;
	@Autowired
	private CoreMBean coreMBean;
	/**
	 * Filter fields are bound from the page and passed unchanged to both finders in search.
	 */
	private String documento;
	private String nroProtocolo;
	private Date dataInicial;
	private Date dataFinal;
	/**
	 * Each entry may hold several comma-separated extensions, which search splits into one flat
	 * list.
	 */
	private List<String> tiposArquivos;
	/**
	 * Null entries are dropped in search, and a null or empty list means only the user's own
	 * company is searched.
	 */
	private List<Integer> selectedEmp;
	/**
	 * Holds pleito results first, then correspondence results, from the latest search.
	 */
	private List<LocalizarAnexoVO> anexos;
	/**
	 * Set by viewUploadedFile from anexos and read by editAnexoPleito.
	 */
	private LocalizarAnexoVO anexo;
	private Integer idEmpresa;
	private Empresa empresaAnexo;
	private String resourcePath;
	private String ficha;
	private String descricaoPleito;
	private String descricaoArquivo;

	public String getDocumento() {
		return documento;
	}

	public void setDocumento(String documento) {
		this.documento = documento;
	}

	public String getNroProtocolo() {
		return nroProtocolo;
	}

	public void setNroProtocolo(String nroProtocolo) {
		this.nroProtocolo = nroProtocolo;
	}

	public Date getDataInicial() {
		return dataInicial;
	}

	public void setDataInicial(Date dataInicial) {
		this.dataInicial = dataInicial;
	}

	public Date getDataFinal() {
		return dataFinal;
	}

	public void setDataFinal(Date dataFinal) {
		this.dataFinal = dataFinal;
	}

	public List<String> getTiposArquivos() {
		return tiposArquivos;
	}

	public void setTiposArquivos(List<String> tiposArquivos) {
		this.tiposArquivos = tiposArquivos;
	}

	public List<Integer> getSelectedEmp() {
		return selectedEmp;
	}

	public void setSelectedEmp(List<Integer> selectedEmp) {
		this.selectedEmp = selectedEmp;
	}

	public List<LocalizarAnexoVO> getAnexos() {
		return anexos;
	}

	public void setAnexos(List<LocalizarAnexoVO> anexos) {
		this.anexos = anexos;
	}

	public LocalizarAnexoVO getAnexo() {
		return anexo;
	}

	public void setAnexo(LocalizarAnexoVO anexo) {
		this.anexo = anexo;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Empresa getEmpresaAnexo() {
		return empresaAnexo;
	}

	public void setEmpresaAnexo(Empresa empresaAnexo) {
		this.empresaAnexo = empresaAnexo;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getFicha() {
		return ficha;
	}

	public void setFicha(String ficha) {
		this.ficha = ficha;
	}

	public String getDescricaoPleito() {
		return descricaoPleito;
	}

	public void setDescricaoPleito(String descricaoPleito) {
		this.descricaoPleito = descricaoPleito;
	}

	public String getDescricaoArquivo() {
		return descricaoArquivo;
	}

	public void setDescricaoArquivo(String descricaoArquivo) {
		this.descricaoArquivo = descricaoArquivo;
	}

	/**
	 * Inicia os dados para interface.
	 */
	public void initView() {
		logger.debug("InitView localizarAnexoMbean...");
		// Takes the company of the logged user, and loads empresaAnexo only when that id is
		// present.
		idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		if (idEmpresa != null) {
			empresaAnexo = coreService.getEmpresaById(idEmpresa);
		}
	}

	/**
	 * Consulta por Anexos
	 */
	public void search() {
		List<String> listExtensao = new ArrayList<>();
		List<Integer> listEmp = new ArrayList<>();
		// For example, null selectedEmp with idEmpresa 5 gives [5], and selectedEmp [3, null, 7]
		// gives [3, 7]. If initView has not set idEmpresa, the intValue call throws.
		if (selectedEmp == null || selectedEmp.isEmpty()) {
			listEmp.add(Integer.valueOf(idEmpresa.intValue()));
		} else {
			for (Integer itemEmp : selectedEmp) {
				if (itemEmp != null) {
					listEmp.add(itemEmp);
				}
			}
		}
		if (tiposArquivos != null && !tiposArquivos.isEmpty()) {
			String[] tipos;
			for (String itemSelected : tiposArquivos) {
				// For example, entries "jpg,jpeg" and "pdf" give [jpg, jpeg, pdf], and no trimming
				// is done around commas.
				tipos = itemSelected.split(",");
				for (String itemTipo : tipos) {
					listExtensao.add(itemTipo);
				}
			}
		}
		
		// A start date without an end date is closed at the current moment, and the field keeps
		// that value for later searches. An end date alone is passed unchanged.
		if (dataInicial != null && dataFinal == null) {
			dataFinal = new Date(System.currentTimeMillis());
		}
		
		try {
			// Correspondence results are appended to the list the pleito finder returns, so that
			// list must accept additions. If the second finder throws, anexos keeps only the
			// pleito results and an error message is shown.
			anexos = pleitoService.findAnexos(idEmpresa, documento, nroProtocolo, dataInicial, dataFinal, listExtensao, listEmp, ficha, descricaoPleito, descricaoArquivo);
			logger.debug("anexos pleitos.size=" + anexos.size());
			List<LocalizarAnexoVO> anexosCorresp = correspondenciaService.findAnexos(null, idEmpresa, documento, nroProtocolo, dataInicial, dataFinal, listExtensao, listEmp, ficha, descricaoPleito, descricaoArquivo);
			logger.debug("anexos correspondencias.size=" + anexosCorresp.size());
			anexos.addAll(anexosCorresp);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando anexos", bizExc);
			logger.error("EJBExc", bizExc);
		}
	}

	/**
	 * Gera a URL de edição do pleito de um anexo.
	 * 
	 * @return url edit Anexo Pleito
	 */
	public String editAnexoPleito() {
		Integer idPleito = null;
		// This local shadows the field, so the link uses the attachment's company rather than the
		// user's.
		Integer idEmpresa = null;
		
		if (anexo != null) {
			idPleito = anexo.getIdPleito();
			idEmpresa = anexo.getIdEmpresa();
		} else {
			// Without a selected attachment, the ids come from request parameters, and a missing
			// or non-numeric value makes Integer.valueOf throw instead of returning null.
			Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
			idPleito = Integer.valueOf(params.get("idPleito"));
		}
		
		if (idEmpresa != null && idPleito != null) {
			// faces-redirect=true makes JSF answer with a redirect, so both ids travel in the
			// query string of the new page.
			return String.format("/pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true&idEmpresa=%d&idPleito=%d", idEmpresa, idPleito);
		} else {
			return null;
		}
	}

	/**
	 * fwId do /forwardUrl que abre a correspondência de um anexo.
	 */
	public String linkCorrespondencia(LocalizarAnexoVO anx) {
		// Builds the correspondence edit path from the attachment's company and correspondence ids
		// and returns it after EncodeDecodeURL.encode.
		return new EncodeDecodeURL().encode(String.format("/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=%d&idCorrespondencia=%d",
				anx.getIdEmpresa(), anx.getIdCorrespondencia()));
	}

	/**
	 * Valida se trata-se de um arquivo de imagem.
	 * 
	 * @param nomeArquivo nome do arquivo
	 * @return flag de resposta
	 */
	public Boolean isUploadImage(String nomeArquivo) {
		if (nomeArquivo != null && !nomeArquivo.isEmpty()) {
			// getExtension returns the text after the last dot, or an empty string when there is
			// none. Because matches needs the whole string to fit, "foto.JPG" gives true while
			// "foto.jpgx" gives false.
			String extensao = FilenameUtils.getExtension(nomeArquivo);
			if (extensao.toLowerCase().matches("(jpg|jpeg|gif|png)")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Valida se é um arquivo de documento
	 * @param nomeArquivo nome do arquivo
	 * @return flag de resposta
	 */
	public Boolean isUploadDocument(String nomeArquivo) {
		if (nomeArquivo != null && !nomeArquivo.isEmpty()) {
			String extensao = FilenameUtils.getExtension(nomeArquivo);
			// The pattern pptx? accepts both ppt and pptx, and the comparison is case-insensitive
			// because the extension is lowercased first.
			if (extensao.toLowerCase().matches("(xls|xlsx|xlsm|doc|docx|pptx?|dwg|rar|zip|csv|xz|bzip2|gzip|tar|wim|7z|eml|msg|kml|kmz)")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Verifica se é um arquivo PDF
	 * 
	 * @param nomeArquivo nome do arquivo
	 * @return flag de resposta
	 */
	public Boolean isUploadPdf(String nomeArquivo) {
		if (nomeArquivo != null && !nomeArquivo.isEmpty()) {
			String extensao = FilenameUtils.getExtension(nomeArquivo);
			// Only the pdf extension, in any letter case, returns true, and empty or null names
			// return false.
			if (extensao.toLowerCase().matches("(pdf)")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Localiza o anexo selecionado pela sequência informada na requisição.
	 * 
	 * @param evt contém os dados da requisição.
	 */
	public void viewUploadedFile(ActionEvent evt) {
		logger.debug("Visualizando arquivo anexo...");
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer sequencia = null;
		// A missing parameter leaves sequencia null, so no entry can match and the error message
		// is shown.
		if (params.containsKey("sequencia")) {
			sequencia = Integer.valueOf(params.get("sequencia"));
		}
		// Clearing the field first keeps a selection from an earlier click from being used when
		// the new sequence is not found.
		anexo = null;
		if (anexos != null && !anexos.isEmpty()) {
			for (LocalizarAnexoVO itemAnexo : anexos) {
				if (itemAnexo.getSequencia().equals(sequencia)) {
					anexo = itemAnexo;
					break;
				}
			}
		}
		if (anexo == null) {
			addErrorMessage(null, "Anexo", "Impossível encontrar o arquivo");
			return;
		}
	}

	@Override
	public String toString() {
		// The documento value is printed under the label "descricao", and correspondenciaService,
		// descricaoPleito and descricaoArquivo are not included.
		return "LocalizarAnexoMBean [logger=" + logger + ", pleitoService=" + pleitoService + ", cadastroService=" + cadastroService + ", coreService=" + coreService + ", coreMBean=" + coreMBean + ", descricao=" + documento + ", nroProtocolo=" + nroProtocolo + ", dataInicial=" + dataInicial + ", dataFinal=" + dataFinal + ", tiposArquivos=" + tiposArquivos + ", selectedEmp=" + selectedEmp + ", anexos=" + anexos + ", anexo=" + anexo + ", idEmpresa=" + idEmpresa + ", empresaAnexo=" + empresaAnexo + ", resourcePath=" + resourcePath + ", ficha=" + ficha + "]";
	}

}
