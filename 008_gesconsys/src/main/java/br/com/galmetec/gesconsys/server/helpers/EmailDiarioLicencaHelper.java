/*
 * Builds one daily licence summary email per user and company, and queues each one as a pending
 * email through CoreService. For each company, execute collects the company's user records and the
 * users linked to its areas. It groups qualifying licences by area in resumoAreas. Then, for each
 * area user who also has a company record, it merges the entries of that user's areas, renders a
 * template and saves an email. generateLicencaMail turns one licence into an EmailDiarioVO that
 * carries a forward link, and countEmails keeps a running total that execute never resets.
 */
package br.com.galmetec.gesconsys.server.helpers;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.EmailDiarioVO;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioEmpresaDAO;
import br.com.galmetec.gesconsys.business.services.LicencaService;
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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailDiarioLicencaHelper {

	private Logger logger = LoggerFactory.getLogger(EmailDiarioLicencaHelper.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private LicencaService licencaService;
	@Autowired
	private EmpresaDAO empresaDAO;
	@Autowired
	private UsuarioEmpresaDAO usuarioEmpresaDAO;
	@Autowired
	private UsuarioAreaDAO usuarioAreaDAO;

	/**
	 * Incremented once per saved email and only zeroed in init, so it reports the total since the
	 * bean was created, across every execute call.
	 */
	private Integer countEmails;

	/**
	 * Maps area id to the summary entries of the company being processed; execute clears it at the
	 * start of each company.
	 */
	private Map<Integer, List<EmailDiarioVO>> resumoAreas;

	/**
	 * Runs once after injection so that counting starts from zero.
	 */
	@PostConstruct
	private void init() {
		countEmails = 0;
	}

	/**
	 * Rotina principal para geração dos emails diários com os dados das licenças.
	 */
	public Boolean execute() {

		// Every link built by generateLicencaMail starts with this value, so a missing or empty
		// value stops the run with BusinessException before anything is saved.
		String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		if ((webAppCtx == null) || webAppCtx.isEmpty())
			throw new BusinessException("Application Context URL não informada.");

		this.resumoAreas = new HashMap<>();

		List<Integer> usuariosCache = new ArrayList<>();
		List<Licenca> dataLicencas = null;
		List<UsuarioEmpresa> usersEmpresa = new ArrayList<>();
		Map<String, Object> tplData = new HashMap<>();
		SimpleDateFormat sdfDatas = new SimpleDateFormat("dd/MM");
		// Day and month of today, e.g. "05/03", placed in every subject.
		String data = sdfDatas.format(new Date());

		List<Empresa> empresas = empresaDAO.findAll("", null);
		ArrayList<Integer> empsId = new ArrayList<>();

		List<String> usersValidate = new ArrayList<>();

		// Rotina principal de geração de email:
		for (Empresa empresa : empresas) {
			// These collections are reused for each company; clearing them keeps one company's
			// users and areas out of the next.
			usuariosCache.clear();
			usersEmpresa.clear();
			this.resumoAreas.clear();

			empsId.clear();
			empsId.add(empresa.getId());

			List<UsuarioEmpresa> usersEmp = usuarioEmpresaDAO.findUsuariosByEmpresasAndGrupos(empsId, null, null, null, false, null, null);
			for (UsuarioEmpresa usrEmp : usersEmp) {
				usersEmpresa.add(usrEmp);

				// Key in the form "idEmpresa::idUsuario", e.g. "3::17"; contains keeps each pair
				// once across all companies.
				String keyUser = String.format("%d::%d", usrEmp.getId().getIdEmpresa(), usrEmp.getId().getIdUsuario());
				if (!usersValidate.contains(keyUser))
					usersValidate.add(keyUser);
			}

			List<UsuarioArea> usuariosAreas = usuarioAreaDAO.findUsuariosAreaByEmpresa(empresa.getId(), null, null, false);
			for (UsuarioArea usuarioArea : usuariosAreas) {

				/*
				 * Ignora áreas que não sejam do módulo de meio-ambiente:
				 */
				String modulos = usuarioArea.getModulos();
				// A link with a module list counts the user only when the list contains the
				// environment module code, and continue skips the general branch; a link with null
				// modules always counts the user.
				if (modulos != null) {
					if (modulos.contains(TipoModulo.MEIO_AMBIENTE.getSigla()) && !usuariosCache.contains(usuarioArea.getId().getIdUsuario()))
						usuariosCache.add(usuarioArea.getId().getIdUsuario());

					continue;
				}

				if (!usuariosCache.contains(usuarioArea.getId().getIdUsuario()))
					usuariosCache.add(usuarioArea.getId().getIdUsuario());
			}

			empresaDAO.findUsuariosEmailByEmpresa(empresa.getId(), "L");

			LocalDate sysDate = LocalDate.now();
			ArrayList<Integer> empresasId = new ArrayList<>();

			empresasId.add(empresa.getId());
			// All licences of this one company, with every other filter left null.
			dataLicencas = licencaService.findLicencas(empresasId, null, null, null, null, null, null, null, null, null);

			if ((dataLicencas != null) && !dataLicencas.isEmpty()) {

				for (Licenca licenca : dataLicencas) {
					if (licenca.getIdArea() == null)
						continue;

					List<EmailDiarioVO> dataAreas = this.resumoAreas.get(licenca.getIdArea());
					if (dataAreas == null)
						dataAreas = new ArrayList<>();

					if (licenca.getStatus() == null)
						continue;

					String statusTxt = licenca.getStatus().getDescricao();

					// A licence qualifies when its status text, compared in lower case, contains
					// "vigente" or "andamento", and its due date is null or before today. Example:
					// "Em andamento" due yesterday qualifies; due today it does not, because
					// isBefore is strict.
					if (		(statusTxt.toLowerCase().contains("vigente") || 
									 statusTxt.toLowerCase().contains("andamento")) && 
							((licenca.getDataVencimento() == null) ||
							licenca.getDataVencimento().isBefore(sysDate))) 
					{				
						dataAreas.add(generateLicencaMail(licenca, webAppCtx));
					} // if

					// The area gets an entry even when nothing qualified. The map is keyed by area
					// id alone and is emptied for each company.
					this.resumoAreas.put(licenca.getIdArea(), dataAreas);
				} // for

				logger.debug("licencas.count={}", dataLicencas.size());
			}

			logger.debug("Processando usuários, empresa '{}'", empresa.getSigla());

			for (Integer idUsuario : usuariosCache) {

				UsuarioEmpresa usuarioEmp = null;
				// A linear search over this company's user records; a user linked to an area but
				// without a record here is logged as inactive and gets no email.
				for (UsuarioEmpresa usrEmpresa : usersEmpresa) {
					if (usrEmpresa.getId().getIdUsuario().equals(idUsuario)) {
						usuarioEmp = usrEmpresa;
						break;
					} 
				}
				// Não gera email para usuário inativo:
				if (usuarioEmp == null) {
					logger.debug("Usuário '{}' inativo, ignorado no email diário.", idUsuario);
					continue;
				} 

				tplData.clear();

				ArrayList<EmailDiarioVO> areasLst = new ArrayList<>();
				// Collects the entries of every area this user is linked to in this company,
				// skipping areas with no qualifying licence.
				for (UsuarioArea usuarioArea : usuariosAreas) {
					if (!usuarioArea.getId().getIdUsuario().equals(idUsuario))
						continue;

					List<EmailDiarioVO> dataAreas = this.resumoAreas.get(usuarioArea.getId().getIdArea());
					if ((dataAreas == null) || dataAreas.isEmpty())
						continue;

					areasLst.addAll(dataAreas);
				}	

				// The "licencas" key is absent from the template data when the user has no
				// entries.
				if (areasLst.size() > 0) 
					tplData.put("licencas", areasLst);

                String emailContent = coreService.processTemplate(empresa.getId(), "resumoDiarioLicencas.tpl", tplData);

                Integer countCrit = areasLst.size();
                // An email is queued only when the user has at least one qualifying entry.
                if (areasLst.size() > 0) {
					Email email = new Email();
					email.getId().setIdEmpresa(empresa.getId());
	
					StringBuilder assuntoTxt = new StringBuilder();
					// Example subject: sigla "ABC", date "05/03" and 2 entries give "Diário
					// licenças ABC (05/03) -  Vencidas: 2", with two spaces after the dash because
					// " - " and " Vencidas: " are appended in turn.
					assuntoTxt.append("Diário licenças ");
	
					assuntoTxt.append(usuarioEmp.getEmpresa().getSigla());
					assuntoTxt.append(" (").append(data).append(")");
					assuntoTxt.append(" - ");
					if (countCrit > 0)
						assuntoTxt.append(" Vencidas: ").append(countCrit);
					email.setAssunto(assuntoTxt.toString());
	
					email.setOrigem(TipoModulo.MEIO_AMBIENTE.getSigla());
					// Saved as pending, with one TO recipient: this user in this company.
					email.setStatus(TipoStatusEmail.PENDENTE.getCode());
					EmailDestinatario destinatario = new EmailDestinatario(empresa.getId(), idUsuario, TipoDestinatario.EMAIL_TO);
					email.setDestinatarios(new ArrayList<>());
					email.getDestinatarios().add(destinatario);
	
					coreService.saveEmail(email, emailContent);
	
					countEmails++;

				} // if size()>0
			} // for idUsuario
		} // for empresas

		return true;
	}

	/**
	 * Adds a licence entry to the list that resumo keeps under the user id, and records the user
	 * in usuarios. A null user or licence returns at once. When usersValidate is given, the
	 * "idEmpresa::idUsuario" key must already be in it or nothing changes.
	 */
	private void processUsuario(Integer idUsuario, Licenca correspondencia, Map<Integer, List<EmailDiarioVO>> resumo, List<Integer> usuarios, List<String> usersValidate, String contextPath) {
		if ((idUsuario == null) || (correspondencia == null))
			return;

		if (usersValidate != null) {
			String keyUser = String.format("%d::%d", correspondencia.getIdEmpresa(), idUsuario);
			if (!usersValidate.contains(keyUser))
				return;
		}

		List<EmailDiarioVO> dadosUsuarios = resumo.get(idUsuario);
		if (dadosUsuarios == null) {
			dadosUsuarios = new ArrayList<>();
			resumo.put(idUsuario, dadosUsuarios);
		}

		// Matching on both company id and licence id means repeated calls for the same licence
		// leave a single entry in the user's list.
		Boolean foundLicenca = false;
		for (EmailDiarioVO itemMail : dadosUsuarios) {
			if (itemMail.getIdEmpresa().equals(correspondencia.getIdEmpresa()) &&
					itemMail.getIdLicenca().equals(correspondencia.getId())) {
				foundLicenca = true;
				break;
			}
		}

		if (!foundLicenca) {
			EmailDiarioVO correspMail = generateLicencaMail(correspondencia, contextPath);
			dadosUsuarios.add(correspMail);
		}

		if (!usuarios.contains(idUsuario))
			usuarios.add(idUsuario);
	}

	/**
	 * Copies the ids and display fields; the due date, company sigla and area sigla are set only
	 * when present on the licence.
	 */
	private EmailDiarioVO generateLicencaMail(Licenca corresp, String contextPath) {
		EmailDiarioVO correspMail = new EmailDiarioVO();
		correspMail.setIdEmpresa(corresp.getIdEmpresa());
		correspMail.setIdLicenca(corresp.getId());
		
		correspMail.setNroLicenca(corresp.getNroLicenca());
		correspMail.setDescricao(corresp.getDescricao());
		
		LocalDate datVecto = corresp.getDataVencimento();
		if (datVecto != null) 
			correspMail.setDataVencimento(datVecto);		
		
		if (corresp.getEmpresa() != null)
			correspMail.setSiglaEmpresa(corresp.getEmpresa().getSigla());
		
		if (corresp.getArea() != null)
			correspMail.setArea(corresp.getArea().getSigla());
		
		StringBuilder outLink = new StringBuilder();
		
		// The relative edit path and its query parameters are encoded with EncodeDecodeURL, and
		// the result becomes the fwId parameter after contextPath plus "/forwardUrl", e.g.
		// "/app/forwardUrl?fwId=" followed by the encoded text.
		outLink.append("/pages/correspondencias/correspondenciaEdit.faces");
		
		outLink.append("?idEmpresa=").append(correspMail.getIdEmpresa()); // idEmpresa
		outLink.append("&idCorrespondencia=").append(correspMail.getIdCorrespondencia());	 // Correspondencia id
		
		String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
		
		outLink = new StringBuilder();
		outLink.append(contextPath);
		outLink.append("/forwardUrl?fwId=").append(encodedURL);

		correspMail.setExternalUrl(outLink.toString());		
		
		return correspMail;
	}

	public Integer getCountEmails() {
		// Returns 0 when the counter has not been set.
		return countEmails == null ? 0 : countEmails;
	}

}
