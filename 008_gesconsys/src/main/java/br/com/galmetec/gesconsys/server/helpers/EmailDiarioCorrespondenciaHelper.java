/*
 * Builds one daily digest email per user and company, listing correspondences still in progress
 * whose deadline value is 7 or at most 3. execute walks every company. It collects active users
 * and users whose area grants the correspondence module. It sorts each qualifying correspondence
 * into area lists and into per-user critical, important and approver lists, using processUsuario
 * and generateCorrespMail. It then renders a template per user and saves a pending email whenever
 * any of the three per-user lists is non-empty. The running total of saved emails is kept in the
 * bean and read through getCountEmails.
 */
package br.com.galmetec.gesconsys.server.helpers;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.EmailDiarioVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioEmpresaDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.dao.geral.EmpresaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioAreaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import jakarta.annotation.PostConstruct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component holding mutable state, countEmails and resumoAreas, across calls to execute.
 * Concurrent runs on the same instance would share that state.
 */
@Component
public class EmailDiarioCorrespondenciaHelper {
	
	/**
	 * Variáveis de instância
	 */
	private Logger logger = LoggerFactory.getLogger(EmailDiarioCorrespondenciaHelper.class);
	
	/**
	 * Dependências do sistema
	 */
	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	/**
	 * Supplies the company list and the per-company users of the critical-alerts list.
	 */
	@Autowired
	private EmpresaDAO empresaDAO;
	
	@Autowired
	private UsuarioEmpresaDAO usuarioEmpresaDAO;
	
	@Autowired
	private UsuarioAreaDAO usuarioAreaDAO;
	

	/**
	 * Variáveis de instância
	 */
	private Integer countEmails;
	/**
	 * Maps an area id to the digest entries of that area's due correspondences. Only execute reads
	 * or writes it.
	 */
	private Map<Integer, List<EmailDiarioVO>> resumoAreas;
	 
	/**
	 * Runs after injection, so the counter starts at zero rather than null. execute never resets
	 * it, so it totals emails over the bean's lifetime.
	 */
	@PostConstruct
	private void init() {
		countEmails = 0;
	}

