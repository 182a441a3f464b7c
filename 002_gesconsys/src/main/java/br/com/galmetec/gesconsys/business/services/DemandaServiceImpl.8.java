package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAnexoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivoModeloAnexo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaObjetivoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaObjetivoModeloAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoArquivoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.EmailNaoFatal;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@Service
@Transactional(readOnly=true)
public class DemandaServiceImpl implements DemandaService {
	
	private static Logger logger = LoggerFactory.getLogger(DemandaServiceImpl.class);
	
	@Autowired private CoreService coreService;
	@Autowired private SegurancaService segurancaService;
	@Autowired private GedService gedService;
	
	@Autowired private DemandaDAO demandaDAO;
	@Autowired private DemandaHistoricoDAO demandaHistoricoDAO;
	@Autowired private DemandaObjetivoDAO demandaObjetivoDAO;
	@Autowired private DemandaObjetivoModeloAnexoDAO demandaObjetivoModeloAnexoDAO;
	@Autowired private DemandaTipoArquivoDAO demandaTipoArquivoDAO;
	
	@Override
	public List<DemandaObjetivo> findObjetivos(Integer idEmpresa, String search, Integer grupo) {
		// Zero is treated the same as a missing id.
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return demandaObjetivoDAO.findAll(idEmpresa, search, grupo);
	}
	
	@Override
	public DemandaObjetivo getObjetivoById(Integer idObjetivo) {
		// Zero is treated the same as a missing id.
		if (idObjetivo == null || idObjetivo.equals(0)) {
			throw new BusinessException("Identificador do objetivo não informado.");
		}
		return demandaObjetivoDAO.getById(idObjetivo);
	}
	
	@Override
	@Transactional
	public DemandaObjetivo saveObjetivo(DemandaObjetivo objetivo, Integer idUsuario) throws BusinessException {
		if (idUsuario == null) throw new BusinessException("Usuário não informado");
		if (objetivo == null) throw new BusinessException("Área não informada.");
		
		objetivo = demandaObjetivoDAO.save(objetivo, idUsuario);
		return objetivo;
	}
	
