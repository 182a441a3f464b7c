package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import java.io.File;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only transactions by default; generateMail declares its own writable transaction.
 */
@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);
	
	@Autowired private CoreService coreService;
	@Autowired private CadastroService cadastroService;
	@Autowired private SegurancaService segurancaService;
	
	@Autowired private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;
	
	/**
	 * Returns true on every path, including when no e-mail is produced, so callers cannot use the
	 * result to tell whether anything was queued; only exceptions signal failure. tipoEvento and
	 * assunto must be non-null, since both are dereferenced without checks.
	 */
	@Override
	@Transactional
	public Boolean generateMail(Correspondencia correspondencia, List<Integer> usuariosEnvio, Integer idUsuario, String assunto, Map<String, Object> params, Boolean useCache, String tipoEvento) {
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
		// newCorresp (never updated yet) is distinct from isNova(). The first decides the
		// ANDAMENTO shortcuts, the second decides the "NOVA" key check.
		boolean newCorresp = correspondencia.getDatHorAlteracao() == null;
		TipoStatusCorrespondencia statusAtual = TipoStatusCorrespondencia.fromCode(correspondencia.getStatus());
		String statusSigla = statusAtual.getSigla().toLowerCase();
		// A null useCache counts as "no cache" here but as "use cache" at the later lookups. Only
		// approve or reject events without cache switch the sigla, and with it both the key suffix
		// and the template, to "aprovacao".
		if((useCache == null || !useCache) && 
					// Não pode ser chamado pela edição da correspondência
					(tipoEvento.toUpperCase().contains("APROVAR_") || 
					 tipoEvento.toUpperCase().contains("APROVADOR") ||
					 tipoEvento.toUpperCase().contains("REPROVAR_") ||
					 tipoEvento.toUpperCase().contains("REPROVADOR"))) {
			// Chamada de Aprovar ou Reprovar
			statusSigla = "aprovacao";
		}
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		// Chave de acesso a ser montada, para verificar duplicidade
		StringBuilder chave = new StringBuilder();
		// The key starts as "idEmpresa:idCorresp:" and the upper-cased status sigla is appended
		// later. For example, company 7, correspondence 42 and sigla "nova" give "7:42:NOVA". That
		// is the exact key probed below for new correspondences.
		chave.append(empresa.getId()).append(":");
		chave.append(idCorresp).append(":");

		Optional<Email> emailDb = Optional.empty();
		if(correspondencia.isNova()) {
			// Para correspondências novas devemos verificar se já não foi enviado o email na criação
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString() + "NOVA", null);
			if(emailDb.isEmpty()) {
				// Não foi encontrado registro de e-mail marcada como "nova" no banco,
				// somando isso com o fato de que a correspondência está aguardando aprovação,
				// podemos tranquilamente afirmar que a mesma é nova
				statusSigla = "nova";
			}
		}
		// Chave de acesso complementa com o SIGLA da correspondência
		chave.append(statusSigla.toUpperCase());
		
		logger.debug("Generate Mail emp={}, tipoEvento={}, assunto={}, useCache={}, idUsuario={}, statusAtual={}", 
				idEmpresa, tipoEvento, assunto, useCache, idUsuario, statusAtual);
		String webAppCtx = (String)coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		
		if(webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}
		// This changes the caller's entity, not a copy.
		if(correspondencia.getTipoProtocolo() == null) {
			correspondencia.setTipoProtocolo(1);
		}
		
		Map<String, Object> tplData = new HashMap<>();
		tplData.put("evento", assunto);
		tplData.put("empresa", empresa);
		tplData.put("correspondencia", correspondencia);
		
		List<CorrespondenciaRevisao> revisoes = findRevisoes(empresa.getId(), idCorresp);
		if(revisoes != null && !revisoes.isEmpty()) {
			tplData.put("revisoes", revisoes);
		}

		if(idUsuario != null) {
			tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
		}
		tplData.put("sysDate", new Date(System.currentTimeMillis()));
		
		if(correspondencia.getIdAreaResposta()  != null) {
			EmpresaArea area = cadastroService.getAreaById(correspondencia.getIdAreaResposta());
			tplData.put("areaResposta", area);
			if(area.getIdResponsavel() != null) {
				Usuario respArea = segurancaService.getUsuarioById(area.getIdResponsavel());
				tplData.put("gestorAreaResposta", respArea);
			}
		}

		// The edit page path is encoded whole into fwId and then prefixed with the web context.
		// For company 7 and correspondence 42, the encoded text is
		// "/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=7&idCorrespondencia=42".
		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/correspondencias/correspondenciaEdit.faces");
		outLink.append("?idEmpresa=").append(idEmpresa);
		outLink.append("&idCorrespondencia=").append(idCorresp);
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		
		outLink = new StringBuilder(); 
		outLink.append(webAppCtx);
		outLink.append("/forwardUrl?fwId=").append(encodedURL);
		
		tplData.put("externalLink", outLink.toString());
		// Caller params are merged after the built-in entries, so a key like "correspondencia" or
		// "externalLink" replaces them. "dataPrazoInterno" is added afterwards and wins over a
		// param with that name.
		if(params != null && params.size() > 0) {
			for(String key : params.keySet()) {
				tplData.put(key, params.get(key));
			}
		}
		
		// Returns before any template or e-mail lookup, so nothing is queued for this case.
		if(!newCorresp && statusAtual.equals(TipoStatusCorrespondencia.ANDAMENTO) &&
				correspondencia.getIdAreaResposta() == null && correspondencia.getIdUsuarioResposta() == null) {
			// Registro que estava em ANDAMENTO, e atualmente não possui uma ÁREA ou
			// USUÁRIO responsável pela resposta da correspondência. Ignorar qualquer
			// notificação, essa correspondência já estava em ANDAMENTO antes da remoção
			// do usuário/área responsável pela resposta.
			logger.debug("ID={}, StatusAtual={}, Andamento && ID sem usuário resposta prévio, ignorando.", idCorresp, statusAtual);
			return true;
		}
		
		// Mescla método de envio com template 
		// Primeiro procura em TPL
		String repoPath = coreService.getRepoPath(correspondencia.getId().getIdEmpresa());
		String tplName;
		if(tipoEvento.equals("ALTERAR_MINUTA")) {
			tplName = "correspondencia-altera-minuta.tpl";
		} else {
			tplName = "correspondencia-" + statusSigla + ".tpl";
		}
		File tplFile = Paths.get(repoPath, "tpl", "corresp", tplName).toFile();
		// A missing status-specific template, including the ALTERAR_MINUTA one, falls back to the
		// generic one, whose existence is not checked. The name returned is relative to the
		// "corresp" folder.
		if(!tplFile.exists()) {
			tplName = "correspondencias.tpl";
		}
		tplName = "corresp/" + tplName;
		
		// Calcula a data do prazo interno
		LocalDate dataPrazoInterno = calcularDataPrazoInterno(idEmpresa, correspondencia.getDatRecebimento(),
				correspondencia.getPrazoInterno(), correspondencia.getTipoPrazo());

		if(dataPrazoInterno != null) {
			tplData.put("dataPrazoInterno", dataPrazoInterno);
		}
		
		if(correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode()) && useCache != null && !useCache) {
			// Atualização em andamento e CACHE ignorado, envio imediato, incluir data/hora na chave de acesso
			LocalDateTime now = LocalDateTime.now();
			// Adding the date, hour and milliseconds makes the key unique per call, so no earlier
			// CACHE or PENDENTE record can match it and a new e-mail is built. Month and day are
			// not zero-padded, so month 1 day 12 and month 11 day 2 both give "112"; the
			// milliseconds suffix keeps the keys distinct anyway.
			chave.append(":").append(now.getYear()).append(now.getMonthValue()).append(now.getDayOfMonth()).append("-").append(now.getHour());
			chave.append(":");
			chave.append(System.currentTimeMillis());
		}
		
		// Verifica quais emails deverão ser enviados
		if(useCache == null || useCache) {
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE));
		}
		// Verifica se a correspondência é COR ou COE
		boolean classeEnviada = (correspondencia.getTipoCorrespondencia().getClasse().equals("COE"));
		
		if(emailDb.isEmpty()) {
			// Se não houver e-mail em fila ou CACHE, verificar se notificações a ser enviadas
			// de acordo com o workFlow de notificações da empresa em questão
			String workflow = null;
			if(!classeEnviada) {
				// Verifica para COR
				workflow = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_EMAIL_COR);
			} else {
				// verifica para COE
				workflow = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_EMAIL_COE);
			}
			if(workflow != null) {
				// Foi encontrado workflow, verificar se existe notificação conforme a SIGLA que esta sendo processada
				if(!workflow.contains("NOVA") && statusSigla.equalsIgnoreCase("nova")) {
					logger.debug("Chave={}, StatusSigla={}, Workflow.NOVA == false, e-mail não gerado.", chave.toString(), statusSigla);
					if(correspondencia.isNova()) {
						// Se correspondência é nova realmente devemos finalizar aqui, nem sequer gerar a versão de cache
						return true;
					}
				} else if(!workflow.contains("EDICAO") && statusAtual.equals(TipoStatusCorrespondencia.ANDAMENTO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.ANDA == false, e-mail não gerado.", chave.toString(), statusAtual);
					return true;
				} else if(!workflow.contains("ENCE") && statusAtual.equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.ENCE == false, e-mail não gerado.", chave.toString(), statusAtual);
					return true;
				} else if(!workflow.contains("PROT") && statusAtual.equals(TipoStatusCorrespondencia.PROTOCOLADO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.PROT == false, e-mail não gerado.", chave.toString(), statusAtual);
					return true;
				} else if(!workflow.contains("ENCE") && statusAtual.equals(TipoStatusCorrespondencia.ENCERRADO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.ENCE == false, e-mail não gerado.", chave.toString(), statusAtual);
					return true;
				} else if(!workflow.contains("NPROTO") && statusAtual.equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO)) {
					logger.debug("Chave={}, StatusAtual={}, Workflow.NPROTO == false, e-mail não gerado.", chave, statusAtual);
					return true;
				}
			}
			// Se chegou até aqui não problemas quanto ao uso do Workflow, verificar se já existe no banco com status enviado
			// Não devemos criar um novo e-mail se já há um registro no banco!
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.ENVIADO));
			// An e-mail already SENT with the same key must not be created again.
			if(emailDb.isPresent()) {
				logger.debug("Chave={}, StatusAtual={}, e-mail já existe, não foi gerado.", chave.toString(), statusAtual);
				return true;				
			}
		}
		
		// This block runs only for an existing correspondence staying in ANDAMENTO with nothing
		// found so far. An already sent e-mail stops generation; otherwise a PENDENTE record, if
		// any, is reused and refreshed below.
		if(!newCorresp &&							// Correspondência já existe em BANCO
				emailDb.isEmpty() &&				// Não foi encontrado em BANCO -> Pendente ou CACHE
				correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {	// A correspondência ficará EM ANDAMENTO, caso seja aprovada/reprovada

			// Correspondência passou para ANDAMENTO sem ter aprovação (aguardando aprovação -> nem sequer enviado para banco de dados)
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.ENVIADO));
			if(emailDb.isPresent()) {
				logger.debug("Chave={}, StatusAtual={}, e-mail já existe, não foi gerado.", chave.toString(), statusAtual);
				return true;
			}
			
			// Não tem e-mailDb válido definido ainda e vai cair na regra abaixo e atualizar
			// o conteúdo do e-mail que está em BANCO com o status de PENDENTE e enviar
			// imediatamente se configurado como tal.
			emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.PENDENTE));
			logger.debug("Chave={}, StatusAtual={}, e-mail gerado (pendente), retornando para uso.", chave.toString(), statusAtual);
		}
		
		// Se o e-mail foi lido do banco, obtemos da variável opcional. Caso contrário é criado agora.
		Email email = emailDb.orElseGet(() -> {
				// e-mail não existe IR [PENDENTE] -> [ENVIADO], ou está novo [CACHE]						
			Email mailData = new Email();
			mailData.getId().setIdEmpresa(empresa.getId());
			mailData.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
			// Subjects are capped at 300 characters; a subject of exactly 300 is kept whole. Only
			// newly built e-mails get the subject set here.
			if(assunto.length() >= 300) {
				mailData.setAssunto(assunto.substring(0, 300));
			} else {
				mailData.setAssunto(assunto);
			}
			mailData.setChaveAcesso(chave.toString());
			// Every newly built e-mail starts as CACHE.
			mailData.setStatus(TipoStatusEmail.CACHE.getCode());
			return mailData;
		});

		// ------------------------------------------------------------------------------------------
		// Quando há áreas com visão do PRAZO FATAL e a origem não o libera, os e-mails são divididos:
		// quem enxerga o prazo fatal recebe uma variante COM o prazo fatal, os demais recebem uma
		// variante SEM ele (mas com os anexos normalmente). Caso contrário, uma mensagem só.
		// ------------------------------------------------------------------------------------------
		boolean dividirPorVisao = !findAreasVisaoPrazoFatal(idEmpresa).isEmpty()
				&& !isPrazoFatalLiberadoPelaOrigem(correspondencia);
		// For example, "7:42:NOVA:RESTRITO". The restricted variant is tracked under its own key,
		// so its cache, pending and sent states are independent of the main e-mail.
		String chaveRestrita = chave.toString() + ":RESTRITO";
		Optional<Email> emailRestritoDb = Optional.empty();
		boolean restritoJaEnviado = false;
		if(dividirPorVisao) {
			if(useCache == null || useCache) {
				emailRestritoDb = coreService.getEmailByChaveAcesso(idEmpresa, chaveRestrita, List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE));
			}
			if(emailRestritoDb.isEmpty()) {
				// Checked only when no cached or pending restricted variant was found. When it is
				// already sent, the users without visibility receive nothing new below.
				restritoJaEnviado = coreService.getEmailByChaveAcesso(idEmpresa, chaveRestrita, List.of(TipoStatusEmail.ENVIADO)).isPresent();
				if(!restritoJaEnviado && !newCorresp && correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
					emailRestritoDb = coreService.getEmailByChaveAcesso(idEmpresa, chaveRestrita, List.of(TipoStatusEmail.PENDENTE));
				}
			}
		}
		
		// Incluir lista de anexos que também serão enviados em anexo anexo deve ser adicionado
		// E-mail pode estar em CACHE, então os anexos devem ser inseridos sem verificação de
		// status, pois devem ser registrados logo na criação da correspondência, por exemplo.
		StringBuilder anexosTxt = new StringBuilder();
		List<CorrespondenciaAnexo> anexosItem = correspondenciaAnexoDAO.findAnexos(idCorresp, idEmpresa,
				null, null, null, null, null, null, null,
				null, null, false);
		for(CorrespondenciaAnexo anexoItem : anexosItem) {
			if(anexoItem.getAnexo() != null && anexoItem.getAnexo().getId() != null) {
				// CARTA RESPOSTA deve ser omitida no envio para a lista de anexos: PREVENÇÃO
				// contra envio vindo de revisões/edições de correspondências já ENVIADAS! NUNCA
				// DEVEMOS PERMITIR ENVIO DESSE ARQUIVO! POR ISSO ESTAS REGRAS ABAIXO
				String tipoAnexo = anexoItem.getTipoAnexo();
				// A deactivated reply letter is always skipped. For PROTOCOLADO or ENCERRADO
				// correspondences, only protocol letters, protocol sends and signed letters pass.
				// A null tipoAnexo throws here.
				if(tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode()) ||
						// Verifica restrição para envios de protocolados ou encerrados
						((correspondencia.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode()) 
								|| correspondencia.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode())) 
						 	&& 
						 (!tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode()) && 
						  !tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode()) &&
						  !tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())))) {
					continue;
				}
				// Verifica se o ID informado já está referenciado no EMAIL, se estiver
				// ignoramos a sua inclusão
				String idAnexoTxt = anexoItem.getIdAnexo().toString();
				if(email.getAnexos() != null && email.getAnexos().contains(idAnexoTxt)) {
					continue;
				}
				if(anexosTxt.length() > 0) {
					anexosTxt.append(";");
				}
				anexosTxt.append(idAnexoTxt);
			}
		}
		if(anexosTxt.length() > 0) {
			email.setAnexos(anexosTxt.toString());
		}
		
		// Keyed by user id, so each user appears once, in ascending id order. Fill order matters:
		// put() overwrites and the containsKey guards do not. Explicit recipients and reply-area
		// members or heads end up as TO even if first added as CC, while recipients already on a
		// stored e-mail replace anything added before them.
		TreeMap<Integer, EmailDestinatario> destinatarios = new TreeMap<>();
		if(usuariosEnvio != null) {
			// Monta lista de destinatários informados como na mensagem
			for(Integer idUsersEnvio : usuariosEnvio) {
				if(!destinatarios.containsKey(idUsersEnvio)) {
					destinatarios.put(idUsersEnvio, new EmailDestinatario(idEmpresa, idUsersEnvio, TipoDestinatario.EMAIL_TO));
				}
			}
		}
		
		// Destinatário principal, ou adicionais deve ser inserido no email
		List<CorrespondenciaDestinatario> destinaCorresp = findDestinatarios(idEmpresa, idCorresp);
		if(destinaCorresp != null) {
			for(CorrespondenciaDestinatario correspDest : destinaCorresp) {
				if(!destinatarios.containsKey(correspDest.getIdUsuario())) {
					destinatarios.put(correspDest.getIdUsuario(), new EmailDestinatario(idEmpresa, correspDest.getIdUsuario(), TipoDestinatario.EMAIL_CC));
				}
			}
		}
		if(email.getId().getIdEmail() != null) {
			List<EmailDestinatario> destinatariosMail = coreService.findDestinatariosByEmail(email.getId().getIdEmail(), email.getId().getIdEmpresa());
			for(EmailDestinatario emailDestino : destinatariosMail) {
				// E-Mails já com destinatários inseridos devem ser adicionados aos registros
				destinatarios.put(emailDestino.getId().getIdUsuarioDestino(), emailDestino);
			}
		}
		if(emailRestritoDb.isPresent()) {
			// Email restrito já em fila: garante que seus destinatários estejam na lista do assunto
			Email emailRestrito = emailRestritoDb.get();
			List<EmailDestinatario> destinatariosMail = coreService.findDestinatariosByEmail(emailRestrito.getId().getIdEmail(), emailRestrito.getId().getIdEmpresa());
			for(EmailDestinatario emailDestino : destinatariosMail) {
				if(!destinatarios.containsKey(emailDestino.getId().getIdUsuarioDestino())) {
					destinatarios.put(emailDestino.getId().getIdUsuarioDestino(), emailDestino);
				}
			}
		}
		
		if(correspondencia.getIdAreaResposta() != null && correspondencia.getIdUsuarioResposta() == null) {
			// Coloca usuários e responsável da área de resposta
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosAreaByEmailModulo(idEmpresa, correspondencia.getIdAreaResposta(), TipoModulo.CORRESPONDENCIAS);
			if(usuariosArea != null) {
				for(UsuarioArea usuResp : usuariosArea) {
					destinatarios.put(usuResp.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(), usuResp.getId().getIdUsuario(), TipoDestinatario.EMAIL_TO));
				}
			}
			// Coloca o(s) responsável(is) da área
			for(Integer idChefia : getIdsChefiaArea(correspondencia.getIdAreaResposta())) {
				destinatarios.put(idChefia, new EmailDestinatario(empresa.getId(), idChefia, TipoDestinatario.EMAIL_TO));
			}
		}
		
		if(correspondencia.getIdArea() != null) {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosAreaByEmailModulo(idEmpresa, correspondencia.getIdArea(), TipoModulo.CORRESPONDENCIAS);
			if(usuariosArea != null) {
				for(UsuarioArea usu : usuariosArea) {
					if(!destinatarios.containsKey(usu.getId().getIdUsuario())) {
						destinatarios.put(usu.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_TO));
					}
				}
			}
		}
		List<UsuarioEmailEmpresa> usuariosEmpresa = cadastroService.findUsuariosEmailByEmpresa(idEmpresa, "C");
		if(usuariosEmpresa != null) {
			for(UsuarioEmailEmpresa usrMail : usuariosEmpresa) {
				if(!destinatarios.containsKey(usrMail.getId().getIdUsuario())) {
					destinatarios.put(usrMail.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(), usrMail.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
				}
			}
		}

		// TreeMap rejects a null key, so this fallback requires getIdUsuarioIns() to be non-null.
		if(destinatarios.isEmpty()) {
			// Adicionar ao menos o "quem criou" para evitar e-mail sem destinatário
			destinatarios.put(correspondencia.getIdUsuarioIns(), 
				new EmailDestinatario(empresa.getId(), correspondencia.getIdUsuarioIns(), TipoDestinatario.EMAIL_TO));
		} else {
			// Possui destinatários definidos, deve considerar regra do WorkFlow quanto ao
			// ENVIO ao responsável da área
			Integer idRespArea = correspondencia.getIdResponsavelArea();
			if(idRespArea != null) {
				// Verifica workflow conforme a classe da correspondência
				boolean wrkFlowRecebidas = (boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_RESPONSAVEL_AREA_RECEBIDAS) 
						&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
				boolean wrkFlowEnviadas = (boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_RESPONSAVEL_AREA_ENVIADAS) 
						&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
				if(!wrkFlowRecebidas && !wrkFlowEnviadas) {
					// Está desativado o recebimento de mensagens ao responsável da área,
					// portanto removemos da lista de destinatários ele!!
					for(Integer idDest : destinatarios.keySet()) {
						if(idDest.equals(idRespArea)) {
							destinatarios.remove(idDest);
							break;
						}
					}
				}
			}
		}
		
		// Verifica se cada destinatário está ACTIVO,
		// remove aquele que não estiver ativo (devido ao tempo entre criação do e-mail
		// e o seu disparo, um usuário pode estar nessa lista em uma circunstância e ao
		// momento de remover ele está inativo!
		ArrayList<EmailDestinatario> destLst = new ArrayList<>();
		// A recipient is kept only if its id appears in this user list. The ascending id order of
		// the map is preserved.
		List<Usuario> usuarios = segurancaService.findUsuarios(null, false);
		for(Integer idUser: destinatarios.keySet()) {
			EmailDestinatario destinatario = destinatarios.get(idUser);
			for(Usuario user : usuarios) {
				if(user.getId().equals(idUser)) {
					destLst.add(destinatario);
					break;
				}
			}
		}
		// Verifica se houve remoção, para inserir um log
		for(Integer idUser : destinatarios.keySet()) {
			boolean found = false;
			for(EmailDestinatario dest : destLst) {
				if(dest.getId().getIdUsuarioDestino().equals(idUser)) {
					found = true;
					break;
				}
			}
			if(!found) {
				logger.debug("Usuário '{}' removido dos emails, está INATIVO ou BLOQUEADO.", idUser);
			}
		}
		
		// ------------------------------------------------------------------------------------------
		// Particiona os destinatários pela visibilidade do prazo fatal:
		// vê o prazo fatal => [COM], demais => [SEM].
		// ------------------------------------------------------------------------------------------
		if(dividirPorVisao) {
			ArrayList<Integer> idsDest = new ArrayList<>();
			for(EmailDestinatario dest : destLst) {
				idsDest.add(dest.getId().getIdUsuarioDestino());
			}
			Set<Integer> idsComVisao = filtrarUsuariosVisaoPrazoFatal(idEmpresa, idsDest);
			ArrayList<EmailDestinatario> comVisao = new ArrayList<>();
			ArrayList<EmailDestinatario> semVisao = new ArrayList<>();
			for(EmailDestinatario dest : destLst) {
				// Nova instância sem vínculo com o e-mail anterior
				EmailDestinatario novo = new EmailDestinatario(idEmpresa, dest.getId().getIdUsuarioDestino(), null);
				novo.setTipo(dest.getTipo());
				if(idsComVisao.contains(dest.getId().getIdUsuarioDestino())) {
					comVisao.add(novo);
				} else {
					semVisao.add(novo);
				}
			}
			// A single e-mail is sent when everyone can see the prazo fatal, or when nobody can
			// and no restricted variant is queued. The last argument carries the prazo fatal only
			// if someone can see it. If semVisao is empty, an already queued restricted variant is
			// left untouched.
			if(semVisao.isEmpty() || (comVisao.isEmpty() && emailRestritoDb.isEmpty())) {
				// Nada a restringir: envio único, com o prazo fatal apenas se alguém puder enxergá-lo
				salvarEmailVariante(email, destLst, assunto, tplName, tplData, !comVisao.isEmpty());
				return true;
			}
			// Obtém a variante restrita do banco ou cria uma nova
			Email emailRestrito = emailRestritoDb.orElseGet(() -> {
				Email mailData = new Email();
				mailData.getId().setIdEmpresa(empresa.getId());
				mailData.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
				mailData.setChaveAcesso(chaveRestrita);
				mailData.setStatus(TipoStatusEmail.CACHE.getCode());
				return mailData;
			});
			// The main e-mail is saved even with no visible-deadline recipients when it already
			// has an id, so an existing record is updated rather than left stale.
			if(!comVisao.isEmpty() || email.getId().getIdEmail() != null) {
				// A variante "com" só é gravada se houver destinatários com visão ou se já existir em banco
				salvarEmailVariante(email, comVisao, assunto, tplName, tplData, true);
			}
			if(restritoJaEnviado) {
				logger.debug("Chave={}, e-mail restrito já enviado, não foi gerado.", chaveRestrita);
			} else {
				// A restrita reaproveita os mesmos anexos
				emailRestrito.setAnexos(email.getAnexos());
				salvarEmailVariante(emailRestrito, semVisao, assunto, tplName, tplData, false);
			}
			return true;
		}
		
		salvarEmailVariante(email, destLst, assunto, tplName, tplData, true);
		return true;
	}

}