	public Boolean execute() {
		
		// Every link in the digest is built on this URL, so a missing value stops the run before
		// any company is processed.
		String webAppCtx = (String)coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if (webAppCtx == null || webAppCtx.isEmpty()) 
			throw new BusinessException("Application Context URL não informada.");
		
		// Only correspondences in the ANDAMENTO status are considered.
		Set<Integer> status = new HashSet<Integer>();
		status.add(TipoStatusCorrespondencia.ANDAMENTO.getCode());
		// Rebuilt on each run. It is keyed by area id only, so it is emptied for each company in the
		// loop.
		resumoAreas 		= new HashMap<Integer, List<EmailDiarioVO>>();
		// These three maps are keyed "idEmpresa:idUsuario" and are not cleared per company. The
		// company id in the key keeps companies apart.
		Map<String, List<EmailDiarioVO>> resumoCriticos 	= new HashMap<String, List<EmailDiarioVO>>();
		Map<String, List<EmailDiarioVO>> resumoImportantes 	= new HashMap<String, List<EmailDiarioVO>>();
		Map<String, List<EmailDiarioVO>> resumoAprovadores 	= new HashMap<String, List<EmailDiarioVO>>();
		// Ids of users to consider mailing for the current company, without duplicates. It is
		// filled from module areas and by processUsuario.
		List<Integer> usuariosCache 		= new ArrayList<Integer>();
		List<Correspondencia> dataCorresp 	= null;
		List<UsuarioEmpresa> usersEmpresa 	= new ArrayList<UsuarioEmpresa>();
		Map<String, Object> tplData 		= new HashMap<String, Object>();
		// The subject date is formatted once per run as day/month.
		SimpleDateFormat sdfDatas 			= new SimpleDateFormat("dd/MM");
		String data 			= sdfDatas.format(new Date());
		List<Empresa> empresas 	= empresaDAO.findAll("", null);
		ArrayList<Integer> empsId = new ArrayList<Integer>();
		
		// Validação de usuário ativo no grupo da empresa
		List<String> usersValidate = new ArrayList<String>();

		for (Empresa empresa : empresas) {
			
			// Per-company working collections are reset here so one company's users and areas do
			// not leak into the next.
			usuariosCache.clear();
			usersEmpresa.clear();
			empsId.clear();
			resumoAreas.clear();
			
			empsId.add(empresa.getId());

			// Validação de usuário ativo no grupo da empresa
			for (UsuarioEmpresa usrEmp : usuarioEmpresaDAO.findUsuariosByEmpresasAndGrupos(empsId, null, null, null, false, null, null)) {
				usersEmpresa.add(usrEmp);
				// Must match the key format built in processUsuario, e.g. company 4 and user 9
				// give "4::9".
				String keyUser = String.format("%d::%d", usrEmp.getId().getIdEmpresa(), usrEmp.getId().getIdUsuario());
				if (!usersValidate.contains(keyUser)) {
					usersValidate.add(keyUser);
				}
			}
			
			List<UsuarioArea> usuariosAreas = usuarioAreaDAO.findUsuariosAreaByEmpresa(empresa.getId(), null, null, false);
			for (UsuarioArea usuarioArea : usuariosAreas) {
				String modulos = usuarioArea.getModulos();
				// This is a substring test on the modules text, so any string containing the
				// module's sigla qualifies the user.
				if (modulos != null && modulos.contains(TipoModulo.CORRESPONDENCIAS.getSigla())) {
					Integer idUsuario = usuarioArea.getId().getIdUsuario();
					if (!usuariosCache.contains(idUsuario)) 
						usuariosCache.add(idUsuario);
				}
			} // for usuariosAreas
			
			List<UsuarioEmailEmpresa> usrMailsEmp = empresaDAO.findUsuariosEmailByEmpresa(empresa.getId(), "C"); // C - Críticas
			List<UsuarioEmailEmpresa> usrMailsEmpResumo = cadastroService.findUsuariosEmailByEmpresa(empresa.getId(), "RESUMO_DIARIO_CRP");
			
			dataCorresp 	= correspondenciaService.findCorrespondenciasByStatus(empresa.getId(), status, null);
			if ( (dataCorresp != null) && (!dataCorresp.isEmpty() ) ) {
				
				for (Correspondencia corresp : dataCorresp) {
					
					// Entries without an area or deadline cannot be placed in an area summary. The
					// second loop below only requires a deadline.
					if (corresp.getIdArea() == null || corresp.getPrazo() == null) continue;
					
					List<EmailDiarioVO> dataAreas = resumoAreas.get(corresp.getIdArea());
					if (dataAreas == null) dataAreas = new ArrayList<EmailDiarioVO>();

					// A deadline of exactly 7 and any value of 3 or less, including 0 or
					// negatives, are listed. For example, 5 is skipped.
					if (corresp.getPrazo().equals(7)) {
						dataAreas.add(generateCorrespMail(corresp, webAppCtx));
					}
					else if (corresp.getPrazo().compareTo(3) <= 0) {
						dataAreas.add(generateCorrespMail(corresp, webAppCtx));
					}
					
					// The list is stored even when nothing was added, so an area can map to an
					// empty list. The reader below checks for emptiness.
					resumoAreas.put(corresp.getIdArea(), dataAreas);
					
				} // corresps
				
				for (Correspondencia corresp : dataCorresp) {
				
					if (corresp.getPrazo() == null) continue;
					// Deadline 7 goes to "importantes" for the respondent, the area responsible
					// and the daily-summary users. Deadline 3 or less goes to "críticas" for the
					// same users plus the critical-alerts list. processUsuario removes duplicates
					// per user.
					if (corresp.getPrazo().equals(7)) {
						processUsuario(empresa.getId(), corresp.getIdUsuarioResposta(), corresp, resumoImportantes, usuariosCache, usersValidate, webAppCtx);
						processUsuario(empresa.getId(), corresp.getIdResponsavelArea(), corresp, resumoImportantes, usuariosCache, usersValidate, webAppCtx);
						// Usuários da lista de resumo diário
						if (usrMailsEmpResumo != null && !usrMailsEmpResumo.isEmpty()) {
							for (UsuarioEmailEmpresa usrMail : usrMailsEmpResumo) {
								processUsuario(empresa.getId(), usrMail.getId().getIdUsuario(), corresp, resumoImportantes, usuariosCache, usersValidate, webAppCtx);
							}
						}
					} else if (corresp.getPrazo().compareTo(3) <= 0) {
						processUsuario(empresa.getId(), corresp.getIdUsuarioResposta(), corresp, resumoCriticos, usuariosCache, usersValidate, webAppCtx);
						processUsuario(empresa.getId(), corresp.getIdResponsavelArea(), corresp, resumoCriticos, usuariosCache, usersValidate, webAppCtx);
						// Usuários da lista de resumo diário
						if (usrMailsEmpResumo != null && !usrMailsEmpResumo.isEmpty()) {
							for (UsuarioEmailEmpresa usrMail : usrMailsEmpResumo) {
								processUsuario(empresa.getId(), usrMail.getId().getIdUsuario(), corresp, resumoCriticos, usuariosCache, usersValidate, webAppCtx);
							}
						}
						// Usuários da lista de críticas
						if (usrMailsEmp != null && !usrMailsEmp.isEmpty()) {
							for (UsuarioEmailEmpresa usrMail : usrMailsEmp) {
								processUsuario(empresa.getId(), usrMail.getId().getIdUsuario(), corresp, resumoCriticos, usuariosCache, usersValidate, webAppCtx);
							}
						}
					}
					
				} // corresps
				
				logger.debug("correspondencias.count={}", dataCorresp.size());

			} // main if
			
			// Usuários aprovadores no diário
			List<CorrespondenciaResponsavel> responsaveis = correspondenciaService.findResponsaveisByCorrespondencia(List.of(empresa.getId()), null, null);
			if (responsaveis != null && !responsaveis.isEmpty()) {
				for (CorrespondenciaResponsavel resp: responsaveis) {
					processUsuario(empresa.getId(), resp.getIdResponsavel(), resp.getCorrespondencia(), resumoAprovadores, usuariosCache, usersValidate, webAppCtx);
				}
			}
			
			logger.debug("Processando usuários, empresa '{}'", empresa.getSigla());
			// Includes module users and anyone added by processUsuario. Each user must still
			// appear among this company's active users.
			for (Integer idUsuario : usuariosCache) {
				
				// Validação de usuário ativo no grupo da empresa
				UsuarioEmpresa usuarioEmp = null;
				for (UsuarioEmpresa usrEmpresa : usersEmpresa) {
					if (usrEmpresa.getId().getIdUsuario().equals(idUsuario)) {
						usuarioEmp = usrEmpresa;
						break;
					}
				}
				
				if (usuarioEmp == null) {
					logger.debug("Usuário '{}' inativo, ignorado no email diário.", idUsuario);
					continue;
				}
				
				String emlKey = empresa.getId() + ":" + idUsuario;
				
				// The template map is reused, so it is cleared to drop the previous user's lists.
				tplData.clear();
				
				List<EmailDiarioVO> criticasLst = resumoCriticos.get(emlKey);
				if (criticasLst != null && criticasLst.size() > 0) {
					tplData.put("criticas", criticasLst);
				}
				
				List<EmailDiarioVO> importantesLst = resumoImportantes.get(emlKey);
				if (importantesLst != null && importantesLst.size() > 0) {
					tplData.put("importantes", importantesLst);
				}

				// Usuários aprovadores no diário
				List<EmailDiarioVO> aprovadoresLst = resumoAprovadores.get(emlKey);
				if (aprovadoresLst != null && aprovadoresLst.size() > 0) {
					tplData.put("aprovadores", aprovadoresLst);
				}
				
				ArrayList<EmailDiarioVO> areasLst = new ArrayList<EmailDiarioVO>();
				// Gathers the due entries of every area linked to this user in the company,
				// whatever that link's modules.
				for (UsuarioArea usuarioArea : usuariosAreas) {
					if (!usuarioArea.getId().getIdUsuario().equals(idUsuario)) continue;
					List<EmailDiarioVO> dataAreas = resumoAreas.get(usuarioArea.getId().getIdArea());
					if (dataAreas != null && !dataAreas.isEmpty()) areasLst.addAll(dataAreas);
				} // for usuariosAreas
				if (areasLst.size() > 0) {
					tplData.put("pendenciasAreas", areasLst);
				}
				
				// The content is rendered before deciding whether to send. Area pendencies alone
				// never produce an email, because the check below looks only at the three per-user
				// lists.
				String emailContent = coreService.processTemplate(empresa.getId(), "resumoDiarioCorresp.tpl", tplData);
				
				Integer countCrit = 0;
				Integer countImpo = 0;
				Integer countApro = 0;
					
				// Each non-empty list, in the order críticas, importantes, aprovadores, sets
				// idEmpresa and its own count, so the subject shows every count above zero.
				Integer idEmpresa = null;
				if (criticasLst != null && !criticasLst.isEmpty()) {
					idEmpresa = criticasLst.get(0).getIdEmpresa();
					countCrit = criticasLst.size();
				}
				if (importantesLst != null && !importantesLst.isEmpty()) {
					idEmpresa = importantesLst.get(0).getIdEmpresa();
					countImpo = importantesLst.size();
				}
				if (aprovadoresLst != null && !aprovadoresLst.isEmpty()) {
					idEmpresa = aprovadoresLst.get(0).getIdEmpresa();
					countApro = aprovadoresLst.size();
				}
				
				// For example, 2 critical and 1 approver entries give the subject "Diário
				// correspondências <sigla> (dd/MM) -  Críticas: 2 Aprovação: 1".
				if ( (idEmpresa != null) && 
					 ((countCrit > 0) || (countImpo > 0) || (countApro > 0)) ) {
					
					Email email = new Email();
					email.getId().setIdEmpresa(idEmpresa);
					StringBuilder assuntoTxt = new StringBuilder();
					assuntoTxt.append("Diário correspondências ");
					assuntoTxt.append(usuarioEmp.getEmpresa().getSigla());
					assuntoTxt.append(" (").append(data).append(")");
					assuntoTxt.append(" - ");
					if (countCrit > 0) assuntoTxt.append(" Críticas: ").append(countCrit);
					if (countImpo > 0) assuntoTxt.append(" Importantes: ").append(countImpo);
					// Usuários aprovadores no diário
					if (countApro > 0) assuntoTxt.append(" Aprovação: ").append(countApro);
					email.setAssunto(assuntoTxt.toString());
					email.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
					email.setStatus(TipoStatusEmail.PENDENTE.getCode());
					
					// The digest has exactly one TO recipient, the user it was built for.
					EmailDestinatario destinatario = new EmailDestinatario(idEmpresa, idUsuario, TipoDestinatario.EMAIL_TO);
					email.setDestinatarios(new ArrayList<EmailDestinatario>());
					email.getDestinatarios().add(destinatario);
					
					// The email is stored with status PENDENTE together with the rendered body.
					coreService.saveEmail(email, emailContent);
					
					countEmails++;
					
				} // email criado
				
			} // for usuarios
			
		} // for empresas
		
		// The only return is true. Problems surface as exceptions, such as the missing-URL
		// BusinessException.
		return true;
	}
	
	
	/**
	 * Adds a correspondence to one user's list in the given summary map and marks the user for
	 * mailing. The call does nothing when the user or correspondence is null, or when the user's
	 * key is absent from usersValidate.
	 */
	private void processUsuario(Integer idEmpresa,
								Integer idUsuario, 
								Correspondencia correspondencia, 
								Map<String, List<EmailDiarioVO>> resumo, 
								List<Integer> usuarios,
								List<String> usersValidate,
								String contextPath) {

		if ( (idUsuario == null) ||
			 (correspondencia == null) ) return;
		
		// Validação de usuário ativo no grupo da empresa
		if (usersValidate != null) {
			// The key uses the correspondence's own company id, while the summary key below uses
			// the idEmpresa parameter.
			String keyUser = String.format("%d::%d", correspondencia.getId().getIdEmpresa(), idUsuario);
			if (!usersValidate.contains(keyUser)) return; 
		}
		
		// The single-colon key is the one execute reads back, e.g. "4:9".
		String emailKey = idEmpresa + ":" + idUsuario;
		List<EmailDiarioVO> dadosUsuarios = resumo.get(emailKey);
		if (dadosUsuarios == null) {
			dadosUsuarios = new ArrayList<EmailDiarioVO>();
			resumo.put(emailKey, dadosUsuarios);
		}
		
		Boolean foundCorresp = false;
		// Deduplicates by company and correspondence id. For example, a user who is both
		// respondent and area responsible gets the entry once.
		for (EmailDiarioVO itemMail : dadosUsuarios) {
			if (itemMail.getIdEmpresa().equals(correspondencia.getId().getIdEmpresa()) &&
				itemMail.getIdCorrespondencia().equals(correspondencia.getId().getIdCorrespondencia())) {
				foundCorresp = true;
				break;
			}
		} // for dadosUsuarios
		
		if (!foundCorresp) {
			EmailDiarioVO correspMail = generateCorrespMail(correspondencia, contextPath);
			dadosUsuarios.add(correspMail);
		}

		// Users reached here are mailed even if no area grants them the correspondence module.
		if (!usuarios.contains(idUsuario)) usuarios.add(idUsuario);
		
	}
	