	@Override
	@Transactional
	public void deleteObjetivo(Integer idObjetivo) throws BusinessException {
		DemandaObjetivo objetivo = demandaObjetivoDAO.getById(idObjetivo);
		// Deletion is refused while any demand or demand type still references the objective.
		if (coreService.getCountTable("demanda", "oid_objetivo_demanda", idObjetivo).intValue() > 0) {
			throw new BusinessException("O objetivo informado possui relação com demandas, impossível prosseguir.");
		}
		if (coreService.getCountTable("demanda_tipo", "oid_objetivo_demanda", idObjetivo).intValue() > 0) {
			throw new BusinessException("O objetivo informado possui relação com demandas, impossível prosseguir.");
		}
		
		if (objetivo == null) throw new BusinessException("Objetivo para exclusão não informado.");
		
		try {
			// Stored template files are removed from GED before their link rows and the objective
			// itself.
			List<DemandaObjetivoModeloAnexo> modelos = demandaObjetivoModeloAnexoDAO.findAllByObjetivo(idObjetivo);
			for (DemandaObjetivoModeloAnexo modelo : modelos) { 
				gedService.removeAnexo(modelo.getIdEmpresa(),modelo.getId().getIdAnexo());
			}
			demandaObjetivoModeloAnexoDAO.deleteByObjetivo(idObjetivo);
			
			demandaObjetivoDAO.delete(objetivo);
		} catch (DataAccessException daoExc) {
			// Database errors are rethrown as BusinessException carrying the DAO message.
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	@Override
	public List<Anexo> findModelosByObjetivo(Integer idObjetivo) {
		if (idObjetivo == null || idObjetivo.equals(0)) {
			throw new BusinessException("Identificador do objetivo não informado.");
		}
		return demandaObjetivoModeloAnexoDAO.findAnexosByObjetivo(idObjetivo);
	}
	
	@Override
	@Transactional
	public DemandaObjetivoModeloAnexo saveModeloObjetivo(Integer idEmpresa, Integer idObjetivo, Integer idAnexo, Integer idUsuario) throws BusinessException {
		if (idUsuario == null) 
			throw new BusinessException("Usuário não informado");
		if (idEmpresa == null) 
			throw new BusinessException("Empresa não informada.");
		if (idObjetivo == null) 
			throw new BusinessException("Objetivo não informado.");
		if (idAnexo == null) 
			throw new BusinessException("Anexo do modelo não informado.");
		
		DemandaObjetivoModeloAnexo modelo = new DemandaObjetivoModeloAnexo();
		modelo.getId().setIdObjetivo(idObjetivo);
		modelo.getId().setIdAnexo(idAnexo);
		modelo.setIdEmpresa(idEmpresa);
		// New templates are appended after the objective's existing ones.
		modelo.setOrdem(demandaObjetivoModeloAnexoDAO.getNextOrdem(idObjetivo));
		modelo.setDatHorCadastro(LocalDateTime.now());
		modelo.setIdUsuarioIns(idUsuario);
		return demandaObjetivoModeloAnexoDAO.save(modelo);
	}
	
	@Override
	@Transactional
	public void removeModeloObjetivo(Integer idEmpresa, Integer idObjetivo, Integer idAnexo) throws BusinessException {
		if (idObjetivo != null && idAnexo != null) {
			// The link row is removed before the GED attachment it points to.
			demandaObjetivoModeloAnexoDAO.deleteByObjetivoAndAnexo(idObjetivo, idAnexo);
			gedService.removeAnexo(idEmpresa, idAnexo);
		} else {
			throw new BusinessException("Modelo para exclusão não informado.");
		}
	}
	
	@Override
	@Transactional
	public DemandaHistorico createHistorico(Integer idEmpresa, Integer idDemanda, String descricao, String login, MultipartFile file, String tipoAnexo) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idDemanda == null) {
			throw new BusinessException("Identificador da demanda não informado.");
		}
		if (descricao == null || descricao.isEmpty()) {
			throw new BusinessException("Descrição do comentário não informada.");
		}
		if (login == null || login.isEmpty()) {
			throw new BusinessException("Usuário da demanda não informado");
		}
		
		PublicUser user = segurancaService.getUsuarioByLogin(login);
		if (user == null) { throw new BusinessException("Usuário da demanda não encontrado"); }
		if (!segurancaService.validaUsuario(user.getId())) {
			// A user that fails validation gets no history and no exception, only null.
			return null;
		}
		
		Demanda demanda = this.getDemandaById(idDemanda, idEmpresa, null);
		if (demanda == null) {
			throw new BusinessException("Demanda não encontrada para o identificador informado.");
		}
		if (!demanda.isAberta()) {
			throw new BusinessException("Demanda não está em aberto para permitir novos comentários.");
		}
		
		DemandaHistorico historico = new DemandaHistorico();
		historico.getId().setIdEmpresa(idEmpresa);
		historico.getId().setIdDemanda(idDemanda);
		// The comment is attached to the demand's current version.
		historico.getId().setVersao(demanda.getId().getVersao());
		historico.setDatHorHistorico(LocalDateTime.now());
		historico.setDescricao(descricao);
		// The description is HTML-escaped before wrapping, so "a<b" is stored as "<p>a&lt;b</p>".
		historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(descricao) + "</p>");
		historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
		historico.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
		historico.setIdUsuarioHistorico(user.getId());
		historico.setIdUsuarioIns(user.getId());
		
		DemandaHistorico saved = null;
		
		if (file != null) {
			if (tipoAnexo == null || tipoAnexo.trim().isEmpty()) {
				throw new BusinessException("Tipo de Anexo não informado");
			} else {
				// The code must equal a TipoAnexoDemanda code exactly; case and surrounding spaces
				// are not normalised.
				Boolean found = false;
				for (TipoAnexoDemanda tipoBase : TipoAnexoDemanda.values()) {
					if (tipoBase.getCode().equals(tipoAnexo)) {
						found = true;
						break;
					}
				}
				if (!found) {
					throw new BusinessException("Tipo de anexo é inválido, deve ser 'Projeto/Orçamento: Básico, Funcional ou Executivo; Ofício/Foto/Outros'.");
				}
			}
			historico.setTipoAnexo(tipoAnexo);
			
			logger.debug("Files Uploaded, proceeding to Persist/JCR Storage...");
			saved = this.saveAnexoHistorico(historico.getId().getIdEmpresa(), historico, demanda.getNroProtocolo(), demanda.getIdUsuarioDemanda(), file);
			// The attachment path returns here, so no external mail is generated for it.
			return saved;
		} else {
			// A new DemandaHistorico has no sequence here, so the next one is taken from the DAO
			// for this company and demand.
			if (historico.getId().getSequencia() == null) {
				historico.getId().setSequencia(demandaHistoricoDAO.getNextSeq(idEmpresa, idDemanda));
			}
			saved = demandaHistoricoDAO.save(historico, user.getId());
		}
		
		this.generateMailExterno(demanda, null, null, false);
		
