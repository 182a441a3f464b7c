/*
 * Builds a daily digest of pending obligation entries for each user of each company and stores
 * each digest as a pending email through CoreService. For each company, execute gathers the
 * company's users, the users of areas that have the obligations module, and the pending entries
 * dated from the first day of the current year to 15 days ahead. processUsuario sorts the entries
 * into critical or important lists per responsible login, and generateObrigacaoMail turns them
 * into per-area summaries. A final pass over the collected logins renders one template per user
 * and saves an email only when that user has critical or important entries. The countEmails and
 * resumoAreas fields keep state on the instance between calls.
 */
package br.com.galmetec.gesconsys.server.helpers;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.EmailDiarioVO;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioEmpresaDAO;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.dao.geral.EmpresaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioAreaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import jakarta.annotation.PostConstruct;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailDiarioObrigacaoHelper {

	private Logger logger = LoggerFactory.getLogger(EmailDiarioObrigacaoHelper.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private EmpresaDAO empresaDAO;

	@Autowired
	private UsuarioEmpresaDAO usuarioEmpresaDAO;

	@Autowired
	private UsuarioAreaDAO usuarioAreaDAO;
	
	/**
	 * Incremented once per saved email and set to zero only in init, so it totals the emails from
	 * every execute run on this instance.
	 */
	private Integer countEmails;
	
	/**
	 * Maps area id to summary items. Rebuilt at the start of each execute and emptied for each
	 * company in that run.
	 */
	private Map<Integer, List<EmailDiarioVO>> resumoAreas;

	/**
	 * Upper bound of getPrazo for an entry to count as important, and also the number of days
	 * added to today for the end of the search window; entries above it appear in no digest or
	 * area summary.
	 */
	private static final int PRAZO_IMPORTANTE = 15;
	/**
	 * Entries whose getPrazo is at or below this value are critical; values above 7 and up to 15
	 * are important.
	 */
	private static final int PRAZO_CRITICO = 7;


	@PostConstruct
	private void init() {
		countEmails = 0;
	}

	/**
	 * Executa o helper.
	 */
	public Boolean execute() {
		// Each of the three reference values is required: a null or empty one throws
		// BusinessException before any company is read, so no email is stored. webAppCtx becomes
		// the prefix of every link in the digest.
		String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if (webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}
		
		String apiUrl = (String) coreService.getRefValueByName(null, TipoRefCode.URL_API_CONTEXT);
		if (apiUrl == null || apiUrl.isEmpty()) {
			throw new BusinessException("API Context URL não informada.");
		}

		String userApi = (String) coreService.getRefValueByName(null, TipoRefCode.SCHEDULER_USUARIO_API);
		if (userApi == null || userApi.isEmpty()) {
			throw new BusinessException("Usuário API [Scheduler] não foi informado.");
		}

		// These maps are keyed by login only, so they are cleared with the other collections at
		// the top of the company loop.
		Map<String, List<ObrigacaoLancamento>> resumoCriticos = new HashMap<>();
		Map<String, List<ObrigacaoLancamento>> resumoImportantes = new HashMap<>();
		// Recipient logins for the current company: area users with the obligations module plus
		// every login that processUsuario accepts.
		List<String> usuariosCache = new ArrayList<>();
		// Maps each login returned for the current company to its company link; at send time a
		// login missing here is skipped.
		Map<String, UsuarioEmpresa> usersEmpresa = new HashMap<>();
		resumoAreas = new HashMap<>();

		List<Empresa> empresas = empresaDAO.findAll("", null);
		Map<String, Object> tplData = new HashMap<>();
		// Formatted once per run and used in every subject line.
		SimpleDateFormat sdfDatas = new SimpleDateFormat("dd/MM");
		String data = sdfDatas.format(new Date());
		// Keys of the form idEmpresa::login. It is never cleared, so it grows across companies,
		// but the company id in each key stops one company's user from passing processUsuario's
		// check for another company.
		List<String> usersValidate = new ArrayList<>();
		// The window runs from the first day of the current year through today plus 15 days, so
		// entries with earlier dates in the year are also fetched.
		LocalDate datInicio = LocalDate.now().withDayOfYear(1);
		LocalDate datFinal = LocalDate.now().plusDays(PRAZO_IMPORTANTE);
		ArrayList<Integer> empsId = new ArrayList<>();
		for (Empresa empresa : empresas) {
			usuariosCache.clear();
			usersEmpresa.clear();
			resumoCriticos.clear();
			resumoImportantes.clear();
			resumoAreas.clear();
			empsId.clear();
			empsId.add(empresa.getId());
			for (UsuarioEmpresa usrEmp : usuarioEmpresaDAO.findUsuariosByEmpresasAndGrupos(empsId, null, null,
					null, false, null, null)) {
				usersEmpresa.put(usrEmp.getUsuario().getLogin(), usrEmp);
				String keyUser = String.format("%d::%s", usrEmp.getId().getIdEmpresa(), usrEmp.getUsuario().getLogin());
				if (!usersValidate.contains(keyUser)) {
					usersValidate.add(keyUser);
				}
			}
			
			// A login enters usuariosCache here only when its area row lists the obligations
			// module sigla; the contains check keeps logins unique.
			List<UsuarioArea> usuariosAreas = usuarioAreaDAO.findUsuariosAreaByEmpresa(empresa.getId(), null, null, false);
			for (UsuarioArea usuarioArea : usuariosAreas) {
				if (usuarioArea.getModulos() != null
						&& usuarioArea.getModulos().contains(TipoModulo.OBRIGACOES.getSigla())
						&& !usuariosCache.contains(usuarioArea.getUsuario().getLogin())) {
					usuariosCache.add(usuarioArea.getUsuario().getLogin());
				}
			}

			// Each of these users is offered as a recipient of every critical and important entry,
			// subject to the same company check in processUsuario.
			List<UsuarioEmailEmpresa> usrMailsEmp = empresaDAO.findUsuariosEmailByEmpresa(empresa.getId(), "O");
			
			StringBuilder url = new StringBuilder();
			url.append(apiUrl);			
			
			ArrayList<Integer> empresasInt = new ArrayList<>();
			empresasInt.add(empresa.getId());
			// Pending entries of this company only, within the date window. A null result skips
			// both grouping passes, so users can only get an empty digest and no email is sent.
			List<ObrigacaoLancamento> obrigacoesDB = obrigacaoService.findLancamentosByFiltro(empresasInt, null, null,
					null, TipoStatusLancamentoObrigacao.PENDENTE.getCode(), null, null, datInicio, datFinal, null, null,
					null, true, false);

			if (obrigacoesDB != null) {				
				// First pass: builds per-area summaries. Entries with a null getPrazo are ignored
				// in both passes.
				for (ObrigacaoLancamento lcto : obrigacoesDB) {
					if (lcto.getPrazo() == null) {
						continue;
					}

					ObrigacaoContratual obrigacao = lcto.getObrigacao();
					if (obrigacao != null && obrigacao.getIdArea() != null) {
						List<EmailDiarioVO> dataAreas = resumoAreas.get(obrigacao.getIdArea());
						if (dataAreas == null) {
							dataAreas = new ArrayList<>();
						}
						
						// Both tests are true only above 15, so this drops entries past the
						// important bound. For example, getPrazo 10 passes (10 > 7 but not > 15)
						// and is summarised, while 20 is skipped.
						if (lcto.getPrazo().compareTo(PRAZO_CRITICO) > 0 && lcto.getPrazo().compareTo(PRAZO_IMPORTANTE) > 0) {
							continue;
						}
						
						dataAreas.add(generateObrigacaoMail(lcto, webAppCtx));							
						// The put stores a list that was just created; for an existing list it is
						// a no-op.
						resumoAreas.put(obrigacao.getIdArea(), dataAreas);
					}
				}
				
				for (ObrigacaoLancamento lcto : obrigacoesDB) {
					if (lcto.getPrazo() == null) {
						continue;
					}

					// Each entry goes into at most one bucket: at or below 7 it is critical,
					// otherwise at or below 15 it is important. Both branches try the same four
					// recipient sources.
					if (lcto.getPrazo().compareTo(PRAZO_CRITICO) <= 0) {
						//críticas
						if (lcto.getObrigacao().getResponsavelArea() != null) {
							// responsável por obrigações na empresa
							processUsuario(lcto.getObrigacao().getResponsavelArea().getLogin(), lcto, resumoCriticos,
									usuariosCache, usersValidate, webAppCtx);
						}
						if (lcto.getResponsavelEntrega() != null && lcto.getResponsavelEntrega().getLogin() != null) {
							// responsável entrega obrigação
							processUsuario(lcto.getResponsavelEntrega().getLogin(), lcto, resumoCriticos, usuariosCache,
									usersValidate, webAppCtx);
						}

						for (ObrigacaoResponsavel responsavel : lcto.getObrigacao().getResponsaveis()) {
							// responsáveis pela obrigação
							processUsuario(responsavel.getResponsavel().getLogin(), lcto, resumoCriticos, usuariosCache,
									usersValidate, webAppCtx);
						}

						if (usrMailsEmp != null) {
							for (UsuarioEmailEmpresa usrMail : usrMailsEmp) {
								processUsuario(usrMail.getUsuario().getLogin(), lcto, resumoCriticos, usuariosCache,
										usersValidate, webAppCtx);
							}
						}

					} else if (lcto.getPrazo().compareTo(PRAZO_IMPORTANTE) <= 0) {
						//importantes
						if (lcto.getObrigacao().getResponsavelArea() != null) {
							// responsável por obrigações na empresa
							processUsuario(lcto.getObrigacao().getResponsavelArea().getLogin(), lcto, resumoImportantes,
									usuariosCache, usersValidate, webAppCtx);
						}
						if (lcto.getResponsavelEntrega() != null && lcto.getResponsavelEntrega().getLogin() != null) {
							// responsável entrega obrigação
							processUsuario(lcto.getResponsavelEntrega().getLogin(), lcto, resumoImportantes,
									usuariosCache, usersValidate, webAppCtx);
						}

						for (ObrigacaoResponsavel responsavel : lcto.getObrigacao().getResponsaveis()) {
							// responsáveis pela obrigação
							processUsuario(responsavel.getResponsavel().getLogin(), lcto, resumoImportantes,
									usuariosCache, usersValidate, webAppCtx);
						}

						if (usrMailsEmp != null) {
							for (UsuarioEmailEmpresa usrMail : usrMailsEmp) {
								processUsuario(usrMail.getUsuario().getLogin(), lcto, resumoImportantes, usuariosCache,
										usersValidate, webAppCtx);

							}
						}
					}
				}
			}

			UsuarioEmpresa usuarioEmp = null;
			logger.debug("Processando usuários, empresa '{}'", empresa.getSigla());
			for (String userName : usuariosCache) {
				usuarioEmp = usersEmpresa.get(userName);
				// A login reached through a responsibility or an area, but not returned as a user
				// of this company, is skipped.
				if (usuarioEmp == null) {
					logger.debug("Usuário '{}' inativo, ignorado no email diário.", userName);
					continue;
				}
				// tplData is shared across users and cleared here so the previous user's keys do
				// not reach this template.
				tplData.clear();
				//geração do email
				List<ObrigacaoLancamento> criticasLst = resumoCriticos.get(userName);
				if (criticasLst != null && criticasLst.size() > 0) {
					tplData.put("criticas", criticasLst);
				}
				List<ObrigacaoLancamento> importantesLst = resumoImportantes.get(userName);
				if (importantesLst != null && importantesLst.size() > 0) {
					tplData.put("importantes", importantesLst);
				}
				
				// Gathers the summaries of every area the user belongs to in this company.
				ArrayList<EmailDiarioVO> areasLst = new ArrayList<>();
				for (UsuarioArea usuarioArea : usuariosAreas) {
					if (usuarioArea.getUsuario().getLogin().equals(userName)) {
						List<EmailDiarioVO> dataAreas = resumoAreas.get(usuarioArea.getId().getIdArea());
						if (dataAreas != null && !dataAreas.isEmpty()) {
							areasLst.addAll(dataAreas);
						}
					}
				}
				if (areasLst.size() > 0) {
					tplData.put("pendenciasAreas", areasLst);
				}

				// The template is rendered before the send check below, so a user with only area
				// items is still rendered but gets no email.
				String emailContent = coreService.processTemplate(empresa.getId(),
						"resumoDiarioObrigacoes.tpl", tplData);
				Integer countCrit = 0;
				Integer countImpo = 0;
				Integer idEmpresa = null;
				// idEmpresa comes from the first critical entry, or else from the first important
				// one. When both lists exist only countCrit is set, which is enough for the check
				// below.
				if (criticasLst != null && !criticasLst.isEmpty()) {
					idEmpresa = criticasLst.get(0).getId().getIdEmpresa();
					countCrit = criticasLst.size();
				} else if (importantesLst != null && !importantesLst.isEmpty()) {
					idEmpresa = importantesLst.get(0).getId().getIdEmpresa();
					countImpo = importantesLst.size();
				}
				
				// A user with no critical or important entry gets no email, even if
				// pendenciasAreas was filled.
				if (idEmpresa == null || (countCrit <= 0 && countImpo <= 0)) {
					continue;
				} 
				
				Email email = new Email();
				email.getId().setIdEmpresa(idEmpresa);
				email.setAssunto(String.format("Resumo diário obrigações %s - %s", usuarioEmp.getEmpresa().getSigla(), data));
				email.setOrigem(TipoModulo.OBRIGACOES.getSigla());
				email.setStatus(TipoStatusEmail.PENDENTE.getCode());
				// The only recipient is this user's id, as a TO address under the entry's company.
				EmailDestinatario destinatario = new EmailDestinatario(idEmpresa, usuarioEmp.getId().getIdUsuario(), TipoDestinatario.EMAIL_TO);
				email.setDestinatarios(new ArrayList<>());
				email.getDestinatarios().add(destinatario);
				// Stored with pending status together with the rendered body.
				this.coreService.saveEmail(email, emailContent);
				countEmails++;
			}
		}

		return true;
	}


	/**
	 * Adds an entry to the login's list in resumo once and registers the login as a recipient. It
	 * returns early on a null login or entry. When usersValidate is given, it also returns when
	 * idEmpresa::login is missing, so logins not linked to the entry's company are neither
	 * summarised nor added to usuarios. Duplicates are detected by the full key of empresa,
	 * obrigacao and sequencia.
	 */
	private void processUsuario(String nomeUsuario, ObrigacaoLancamento obrigacao,
								Map<String, List<ObrigacaoLancamento>> resumo,
								List<String> usuarios,
								List<String> usersValidate,
								String contextPath) {

		if (nomeUsuario == null || obrigacao == null) {
			return;
		}

		if (usersValidate != null) {
			String keyUser = String.format("%d::%s", obrigacao.getId().getIdEmpresa(), nomeUsuario);
			if (!usersValidate.contains(keyUser)) {
				return;
			}
		}

		List<ObrigacaoLancamento> dadosUsuarios = resumo.get(nomeUsuario);
		if (dadosUsuarios == null) {
			dadosUsuarios = new ArrayList<>();
			resumo.put(nomeUsuario, dadosUsuarios);
		}

		Boolean found = false;
		for (Iterator<ObrigacaoLancamento> iterator = dadosUsuarios.iterator(); iterator.hasNext();) {
			ObrigacaoLancamento itemMail = iterator.next();
			if (itemMail.getId().getIdEmpresa().equals(obrigacao.getId().getIdEmpresa())
					&& itemMail.getId().getIdObrigacao().equals(obrigacao.getId().getIdObrigacao())
					&& itemMail.getId().getSequencia().equals(obrigacao.getId().getSequencia())) {
				found = true;
				break;
			}
		}
		// Only a newly added entry gets its link built. The link is written onto the entry object
		// itself, so every user list that holds this entry shows the same URL.
		if (found == false) {
			dadosUsuarios.add(obrigacao);
			
			StringBuilder outLink = new StringBuilder();
			outLink.append("/pages/obrigacao/obrigacaoLancamentoEdit.faces");
			outLink.append("?idEmpresa=").append(obrigacao.getId().getIdEmpresa());
			outLink.append("&idObrigacao=").append(obrigacao.getId().getIdObrigacao());
			outLink.append("&seqLancamento=").append(obrigacao.getId().getSequencia());

			// The edit page path with its query is encoded and passed as fwId to
			// contextPath/forwardUrl.
			String encodedURL = new EncodeDecodeURL().encode(outLink.toString());

			outLink = new StringBuilder();
			outLink.append(contextPath);
			outLink.append("/forwardUrl?fwId=").append(encodedURL);
			obrigacao.setExternalUrl(outLink.toString());
		}
		// Runs even when the entry was already in the list, so a login reached only through a
		// responsibility still becomes a recipient.
		if (!usuarios.contains(nomeUsuario)) {
			usuarios.add(nomeUsuario);
		}
	}

	/**
	 * Copies the entry's ids and obligation details into a new EmailDiarioVO for the area summary,
	 * using an empty classification when none is set. It builds the same forwardUrl link as
	 * processUsuario, but sets it on the new value object rather than on the entry.
	 */
	private EmailDiarioVO generateObrigacaoMail(ObrigacaoLancamento lcto, String contextPath) {
		String classificacao = "";
		if (lcto.getObrigacao().getClassificacao() != null) {
			classificacao = lcto.getObrigacao().getClassificacao().getDescricao();
		}
		EmailDiarioVO lctoMail = new EmailDiarioVO(lcto.getId().getIdEmpresa(), lcto.getId().getIdObrigacao(), lcto.getId().getSequencia(),
				lcto.getObrigacao().getNome(), lcto.getObrigacao().getDescricao(), lcto.getDatObrigacao(),
				classificacao, lcto.getEmpresa(), lcto.getObrigacao().getArea(), lcto.getObrigacao().getResponsavelArea(), lcto.getObrigacao().getEntidade());
		
		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/obrigacao/obrigacaoLancamentoEdit.faces");
		outLink.append("?idEmpresa=").append(lctoMail.getIdEmpresa());
		outLink.append("&idObrigacao=").append(lctoMail.getIdObrigacao());
		outLink.append("&seqLancamento=").append(lctoMail.getSequencia());

		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());

		outLink = new StringBuilder();
		outLink.append(contextPath);
		outLink.append("/forwardUrl?fwId=").append(encodedURL);
		lctoMail.setExternalUrl(outLink.toString());
		
		return lctoMail;
	}

}
