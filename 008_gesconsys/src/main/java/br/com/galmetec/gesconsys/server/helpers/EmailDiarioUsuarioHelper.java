/*
 * Stores one daily email per contract manager, listing the company users who are responsible on
 * the teams that manager oversees. For each company, execute loads the company's users and walks
 * the teams that have a manager id and a non-empty contract. It keeps each team responsible who is
 * also a company user and groups them by manager id without duplicates. Each manager then gets a
 * rendered template with that list, saved as a pending email addressed to the manager's id. A
 * company with no users returned, or with no qualifying team, produces no email.
 */
package br.com.galmetec.gesconsys.server.helpers;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EquipeResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Equipe;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geral.EquipeDAO;
import br.com.galmetec.gesconsys.business.dao.geral.EquipeResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioEmpresaDAO;
import br.com.galmetec.gesconsys.dao.geral.EmpresaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailDiarioUsuarioHelper {

	@Autowired
	private CoreService coreService;

	@Autowired
	private EmpresaDAO empresaDAO;

	@Autowired
	private EquipeDAO equipeDAO;

	@Autowired
	private EquipeResponsavelDAO equipeResponsavelDAO;

	@Autowired
	private UsuarioEmpresaDAO usuarioEmpresaDAO;

	/**
	 * Executa o helper.
	 */
	public Boolean execute() {
		// Each of the three reference values is required; a null or empty one throws
		// BusinessException before any company is processed.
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

		List<Empresa> empresas = empresaDAO.findAll("", null);

		Map<String, Object> tplData = new HashMap<>();
		// Maps a manager id to the distinct users found on that manager's teams; cleared for each
		// company.
		Map<Integer, List<Usuario>> gestoresMap = new HashMap<>();
		SimpleDateFormat sdfDatas = new SimpleDateFormat("dd/MM");
		String data;
		for (Empresa empresa : empresas) {
			tplData.clear();
			gestoresMap.clear();

			Integer idEmpresa = empresa.getId();
			List<UsuarioEmpresa> usuariosEmpresa = usuarioEmpresaDAO.findUsuariosByEmpresasAndGrupos(List.of(idEmpresa),
					null, null, null, false, true, null);
			
			// A company with no users returned is skipped, since no team member could be matched.
			if (usuariosEmpresa == null || usuariosEmpresa.isEmpty()) {
				continue;
			}

			List<Equipe> equipes = equipeDAO.findAll(idEmpresa, null, null, null, false);
			for (Equipe eqp : equipes) {
				// only contratos
				if (eqp.getIdGestorContrato() == null || eqp.getContrato() == null || eqp.getContrato().isEmpty()) {
					continue;
				}
				List<EquipeResponsavel> usuariosEquipe = equipeResponsavelDAO.findAllResponsaveis(eqp.getId());
				for (EquipeResponsavel usrEqp : usuariosEquipe) {
					for (UsuarioEmpresa usrEmp : usuariosEmpresa) {
						// A team responsible counts only when their id matches the idUsuario of
						// one of the company users; the break stops the search after the first
						// match.
						if (usrEqp.getResponsavel().getId().equals(usrEmp.getId().getIdUsuario())) {
							// usuário validado
							List<Usuario> gestores = gestoresMap.get(eqp.getIdGestorContrato());
							if (gestores == null) {
								gestores = new ArrayList<>();
								gestoresMap.put(eqp.getIdGestorContrato(), gestores);
							}
							// Deduplicated by user id, so a person on two teams under the same
							// manager is listed once.
							if (gestores.stream().noneMatch(u -> u.getId().equals(usrEqp.getResponsavel().getId()))) {
								gestores.add(usrEqp.getResponsavel());
							}
							break;
						}
					}
				}
			}

			// gera email
			sdfDatas = new SimpleDateFormat("dd/MM");
			// Recomputed for each company and used in the subject line.
			data = sdfDatas.format(new Date());
			for (Integer idGestor : gestoresMap.keySet()) {
				List<Usuario> usuarios = gestoresMap.get(idGestor);
				// Only the usuarios key is used, so overwriting it for each manager replaces the
				// previous list.
				tplData.put("usuarios", usuarios);

				String emailContent = coreService.processTemplate(idEmpresa, "resumoDiarioRegistroUsuariosEquipes.tpl",
						tplData);
				Email email = new Email();
				email.getId().setIdEmpresa(idEmpresa);
				email.setAssunto(String.format("Resumo diário registro %s - %s", empresa.getSigla(), data));
				email.setOrigem(TipoModulo.SEGURANCA.getSigla());
				email.setStatus(TipoStatusEmail.PENDENTE.getCode());

				// The manager's id is the only recipient, as a TO address under this company.
				EmailDestinatario dest = new EmailDestinatario(idEmpresa, idGestor, TipoDestinatario.EMAIL_TO);
				email.setDestinatarios(new ArrayList<>());
				email.getDestinatarios().add(dest);

				this.coreService.saveEmail(email, emailContent);
			}
		}

		return true;
	}

}
