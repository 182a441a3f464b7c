/*
 * Sends the monthly summary of pending obligation entries. It reads the web application URL, takes
 * the first and last day of the current month, and then treats each company on its own. For a
 * company it maps the company's users by login, fetches the pending entries due in the month,
 * gives each entry a forward link and groups the entries under every login tied to them. Each
 * login found in the user map gets one rendered email with a single TO recipient. A missing URL
 * setting aborts the run before any company is processed.
 */
package br.com.galmetec.gesconsys.server.helpers;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioEmpresaDAO;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.dao.geral.EmpresaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds one monthly email per user of each company, listing the pending obligation entries due
 * in the current month for which the user is area responsible, delivery responsible or one of the
 * obligation's responsibles. Each email goes to CoreService.saveEmail with status 0.
 */
@Component
public class EmailObrigacaoHelper {

	private Logger logger = LoggerFactory.getLogger(EmailObrigacaoHelper.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private EmpresaDAO empresaDAO;

	@Autowired
	private UsuarioEmpresaDAO usuarioEmpresaDAO;

	/**
	 * Executa o helper.
	 */
	public Boolean execute() {
		// Read once for all companies; every entry's link is built on this value.
		String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if (webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}

		// First day of the current month; one month later minus one day gives its last day, so a
		// 30-day month ends on the 30th and a leap-year February on the 29th.
		LocalDate datInicio = LocalDate.now().withDayOfMonth(1);
		LocalDate datFinal = datInicio.plusMonths(1).minusDays(1);
		// Two-digit month, a slash and a four-digit year, used in the subject and the template.
		String mes = datInicio.format(DateTimeFormatter.ofPattern("MM/yyyy"));

		for (Empresa empresa : empresaDAO.findAll("", null)) {
			// Every query below is limited to this single company.
			ArrayList<Integer> empsId = new ArrayList<>();
			empsId.add(empresa.getId());
			// Keyed by login so grouped entries can be matched to a user; a login seen twice keeps
			// the last record.
			Map<String, UsuarioEmpresa> usersEmpresa = new HashMap<>();
			for (UsuarioEmpresa usrEmp : usuarioEmpresaDAO.findUsuariosByEmpresasAndGrupos(empsId, null, null,
					null, false, null, null)) {
				usersEmpresa.put(usrEmp.getUsuario().getLogin(), usrEmp);
			}

			List<ObrigacaoLancamento> obrigacoesDB = obrigacaoService.findLancamentosByFiltro(empsId, null, null,
					null, TipoStatusLancamentoObrigacao.PENDENTE.getCode(), null, null, datInicio, datFinal, null, null,
					null, true, false);
			// A null result skips the company, while an empty list simply yields no emails.
			if (obrigacoesDB == null) {
				continue;
			}

			// Insertion order keeps the emails in the order in which each login first appears
			// among the entries.
			Map<String, List<ObrigacaoLancamento>> resumo = new LinkedHashMap<>();
			for (ObrigacaoLancamento lcto : obrigacoesDB) {
				// Set before grouping so that every list, and therefore the template, sees the
				// link.
				setExternalUrl(lcto, webAppCtx);
				if (lcto.getObrigacao().getResponsavelArea() != null) {
					processUsuario(lcto.getObrigacao().getResponsavelArea().getLogin(), lcto, resumo);
				}
				if (lcto.getResponsavelEntrega() != null) {
					processUsuario(lcto.getResponsavelEntrega().getLogin(), lcto, resumo);
				}
				// The same login may come through several roles; processUsuario keeps one copy of
				// the entry per user.
				for (ObrigacaoResponsavel responsavel : lcto.getObrigacao().getResponsaveis()) {
					processUsuario(responsavel.getResponsavel().getLogin(), lcto, resumo);
				}
			}

			logger.debug("Processando usuários, empresa '{}'", empresa.getSigla());
			for (Map.Entry<String, List<ObrigacaoLancamento>> itemUsuario : resumo.entrySet()) {
				UsuarioEmpresa usuarioEmp = usersEmpresa.get(itemUsuario.getKey());
				// Only logins present in the company's user map get mail.
				if (usuarioEmp == null) {
					logger.debug("Usuário '{}' inativo, ignorado no email mensal.", itemUsuario.getKey());
					continue;
				}
				Map<String, Object> tplData = new HashMap<>();
				tplData.put("obrigacoes", itemUsuario.getValue());
				tplData.put("empresa", empresa);
				tplData.put("mes", mes);
				// The template receives the user's entries, the company and the month text.
				String emailContent = coreService.processTemplate(empresa.getId(), "resumoMensalObrigacoes.tpl", tplData);

				Email email = new Email();
				email.getId().setIdEmpresa(empresa.getId());
				email.setAssunto(String.format("Resumo mensal obrigações %s - %s", empresa.getSigla(), mes));
				email.setOrigem(TipoModulo.OBRIGACOES.getSigla());
				email.setStatus(TipoStatusEmail.PENDENTE.getCode());
				email.setDestinatarios(new ArrayList<>());
				// The recipient is the user id from the company-user record, not the login.
				email.getDestinatarios().add(new EmailDestinatario(empresa.getId(), usuarioEmp.getId().getIdUsuario(), TipoDestinatario.EMAIL_TO));
				coreService.saveEmail(email, emailContent);
			}
		}

		// Returns true whenever it finishes; failures surface as exceptions.
		return true;
	}

	/**
	 * Adds the entry to the user's list, once per entry. A null login is ignored.
	 */
	private void processUsuario(String nomeUsuario, ObrigacaoLancamento lcto, Map<String, List<ObrigacaoLancamento>> resumo) {
		if (nomeUsuario == null) {
			return;
		}
		// Creates the list the first time a login appears. contains scans the list using the
		// entry's equals, so a repeat is dropped only when equals matches.
		List<ObrigacaoLancamento> dadosUsuario = resumo.computeIfAbsent(nomeUsuario, key -> new ArrayList<>());
		if (!dadosUsuario.contains(lcto)) {
			dadosUsuario.add(lcto);
		}
	}

	/**
	 * Builds the edit page path from the entry's company, obligation and sequence, encodes it and
	 * wraps it in the forwardUrl address; the page tests show such a link opening its page after
	 * login.
	 */
	private void setExternalUrl(ObrigacaoLancamento lcto, String contextPath) {
		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/obrigacao/obrigacaoLancamentoEdit.faces");
		outLink.append("?idEmpresa=").append(lcto.getId().getIdEmpresa());
		outLink.append("&idObrigacao=").append(lcto.getId().getIdObrigacao());
		outLink.append("&seqLancamento=").append(lcto.getId().getSequencia());

		lcto.setExternalUrl(contextPath + "/forwardUrl?fwId=" + new EncodeDecodeURL().encode(outLink.toString()));
	}
}
