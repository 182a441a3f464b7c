package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {

	private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);
	
	@Autowired
	private GedService gedService;
	@Autowired
	private PleitoService pleitoService;
	@Autowired
	private CoreMBean coreMBean;
	
	private Pleito pleito;
	private Integer idPleito;
	private Integer idEmpresa;
	private CaracteristicaRevisaoVO selecaoCaracteristica;
	private PleitoEstudo pleitoEstudo;
	private Boolean visaoBasica;
	
	private List<PleitoEstudoAnexo> pleitoEstudoAnexos;
	private PleitoEstudoAnexo pleitoEstudoAnexo;
	
	private StreamedContent streamedContent;

	private Anexo anexoCaracteristica;
	private List<Anexo> anexosCaracteristica;
				
	/*
	 * Anexos de Estudos
	 */
	public void viewUploadedFileEstudoAnexo(PleitoEstudoAnexo anexo) {
		// This selection is read later by removeAnexo and viewDownloadDocument.
		logger.debug("Executando viewUploadedFileEstudoAnexo()...");
		this.pleitoEstudoAnexo = anexo;
	}

	public void prepareRemoveAnexo() {
		logger.debug("Executando prepareRemoveAnexo()...");
		
		// This only checks that an attachment is selected; nothing is removed here.
		if (this.pleitoEstudoAnexo == null) {
			addErrorMessage(null, "Error", "Selecione um anexo para remover.");
			return;
		}
	}

	public void removeAnexo() {
		logger.debug("Executando removeAnexo()...");
		
		if (this.pleitoEstudoAnexo == null) {
			addErrorMessage(null, "Error", "Selecione um anexo para remover.");
			return;
		}

		try {
			this.pleitoService.deleteAnexoEstudo(this.pleitoEstudoAnexo.getId().getIdEstudo(), this.pleitoEstudoAnexo.getId().getIdAnexo());
			
			// The list is reloaded from the service rather than edited in place, so it shows what
			// is stored now; pleitoEstudo must be set.
			this.pleitoEstudoAnexos = this.pleitoService.findAnexosEstudos(this.pleitoEstudo.getId(), this.pleitoEstudo.getIdEmpresa(), null, null, false);
			// Clearing the selection makes a repeated call report "select an attachment" instead
			// of deleting again.
			this.pleitoEstudoAnexo = null;
			
			addFlashMessage("growl", "Exclusão", "Anexo foi excluído com sucesso");
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);

			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	public StreamedContent viewDownloadDocument(String uuid) {
		logger.debug("Visualizando documento upload");
		
	    // Needs an attachment already chosen through viewUploadedFileEstudoAnexo, since the
	    // company id comes from that attachment; with none chosen this line throws.
	    UploadedFileInfo fileInfo = gedService.getFileInfoByUuid(this.pleitoEstudoAnexo.getIdEmpresa(), uuid, true);
	    
	    if (fileInfo != null) {
	    	// The stream is handed over as a supplier, so the file is opened only when PrimeFaces
	    	// writes the download, not here.
	    	this.streamedContent = DefaultStreamedContent.builder()
	    			.contentType(fileInfo.getContentType())
	    			.name(fileInfo.getFileName())
	    			.stream(() -> fileInfo.getInputStream())
	    			.build();
	    	return this.streamedContent;
	    	
	    } else {
	    	addErrorMessage(null, "Anexo", String.format("Arquivo '%s' não foi encontrado.", uuid));
	    	return null;
	    }
	}
	
	public void removeAnexoCaracteristica() {
		
		try {
			Integer idEmpresa = this.pleito.getId().getIdEmpresa();
			Integer idPleito = pleito.getId().getIdPleito();
			
			CaracteristicaPleito caract = pleitoService.getCaracteristicaById(idEmpresa, idPleito, this.selecaoCaracteristica.getSeqCaracteristica(), this.selecaoCaracteristica.getRevisao());
			// When no characteristic matches, nothing changes and no message is shown.
			if (caract != null) {
				caract.setIdAnexo(null);
				
				// The characteristic is saved without its link before the GED file is removed, so
				// a false return below leaves it unlinked.
				pleitoService.updateCaracteristica(caract, visaoBasica, coreMBean.getUsuario().getId());
				if (gedService.removeAnexo(this.pleito.getId().getIdEmpresa(), this.anexoCaracteristica.getId().getIdAnexo())) {
					this.anexosCaracteristica = new ArrayList<Anexo>();
					this.anexoCaracteristica = null;
					this.selecaoCaracteristica.setIdAnexo(null);
					addFlashMessage("growl", "Exclusão", "Anexo foi removido da característica com sucesso");
				} else {
					addErrorMessage(null, "Erro Histórico", "Não foi possivel excluir o histórico selecionado");
				}
			}
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);

			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}	
	}
}
