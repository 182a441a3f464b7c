package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.EmailExterno;
import br.com.galmetec.gesconsys.beans.core.mail.EmailExternoPK;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoStatusCorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ResumoStatusCorrespondenciaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

  private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

  @Autowired
  private CoreService coreService;

  @Autowired
  private CadastroService cadastroService;

  @Autowired
  private SegurancaService segurancaService;

  @Autowired
  private CorrespondenciaDAO correspondenciaDAO;

  @Autowired
  private ResumoStatusCorrespondenciaDAO resumoStatusCorrespDAO;

  /**
   * Builds and stores a notification email for a correspondence, to be sent to emailFxa with
   * internal users on BCC, and always returns true.
   */
  @Override
  @Transactional
  public Boolean generateMailFaixa(final Integer idEmpresa, final Integer idCorrespondencia,
      final Integer idArea, final String nroCarta, final String nroDocumento,
      final String assunto, final String emailFxa, final String observacoes,
      final Integer idUsuario) {
    Empresa empresa = coreService.getEmpresaById(idEmpresa);

    String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
    // The external link cannot be built without the webapp context, so the method fails before any
    // template or email work.
    if (webAppCtx == null || webAppCtx.isEmpty()) {
      throw new BusinessException("Application Context URL não informada.");
    }

    final String eventoTxt = "Solicitação recebida";

    // Gera conteúdo do email
    HashMap<String, Object> tplData = new HashMap<String, Object>();
    tplData.put("evento", eventoTxt);
    tplData.put("documento", nroDocumento);
    tplData.put("nroCarta", nroCarta);
    tplData.put("assunto", assunto);
    tplData.put("observacoes", observacoes);
    tplData.put("empresa", empresa);
    if (idUsuario != null) {
      tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
    }
    tplData.put("sysDate", new Date(System.currentTimeMillis()));

    // The internal edit page path, e.g.
    // "/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=3&idCorrespondencia=1542", is
    // encoded whole and passed as fwId. The mailed link then points to the forward endpoint under
    // the webapp context.
    StringBuilder outLink = new StringBuilder();
    outLink.append("/pages/correspondencias/correspondenciaEdit.faces");
    outLink.append("?idEmpresa=").append(idEmpresa);
    outLink.append("&idCorrespondencia=").append(idCorrespondencia);
    String encodedURL = new EncodeDecodeURL().encode(outLink.toString());

    outLink = new StringBuilder();
    outLink.append(webAppCtx);
    outLink.append("/forwardUrl?fwId=").append(encodedURL);
    tplData.put("externalLink", outLink.toString());

    String emailContent = coreService.processTemplate(empresa.getId(), "emailLindeiro.tpl", tplData);

    // Cria chave para cache dos emails de envio
    StringBuilder chave = new StringBuilder();
    chave.append(idEmpresa).append(":");
    chave.append(idCorrespondencia).append(":");
    chave.append("FXD");
    Boolean useCache = true;

    if (useCache != null && !useCache) {
      // refaz envio do email
      chave.append(":");
      chave.append(System.currentTimeMillis());
    }

    // Recupera email por chave de acesso
    Optional<Email> emailDb = Optional.empty();
    if (useCache == null || useCache) {
      // Both CACHE and PENDENTE emails are reused, so a call made before a pending email goes out
      // rewrites its recipients and content.
      emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(),
          List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE));
    }
    Email email = emailDb.orElseGet(() -> {
      Email mailData = new Email();
      mailData.getId().setIdEmpresa(empresa.getId());
      mailData.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
      // New emails get a subject capped at 200 characters; the origin is the correspondence module
      // and the status starts as CACHE.
      if (eventoTxt.length() >= 200) {
        mailData.setAssunto(eventoTxt.substring(0, 200));
      } else {
        mailData.setAssunto(eventoTxt);
      }
      mailData.setChaveAcesso(chave.toString());
      mailData.setStatus(TipoStatusEmail.CACHE.getCode());
      return mailData;
    });

    // Resolve destinatarios
    TreeMap<Integer, EmailDestinatario> destinatarios = new TreeMap<Integer, EmailDestinatario>();

    List<CorrespondenciaDestinatario> destinaCorresp =
        findDestinatarios(idEmpresa, idCorrespondencia);
    if (destinaCorresp != null) {
      for (CorrespondenciaDestinatario correspDest : destinaCorresp) {
        if (!destinatarios.containsKey(correspDest.getIdUsuario())) {
          destinatarios.put(correspDest.getIdUsuario(), new EmailDestinatario(empresa.getId(),
              correspDest.getIdUsuario(), TipoDestinatario.EMAIL_BCC));
        }
      }
    }
    // Itera pelos destinatarios existentes
    if (email.getId().getIdEmail() != null) {
      // recupera destinatarios por email...
      List<EmailDestinatario> destinatariosMail = coreService
          .findDestinatariosByEmail(email.getId().getIdEmail(), email.getId().getIdEmpresa());
      for (EmailDestinatario emailDestino : destinatariosMail) {
        destinatarios.put(emailDestino.getId().getIdUsuarioDestino(), emailDestino);
      }
    }

    // inclui todos usuarios que recebem notificacoes de e-mail
    List<UsuarioEmailEmpresa> usuariosEmpresa =
        cadastroService.findUsuariosEmailByEmpresa(idEmpresa, "C");
    if (usuariosEmpresa != null) {
      for (UsuarioEmailEmpresa usrMail : usuariosEmpresa) {
        if (!destinatarios.containsKey(usrMail.getId().getIdUsuario())) {
          destinatarios.put(usrMail.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(),
              usrMail.getId().getIdUsuario(), TipoDestinatario.EMAIL_BCC));
        }
      }
    }

    // inclui todos no BCC
    if (idArea != null) {
      // inclui todos os usuarios da area.
      List<UsuarioArea> usuariosArea =
          segurancaService.findUsuariosAreaByEmailModulo(idEmpresa, idArea, TipoModulo.CORRESPONDENCIAS);
      if (usuariosArea != null) {
        for (UsuarioArea usu : usuariosArea) {
          destinatarios.put(usu.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(),
              usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_BCC));
        }
      }
    }

   
    // Se não houve destinatário... coloca usuario TO
    if (destinatarios.isEmpty()) {
      destinatarios.put(idUsuario, new EmailDestinatario(empresa.getId(), idUsuario, TipoDestinatario.EMAIL_TO));
    }
    
    // The external address is the only TO recipient whenever internal users were found. It is
    // stored as given, with no check for null or empty.
    EmailExterno emailExterno =
        new EmailExterno(new EmailExternoPK(), TipoDestinatario.EMAIL_TO.getCode(), emailFxa);
    ArrayList<EmailExterno> externos = new ArrayList<EmailExterno>();
    externos.add(emailExterno);

    // Cria Objetos de Persistencia do Email
    email.setDestinatarios(new ArrayList<EmailDestinatario>(destinatarios.values()));
    email.setExternos(externos);

    // atualiza assunto..
    email.setAssunto(eventoTxt);
    coreService.saveEmail(email, emailContent);

    return true;

  }

  /**
   * Like generateMailFaixa, but addressed to a supplier entity through its contact e-mail, with
   * internal users on CC.
   */
  @Transactional
  public Boolean generateMailFornecedor(final Integer idEmpresa, final Integer idCorrespondencia,
      final Integer idArea, final String nroCarta, final String nroDocumento,
      final String assunto, final Integer idEntidade, final String contrato,
      final String observacoes, final Integer idUsuario) {
    Empresa empresa = coreService.getEmpresaById(idEmpresa);

    String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
    if (webAppCtx == null || webAppCtx.isEmpty()) {
      throw new BusinessException("Application Context URL não informada.");
    }

    // The supplier must exist and have a contact e-mail before any content is built, because that
    // address is the external TO.
    Entidade entidade = cadastroService.getEntidadeById(idEntidade);
    if (entidade == null) {
      throw new BusinessException("Fornecedor não encontrado.");
    }
    if (entidade.getContatoEmail() == null || entidade.getContatoEmail().isEmpty()) {
      throw new BusinessException("E-mail do fornecedor não foi informado.");
    }

    final String eventoTxt =
        "Você possui um novo registro de comunicação, acesse o Portal para maiores informações";

    // Gera conteúdo do email
    HashMap<String, Object> tplData = new HashMap<String, Object>();
    tplData.put("fornecedor", entidade);
    tplData.put("contrato", contrato);
    tplData.put("evento", eventoTxt);
    tplData.put("documento", nroDocumento);
    tplData.put("nroCarta", nroCarta);
    tplData.put("assunto", assunto);
    tplData.put("observacoes", observacoes);
    tplData.put("empresa", empresa);
    if (idUsuario != null) {
      tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
    }
    tplData.put("sysDate", new Date(System.currentTimeMillis()));

    StringBuilder outLink = new StringBuilder();
    outLink.append("/pages/correspondencias/correspondenciaEdit.faces");
    outLink.append("?idEmpresa=").append(idEmpresa);
    outLink.append("&idCorrespondencia=").append(idCorrespondencia);
    String encodedURL = new EncodeDecodeURL().encode(outLink.toString());

    outLink = new StringBuilder();
    outLink.append(webAppCtx);
    outLink.append("/forwardUrl?fwId=").append(encodedURL);
    tplData.put("externalLink", outLink.toString());

    String emailContent = coreService.processTemplate(empresa.getId(), "emailFornecedor.tpl", tplData);

    // Cria chave para cache dos emails de envio
    StringBuilder chave = new StringBuilder();
    chave.append(idCorrespondencia).append(":");
    chave.append(idEntidade).append(":");
    chave.append(contrato);
    Boolean useCache = true;
    if (useCache != null && !useCache) {
      // refaz envio do email
      chave.append(":");
      chave.append(System.currentTimeMillis());
    }

    // Recupera email por chave de acesso
    Optional<Email> emailDb = Optional.empty();
    if (useCache == null || useCache) {
      // Only CACHE emails are reused here, unlike the PENDENTE-inclusive lookup used for the other
      // recipient kind.
      emailDb = coreService.getEmailByChaveAcesso(idEmpresa, chave.toString(), List.of(TipoStatusEmail.CACHE));
    }
    Email email = emailDb.orElseGet(() -> {
      Email mailData = new Email();
      mailData.getId().setIdEmpresa(empresa.getId());
      mailData.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
      if (eventoTxt.length() >= 200) {
        mailData.setAssunto(eventoTxt.substring(0, 200));
      } else {
        mailData.setAssunto(eventoTxt);
      }
      mailData.setChaveAcesso(chave.toString());
      mailData.setStatus(TipoStatusEmail.CACHE.getCode());
      return mailData;
    });

    // Resolve destinatarios
    TreeMap<Integer, EmailDestinatario> destinatarios = new TreeMap<Integer, EmailDestinatario>();

    List<CorrespondenciaDestinatario> destinaCorresp =
        findDestinatarios(idEmpresa, idCorrespondencia);
    if (destinaCorresp != null) {
      for (CorrespondenciaDestinatario correspDest : destinaCorresp) {
        if (!destinatarios.containsKey(correspDest.getIdUsuario())) {
          destinatarios.put(correspDest.getIdUsuario(), new EmailDestinatario(empresa.getId(),
              correspDest.getIdUsuario(), TipoDestinatario.EMAIL_CC));
        }
      }
    }
    // Itera pelos destinatarios existentes
    if (email.getId().getIdEmail() != null) {
      // recupera destinatarios por email...
      List<EmailDestinatario> destinatariosMail = coreService
          .findDestinatariosByEmail(email.getId().getIdEmail(), email.getId().getIdEmpresa());
      for (EmailDestinatario emailDestino : destinatariosMail) {
        destinatarios.put(emailDestino.getId().getIdUsuarioDestino(), emailDestino);
      }
    }

    // inclui todos usuarios que recebem notificacoes de e-mail
    List<UsuarioEmailEmpresa> usuariosEmpresa =
        cadastroService.findUsuariosEmailByEmpresa(idEmpresa, "C");
    if (usuariosEmpresa != null) {
      for (UsuarioEmailEmpresa usrMail : usuariosEmpresa) {
        if (!destinatarios.containsKey(usrMail.getId().getIdUsuario())) {
          destinatarios.put(usrMail.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(),
              usrMail.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
        }
      }
    }

    if (idArea != null) {
      // inclui todos os usuarios da area.
      List<UsuarioArea> usuariosArea =
          segurancaService.findUsuariosAreaByEmailModulo(idEmpresa, idArea, TipoModulo.CORRESPONDENCIAS);
      if (usuariosArea != null) {
        for (UsuarioArea usu : usuariosArea) {
          destinatarios.put(usu.getId().getIdUsuario(), new EmailDestinatario(empresa.getId(),
              usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
        }
      }
    }

    // Se não houve destinatário... coloca usuario TO
    if (destinatarios.isEmpty()) {
      destinatarios.put(idUsuario, new EmailDestinatario(empresa.getId(), idUsuario, TipoDestinatario.EMAIL_TO));
    }

    EmailExterno emailExterno = new EmailExterno(new EmailExternoPK(), TipoDestinatario.EMAIL_TO.getCode(),
        entidade.getContatoEmail());
    ArrayList<EmailExterno> externos = new ArrayList<EmailExterno>();
    externos.add(emailExterno);

    // Cria Objetos de Persistencia do Email
    email.setDestinatarios(new ArrayList<EmailDestinatario>(destinatarios.values()));
    email.setExternos(externos);

    // atualiza assunto..
    email.setAssunto(eventoTxt);
    coreService.saveEmail(email, emailContent);

    return true;

  }

  @Override
  @Transactional
  public Integer fillResumoCorrespondencias() {

    logger.debug("Removendo Status anteriores...");

    // Every stored summary is removed first and rebuilt inside this one transaction. If any
    // company fails, the whole rebuild rolls back.
    resumoStatusCorrespDAO.deleteAll();
    List<ResumoStatusCorrespondencia> resumos = new ArrayList<ResumoStatusCorrespondencia>();
    int count = 0;

    List<Empresa> empresas = coreService.findEmpresas(null, null);
    for (Empresa emp : empresas) {

      List<TipoDocumento> tiposDocto = cadastroService.findTiposDocumentos(emp.getId(), null);
      HashMap<Integer, TipoDocumento> tiposMap = new HashMap<Integer, TipoDocumento>();
      for (TipoDocumento tipDoc : tiposDocto) {
        tiposMap.put(tipDoc.getId().getIdTipoDocumento(), tipDoc);
      }

      List<EmpresaArea> areas = cadastroService.findAreasByEmpresa(emp.getId(), false);
      HashMap<Integer, EmpresaArea> areasMap = new HashMap<Integer, EmpresaArea>();
      for (EmpresaArea area : areas) {
        areasMap.put(area.getId(), area);
      }

      logger.debug("Calculando Resumo, empresa={}", emp.getSigla());
      List<Object[]> dataCorresp = resumoStatusCorrespDAO.findSummaryResumo(emp.getId());

      // The sequence restarts at 1 for each company; the key is (company id, sequence).
      int sequencia = 1;
      // One list is reused for every company, so it is cleared before each company's rows are
      // collected.
      resumos.clear();
      // Expected columns: year, month, area id, document type id, approval status, status, count.
      for (Object[] row : dataCorresp) {
        ResumoStatusCorrespondenciaPK resumoPk = new ResumoStatusCorrespondenciaPK(emp.getId(), sequencia++);
        ResumoStatusCorrespondencia resumo = new ResumoStatusCorrespondencia();
        resumo.setId(resumoPk);
        resumo.setAno((Integer) row[0]);
        resumo.setMes((Integer) row[1]);

        resumo.setIdArea((Integer) row[2]);
        if (resumo.getIdArea() != null) {
          EmpresaArea areaResumo = areasMap.get(resumo.getIdArea());
          if (areaResumo != null) {
            resumo.setSiglaArea(areaResumo.getSigla());
          }
        }

        resumo.setIdTipoDocumento((Integer) row[3]);
        if (resumo.getIdTipoDocumento() != null) {
          TipoDocumento tipoResumo = tiposMap.get(resumo.getIdTipoDocumento());
          if (tipoResumo != null) {
            resumo.setClasseDocumento(tipoResumo.getClasse());
          }
        }

        resumo.setStatusAprovacao((Integer) row[4]);
        resumo.setStatus((String) row[5]);

        // The count arrives as Integer, BigInteger or Long depending on the query result, and null
        // becomes 0. intValue keeps only the low 32 bits of values beyond int range.
        Object qtde = row[6];
        if (qtde == null) {
          qtde = Integer.valueOf(0);
        }
        if (qtde instanceof Integer) {
          resumo.setQuantidade((Integer) qtde);
        } else if (qtde instanceof BigInteger) {
          BigInteger qtdBigint = (BigInteger) qtde;
          if (qtdBigint != null) {
            resumo.setQuantidade(qtdBigint.intValue());
          }
        } else if (qtde instanceof Long) {
          Long qtdLong = (Long) qtde;
          if (qtdLong != null) {
            resumo.setQuantidade(qtdLong.intValue());
          }
        }
        // Covers count types not handled above, so quantity is never null.
        if (resumo.getQuantidade() == null) {
          resumo.setQuantidade(0);
        }

        resumos.add(resumo);
      }
      count += resumos.size();

      if (resumos.size() > 0) {
        resumoStatusCorrespDAO.saveAll(resumos);
      }

    }

    // Total number of summary rows written across all companies.
    return count;
  }

  @Override
  @Transactional
  public Boolean saveAssinador(final Integer idEmpresa, final Integer idCorrespondencia,
      final Integer idAssinador, final Integer idUsuario) throws BusinessException {
    Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
    // Only correspondence in ANDAMENTO status may have its signer changed.
    if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
      throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
    }
    // Captured before the update so the previous signer can still be notified.
    Integer idAssinadorAnterior = corresp.getIdAssinador();

    // A null idAssinador never counts as a change, so the signer cannot be cleared here and the
    // method returns false. Setting the current signer again also returns false, without a
    // permission check.
    boolean isAssinadorChanged = (idAssinador != null)
        && (corresp.getIdAssinador() == null || !corresp.getIdAssinador().equals(idAssinador));
    if (isAssinadorChanged) {
      // The required permission depends on the correspondence class.
      String permissaoAssinador =
          PermissaoCorrespondencia.resolve("ALTERAR_ASSINADOR", getClasseCorrespondencia(corresp));
      if (!segurancaService.hasPermissaoByUsuario(idUsuario, permissaoAssinador)) {
        throw new BusinessException("Você não tem permissão para atribuir o Assinador.");
      }

      correspondenciaDAO.saveAssinador(idEmpresa, idCorrespondencia, idAssinador);

      corresp.setIdAssinador(idAssinador);

      // Grava histórico
      StringBuilder respostaTxt = new StringBuilder();

      if (idAssinador != null) {
        Usuario responsavelResposta = segurancaService.getUsuarioById(idAssinador);
        respostaTxt.append(responsavelResposta.getNome());
        corresp.setAssinador(responsavelResposta);
      }

      criarHistorico(idEmpresa, idCorrespondencia, String.format("Assinador alterado: '%s' ", respostaTxt.toString()),
          null, idUsuario);

      StringBuilder eventoTxt = new StringBuilder();
      eventoTxt.append(corresp.getId().getIdCorrespondencia()).append(" - ");

      if (corresp.getEntidade() != null) {
        eventoTxt.append(corresp.getEntidade().getNome()).append(" - ");
      }

      eventoTxt.append(" novo assinador ").append(" - ");
      eventoTxt.append(respostaTxt);

      if (corresp.getNroDocumento() != null) {
        eventoTxt.append(" - ").append(corresp.getNroDocumento());
      }
      if (corresp.getNroProtocolo() != null) {
        eventoTxt.append(" - ").append(corresp.getNroProtocolo());
      }

      // Notified users are the area manager, the previous signer, the new signer and all users of
      // the correspondence area. The creator is used only when none of these exist.
      ArrayList<Integer> usuariosEnvio = new ArrayList<Integer>();
      
      if (corresp.getIdResponsavelArea() != null) {
        // verifica responsavel area
        usuariosEnvio.add(corresp.getIdResponsavelArea());
      }
      if (idAssinadorAnterior != null) {
        usuariosEnvio.add(idAssinadorAnterior);
      }
      if (idAssinador != null) {
        usuariosEnvio.add(idAssinador);
      }
     
      
      // Inclui os usuarios da Area desta Correspondência
      if (corresp.getIdArea() != null) {
        for (UsuarioArea usuarioArea : segurancaService
            .findUsuariosByArea(corresp.getIdArea())) {
          usuariosEnvio.add(usuarioArea.getId().getIdUsuario());
        }
      }
      
      if (usuariosEnvio.isEmpty() ) {
        usuariosEnvio.add(corresp.getIdUsuarioIns());
      }
      
      String assuntoEml = createAssuntoEmail(corresp, true, false);

      String workflowAndamentoRecebidas =
          (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(),
              TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
      String workflowAndamentoEnviadas =
          (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(),
              TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

      // The mail goes out only when the company's workflow setting contains
      // "MUDANCA_ASSINADOR_CARTA" and the class matches, COE for sent and COR for received. Either
      // way the change is saved and true is returned.
      boolean workflowEnviadas = workflowAndamentoEnviadas != null
          && workflowAndamentoEnviadas.contains("MUDANCA_ASSINADOR_CARTA")
          && corresp.getTipoCorrespondencia().getClasse().equals("COE");
      boolean workflowRecebidas = workflowAndamentoRecebidas != null
          && workflowAndamentoRecebidas.contains("MUDANCA_ASSINADOR_CARTA")
          && corresp.getTipoCorrespondencia().getClasse().equals("COR");

      boolean useCacheMail = true;
      
      if (workflowRecebidas || workflowEnviadas) {
        // The cache is not used, so each signer change produces its own email.
        useCacheMail = false;
        generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml, null, useCacheMail,
            "MUDANCA_ASSINADOR_CARTA");
      }

      return true;
    } else {
      return false;
    }

  }
}
