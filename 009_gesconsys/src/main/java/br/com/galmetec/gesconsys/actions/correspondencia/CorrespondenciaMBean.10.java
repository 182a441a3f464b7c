package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.core.MainMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.view.ViewScoped;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.component.fileupload.FileUpload;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private MainMBean mainMBean;
	
	private Correspondencia correspondencia;
	private List<CorrespondenciaAnexo> anexos;
	private CorrespondenciaAnexo anexoItem;
	private CorrespondenciaAnexo anexoResposta;
	private CorrespondenciaAnexo anexoRespostaAssinada;
	private List<CorrespondenciaResponsavel> responsaveis;
	private CorrespondenciaResponsavel responsavel;
	
	private List<Usuario> usuarios;
	private Map<Integer, List<Usuario>> responsaveisAreaCache;
	private Usuario usuario;
	
	// Texto usado no filtro de usuários.
	private String filtroUsuarios;
	
	private List<Usuario> assinadoresSelecionados;
	private List<Integer> areasSelecionadas;
	private List<EmpresaArea> areasResponsaveis;
	
	private Boolean multiplo;
	private String tipoAnexo;
	private String tipoClasseCorresp;
	
	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;
	
	public void desativarMinuta() {
		if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE)) return;
		
		try {
			correspondenciaService.desativarCartaResposta(
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(), coreMBean.getUsuario().getId());
			
			anexoResposta = null;
			correspondencia.setSeqAnexoMinuta(null);
			
			anexos = correspondenciaService
					.findAnexos(correspondencia.getId().getIdCorrespondencia(),
							correspondencia.getId().getIdEmpresa());
			
			for(CorrespondenciaResponsavel resp : responsaveis) {
				correspondenciaDAO.deleteResponsavel(resp.getId().getIdEmpresa(), 
						resp.getId().getIdCorrespondencia(),
						resp.getId().getSequencia());
			}
			
			responsaveis.clear();
			
			correspondenciaService.criarHistorico(
					correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), 
					"Minuta desativada",
					null,
					coreMBean.getUsuario().getId());
			
			fillHistoricos();
			
			correspondencia = correspondenciaService.getCorrespondenciaById(
					correspondencia.getId().getIdCorrespondencia(), 
					correspondencia.getId().getIdEmpresa());
			
		} catch (BusinessException bizExc) {
			logger.error("Falha ao desativar minuta: idCorresp={}, idEmpresa={}, idUsuario={}",
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					coreMBean.getUsuario().getId(), bizExc);
			addErrorMessage(null, "Erro ao desativar minuta", bizExc);
		}
	}
	
	public void setMinutaAtiva(CorrespondenciaAnexo minuta) {
		if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE)) return;
		
		try {
			correspondenciaService.trocaCartaReposta(minuta,
					coreMBean.getUsuario().getId());
			
			anexoResposta = minuta;
			correspondencia.setSeqAnexoMinuta(minuta.getId().getSequencia());
			
			anexos = correspondenciaService
					.findAnexos(correspondencia.getId().getIdCorrespondencia(),
							correspondencia.getId().getIdEmpresa());
			
			resetResponsaveisOnMinutaDeleted();
			reavaliaMinuta(minuta);
			
			String descricaoHistorico = String.format("Nova minuta em uso selecionada: %s", 					
					minuta.getAnexo().getNome());
			
			correspondenciaService.criarHistorico(
					correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), 
					descricaoHistorico,
					null,
					coreMBean.getUsuario().getId());
			
			fillHistoricos();
			
			correspondencia = correspondenciaService.getCorrespondenciaById(
					correspondencia.getId().getIdCorrespondencia(), 
					correspondencia.getId().getIdEmpresa());
						
		} catch (BusinessException bizExc) {
			logger.error("Falha ao selecionar minuta em uso: idCorresp={}, idEmpresa={}, idUsuario={}",
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					coreMBean.getUsuario().getId(), bizExc);
			addErrorMessage(null, "Erro ao selecionar minuta", bizExc);
		} catch (Exception exc) {
			logger.error("Erro inesperado ao selecionar minuta em uso: idCorresp={}, idEmpresa={}, idUsuario={}",
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					coreMBean.getUsuario().getId(), exc);
			addErrorMessage(null, "Erro ao selecionar minuta", "Erro de sistema inesperado: " + exc.getMessage());
		}
	}
	
	public void handleUploadMinuta(FileUploadEvent event) {		
		logger.debug("Efetuando upload Minuta, arquivo=" + event.getFile().getFileName());
				
		try {
			if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE)) return;
				
			tipoAnexo = null;
			multiplo = false;
			
			anexoResposta = new CorrespondenciaAnexo();
			anexoResposta.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
			anexoResposta.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia()); 
			anexoResposta.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
			anexoResposta.setIdResponsavel(correspondencia.getIdUsuarioResposta());

			internalUploadAnexo(anexoResposta, event.getFile().getFileName(), event.getFile().getContentType(),
					event.getFile().getSize());
							
			anexoResposta.getId().setSequencia(
					correspondenciaService.getSequenciaAnexo(
						correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa(),
						TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA, anexoResposta.getIdResponsavel()));
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (Exception exc){
			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}
		
		UploadedFile file = event.getFile();		
		try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), 
					file.getContentType(), file.getSize(), istream);
			 saveAnexo(anexoResposta, fileInfo);
			 
			 anexos = correspondenciaService
						.findAnexos(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
			 
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}
	}
	
	public void handleUploadMinutaAssinada(FileUploadEvent event) {
		logger.debug("Efetuando upload Minuta Assinada, arquivo=" + event.getFile().getFileName());

		try {
			if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE)) return;
				
			tipoAnexo = null;
			multiplo = false;
			
			anexoRespostaAssinada = new CorrespondenciaAnexo();		
			anexoRespostaAssinada.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
			anexoRespostaAssinada.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia()); 
			anexoRespostaAssinada.setTipoAnexo(tipoAnexo);
			anexoRespostaAssinada.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode());
			anexoRespostaAssinada.setIdResponsavel(correspondencia.getIdUsuarioResposta());
			
			internalUploadAnexo(
					anexoRespostaAssinada,
					event.getFile().getFileName(),
					event.getFile().getContentType(),
					event.getFile().getSize());
			
			anexoRespostaAssinada.getId().setSequencia(
					correspondenciaService.getSequenciaAnexo(
							correspondencia.getId().getIdCorrespondencia(), 
							correspondencia.getId().getIdEmpresa(),
							TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA,
							anexoRespostaAssinada.getIdResponsavel()));
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (Exception exc){
			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		UploadedFile file = event.getFile();		
		try (InputStream istream = file.getInputStream()) {
			
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), 
					file.getContentType(), file.getSize(), istream);
			 saveAnexo(anexoRespostaAssinada, fileInfo);
			 
			 anexos = correspondenciaService
						.findAnexos(correspondencia.getId().getIdCorrespondencia(), 
								correspondencia.getId().getIdEmpresa());
			 
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}
	}

	public void handleUploadAnexo(FileUploadEvent event) {
		UploadedFile file = event.getFile();
		logger.debug("Efetuando upload Anexo, arquivo={}", file.getFileName());
		
		// Recusa a inclusão de anexo quando a correspondência já foi encerrada.
		if(anexoItem != null && recusaInclusaoAnexoEncerrada(anexoItem.getTipoAnexo()))
			return;
				
		// Identifica o tipo de anexo efetivo, para validar a autorização de upload (atribuição de permissão).
		String tipoEfetivo = (anexoItem != null) ? anexoItem.getTipoAnexo() : 
			(tipoAnexo != null) ?  tipoAnexo : TipoAnexoCorrespondencia.TIPO_ANEXO.getCode();
		
		// Anexos comuns exigem autorização de inclusão e não podem ser recusados pela edição em curso.
		if (TipoAnexoCorrespondencia.TIPO_ANEXO.getCode().equals(tipoEfetivo))
			if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE) ||
					recusaInclusaoAnexoEmEdicao(tipoEfetivo))
				return;
		
		try {						
			anexoItem = internalUploadAnexo(
					anexoItem,
					file.getFileName(),
					file.getContentType(),
					file.getSize());			
			
			// Obtém a próxima sequência disponível para o anexo.
			anexoItem.getId().setSequencia(
					correspondenciaService.getSequenciaAnexo(
						correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa(),
						TipoAnexoCorrespondencia.fromString(anexoItem.getTipoAnexo()), 
						anexoItem.getIdResponsavel()));				
						
			// Marca o anexo quando incluído após o encerramento, antes de gravá-lo.
			marcarInclusaoAposEncerramento(anexoItem);
						
			// Anexos enviados pelo componente de reprovação são tratados como anexos de reprovação.
			boolean anexoReprovacao = false;
			if (event.getSource() instanceof FileUpload f)
				if(f.getClientId().contains("reprovar"))
					anexoReprovacao = true;
			
			try (InputStream inputStream = file.getInputStream()) {				
				UploadedFileInfo fileInfo = new UploadedFileInfo(
						file.getFileName(), file.getContentType(), file.getSize(), inputStream);
				
				 saveAnexo(anexoItem, fileInfo, anexoReprovacao);
			}

			if (Boolean.TRUE.equals(multiplo)) {
				anexoItem = new CorrespondenciaAnexo();
				anexoItem.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
				anexoItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia()); 
				anexoItem.setTipoAnexo(tipoAnexo);
			}
			
			anexos = correspondenciaService
					.findAnexos(correspondencia.getId().getIdCorrespondencia(), 
							correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("Erro de negócio ao efetuar upload do anexo", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("Erro de I/O ao efetuar upload do anexo", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());	
		} catch (Exception exc){
			logger.error("Erro inesperado ao efetuar upload do anexo", exc);			
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}
	}
		
	private CorrespondenciaAnexo internalUploadAnexo(CorrespondenciaAnexo internal, String fileName,
			String contentType, long fileSize) {		
		if(anexos == null) this.anexos = new ArrayList<>();
		if(correspondencia == null) this.correspondencia = correspondenciaDAO.getById(
				mainMBean.getAprovador().getIdCorrespondencia(), mainMBean.getAprovador().getIdEmpresa());
						
		// Obtém a extensão do arquivo e valida se a mesma está autorizada para upload.
		String extensao = FilenameUtils.getExtension(fileName).toLowerCase();
		if(!validaDocumento(extensao)){
			addErrorMessage(null, "Arquivo", "Extensão do arquivo não é válida!");
			return null;
		}
																			
		// Normaliza o nome do anexo de acordo com o tamanho máximo de 80 caracteres
		String nomeAnexo = fileName;
		if (nomeAnexo.length() > 80) nomeAnexo = nomeAnexo.substring(nomeAnexo.length() - 80, nomeAnexo.length());
		
		// Se não for passado o objeto de anexo, cria um novo
		// para preencher com os valores da correspondência.
		if(internal == null){		
			internal = new CorrespondenciaAnexo();
			internal.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
			internal.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
			
			if(internal.getTipoAnexo() == null) {
				internal.setTipoAnexo("ANX");
				if (tipoAnexo != null) internal.setTipoAnexo(tipoAnexo);
			}
		}
				
		internal.setDatHorCadastro(LocalDateTime.now());
		internal.setIdUsuarioIns(coreMBean.getUsuario().getId());
		
		return internal;
	}
		
	public void prepareAssinador() {
		logger.debug("Prepare assinador...");
		
		filtroUsuarios = null;
		usuario = null;		
		assinadoresSelecionados = new ArrayList<>();			
		if (areasSelecionadas != null) areasSelecionadas.clear();		
		
		usuarios = new ArrayList<>();		
		areasResponsaveis = new ArrayList<>();
		
		try {
			// Obtém as áreas responsáveis definidas para a empresa da correspondência
			List<UsuarioArea> areasResponsaveisCache = segurancaService
					.findUsuariosAreaByEmpresa(correspondencia.getId().getIdEmpresa(), null, null, false);
			
			for (UsuarioArea area : areasResponsaveisCache) {
				if(!areasResponsaveis.contains(area.getArea()))
					areasResponsaveis.add(area.getArea());
			}
			
			areasResponsaveis.sort(new Comparator<EmpresaArea>() {

				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if(o1 == null || o2 == null) return -100;
					else if(o1.getSigla() == null || o2.getSigla() == null) return -200;
					
					int idx = o1.getSigla().compareTo(o2.getSigla());
					
					if(idx == 0) 
						return o1.getDescricao().compareTo(o2.getDescricao());
					else return idx;
				}
								
			});

			// Carrega os responsáveis por área da empresa, no cache
			this.responsaveisAreaCache = 
					cadastroService.findResponsaveisArea(correspondencia.getId().getIdEmpresa());
						
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando assinadores", bizExc);
		}
	}

	public void prepareResponsavel() {
		logger.debug("Prepare addResponsavel...");
		
		responsavel = new CorrespondenciaResponsavel();
		responsavel.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
		responsavel.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());		
		
		filtroUsuarios = null;
		usuario = null;
		if (areasSelecionadas != null) areasSelecionadas.clear();
		
		usuarios = new ArrayList<>();
		areasResponsaveis = new ArrayList<>();
				
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<>();
			
			areasResponsaveisCache = segurancaService
					.findUsuariosAreaByEmpresa(correspondencia.getId().getIdEmpresa(), 
							null, null, false);
			
			for (UsuarioArea area : areasResponsaveisCache) {
				if(!areasResponsaveis.contains(area.getArea()))
					areasResponsaveis.add(area.getArea());
			}
			
			areasResponsaveis.sort(new Comparator<EmpresaArea>() {

				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if(o1 == null || o2 == null) return -100;
					else if(o1.getSigla() == null || o2.getSigla() == null) return -200;
					
					int idx = o1.getSigla().compareTo(o2.getSigla());
					
					if(idx == 0) 
						return o1.getDescricao().compareTo(o2.getDescricao());
					else return idx;
				}
				
			});

			this.responsaveisAreaCache = cadastroService
					.findResponsaveisArea(correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}
		
	public void removeResponsavel(){
		try{			
			if(responsavel == null) {
				addErrorMessage(null, "Responsável", "Selecione um responsável para remover.");
				return;
			}
			
			// Não permite remover responsáveis de correspondência reprovada
			if(responsaveis != null) {
				for(CorrespondenciaResponsavel resp : responsaveis) {
					if(resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
						addErrorMessage(null, "Erro removendo responsável",
								"Correspondência se encontra reprovada.");
						return;
					}
				}
			}
			
			if(responsavel.getAnexo() == null) {				
				CorrespondenciaResponsavel resp = correspondenciaService.deleteResponsavel(responsavel.getId().getIdEmpresa(), 
						responsavel.getId().getIdCorrespondencia(), responsavel.getId().getSequencia(), 
						coreMBean.getUsuario().getId(), responsavel.getResponsavel().getNome());
				
				aplicarStatusAposRemoverAprovador(resp);
				
				for(int idx = 0; idx < responsaveis.size(); idx++)
					if(responsaveis.get(idx).equals(responsavel)) {
						responsaveis.remove(idx);
						break;
					}
				
			} else if(responsavel.getAnexo() != null){				
				if(responsavel.getAnexo().getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
					correspondenciaService.updateAnexoResponsavel(responsavel.getId().getIdCorrespondencia(), responsavel.getId().getIdEmpresa());
				}
				
				removeAnexo(responsavel.getId().getSequencia(), responsavel.getAnexo().getTipoAnexo());

				CorrespondenciaResponsavel resp = correspondenciaService.deleteResponsavel(responsavel.getId().getIdEmpresa(), 
						responsavel.getId().getIdCorrespondencia(), responsavel.getId().getSequencia(), 
						coreMBean.getUsuario().getId(), responsavel.getResponsavel().getNome());
				
				aplicarStatusAposRemoverAprovador(resp);
				
				for(int idx = 0; idx < responsaveis.size(); idx++)
					if(responsaveis.get(idx).equals(responsavel)) {
						responsaveis.remove(idx);
						break;
					}
			}
			
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo responsável", bizExc);
			logger.error("bizExc", bizExc);
		}
	}	
}