	/**
	 * Copies the correspondence fields into a digest entry and attaches a link that opens the edit
	 * page through the application's forward URL.
	 */
	private EmailDiarioVO generateCorrespMail(Correspondencia corresp, String contextPath) {

		EmailDiarioVO correspMail = new EmailDiarioVO(corresp.getId().getIdEmpresa(),
													  corresp.getId().getIdCorrespondencia(),
													  corresp.getAssunto(),
													  corresp.getPrazo(),
													  corresp.getEmpresa(),
													  corresp.getArea(),
													  corresp.getResponsavel(),
													  corresp.getEntidade());
		
		StringBuilder outLink = new StringBuilder();
		outLink.append("/pages/correspondencias/correspondenciaEdit.faces");
		// For example, company 4 and correspondence 12 give
		// "...correspondenciaEdit.faces?idEmpresa=4&idCorrespondencia=12" before encoding.
		outLink.append("?idEmpresa=").append(correspMail.getIdEmpresa());
		outLink.append("&idCorrespondencia=").append(correspMail.getIdCorrespondencia());
		// The whole page path with its query is encoded into a single fwId parameter rather than
		// appended raw.
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		
		// The final link is contextPath + "/forwardUrl?fwId=" + the encoded path.
		outLink = new StringBuilder();
		outLink.append(contextPath);
		outLink.append("/forwardUrl?fwId=").append(encodedURL);
		
		correspMail.setExternalUrl(outLink.toString());
		return correspMail;
	}
	

	/**
	 * Returns the cumulative count since startup. It gives 0 if the counter was never initialised.
	 */
	public Integer getCountEmails() {
		return countEmails == null ? 0 : countEmails;
	}
	

}
