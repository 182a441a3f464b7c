package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoSolicitante;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoSolicitanteDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only by default. Methods that save emails declare their own read-write transaction.
 */
@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CoreService coreService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private DemandaResponsavelDAO demandaResponsavelDAO;

	@Autowired
	private DemandaTipoSolicitanteDAO demandaTipoSolicitanteDAO;

	/**
	 * Read-write, because saveEmail persists the email within this transaction.
	 */
	@Override
	@Transactional
	public Boolean generateMailInterno(Demanda demanda, Integer idUsuario, String evento, Map<String, Object> params) throws BusinessException {
		// Checked before any lookup, so a missing acting user fails without building template
		// data.
		if (idUsuario == null) {
			throw new BusinessException("Usuário responsável pela ação do email não informado.");
		}

		// The global context (company null) is required; without it no email is produced.
		String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if (webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}

		// Dados do email
		Empresa empresa = coreService.getEmpresaById(demanda.getId().getIdEmpresa());
		Map<String, Object> tplData = new HashMap<String, Object>();
		tplData.put("evento", evento);
		tplData.put("empresa", empresa);
		tplData.put("demanda", demanda);
		tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
		tplData.put("sysDate", new Date(System.currentTimeMillis()));

		// Link para a demanda
		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/demandas");
		// getGrupo must be non-null. Only DEMANDA opens the demand editor; every other group goes
		// to the faixa de domínio editor, which also needs the version.
		if (demanda.getGrupo().equals(TipoDemanda.DEMANDA.getCode())) {
			outLink.append("/demanda/demandaEdit.faces");
			outLink.append("?idEmpresa=").append(demanda.getId().getIdEmpresa());
			outLink.append("&idDemanda=").append(demanda.getId().getIdDemanda());
		} else {
			outLink.append("/faixaDominio/faixaDominioEdit.faces");
			outLink.append("?idEmpresa=").append(demanda.getId().getIdEmpresa());
			outLink.append("&idDemanda=").append(demanda.getId().getIdDemanda());
			outLink.append("&versao=").append(demanda.getId().getVersao());
		}
		// Only the relative path is encoded and passed as fwId; the context URL is prepended
		// unencoded.
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		outLink = new StringBuilder();
		outLink.append(webAppCtx);
		outLink.append("/forwardUrl?fwId=").append(encodedURL);

		tplData.put("externalLink", outLink.toString());

		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				// Caller parameters are copied last, so they override built-in keys such as
				// externalLink, demanda or evento.
				tplData.put(key, params.get(key));
			}
		}

		String emailContent = coreService.processTemplate(empresa.getId(), "demandas.tpl", tplData);

		// Usuario do email
		Usuario userMail;
		Usuario userDmd = null;
		Usuario responsavelArea = null;

		// Dados do usuário da demanda
		userDmd = segurancaService.getUsuarioById(demanda.getIdUsuarioDemanda());
		if (demanda.getIdResponsavelArea() != null) {
			responsavelArea = segurancaService.getUsuarioById(demanda.getIdResponsavelArea());
		}

		StringBuilder rcpTo = new StringBuilder();
		if (userDmd != null) {
			rcpTo.append(userDmd.getEmail());
		}
		if (responsavelArea != null) {
			if (rcpTo.length() > 0) {
				rcpTo.append(",");
			}
			rcpTo.append(responsavelArea.getEmail());
		}

		Email email = new Email();
		email.getId().setIdEmpresa(empresa.getId());
		email.setAssunto(evento);
		email.setOrigem(TipoModulo.DEMANDAS.getSigla());
		List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
		List<Integer> destCache = new ArrayList<Integer>();

		// OPB: buscar área responsável pelo tipo de solicitante OPB
		userMail = segurancaService.getUsuarioById(demanda.getIdUsuarioIns());
		// The requester type comes from tipoSolicitante, falling back to subTipo. A missing
		// creator gives null, which never matches OPB.
		String tipoSolic = userMail != null
				? (userMail.getTipoSolicitante() != null ? userMail.getTipoSolicitante() : userMail.getSubTipo())
				: null;
		Integer areaMailId = demanda.getIdAreaEmpresa();
		if (areaMailId == null) {
			if (tipoSolic != null && "OPB".equalsIgnoreCase(tipoSolic)) {
				DemandaTipoSolicitante ts = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(demanda.getId().getIdEmpresa(),
						null, "OPB");
				if (ts != null && ts.getIdAreaResponsavelOpb() != null) {
					areaMailId = ts.getIdAreaResponsavelOpb();
				}
			}
			// Fallback: área responsável pela demanda
			if (areaMailId == null && demandaResponsavelDAO != null && demanda.getId().getIdDemanda() != null) {
				java.util.List<DemandaResponsavel> respList = demandaResponsavelDAO
						.findByDemanda(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
				if (respList != null && !respList.isEmpty()) {
					areaMailId = respList.get(0).getIdArea();
				}
			}
		}
		// Flag: area-only deliveries when an area is known
		final boolean opbAreaMail = (areaMailId != null);

		// Criador externo não é destinatário
		final boolean criadorExterno = demanda.getDemandaPublica() != null
				&& demanda.getDemandaPublica().intValue() == 1;
		// The creator of a public demand (demandaPublica 1) is not added as TO and is not in
		// destCache. Such a creator can still receive a CC as a member of the area.
		if (!criadorExterno) {
			EmailDestinatario destCriador = new EmailDestinatario(demanda.getId().getIdEmpresa(), demanda.getIdUsuarioIns(),
					TipoDestinatario.EMAIL_TO);
			destinatarios.add(destCriador);
			destCache.add(demanda.getIdUsuarioIns());
		}

		// Any known area switches to area-only delivery, whether it was set on the demand, taken
		// from the OPB requester type or taken from the first responsible record. Company mail
		// users and history are skipped. Nothing is saved when no recipient was collected, yet
		// true is still returned.
		if (opbAreaMail) {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(areaMailId);
			if (usuariosArea != null && !usuariosArea.isEmpty()) {
				for (UsuarioArea usu : usuariosArea) {
					if (!destCache.contains(usu.getId().getIdUsuario())) {
						destinatarios.add(new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
						destCache.add(usu.getId().getIdUsuario());
					}
				}
			}
			if (!destinatarios.isEmpty()) {
				email.setDestinatarios(destinatarios);
				coreService.saveEmail(email, emailContent);
			}
			return true;
		}

		// Padrão: usuários de email da empresa + histórico
		List<UsuarioEmailEmpresa> usuariosEmail = cadastroService.findUsuariosEmailByEmpresa(demanda.getId().getIdEmpresa(),
				"D");
		for (UsuarioEmailEmpresa userEmpresa : usuariosEmail) {
			EmailDestinatario destinatario = new EmailDestinatario(userEmpresa.getId().getIdEmpresa(),
					userEmpresa.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC);
			destinatario.setUsuarioDestino(userEmpresa.getUsuario());
			destinatarios.add(destinatario);
			destCache.add(userEmpresa.getId().getIdUsuario());
		}

		List<DemandaHistorico> historicos = findHistoricos(demanda.getId().getIdDemanda(), demanda.getId().getIdEmpresa(),
				TipoAcessoHistorico.INTERNO);
		// History entries originating from the demand itself are skipped. The remaining entries
		// add their users to destCache once each.
		for (DemandaHistorico hist : historicos) {
			if (hist.getOrigem().equals(TipoOrigemHistorico.DEMANDA.getCode())) {
				continue;
			}
			if (destCache.contains(hist.getIdUsuarioHistorico())) {
				continue;
			}
			destCache.add(hist.getIdUsuarioHistorico());
		}

		for (Integer historico : destCache) {
			EmailDestinatario dest = new EmailDestinatario(demanda.getId().getIdEmpresa(), historico, TipoDestinatario.EMAIL_CC);
			destinatarios.add(dest);
		}

		if (destinatarios.size() > 0) {
			email.setDestinatarios(destinatarios);
		}

		coreService.saveEmail(email, emailContent);

		return true;
	}

	@Override
	@Transactional
	public Boolean generateMailExterno(Demanda demanda, String mensagem, Map<String, Object> params, Boolean novaDemanda)
			throws BusinessException {
		String webAppCtx;

		// Faixa de domínio demands use only the company's portal URL, with no fallback. Other
		// groups try the company URL first, then the global web app URL.
		if (demanda.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode())) {
			webAppCtx = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),
					TipoRefCode.URL_FAIXADOMINIO_CONTEXT);
		} else {
			webAppCtx = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(), TipoRefCode.URL_SISDEMANDA_CONTEXT);
			if (webAppCtx == null || webAppCtx.isEmpty()) {
				webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
			}
		}

		if (webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}

		int MAX_USR_MAIL = 30;

		// Dados do email
		Empresa empresa = coreService.getEmpresaById(demanda.getId().getIdEmpresa());
		Map<String, Object> tplData = new HashMap<String, Object>();
		tplData.put("empresa", empresa);
		tplData.put("demanda", demanda);
		if (mensagem != null && !mensagem.isEmpty()) {
			tplData.put("mensagem", mensagem);
		}
		tplData.put("sysDate", new Date(System.currentTimeMillis()));

		// Formata a data para exibição
		if (demanda.getDatHorSolicitacao() != null) {
			// Day, month and four-digit year with 24-hour time to the second.
			java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter
					.ofPattern("dd/MM/yyyy HH:mm:ss");
			tplData.put("datHorSolicitacaoFormatada", demanda.getDatHorSolicitacao().format(formatter));
		}

		// Link para a demanda
		if (demanda.getGrupo().equals(TipoDemanda.DEMANDA.getCode())) {
			// DEMANDA links carry both the company and demand ids. Any other group links by demand
			// id alone.
			tplData.put("externalLink", webAppCtx + "/demand/" + demanda.getId().getIdEmpresa() + "/" + demanda.getId().getIdDemanda());
		} else {
			tplData.put("externalLink", webAppCtx + "/demanda/" + demanda.getId().getIdDemanda());
		}

		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				// Caller parameters are copied last, so they override built-in keys such as
				// externalLink or mensagem.
				tplData.put(key, params.get(key));
			}
		}

		String emailContent = coreService.processTemplate(empresa.getId(), "demandaUpdated.tpl", tplData);

		// Assunto do email base
		String assuntoBase = (novaDemanda != null && novaDemanda) ? "Nova Demanda"
				: (mensagem != null && !mensagem.isEmpty() ? mensagem : "Modificação de Demanda");

		Email emailBase = new Email();
		emailBase.getId().setIdEmpresa(empresa.getId());
		emailBase.setAssunto(assuntoBase);
		emailBase.setOrigem(TipoModulo.DEMANDAS.getSigla());
		List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
		List<Integer> destCache = new ArrayList<Integer>();

		// Determine whether we should deliver only to the registered area (OPB)
		Usuario userMail = segurancaService.getUsuarioById(demanda.getIdUsuarioIns());
		String tipoSolic = userMail != null
				? (userMail.getTipoSolicitante() != null ? userMail.getTipoSolicitante() : userMail.getSubTipo())
				: null;
		Integer areaMailId2 = demanda.getIdAreaEmpresa();
		// The responsible-area fallback is nested in the OPB condition. It runs only for OPB
		// requesters without an area on the demand.
		if (areaMailId2 == null && tipoSolic != null && "OPB".equalsIgnoreCase(tipoSolic)) {
			DemandaTipoSolicitante ts2 = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(demanda.getId().getIdEmpresa(),
					null, "OPB");
			if (ts2 != null && ts2.getIdAreaResponsavelOpb() != null) {
				areaMailId2 = ts2.getIdAreaResponsavelOpb();
			}
			if (areaMailId2 == null && demandaResponsavelDAO != null && demanda.getId().getIdDemanda() != null) {
				java.util.List<DemandaResponsavel> respList2 = demandaResponsavelDAO
						.findByDemanda(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
				if (respList2 != null && !respList2.isEmpty()) {
					areaMailId2 = respList2.get(0).getIdArea();
				}
			}
		}
		// Here area-only delivery also requires an OPB requester. A demand with an area but
		// another requester type falls through to the history or new-demand path.
		boolean opbAreaMail = (areaMailId2 != null && tipoSolic != null && "OPB".equalsIgnoreCase(tipoSolic));

		if (opbAreaMail) {
			// Deliver only to: creator (TO) + users of the area (CC)
			destinatarios.add(new EmailDestinatario(demanda.getId().getIdEmpresa(), demanda.getIdUsuarioIns(),
					TipoDestinatario.EMAIL_TO));
			destCache.add(demanda.getIdUsuarioIns());
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(areaMailId2);
			if (usuariosArea != null && !usuariosArea.isEmpty()) {
				for (UsuarioArea usu : usuariosArea) {
					Integer uid = usu.getId().getIdUsuario();
					if (!destCache.contains(uid)) {
						destinatarios.add(new EmailDestinatario(empresa.getId(), uid, TipoDestinatario.EMAIL_CC));
						destCache.add(uid);
					}
				}
			}
			if (!destinatarios.isEmpty()) {
				emailBase.setDestinatarios(destinatarios);
			}
			coreService.saveEmail(emailBase, emailContent);
			return true;
		}

		// Standard external delivery: history users in batches; novaDemanda → user of the demand only
		if (!Boolean.TRUE.equals(novaDemanda)) {
			List<Integer> usrHistoricos = new ArrayList<Integer>();
			List<DemandaHistorico> historicos = findHistoricos(demanda.getId().getIdDemanda(), demanda.getId().getIdEmpresa(),
					TipoAcessoHistorico.PUBLICO);

			// Keeps each history user once, in first-seen order.
			for (DemandaHistorico hist : historicos) {
				if (!usrHistoricos.contains(hist.getIdUsuarioHistorico())) {
					usrHistoricos.add(hist.getIdUsuarioHistorico());
				}
			}

			int idx = 0;
			for (Integer idUsrHist : usrHistoricos) {
				EmailDestinatario dest = new EmailDestinatario(demanda.getId().getIdEmpresa(), idUsrHist, TipoDestinatario.EMAIL_CC);
				destinatarios.add(dest);

				// The pre-increment check fires only when idx reaches 31, so with MAX_USR_MAIL at
				// 30 each full batch holds 31 recipients. For example, 70 history users give
				// emails of 31, 31 and 8. After saving, idx resets and a fresh list starts, so
				// batches never share recipients.
				if (++idx > MAX_USR_MAIL) {
					Email emailChunk = new Email();
					emailChunk.getId().setIdEmpresa(empresa.getId());
					// Batched emails always use this fixed subject, not assuntoBase.
					emailChunk.setAssunto("Modificação de Demanda");
					emailChunk.setOrigem(TipoModulo.DEMANDAS.getSigla());
					if (!destinatarios.isEmpty()) {
						emailChunk.setDestinatarios(destinatarios);
					}
					coreService.saveEmail(emailChunk, emailContent);
					idx = 0;
					destinatarios = new ArrayList<EmailDestinatario>();
				}
			}

			// Saves the remaining partial batch. With no history users, idx stays 0 and nothing is
			// saved.
			if (idx > 0) {
				Email emailChunk = new Email();
				emailChunk.getId().setIdEmpresa(empresa.getId());
				emailChunk.setAssunto("Modificação de Demanda");
				emailChunk.setOrigem(TipoModulo.DEMANDAS.getSigla());
				if (!destinatarios.isEmpty()) {
					emailChunk.setDestinatarios(destinatarios);
				}
				coreService.saveEmail(emailChunk, emailContent);
			}
		} else {
			Email emailNovo = new Email();
			emailNovo.getId().setIdEmpresa(empresa.getId());
			emailNovo.setAssunto("Nova Demanda");
			emailNovo.setOrigem(TipoModulo.DEMANDAS.getSigla());
			destinatarios.clear();
			// A new demand notifies only its demand user, as CC.
			destinatarios.add(new EmailDestinatario(demanda.getId().getIdEmpresa(), demanda.getIdUsuarioDemanda(),
					TipoDestinatario.EMAIL_CC));
			emailNovo.setDestinatarios(destinatarios);
			coreService.saveEmail(emailNovo, emailContent);
		}

		return true;
	}

	private void generateMailRevisaoFxd(Demanda demanda) throws BusinessException {
		Empresa empresa = coreService.getEmpresaById(demanda.getId().getIdEmpresa());

		// The subject text falls back from the title, to the protocol number, to the word
		// "solicitação".
		String assunto = demanda.getTitulo() != null && !demanda.getTitulo().isEmpty() ? demanda.getTitulo()
				: (demanda.getNroProtocolo() != null ? demanda.getNroProtocolo() : "solicitação");

		String mensagem = String.format(
				"Uma nova revisão foi gerada na solicitação sobre %s, por gentileza, acesse a solicitação para acompanhar.",
				assunto);

		Map<String, Object> tplData = new HashMap<String, Object>();
		tplData.put("empresa", empresa);
		tplData.put("demanda", demanda);
		tplData.put("mensagem", mensagem);
		tplData.put("sysDate", new Date(System.currentTimeMillis()));

		// Formata a data para exibição
		if (demanda.getDatHorSolicitacao() != null) {
			java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter
					.ofPattern("dd/MM/yyyy HH:mm:ss");
			tplData.put("datHorSolicitacaoFormatada", demanda.getDatHorSolicitacao().format(formatter));
		}

		String assuntoEmail = "Nova revisão da solicitação - " + demanda.getNroProtocolo();

		// ── Notificação ao criador externo ────────
		if (demanda.getIdUsuarioIns() != null) {
			// Checked only when there is a creator. A missing portal URL aborts before any
			// internal notification is built.
			String portalCtx = (String) coreService.getRefValueByName(demanda.getId().getIdEmpresa(),
					TipoRefCode.URL_FAIXADOMINIO_CONTEXT);
			if (portalCtx == null || portalCtx.isEmpty()) {
				throw new BusinessException(
						"Configure a URL do portal Faixa de Domínio em Configurações do Sistema (URL.FAIXADOMINIO_CONTEXT) "
								+ "para que o e-mail inclua o link de acesso à solicitação.");
			}
			tplData.put("externalLink", portalCtx + "/demanda/" + demanda.getId().getIdDemanda());

			ArrayList<EmailDestinatario> destExterno = new ArrayList<EmailDestinatario>();
			destExterno.add(new EmailDestinatario(demanda.getId().getIdEmpresa(), demanda.getIdUsuarioIns(),
					TipoDestinatario.EMAIL_TO));

			Email emailExterno = new Email();
			emailExterno.getId().setIdEmpresa(empresa.getId());
			emailExterno.setAssunto(assuntoEmail);
			emailExterno.setOrigem(TipoModulo.DEMANDAS.getSigla());
			emailExterno.setDestinatarios(destExterno);

			// The template is processed with a null company id, unlike the other mails, which pass
			// the company's id.
			coreService.saveEmail(emailExterno,
					coreService.processTemplate(null, "demandaRevisaoFxd.tpl", tplData));
		}

		// ── Notificação aos usuários internos (needs webAppCtx) ───────
		List<EmailDestinatario> destInternos = new ArrayList<EmailDestinatario>();
		List<Integer> destCache = new ArrayList<Integer>();

		if (demanda.getIdUsuarioIns() != null) {
			// Seeding with the creator, who is already mailed through the portal, keeps the
			// creator out of the internal list.
			destCache.add(demanda.getIdUsuarioIns());
		}

		Integer areaMailId = demanda.getIdAreaEmpresa();
		if (areaMailId == null && demandaResponsavelDAO != null && demanda.getId().getIdDemanda() != null) {
			java.util.List<DemandaResponsavel> respList = demandaResponsavelDAO
					.findByDemanda(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
			// Takes the first responsible record's area, and only when that area is non-null.
			if (respList != null && !respList.isEmpty() && respList.get(0).getIdArea() != null) {
				areaMailId = respList.get(0).getIdArea();
			}
		}

		if (areaMailId != null) {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(areaMailId);
			if (usuariosArea != null && !usuariosArea.isEmpty()) {
				for (UsuarioArea usu : usuariosArea) {
					Integer uid = usu.getId().getIdUsuario();
					if (!destCache.contains(uid)) {
						destInternos.add(new EmailDestinatario(empresa.getId(), uid, TipoDestinatario.EMAIL_TO));
						destCache.add(uid);
					}
				}
			}
		}

		// Each responsible user is also added as TO, after the area members; destCache keeps each
		// id once.
		if (demandaResponsavelDAO != null && demanda.getId().getIdDemanda() != null) {
			List<DemandaResponsavel> respList = demandaResponsavelDAO
					.findByDemanda(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
			if (respList != null && !respList.isEmpty()) {
				for (DemandaResponsavel resp : respList) {
					Integer idResp = resp.getIdResponsavel();
					if (idResp != null && !destCache.contains(idResp)) {
						destInternos.add(new EmailDestinatario(empresa.getId(), idResp, TipoDestinatario.EMAIL_TO));
						destCache.add(idResp);
					}
				}
			}
		}

		// Returns before reading the web app context, so a missing context only fails when there
		// are internal recipients.
		if (destInternos.isEmpty()) {
			return;
		}

		String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if (webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}

		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/demandas/faixaDominio/faixaDominioEdit.faces");
		outLink.append("?idEmpresa=").append(demanda.getId().getIdEmpresa());
		outLink.append("&idDemanda=").append(demanda.getId().getIdDemanda());
		outLink.append("&versao=").append(demanda.getId().getVersao());
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		// This overwrites the portal link set for the creator's email. The external content must
		// therefore be rendered before this point, as it is above.
		tplData.put("externalLink", webAppCtx + "/forwardUrl?fwId=" + encodedURL);

		Email emailInterno = new Email();
		emailInterno.getId().setIdEmpresa(empresa.getId());
		emailInterno.setAssunto(assuntoEmail);
		emailInterno.setOrigem(TipoModulo.DEMANDAS.getSigla());
		emailInterno.setDestinatarios(destInternos);

		coreService.saveEmail(emailInterno, coreService.processTemplate(null, "demandaRevisaoFxd.tpl", tplData));
	}

}