		return saved;
	}

	
	@Override
	@Transactional
	public Boolean createHistorico(Integer idEmpresa, Integer idDemanda, String descricao, String login, MultipartFile[] files, List<Integer> sequenciasArquivo) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idDemanda == null) {
			throw new BusinessException("Identificador da demanda não informado.");
		}
		if (descricao == null || descricao.isEmpty()) {
			throw new BusinessException("Descrição do comentário não informada.");
		}
		if (login == null || login.isEmpty()) {
			throw new BusinessException("Usuário da demanda não informado");
		}
		
		PublicUser user = segurancaService.getUsuarioByLogin(login);
		if (user == null) { throw new BusinessException("Usuário da demanda não encontrado"); }
		if (!segurancaService.validaUsuario(user.getId())) {
			// A user that fails validation gets null rather than false, so callers must handle a
			// null Boolean.
			return null;
		}
		
		Demanda demanda = this.getDemandaById(idDemanda, idEmpresa, null);
		if (demanda == null) {
			throw new BusinessException("Demanda não encontrada para o identificador informado.");
		}
		if (!demanda.isAberta()) {
			throw new BusinessException("Demanda não está em aberto para permitir novos comentários.");
		}
		
		// Caso esteja usando files.
		ArrayList<DemandaTipoArquivo> tiposArquivosLst = new ArrayList<DemandaTipoArquivo>();
		Usuario usuarioCompleto = segurancaService.getUsuarioById(user.getId());
		if (files != null && files.length > 0) {
			// Only users of the public or private demand-access types are blocked, and only for
			// faixa de domínio demands whose status has permitirComentario equal to 0; other users
			// may still upload.
			if (TipoDemanda.FAIXA_DOMINIO.getCode().equals(demanda.getGrupo())
					&& demanda.getStatusInfo() != null
					&& Integer.valueOf(0).equals(demanda.getStatusInfo().getPermitirComentario())
					&& usuarioCompleto != null 
					&& (
							TipoUsuario.ACESSO_DEMANDA_PRIVADA.getCode().equals(usuarioCompleto.getTipo())
							|| TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode().equals(usuarioCompleto.getTipo())
							)
					) 
			{
				throw new BusinessException("Não é possível enviar documentos enquanto a demanda aguarda análise da concessionária.");
			}
			if (sequenciasArquivo == null || sequenciasArquivo.isEmpty()) {
				throw new BusinessException("É necessário informar os tipos de arquivos enviados.");
			} else {
				// Types pair with files by position: sequenciasArquivo[i] gives the type of
				// files[i], and the loop below consumes tiposArquivosLst in the same order.
				if (sequenciasArquivo.size() != files.length) {
					throw new BusinessException("Sequências de arquivo (Tipos) não informados no(s) arquivo(s) anexado(s).");
				}
				List<DemandaTipoArquivo> tiposArquivosDB = demandaTipoArquivoDAO.findAllByTipo(demanda.getIdTipo());
				DemandaTipoArquivo found = null;
				// A sequence may repeat, so several files can share one type; each must exist
				// among the types of the demand's idTipo.
				for (Integer seqArquivo : sequenciasArquivo) {
					found = null;
					for (DemandaTipoArquivo tipoBase : tiposArquivosDB) {
						if (tipoBase.getId().getSequencia().equals(seqArquivo)) {
							found = tipoBase;
							break;
						}
					}
					if (found == null) {
						throw new BusinessException("Tipo de demanda não encontrado. Sequência (" + seqArquivo + ").");
					} else {
						tiposArquivosLst.add(found);
					}
				}
			}
		}
		
		LocalDateTime sysDate = LocalDateTime.now();
		// A demand with no current version starts at 0, so its first upload creates version 1.
		Integer versao = demanda.getVersaoAtual();
		if (versao == null) {
			versao = Integer.valueOf(0);
		}
		
		if (files != null && files.length > 0) {
			logger.debug("Files Uploaded, proceeding to Persist/JCR Storage...");
			int idx = 0;
			if (versao != null) {
				logger.debug("Gerando nova versão da Demanda, novo pacote de dados...");
				Demanda demandaNew = null;
				Integer statusPadrao = null;
				try {
					versao++;
					demandaNew = (Demanda)BeanUtils.cloneBean(demanda);
					demandaNew.getId().setVersao(versao);
					demandaNew.setVersaoAtual(versao);
					// The pending status is applied to both the new version and the in-memory
					// demanda; a missing configuration throws here and is not caught by the
					// reflection catch below.
					statusPadrao = (Integer)coreService.getRefValueByName(demanda.getId().getIdEmpresa(), TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
					if (statusPadrao == null) {
						throw new BusinessException("Status padrão não configurado em Demandas/Faixa domínio.");
					}
					demandaNew.setStatus(statusPadrao);
					demanda.setStatus(statusPadrao);
					
					// Flushed so the new version row is written before the history rows that carry
					// that version number.
					demandaDAO.saveAndFlush(demandaNew);
				} catch (NoSuchMethodException | InvocationTargetException | InstantiationException
						| IllegalAccessException nsmExc) {
					logger.error("Erro cloned", nsmExc.getMessage());
					throw new BusinessException("Não foi possível atualizar a versão atual da Demanda.");
				}
			}
			
			for (MultipartFile file : files) {
				// Verificar extensao x tipo
				DemandaTipoArquivo tipoArquivo = tiposArquivosLst.get(idx++);
				String extensao = FilenameUtils.getExtension(file.getOriginalFilename());
				// The expected extension is used as a regular expression via String.matches, so a
				// stored value such as "pdf|dwg" accepts either, and the whole lower-cased
				// extension must match.
				if (extensao != null && !extensao.toLowerCase().matches(tipoArquivo.getExtensao().trim().toLowerCase())) {
					throw new BusinessException(String.format("Arquivo ('%s'), tipo de extensão enviada ('%s'), diferente da esperada ('%s') ", file.getOriginalFilename(), extensao, tipoArquivo.getExtensao()));
				}
				
				// Verificar tamanho.
				if (tipoArquivo.getTamanhoMaximoUpload() != null) {
					// Size is converted to megabytes before comparing with the limit; for example
					// 5,242,880 bytes gives 5.0.
					Double tamanhoArquivo = ((double)file.getSize() / 1024.0 / 1024.0);
					if (tamanhoArquivo > tipoArquivo.getTamanhoMaximoUpload()) {
						throw new BusinessException(String.format("Arquivo '%s' está num tamanho superior ao esperado (%d).", file.getOriginalFilename(), tipoArquivo.getTamanhoMaximoUpload()));
					}
				}
				
				DemandaHistorico historico = new DemandaHistorico();
				historico.getId().setIdEmpresa(idEmpresa);
				historico.getId().setIdDemanda(idDemanda);
				historico.getId().setVersao(versao);
				historico.setDatHorHistorico(sysDate);
				historico.setDescricao(descricao);
				historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(descricao) + "</p>");
				historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
				historico.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
				historico.setIdUsuarioHistorico(user.getId());
				historico.setIdUsuarioIns(user.getId());
				// Every uploaded file in this variant is recorded with attachment type "FX",
				// unlike the single-file variant, which validates the caller's type.
				historico.setTipoAnexo("FX");
				
				saveAnexoHistorico(historico.getId().getIdEmpresa(), historico, demanda.getNroProtocolo(), demanda.getIdUsuarioDemanda(), file);
			}
			
			// Atualizar versao atual da demanda
			demandaDAO.updateVersaoAtual(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), versao, versao);
		} else {
			DemandaHistorico historico = new DemandaHistorico();
			historico.getId().setIdEmpresa(idEmpresa);
			historico.getId().setIdDemanda(idDemanda);
			historico.getId().setVersao(versao);
			historico.setDatHorHistorico(sysDate);
			historico.setDescricao(descricao);
			historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(descricao) + "</p>");
			historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
			historico.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
			historico.setIdUsuarioHistorico(user.getId());
			historico.setIdUsuarioIns(user.getId());
			
			if(historico.getId().getSequencia() == null) {
				historico.getId().setSequencia(demandaHistoricoDAO.getNextSeq(idEmpresa, idDemanda));
			}
			demandaHistoricoDAO.save(historico, user.getId());
		}
		
		final boolean novaVersaoCriada = (files != null && files.length > 0);
		if (novaVersaoCriada) {
			// The in-memory demanda is moved to the new version so the mail built below refers to
			// it.
			demanda.getId().setVersao(versao);
			demanda.setVersaoAtual(versao);
		}
		
		if (novaVersaoCriada) {
			try {
				if (TipoDemanda.FAIXA_DOMINIO.getCode().equals(demanda.getGrupo()))
					this.generateMailRevisaoFxd(demanda);
				else
					this.generateMailExterno(demanda, "Nova versão/revisão da demanda", null, false);
			}
			catch (BusinessException exc) {
				// Mail failures after a new version are caught so the stored history and files are
				// kept, unless this helper rethrows the exception first.
				EmailNaoFatal.relancarSeRollbackOnly(exc);
				logger.error("Falha ao gerar e-mail do histórico (o histórico e os arquivos foram mantidos): " + "idEmpresa={}, idDemanda={}",
						demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), exc);
			}
		} else {
			this.generateMailExterno(demanda, null, null, false);
		}
		return true;
	}
	
}
