package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaControleTerceiro;
import br.com.galmetec.gesconsys.beans.demanda.DemandaLog;
import br.com.galmetec.gesconsys.beans.demanda.FaleConosco;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaControleTerceiroDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaLogDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import br.com.galmetec.gesconsys.utils.io.EmailNaoFatal;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {

	private static Logger logger = LoggerFactory.getLogger(DemandaServiceImpl.class);
	
	@Autowired private CadastroService cadastroService;
	@Autowired private CoreService coreService;
	@Autowired private SegurancaService segurancaService;
	@Autowired private GedService gedService;
	@Autowired private DemandaDAO demandaDAO;
	@Autowired private DemandaHistoricoDAO demandaHistoricoDAO;
	@Autowired private DemandaAnexoDAO demandaAnexoDAO;
	@Autowired private DemandaControleTerceiroDAO demandaControleTerceiroDAO;
	@Autowired private DemandaLogDAO demandaLogDAO;

	/**
	 * Renders the fale-conosco template and stores the e-mail through coreService. Requires
	 * idUsuario and the URL_WEBAPP_CONTEXT reference value; either missing throws
	 * BusinessException. Returns true whenever it completes.
	 */
	public Boolean generateMailFaleConosco(FaleConosco faleConosco, Integer idAreaResponsavel, Integer idUsuario, String evento, Map<String, Object> params) throws BusinessException {
		if(idUsuario == null) {
			throw new BusinessException("Usuário responsável pela ação do email não informado.");
		}
		
		String webAppCtx = (String)coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if(webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}
		
		// The company id from faleConosco is used for the creator and the "D" recipient lookup;
		// empresa.getId() is used for the template, the e-mail key and the area CC entries.
		Integer idEmpresa = faleConosco.getIdEmpresa();
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		// The city is resolved only when an id is present, so the template receives the full
		// object or no city at all.
		if(faleConosco.getIdCidade() != null) {
			Cidade cidade = cadastroService.getCidadeById(faleConosco.getIdCidade());
			faleConosco.setCidade(cidade);
		}
		
		Map<String, Object> tplData = new HashMap<>();
		tplData.put("evento", evento);
		tplData.put("empresa", empresa);
		tplData.put("faleConosco", faleConosco);
		
		Usuario usuario = segurancaService.getUsuarioById(idUsuario);
		tplData.put("usuario", usuario);
		tplData.put("sysDate", new Date(System.currentTimeMillis()));
		
		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/demandas/faleConoscoEdit.faces");
		outLink.append("&id=")
		   .append(faleConosco.getId());
		
		// The page path and id are encoded together and travel as the single fwId parameter,
		// giving webAppCtx + "/forwardUrl?fwId=" + encoded path.
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		
		outLink = new StringBuilder();
		outLink.append(webAppCtx);
		outLink.append("/forwardUrl?fwId=")
		   .append(encodedURL);
		
		tplData.put("externalLink", outLink.toString());
		
		// Caller params are copied last, so a key such as "evento" or "usuario" in params replaces
		// the value set above.
		if(params != null && params.size() > 0) {
			for(String key : params.keySet()) {				
				tplData.put(key, params.get(key));
			}
		}

		String emailContent = coreService.processTemplate(empresa.getId(), "faleConosco.tpl", tplData);
		Usuario userDmd = null;
		Usuario responsavelArea = null;
		
		userDmd = segurancaService.getUsuarioById(faleConosco.getIdUsuarioIns());			
		StringBuilder rcpTo = new StringBuilder();
		
		if(userDmd != null) { rcpTo.append(userDmd.getEmail()); }			
		if(responsavelArea != null) { 
			if(rcpTo.length() > 0) rcpTo.append(",");
			rcpTo.append(responsavelArea.getEmail());
		}
		
		//Transformar o Email em destinatários (TO) para o módulo de Email Central
		Email email = new Email();
		email.getId().setIdEmpresa(empresa.getId());
		email.setAssunto(evento);
		email.setOrigem(TipoModulo.DEMANDAS.getSigla());
		
		List<EmailDestinatario> destinatarios = new ArrayList<>();
		List<Integer> destCache = new ArrayList<>();
		// The creator is always the first recipient and the only TO. The id goes into destCache so
		// the area loop does not add it again.
		EmailDestinatario destCriador = new EmailDestinatario(idEmpresa, faleConosco.getIdUsuarioIns(), TipoDestinatario.EMAIL_TO);
		destinatarios.add(destCriador);
		destCache.add(faleConosco.getIdUsuarioIns());
		// Area members become CC, skipping ids already in destCache. Example: creator 7 and area
		// users [7, 9, 9] give TO 7 and a single CC 9.
		List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(idAreaResponsavel);
		if(usuariosArea != null) {
			for(UsuarioArea usu : usuariosArea) {
				if(!destCache.contains(usu.getId().getIdUsuario())) {
					destinatarios.add(new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
					destCache.add(usu.getId().getIdUsuario());					
				}
			}
		}
		// Every user registered with "D" for the company is added as CC, together with the Usuario
		// object.
		List<UsuarioEmailEmpresa> usuariosEmail = cadastroService.findUsuariosEmailByEmpresa(idEmpresa, "D");
		for(UsuarioEmailEmpresa userEmpresa : usuariosEmail) {
			EmailDestinatario destinatario = new EmailDestinatario(userEmpresa.getId().getIdEmpresa(), userEmpresa.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC);
			destinatario.setUsuarioDestino(userEmpresa.getUsuario());
			destinatarios.add(destinatario);
			
			destCache.add(userEmpresa.getId().getIdUsuario());
		}
		// The creator entry guarantees the list is never empty here.
		if(destinatarios.size() > 0) {
			email.setDestinatarios(destinatarios);
		}
		coreService.saveEmail(email, emailContent);
		
		return true;
	}
	
	@Override
	@Transactional
	public String saveAnexo(Integer idEmpresa, Integer idDemanda, String tipoAnexo, String usuario, UploadedFileInfo fileInfo) throws BusinessException {
		// Recebe a empresa da demanda e o login do usuário que adiciona o anexo, e não os dados da sessão.
		
		if(idEmpresa == null) { throw new BusinessException("Identificador da empresa não informado."); }
		if(idDemanda == null) { throw new BusinessException("Identificador da demanda não informado."); }
		if(usuario == null || usuario.isEmpty()) { throw new BusinessException("Usuário da demanda não informado"); }
		if(tipoAnexo == null || tipoAnexo.isEmpty()) { throw new BusinessException("Tipo do anexo não foi informado"); }
		
		PublicUser user = segurancaService.getUsuarioByLogin(usuario);
		if(user == null) { throw new BusinessException("Usuário da demanda não foi encontrado"); }
		// An invalid user gets null, not an exception, so callers must treat null as a refusal.
		if(!segurancaService.validaUsuario(user.getId())) { return null; }
		
		Demanda demanda = getDemandaById(idDemanda, idEmpresa, null);
		if(demanda == null) { 
			throw new BusinessException("Demanda não foi encontrada para o identificador informado.");
		}
		if(!demanda.isAberta()) {
			throw new BusinessException("Demanda não está em aberto para permitir esta ação.");
		}
		// "ANX" may repeat; any other type is allowed at most once per demanda.
		if(!tipoAnexo.equals("ANX")) {
			List<DemandaAnexo> anexosDB = demandaAnexoDAO.findByDemanda(idEmpresa, idDemanda);
			boolean found = false;
			for(DemandaAnexo anexo : anexosDB) {
				if(anexo.getTipoAnexo().equals(tipoAnexo)) {
					found = true;
					break;
				}
			}
			
			if(found) {
				throw new BusinessException("Tipo de anexo já existente nesta demanda. Ref: (" + tipoAnexo + ").");
			}
		}
		
		// The file is stored in GED first, because its generated id is needed for the link row
		// below.
		Anexo anexoBase = gedService.createAnexo(idEmpresa, TipoModulo.DEMANDAS.getSigla()
											   , "Comprovantes", null
											   , "FaixaDominio\\Comprovantes", null
											   , demanda.getIdAreaEmpresa()
											   , fileInfo
											   , user.getId()
											   , LocalDateTime.now()
											   , null, null);
		
		DemandaAnexo demandaAnexo = new DemandaAnexo();
		demandaAnexo.getId().setIdEmpresa(idEmpresa);
		demandaAnexo.getId().setIdDemanda(idDemanda);
		// The attachment is bound to the version that was loaded, together with a sequence that is
		// next per empresa and demanda.
		demandaAnexo.getId().setVersao(demanda.getId().getVersao());
		demandaAnexo.getId().setSequencia(demandaAnexoDAO.getNextId(idEmpresa, idDemanda));
		demandaAnexo.setTipoAnexo(tipoAnexo);
		demandaAnexo.setIdAnexo(anexoBase.getId().getIdAnexo());
		demandaAnexo.setAnexo(anexoBase);
		demandaAnexoDAO.save(demandaAnexo, user.getId());

		String descricaoLog = "Anexo adicionado";
		String complementoLog = "Arquivo: " + fileInfo.getFileName();
		// The log wording follows the type prefix: CP means comprovante, NF means nota fiscal, and
		// anything else is a generic attachment.
		if(tipoAnexo.startsWith("CP")) {
			descricaoLog = "Comprovante adicionado";
			complementoLog = "Comprovante: " + fileInfo.getFileName();
		} else if(tipoAnexo.startsWith("NF")) {
			descricaoLog = "Nota fiscal adicionada";
			complementoLog = "Nota fiscal: " + fileInfo.getFileName();
		}
		createLog(idEmpresa, idDemanda, descricaoLog, complementoLog, user.getId());
		
		// Gera e-mail interno sobre o anexo adicionado
		try {
			generateMailInterno(demanda, user.getId(), "Inclusão de Comprovante financeiro", null);
		} catch(BusinessException exc) {
			// Falha de e-mail não desfaz o anexo: relança apenas se a transação já foi marcada para rollback
			EmailNaoFatal.relancarSeRollbackOnly(exc);
			logger.error("Falha ao gerar e-mail interno do anexo (o anexo foi mantido): idEmpresa={}, idDemanda={}", idEmpresa, idDemanda, exc);
		}
		
		// The caller receives the GED attachment's uuid, not the link sequence.
		return anexoBase.getUuid();
	}
	
	@Override
	public List<DemandaAnexo> findAnexos(Integer idEmpresa, Integer idDemanda) {
		if(idEmpresa == null) { throw new BusinessException("Identificador da empresa não informado."); }
		if(idDemanda == null) { throw new BusinessException("Identificador da demanda não informado."); }
		
		return demandaAnexoDAO.findByDemanda(idEmpresa, idDemanda);
	}
	
	/**
	 * Removes the link row and logs the removal, then removes the GED file. Returns true and
	 * writes the audit entry only when GED removal succeeds. On false, the row deletion and the
	 * log still stay in the transaction.
	 */
	@Override
	@Transactional
	public Boolean deleteAnexo(Integer idEmpresa, Integer idDemanda, Integer seqAnexo, Integer idUsuario, String ipExterno) throws BusinessException {
		DemandaAnexo arquivo = demandaAnexoDAO.getById(idEmpresa, idDemanda, seqAnexo);
		if(arquivo == null) {
			throw new BusinessException("O anexo informado não foi encontrado.");
		}
		
		try {
			demandaAnexoDAO.delete(arquivo);
			
			String descricaoLog = "Anexo removido";
			String complementoLog = "Arquivo: " + arquivo.getAnexo().getNome();
			if(arquivo.getTipoAnexo().startsWith("CP")) {
				descricaoLog = "Comprovante removido";
				complementoLog = "Comprovante: " + arquivo.getAnexo().getNome();
			} else if(arquivo.getTipoAnexo().startsWith("NF")) {
				descricaoLog = "Nota fiscal removida";
				complementoLog = "Nota fiscal: " + arquivo.getAnexo().getNome();
			}
			createLog(idEmpresa, idDemanda, descricaoLog, complementoLog, idUsuario);
			
			boolean ok = gedService.removeAnexo(idEmpresa, arquivo.getIdAnexo());
			if(ok) {
				segurancaService.registraAuditoria(idEmpresa, "Remover Arquivo ('"
								+ arquivo.getAnexo().getNome() + "'), Demanda: " + idDemanda
								, idUsuario, TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(), ipExterno);
				 
				return true;
			}
		} catch (DataAccessException daoExc) {
			 // Database errors are rethrown as BusinessException with the original message.
			 throw new BusinessException(daoExc.getMessage());			 
		}
		
		return false;
	}
	
	@Override
	public List<DemandaAnexo> findAnexosByTipo(List<Integer> empresas, List<String> tiposAnexo) {
		return demandaAnexoDAO.findAllByTipo(empresas, tiposAnexo);
	}
	
	@Override
	public List<DemandaControleTerceiro> findControlesTerceiros(Integer idEmpresa, Integer idDemanda) {
		if(idEmpresa == null) { throw new BusinessException("Identificador da empresa não informado."); }
		
		return demandaControleTerceiroDAO.findAllByDemanda(idEmpresa, idDemanda);
	}
	
	/**
	 * Sends files to a third party. A missing sequence comes from the history sequence, and a
	 * missing version becomes the demanda's last version. Every call resets the send time and sets
	 * status "P".
	 */
	@Override
	@Transactional
	public DemandaControleTerceiro envioControleTerceiro(DemandaControleTerceiro controle, Integer idUsuario) throws BusinessException {
		if(controle.getId().getSequencia() == null) {
			controle.getId().setSequencia(demandaHistoricoDAO.getNextSeq(controle.getId().getIdEmpresa(), controle.getId().getIdDemanda()));
		}
		
		Integer idEmpresa = controle.getId().getIdEmpresa();
		Integer idDemanda = controle.getId().getIdDemanda();
		
		if(controle.getId().getVersao() == null) {
			Integer versaoAtual = demandaDAO.getLastVersao(idEmpresa, idDemanda);			
			controle.getId().setVersao(versaoAtual);
		}
		controle.setDatHorEnvio(LocalDateTime.now());
		controle.setStatus("P");
		DemandaControleTerceiro obj = demandaControleTerceiroDAO.save(controle, idUsuario);
		
		createLog(idEmpresa, idDemanda, "Envio arquivo(s) para terceiro.", null, idUsuario);
		return obj;
	}
	
	@Override
	@Transactional
	public DemandaControleTerceiro envioAprovacaoControleTerceiro(DemandaControleTerceiro controle, Integer idUsuario) throws BusinessException {
		// "E" marks delivery for approval. Approval later sets "A" and rejection sets "R".
		controle.setStatus("E");
		controle.setDatHorEntrega(LocalDateTime.now());
		
		Integer idEmpresa = controle.getId().getIdEmpresa();
		Integer idDemanda = controle.getId().getIdDemanda();
		DemandaControleTerceiro obj = demandaControleTerceiroDAO.save(controle, idUsuario);
		
		createLog(idEmpresa, idDemanda, "Terceiros: envio arquivo(s) para aprovação.", null, idUsuario);
		return obj;
	}
	
	@Override
	@Transactional
	public void saveControleTerceiro(DemandaControleTerceiro controle) throws BusinessException {
		demandaControleTerceiroDAO.save(controle);
	}
	
	@Override
	@Transactional
	public Demanda saveDemandaRevisao(Integer idEmpresa, Integer idDemanda, Integer idUsuario) throws BusinessException {
		// Cria nova versão da demanda e retorna o objeto da nova revisão
		
		Integer maxVersao = demandaDAO.getMaxVersao(idEmpresa, idDemanda);
		// Example: maxVersao 3 gives version 4. No versions at all gives 0.
		int newVersion = maxVersao != null ? maxVersao + 1 : 0;
		
		Demanda demanda = demandaDAO.getById(idDemanda, idEmpresa, maxVersao);
		if(demanda == null) {
			throw new BusinessException("Demanda não foi encontrada para permitir esta ação.");			
		}
		
		// A nova versão já é a versão atual
		if(demanda.getVersaoAtual() != null && demanda.getVersaoAtual().equals(newVersion)) {
			// Null means nothing was created, so callers must handle it.
			return null;
		}
		
		Demanda demandaNew = null;
		
		try {
			demandaNew = (Demanda)BeanUtils.cloneBean(demanda);
			demandaNew.getId().setVersao(newVersion);
			demandaNew.setVersaoAtual(newVersion);
			
			Integer statusPadrao = (Integer)coreService.getRefValueByName(demanda.getId().getIdEmpresa(), TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
			if(statusPadrao == null) {
				throw new BusinessException("Status padrão não configurado em Demandas/Faixa domínio.");
			}
			
			demandaNew.setStatus(statusPadrao);
			demandaDAO.saveAndFlush(demandaNew);
			
		} catch (Exception nsmExc) {
			logger.error("Erro cloned", nsmExc.getMessage());
			throw new BusinessException("Não foi possível atualizar a versão atual da Demanda.");
		}
		
		// Marca a nova versão como versão atual da demanda
		demandaDAO.updateVersaoAtual(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda(), newVersion, newVersion);
		
		createLog(idEmpresa, idDemanda, "Nova Revisão criada (" + newVersion + ").", null, idUsuario);
		
		// Faixa-domínio demandas get their own revision e-mail. All others get the generic
		// external one.
		if(TipoDemanda.FAIXA_DOMINIO.getCode().equals(demandaNew.getGrupo())) {
			generateMailRevisaoFxd(demandaNew);
		} else {
			generateMailExterno(demandaNew, "Nova versão/revisão da demanda", null, false);
		}
		
		return demandaNew;
	}
	
	
	@Override
	@Transactional
	public void deleteDemandaVersao(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idUsuario) throws BusinessException {
		// The version is deleted first, so getMaxVersao sees only the remaining versions.
		demandaDAO.deleteVersao(idEmpresa, idDemanda, versao);
		// Pega a versão atual (maxima versão)
		Integer maxVersion = demandaDAO.getMaxVersao(idEmpresa, idDemanda);
		// Marca mais recente como válida (versão atual)
		demandaDAO.updateVersaoAtual(idEmpresa, idDemanda, versao, maxVersion);
		
		createLog(idEmpresa, idDemanda, "Revisão excluída da demanda", "Versão: " + versao, idUsuario);
	}
	
	
	@Override
	@Transactional
	public Boolean createLog(Integer idEmpresa, Integer idDemanda, String descricao, String descricaoComplementar, Integer idUsuario) throws BusinessException {
		// Only idDemanda is checked; idEmpresa and idUsuario are passed through as given.
		if(idDemanda == null) { throw new BusinessException("Demanda não informada."); }
		
		logger.debug("Criando histórico da demanda, ID={}, Emp={}, Descrição={}", idDemanda, idEmpresa, descricao);
		
		DemandaLog hist = new DemandaLog();
		hist.getId().setIdEmpresa(idEmpresa);
		hist.getId().setIdDemanda(idDemanda);
		hist.getId().setSequencia(demandaLogDAO.getNextHistorico(idDemanda, idEmpresa));
		hist.setDatHorHistorico(LocalDateTime.now());
		hist.setIdUsuario(idUsuario);
		
		Usuario usr = segurancaService.getUsuarioById(idUsuario);
		hist.setUsuario(usr);
		
		// The description is cut to 150 characters, so a 200-character text keeps its first 150.
		// The complementary text is stored only when there is no description and is dropped
		// otherwise.
		if(descricao != null && !descricao.isEmpty()) {
			if(descricao.length() > 150) {
				hist.setDescricaoHistorico(descricao.substring(0, 150));
			} else {
				hist.setDescricaoHistorico(descricao);
			}
		} else if(descricaoComplementar != null && !descricaoComplementar.isEmpty()) {
			hist.setDescricaoComplementar(descricaoComplementar);
		} else {
			logger.warn("Tentativa de criar log sem descrição nem descrição complementar");
			// With neither text present, nothing is saved and false is returned.
			return false;
		}

		// True when the DAO returns the saved entity.
		Boolean result = demandaLogDAO.save(hist) != null ? true : false;
		logger.debug("Log criado com sucesso: {}", result);
		
		return result;
	}
	
	
	@Override
	public List<DemandaLog> findLogs(Integer idEmpresa, Integer idDemanda) {
		return demandaLogDAO.findByDemanda(idEmpresa, idDemanda);
	}
	
	@Override
	@Transactional
	public void aprovarControleTerceiro(DemandaControleTerceiro demandaTerceiro, Integer idUsuario) throws BusinessException {
		Integer idEmpresa = demandaTerceiro.getId().getIdEmpresa();
		Integer idDemanda = demandaTerceiro.getId().getIdDemanda();
		
		demandaTerceiro.setDatHorAprovacaoReprovacao(LocalDateTime.now());
		demandaTerceiro.setStatus("A");
		demandaTerceiro.setIdUsuarioAprovacaoReprovacao(idUsuario);
		demandaControleTerceiroDAO.save(demandaTerceiro);
		
		createLog(idEmpresa, idDemanda, String.format("Processo terceiro (ID %d) aprovado.", demandaTerceiro.getId().getSequencia()), null, idUsuario);
	}
	
	@Override
	@Transactional
	public void reprovarControleTerceiro(DemandaControleTerceiro demandaTerceiro, Integer idUsuario) throws BusinessException {
		Integer idEmpresa = demandaTerceiro.getId().getIdEmpresa();
		Integer idDemanda = demandaTerceiro.getId().getIdDemanda();
		
		demandaTerceiro.setDatHorAprovacaoReprovacao(LocalDateTime.now());
		demandaTerceiro.setStatus("R");
		demandaTerceiro.setIdUsuarioAprovacaoReprovacao(idUsuario);
		demandaControleTerceiroDAO.save(demandaTerceiro);
		
		createLog(idEmpresa, idDemanda, String.format("Processo terceiro (ID %d) reprovado.", demandaTerceiro.getId().getSequencia()), null, idUsuario);

	}
	
	/**
	 * Immutable lookup from period code 0–3 to its label; any other code has no entry.
	 */
	private static final Map<Integer, String> TIPO_PRAZO_DESC = Map.of(0, "Dias", 1, "Semanas", 2, "Meses", 3, "Anos");
	
	@Autowired
	private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;
}
