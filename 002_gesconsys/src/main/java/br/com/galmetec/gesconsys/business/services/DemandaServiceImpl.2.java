package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAnexoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoSolicitante;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaObjetivoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoArquivoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoSolicitanteDAO;
import br.com.galmetec.gesconsys.business.helper.DescricaoAnexoAbertura;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {

	private static Logger logger = LoggerFactory.getLogger(DemandaServiceImpl.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CoreService coreService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private DemandaDAO demandaDAO;

	@Autowired
	private DemandaObjetivoDAO demandaObjetivoDAO;

	@Autowired
	private DemandaTipoSolicitanteDAO demandaTipoSolicitanteDAO;

	@Autowired
	private DemandaTipoArquivoDAO demandaTipoArquivoDAO;



	@Transactional
	@Override
	public Demanda createDemandaPublic(Demanda demanda, String usuario, MultipartFile[] files,
	                                   List<String> tiposAnexos) throws BusinessException {
		logger.info("createDemandaPublic: inicio, usuario={}, empresaReq={}",
				usuario, demanda != null && demanda.getId() != null ? demanda.getId().getIdEmpresa() : null);
		if (demanda == null)
			throw new BusinessException("Dados da demanda não foram informados.");
		if (demanda.getDatHorSolicitacao() == null)
			throw new BusinessException("Data/Hora da solicitação não informada.");
		if (usuario == null)
			throw new BusinessException("Usuário da demanda não foi informado");
		if (demanda.getKmInicial() != null && demanda.getKmFinal() != null) {
			Usuario user = segurancaService.getUsuarioByLoginOrMail(usuario);
			if (user == null)
				throw new BusinessException("Usuário da demanda não encontrado");
			if (!segurancaService.validaUsuario(user.getId()))
				return null;
			if (demanda.getIdObjetivo() == null)
				throw new BusinessException("Objetivo da demanda não foi informado.");
			DemandaObjetivo objetivo = demandaObjetivoDAO.getById(demanda.getIdObjetivo());
			if (objetivo == null)
				throw new BusinessException("Objetivo da demanda não foi encontrado.");
			if (objetivo.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode()))
				demanda.setDemandaPublica(0);
			if (files != null && files.length > 0) {
				if (tiposAnexos.size() != files.length)
					throw new BusinessException("Tipo de anexo não informado no(s) arquivo(s) anexado(s).");
				Boolean found = false;
				for (String tipoAnexo : tiposAnexos) {
					found = false;
					for (TipoAnexoDemanda tipoBase : TipoAnexoDemanda.values()) {
						if (tipoBase.getCode().equals(tipoAnexo)) {
							found = true;
							break;
						}
					}
					if (!found)
						throw new BusinessException(
								"Tipo de anexo é inválido, deve ser 'Projeto/Orçamento: Básico, Funcional ou Executivo; Ofício/Foto/Outros'.");
				}
			}
			Integer statusAnalise = (Integer) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),
					TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
			if (statusAnalise == null)
				throw new BusinessException(
						"Status padrão para Demanda não configurado, verifique com Administrador do sistema.");
			if (demanda.getStatus() == null)
				demanda.setStatus(statusAnalise);
			if (demanda.getIdUsuarioDemanda() == null)
				demanda.setIdUsuarioDemanda(user.getId());
			demanda.setDemandaPublica(1);
			if (user.getTipo() != null && user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode()))
				demanda.setDemandaPublica(1);
			if (!validateDemanda(demanda))
				return null;
			DemandaTipo tipo = this.getTipoById(demanda.getIdTipo());
			if (tipo == null)
				throw new BusinessException("Tipo da demanda não encontrado.");
			demanda.setTipo(tipo);
			Trecho trecho = cadastroService.getTrechoById(demanda.getIdTrecho());
			if (trecho == null)
				throw new BusinessException("Trecho informado não foi encontrado.");
			demanda.setIdRodovia(trecho.getIdRodovia());
			demanda = validateKmsDemanda(demanda, trecho);
			String fmtProto = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),
					TipoRefCode.SISDEMANDA_FORMATO_PROTOCOLO);
			if (fmtProto == null || fmtProto.isEmpty())
				fmtProto = "yyMMdd-";
			if (demanda.getNroProtocolo() == null)
				demanda.setNroProtocolo(demandaDAO.getNextProtocolo(demanda.getId().getIdEmpresa(), fmtProto));
			Integer versao = 0;
			if (demanda.getVersaoAtual() == null) {
				demanda.getId().setVersao(versao);
				demanda.setVersaoAtual(versao);
			}
			// Define área responsável OPB a partir do usuário informado
			if (demanda.getIdAreaEmpresa() == null) {
				Integer areaOpb = resolveAreaOpbInline(demanda.getId().getIdEmpresa(), usuario);
				if (areaOpb != null) {
					demanda.setIdAreaEmpresa(areaOpb);
					// Define o primeiro usuário da área como responsável
					List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(areaOpb);
					if (usuariosArea != null && !usuariosArea.isEmpty()) {
						demanda.setIdResponsavelArea(usuariosArea.get(0).getId().getIdUsuario());
					}
				}
			}
			if (demanda.getIdAreaEmpresa() == null) {
				Integer areaResponsavel = getAreaResponsavelPadrao(demanda.getId().getIdEmpresa(),
						TipoDemanda.FAIXA_DOMINIO.getCode().equals(objetivo.getGrupo()));
				if (areaResponsavel != null) {
					demanda.setIdAreaEmpresa(areaResponsavel);
				}
			}
			Demanda saved = demandaDAO.saveWithCoord(demanda, user.getId());
			logger.info("createDemandaPublic: salvo demanda id={}, empresa={}",
					saved.getId().getIdDemanda(), saved.getId().getIdEmpresa());

			// Auto-definição de responsáveis baseada na configuração OPB; falhas são apenas registradas
			try {
				String tipoSolic = user.getTipoSolicitante() != null ? user.getTipoSolicitante() : user.getSubTipo();
				// Configuração usada é a de OPB
				DemandaTipoSolicitante ts = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(saved.getId().getIdEmpresa(), null, "OPB");
				if (ts != null && ts.getIdAreaResponsavelOpb() != null) {
					logger.info("OPB (public): demanda={}, empresa={}, areaOpb={}, usuario={}, tipoSolic={}", 
							saved.getId().getIdDemanda(), saved.getId().getIdEmpresa(),
							ts.getIdAreaResponsavelOpb(), user.getId(), tipoSolic);
					autoResponsaveisPorAreaOpb(saved, ts.getIdAreaResponsavelOpb(), user.getId());
					demandaDAO.save(saved, user.getId());
				} else {
					logger.info("Auto-responsáveis OPB (public): configuração não encontrada (empresa={})", saved.getId().getIdEmpresa());
				}
			} catch (Exception e) {
				logger.warn("Ignorando auto-responsáveis OPB (public): {}", e.getMessage(), e);
			}

			demandaDAO.updateVersaoAtual(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), null,
					versao);
			generateMailExterno(demanda, null, null, true);
			if (demanda.getIdAreaEmpresa() != null) {
				generateMailInterno(demanda, user.getId(), String.format("Nova Demanda - %s", demanda.getTitulo()),
						null);
			}
			if (files != null && files.length > 0) {
				logger.debug("Files[] Uploaded, proceeding to Persist/JCR Storage...");
				int idx = 0;
				for (MultipartFile file : files) {
					DemandaHistorico historico = new DemandaHistorico();
					historico.getId().setIdEmpresa(demanda.getId().getIdEmpresa());
					historico.getId().setIdDemanda(demanda.getId().getIdDemanda());
					historico.getId().setVersao(demanda.getId().getVersao());
					historico.setDatHorHistorico(demanda.getDatHorSolicitacao());
					historico.setOrigem(TipoOrigemHistorico.getTipoOrigemHistorico(user).getCode());
					historico.setTipoAcesso(TipoAcessoHistorico.getTipoAcessoHistorico(user).getCode());
					historico.setIdUsuarioHistorico(user.getId());
					historico.setIndAnonimo(demanda.getIndAnonimo() != null && demanda.getIndAnonimo().equals('1') ? '1' : '0');
					historico.setDescricao(
							String.format("Anexo '%s', incluído na Demanda", file.getOriginalFilename()));
					historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(historico.getDescricao()) + "</p>");
					historico.setTipoAnexo(tiposAnexos.get(idx++));
					saveAnexoHistorico(demanda.getId().getIdEmpresa(), historico, saved.getNroProtocolo(),
							saved.getIdUsuarioDemanda(), file);
				}
			}
			calculaIndicePriorizacao(saved);
			// Save Audit
			String ip = "";
			segurancaService.registraAuditoria(demanda.getId().getIdEmpresa(),
					"Incluir Demanda - " + demanda.getId().getIdDemanda(), demanda.getIdUsuarioDemanda(),
					TipoEventoAuditoria.DEMANDA_INCLUIR.getCode(), ip);
			// create Demanda Logs
			this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(),
					"Criação de demanda", null, demanda.getIdUsuarioDemanda());
			return saved;
		} else
			throw new BusinessException("Informe o Km Inicial e Km Final da demanda.");
	}

	@Transactional()
	@Override
	public Demanda createFaixaDominio(Demanda demanda, String usuario, MultipartFile[] files,
	                                  List<Integer> sequenciasArquivo) throws BusinessException {

		if (demanda != null && demanda.getId() != null && demanda.getId().getIdEmpresa()!= null) {
			if (demanda.getDatHorSolicitacao() == null)
				throw new BusinessException("Data/Hora da solicitação não informada.");
			if (usuario == null)
				throw new BusinessException("Usuário da demanda não foi informado");
			if (demanda.getKmInicial() != null && demanda.getKmFinal() != null) {
				Integer idEmpresa = demanda.getId().getIdEmpresa();
				Usuario user = segurancaService.getUsuarioByLoginOrMail(usuario);
				if (user == null)
					throw new BusinessException("Usuário da demanda não encontrado");
				if (!segurancaService.validaUsuario(user.getId()))
					return null;
				if (demanda.getIdObjetivo() == null)
					throw new BusinessException("Objetivo da demanda não foi informado.");
				DemandaObjetivo objetivo = demandaObjetivoDAO.getById(demanda.getIdObjetivo());
				if (objetivo == null)
					throw new BusinessException("Objetivo da demanda não foi encontrado.");
				demanda.setGrupo(2);
				demanda.setDemandaPublica(0);
				if (demanda.getRequerente() == null || demanda.getRequerente().isEmpty())
					demanda.setRequerente(user.getNome());
				if (!this.validateDemanda(demanda))
					return null;
				// Check if all files has a corresponding Demanda Tipo Arquivo (set as seqTipoArquivo)
				ArrayList<DemandaTipoArquivo> tiposArquivosLst = new ArrayList<DemandaTipoArquivo>();
				if (files != null && files.length > 0) {
					if (sequenciasArquivo == null || sequenciasArquivo.isEmpty())
						throw new BusinessException("É necessário informar os tipos de arquivos enviados.");
					if (sequenciasArquivo.size()!= files.length)
						throw new BusinessException("Sequências de arquivo (Tipos) não informados no(s) arquivo(s) anexado(s).");
					List<DemandaTipoArquivo> tiposArquivosDB = demandaTipoArquivoDAO.findAllByTipo(demanda.getIdTipo());
					DemandaTipoArquivo found = null;
					for (Integer seqArquivo : sequenciasArquivo) {
						found = null;
						for (DemandaTipoArquivo tipoBase : tiposArquivosDB) {
							if(tipoBase.getId().getSequencia().equals(seqArquivo)) {
								found = tipoBase;
								break;
							}
						}
						if(found == null)
							throw new BusinessException("Tipo de demanda não encontrado. Sequência (" + seqArquivo + ").");
						tiposArquivosLst.add(found);
					}
				}
				Integer statusAnalise = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
				if (statusAnalise == null)
					throw new BusinessException("Status padrão para Demanda não configurado, verifique com Administrador do sistema.");
				demanda.setStatus(statusAnalise);
				demanda.setIdUsuarioDemanda(user.getId());
				DemandaTipo tipo = this.getTipoById(demanda.getIdTipo());
				if (tipo == null)
					throw new BusinessException("Tipo da demanda não encontrado.");
				demanda.setTipo(tipo);
				Trecho trecho = cadastroService.getTrechoById(demanda.getIdTrecho());
				if (trecho == null)
					throw new BusinessException("Trecho informado não foi encontrado.");
				demanda.setIdRodovia(trecho.getIdRodovia());
				demanda = validateKmsDemanda(demanda, trecho);
				String fmtProto = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_FORMATO_PROTOCOLO);
				if (fmtProto == null || fmtProto.isEmpty())
					fmtProto = "yyMMdd-";
				demanda.setNroProtocolo(demandaDAO.getNextProtocolo(idEmpresa, fmtProto));
				if (demanda.getIdAreaEmpresa() == null) {
					Integer areaResponsavel = getAreaResponsavelPadrao(idEmpresa, true);
					if (areaResponsavel != null) {
						demanda.setIdAreaEmpresa(areaResponsavel);
					}
				}
				Integer versao = 0;
				demanda.getId().setVersao(versao);
				demanda.setVersaoAtual(versao);
				Demanda saved = demandaDAO.saveWithCoord(demanda, user.getId());
				generateMailExterno(demanda, null, null, true);
				if (demanda.getIdAreaEmpresa() != null) {
					generateMailInterno(demanda, user.getId(), String.format("Nova Demanda - %s", demanda.getTitulo()), null);
				}
				if (files != null && files.length > 0) {
					logger.debug("Files[] Uploaded, proceeding to Persist Storage...");
					int idx = 0;
					for (MultipartFile file : files) {
						DemandaTipoArquivo tipoArquivo = tiposArquivosLst.get(idx++);
						String extensao = FilenameUtils.getExtension(file.getOriginalFilename());
						if(extensao != null && !extensao.toLowerCase().matches(tipoArquivo.getExtensao().trim().toLowerCase()))
							throw new BusinessException(
									String.format("Arquivo ('%s'), tipo de extensão enviada ('%s'), diferente da esperada ('%s') ",
											file.getOriginalFilename(), extensao, tipoArquivo.getExtensao()));
						if (tipoArquivo.getTamanhoMaximoUpload() != null) {
							Double tamanhoArquivo = ((file.getSize() / 1024.00) / 1024.00);
							if (tamanhoArquivo > tipoArquivo.getTamanhoMaximoUpload().intValue())
								throw new BusinessException(String.format("Arquivo '%s' está num tamanho superior ao esperado (%d).",
										file.getOriginalFilename(), tipoArquivo.getTamanhoMaximoUpload()));
						}
						DemandaHistorico historico = new DemandaHistorico();
						historico.getId().setIdEmpresa(idEmpresa);
						historico.getId().setIdDemanda(demanda.getId().getIdDemanda());
						historico.getId().setVersao(demanda.getId().getVersao());
						historico.setDatHorHistorico(demanda.getDatHorSolicitacao());
						historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
						historico.setTipoAcesso(TipoAcessoHistorico.PUBLICO.getCode());
						historico.setIdUsuarioHistorico(user.getId());
						historico.setDescricao(DescricaoAnexoAbertura.texto(tipoArquivo.getNomeArquivo(), file.getOriginalFilename()));
						historico.setDescricaoHtml(DescricaoAnexoAbertura.html(tipoArquivo.getNomeArquivo(), file.getOriginalFilename()));
						historico.setTipoAnexo("FX");
						historico.setIdTipoDemanda(demanda.getIdTipo());
						historico.setSeqTipoArquivo(tipoArquivo.getId().getSequencia());
						this.saveAnexoHistorico(idEmpresa, historico, saved.getNroProtocolo(), saved.getIdUsuarioDemanda(), file);
					}
				}
				// Save Audit
				String ip = "";
				segurancaService.registraAuditoria(idEmpresa,
						"Incluir Faixa domínio - " + demanda.getId().getIdDemanda(),
						demanda.getIdUsuarioDemanda(), TipoEventoAuditoria.DEMANDA_INCLUIR.getCode(), ip);
				// create Demanda Logs
				this.createLog(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(),
						"Criação de demanda", null, demanda.getIdUsuarioDemanda());
				return saved;
			} else
				throw new BusinessException("Informe o Km Inicial e Km Final da demanda.");
		} else
			throw new BusinessException("Dados da demanda não foram informados.");
	}

}
