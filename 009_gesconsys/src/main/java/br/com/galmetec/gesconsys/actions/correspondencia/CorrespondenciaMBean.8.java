package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.beans.documentos.TipoStatusAssinatura;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DocumentoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

  private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

  @Autowired
  private CorrespondenciaService correspondenciaService;

  @Autowired
  private GedService gedService;

  @Autowired
  private DocumentoService documentoService;

  @Autowired
  private CoreMBean coreMBean;

  private Correspondencia correspondencia;

  private List<CorrespondenciaAnexo> anexos;

  private CorrespondenciaAnexo anexoItem;

  private CorrespondenciaAnexo anexoView;

  private CorrespondenciaAnexo anexoAprovarReprovar;

  private List<CorrespondenciaResponsavel> responsaveis;

  private CorrespondenciaResponsavel responsavel;

  private Integer idEmpresa;

  private StreamedContent streamedContent;

  private List<CorrespondenciaAssinador> assinadores;

  private List<Usuario> assinadoresSelecionados;

  private String actualFocus;

  private AssinaturaDigital assinatura;

  private Map<Integer, AssinaturaDigitalItem> itensAssinatura = new HashMap<>();

  private AssinaturaEnvelope envelopeAssinatura;


  /**
   * Sends the "aprovacao" callback param only when the correspondência awaits approval or protocol
   * and at least one responsável has already approved. Otherwise the client receives only the
   * generic param below.
   */
  public void verifyFluxoAprovacao() {

    if (correspondencia == null) {
      return;
    }

    // The approval check needs a selected responsável; with no correspondência the method returns
    // without any message.
    if (responsavel == null) {
      addErrorMessage(null, "Responsável", "Responsável não selecionado.");
      return;
    }

    // Verifica se deve realizar fluxo de Aprovacao com Assinatura
    Integer statAprova = correspondencia.getStatusAprovacao();
    if (statAprova != null
        && (statAprova.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode())
            || statAprova.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()))
        && responsaveis != null) {

      // Verifica se algum responsável já aprovou
      for (CorrespondenciaResponsavel resp : responsaveis) {
        if (resp.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode())) {
          addCallbackParam("aprovacao", true);
          return;
        }

      }
    }

    addCallbackParam("foo", "bar");
  }

  public void visualizarInfoAnexo() {

    logger.debug("View detalhes anexo ...");

    if (anexoItem == null) {
      addErrorMessage(null, "Anexo", "Anexo para visualizar não definido.");
      return;
    }

  }

  /**
   * Both request params are required. If either is absent, anexoView stays null and no message is
   * shown. A non-numeric seqArquivo throws NumberFormatException from Integer.valueOf.
   */
  public void viewUploadedFileAnexo() {

    final Map<String, String> params =
        getFacesCtx().getExternalContext().getRequestParameterMap();

    Integer seqArquivo = null;
    if (params.containsKey("seqArquivo")) {
      seqArquivo = Integer.valueOf(params.get("seqArquivo"));
    }

    String tipoAnexo = null;
    if (params.containsKey("tipoAnexo")) {
      tipoAnexo = params.get("tipoAnexo");
    }

    logger.debug("Visualizando anexo upload, params={}", params);
    anexoView = null;
    if (seqArquivo != null && tipoAnexo != null) {
      if (anexos != null && !anexos.isEmpty()) {
        for (CorrespondenciaAnexo itemArq : anexos) {
          // The first anexo with a matching sequence wins.
          if (itemArq.getId().getSequencia().equals(seqArquivo)) {
            anexoView = itemArq;
            break;
          }
        }
      }
      if (anexoView != null) {
        // The request's tipoAnexo overwrites the in-memory anexo's type before the view history is
        // recorded.
        if (tipoAnexo != null && !anexoView.getTipoAnexo().equals(tipoAnexo)) {
          anexoView.setTipoAnexo(tipoAnexo);
        }

        addHistoricoView(tipoAnexo != null ? tipoAnexo : anexoView.getTipoAnexo(), correspondencia);

      } else {
        addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
      }
    } else {
      return;
    }

  }

  public StreamedContent viewUploadedDocument(String uuid, String tipoAnexo) {

    logger.debug("Visualizando documento upload");

    UploadedFileInfo fileInfo = gedService.getFileInfoByUuid(
        correspondencia.getId().getIdEmpresa(), uuid, true);

    if (fileInfo != null) {

      // The lambda opens the input stream only when the content is written, after the history
      // below has already been recorded.
      streamedContent = DefaultStreamedContent.builder().contentType(fileInfo.getContentType())
          .name(fileInfo.getFileName()).stream(() -> fileInfo.getInputStream()).build();

      if (streamedContent != null) {

        addHistoricoView(tipoAnexo, correspondencia);

        return streamedContent;
      } else {
        return null;
      }
    } else {
      // An unknown uuid adds an error message and returns null instead of throwing.
      addErrorMessage(null, "Anexo",
          String.format("Arquivo '%s' não foi encontrado.", uuid));
      return null;
    }
  }

  /**
   * A null or empty type records nothing. Both carta resposta types share the same text. An
   * unmatched type still records a history entry with a null description.
   */
  private void addHistoricoView(String tipoAnexo, Correspondencia correspondencia) {

    if (tipoAnexo == null || tipoAnexo.isEmpty()) {
      return;
    }

    String descricaoHistorico = null;
    if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
      descricaoHistorico = "Anexo da minuta visualizado";
    } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
      descricaoHistorico = "Anexo visualizado";
    } else if (tipoAnexo
        .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
      descricaoHistorico = "Anexo da minuta visualizado";
    } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
      descricaoHistorico = "Anexo do ofício visualizado";
    } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
      descricaoHistorico = "Anexo documento visualizado";
    } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
      descricaoHistorico = "Carta protocolo visualizada";
    }

    correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
        correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null,
        coreMBean.getUsuario().getId());

    // The history list is reloaded so the new entry shows without a full refresh.
    fillHistoricos();

  }

  public void saveAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo) {

    if (anexo == null) {
      return;
    }

    logger.debug("ID ({},{}), Iniciando saveAnexo({})...",
        correspondencia.getId().getIdEmpresa(),
        correspondencia.getId().getIdCorrespondencia(),
        anexo.getTipoAnexo());

    if (anexo.getTipoAnexo() == null || anexo.getTipoAnexo().isEmpty()) {
      addErrorMessage("msgAnexoArq", "Erro Arquivo", "Tipo do anexo não definido.");
      return;
    }

    try {

      CorrespondenciaAnexo anexoDB = correspondenciaService
          .registraUploadAnexo(anexo, fileInfo, correspondencia.getIdArea(), coreMBean.getUsuario().getId());

      // The upload is registered first so the anexo carries the stored id and file before the
      // status checks and the saveAnexo call below.
      anexo.setIdAnexo(anexoDB.getIdAnexo());
      anexo.setAnexo(anexoDB.getAnexo());

      // The choice between MINUTA_INCLUIDA and MINUTA_REINCLUIDA reads getAnexoMinuta before
      // reavaliaMinuta runs, so these two steps must stay in this order.
      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && correspondencia.getAnexoMinuta() == null) {
        correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_INCLUIDA.getCode());
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && correspondencia.getAnexoMinuta() != null) {
        correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_REINCLUIDA.getCode());
      }

      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
        reavaliaMinuta(anexo);
      }

      if (anexos == null) {
        anexos = new ArrayList<>();
      }

      // An anexo without a responsável is attributed to the current user.
      if (anexo.getIdResponsavel() == null) {
        anexo.setIdResponsavel(coreMBean.getUsuario().getId());
      }

      anexos.add(
          correspondenciaService.saveAnexo(anexo, correspondencia.getId().getIdCorrespondencia(),
              coreMBean.getUsuario().getId()));

      String descricaoHistorico = null;
      // Carta resposta and its disabled variant get a description with the file name, for example
      // "Anexo da minuta incluído: carta.pdf". Any other unmatched type leaves the description
      // null, and criarHistorico is still called with it.
      if (!anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && !anexo.getTipoAnexo()
              .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode())) {
        if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
          descricaoHistorico = "Anexo incluído";
        } else if (anexo.getTipoAnexo()
            .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
          descricaoHistorico = "Anexo da minuta alterado";
        } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
          descricaoHistorico = "Anexo do ofício incluído";
        } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
          descricaoHistorico = "Anexo documento incluído";
        } else if (anexo.getTipoAnexo()
            .equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
          descricaoHistorico = "Carta protocolo incluída";
        } else if (anexo.getTipoAnexo()
            .equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())) {
          descricaoHistorico = "Minuta assinada incluída";
        }
      } else {
        String descricaoFormat = "Anexo da minuta incluído: %s";
        descricaoHistorico = String.format(descricaoFormat, anexo.getAnexo().getNome());
      }

      correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
          correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null,
          coreMBean.getUsuario().getId());

      initAnexos();

      fillHistoricos();

      // COE correspondências keep focus on the assunto field; every other class moves focus to the
      // document number.
      actualFocus = ":correspEditForm:assunto";
      if (!correspondencia.getTipoCorrespondencia().getClasse().equals("COE")) {
        actualFocus = ":correspEditForm:nroDocumento";
      }

      addFlashMessage("growl", "Arquivo", "Anexo incluído com sucesso.");

    } catch (BusinessException bizExc) {
      logger.error("BizExc", bizExc);
      addErrorMessage(null, "Erro", bizExc);
    }
  }

  /**
   * Same flow as the two-argument version, with these differences: a reprovação passes an extra
   * description to registraUploadAnexo, the registered record is kept in anexoAprovarReprovar,
   * carta resposta gets a fixed history text without the file name, and TIPO_ANEXO gets a " -
   * Reprovação" suffix.
   */
  public void saveAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo,
      boolean reprovacao) {

    if (anexo == null) {
      return;
    }

    logger.debug("ID ({},{}), Iniciando saveAnexo({})...",
        correspondencia.getId().getIdEmpresa(),
        correspondencia.getId().getIdCorrespondencia(),
        anexo.getTipoAnexo());

    if (anexo.getTipoAnexo() == null || anexo.getTipoAnexo().isEmpty()) {
      addErrorMessage("msgAnexoArq", "Erro Arquivo", "Tipo do anexo não definido.");
      return;
    }

    try {

      CorrespondenciaAnexo anexoDB;
      if (reprovacao) {
        anexoDB = correspondenciaService.registraUploadAnexo(anexo, fileInfo,
            correspondencia.getIdArea(), coreMBean.getUsuario().getId(),
            "Anexo das Correspondencias - Reprovação");
      } else {
        anexoDB = correspondenciaService.registraUploadAnexo(anexo, fileInfo,
            correspondencia.getIdArea(), coreMBean.getUsuario().getId());
      }
      // Kept even when this is not a reprovação, so it always holds the last anexo registered
      // through this overload.
      anexoAprovarReprovar = anexoDB;
      anexo.setIdAnexo(anexoDB.getIdAnexo());
      anexo.setAnexo(anexoDB.getAnexo());

      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && correspondencia.getAnexoMinuta() == null) {
        correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_INCLUIDA.getCode());
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && correspondencia.getAnexoMinuta() != null) {
        correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_REINCLUIDA.getCode());
      }

      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
        reavaliaMinuta(anexo);
      }

      if (anexos == null) {
        anexos = new ArrayList<>();
      }

      if (anexo.getIdResponsavel() == null) {
        anexo.setIdResponsavel(coreMBean.getUsuario().getId());
      }

      anexos.add(
          correspondenciaService.saveAnexo(anexo, correspondencia.getId().getIdCorrespondencia(),
              coreMBean.getUsuario().getId()));

      String descricaoHistorico = null;
      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
        descricaoHistorico = "Anexo da minuta incluído";
      } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
        if (reprovacao) {
          descricaoHistorico = "Anexo incluído - Reprovação";
        } else {
          descricaoHistorico = "Anexo incluído";
        }
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
        descricaoHistorico = "Anexo da minuta alterado";
      } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
        descricaoHistorico = "Anexo do ofício incluído";
      } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
        descricaoHistorico = "Anexo documento incluído";
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
        descricaoHistorico = "Carta protocolo incluída";
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())) {
        descricaoHistorico = "Minuta assinada incluída";
      }

      correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
          correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null,
          coreMBean.getUsuario().getId());

      initAnexos();

      fillHistoricos();

      actualFocus = ":correspEditForm:assunto";
      if (!correspondencia.getTipoCorrespondencia().getClasse().equals("COE")) {
        actualFocus = ":correspEditForm:nroDocumento";
      }

      addFlashMessage("growl", "Arquivo", "Anexo incluído com sucesso.");

    } catch (BusinessException bizExc) {
      logger.error("BizExc", bizExc);
      addErrorMessage(null, "Erro", bizExc);
    }
  }

  public void addAssinadores() {

    if (assinadoresSelecionados == null || assinadoresSelecionados.isEmpty()) {
      addErrorMessage("msgResponsavel", "Assinador", "Assinador não informado/selecionado.");
      return;
    }

    logger.debug("Incluindo assinadores...");

    Integer idEmpresa = correspondencia.getId().getIdEmpresa();
    Integer idCorresp = correspondencia.getId().getIdCorrespondencia();

    try {

      ArrayList<Integer> idsAssinadores = new ArrayList<>();
      for (Usuario usr : assinadoresSelecionados) {
        idsAssinadores.add(usr.getId());
      }

      Integer incluidos = correspondenciaService.addAssinadores(idEmpresa, idCorresp,
          idsAssinadores, coreMBean.getUsuario().getId());

      // A null or zero count is read as every selected user already being a signer. No
      // notification is sent and the selection is kept.
      if (incluidos == null || incluidos == 0) {
        addErrorMessage("msgResponsavel", "Assinador",
            "Assinador(es) já cadastrado(s) na correspondência.");
        return;
      }

      correspondenciaService.notificaAssinadores(idEmpresa, idCorresp,
          coreMBean.getUsuario().getId(), null);

      // The selection is cleared only after a successful insert and notification.
      assinadoresSelecionados = new ArrayList<>();

      refreshView();

      // Example: with three users selected and one already a signer, the service returns 2 and the
      // message reads "2 assinador(es) incluído(s).".
      addFlashMessage("growl", "Assinador", String.format("%d assinador(es) incluído(s).", incluidos));

    } catch (BusinessException bizExc) {
      logger.error("BizExc", bizExc);
      addErrorMessage("msgResponsavel", "Assinador", bizExc);
    }

  }

  public void removeAssinador(CorrespondenciaAssinador assinador) {

    if (assinador == null) {
      return;
    }

    logger.debug("Removendo assinador...");

    Integer idEmpresa = correspondencia.getId().getIdEmpresa();
    Integer idCorresp = correspondencia.getId().getIdCorrespondencia();

    try {

      // The signer's user id is read before removal so the removed user can be named in the
      // notification below.
      Integer idRemovido = assinador.getIdAssinador();

      // Removal is by the signer's sequence within the correspondência, not by user id.
      correspondenciaService.removeAssinador(idEmpresa, idCorresp,
          assinador.getId().getSequencia(), coreMBean.getUsuario().getId());

      correspondenciaService.notificaAssinadores(idEmpresa, idCorresp,
          coreMBean.getUsuario().getId(), List.of(idRemovido));

      refreshView();

      addFlashMessage("growl", "Assinador", "Assinador removido.");

    } catch (BusinessException bizExc) {
      logger.error("BizExc", bizExc);
      addErrorMessage(null, "Assinador", bizExc);
    }

  }

  private void initAssinadores() {

    // Set to an empty list before the early return, so a new correspondência with no id yields an
    // empty list rather than a stale one.
    assinadores = new ArrayList<>();

    if (correspondencia == null || correspondencia.getId().getIdCorrespondencia() == null) {
      return;
    }

    assinadores = correspondenciaService.findAssinadores(
        correspondencia.getId().getIdEmpresa(),
        correspondencia.getId().getIdCorrespondencia());

  }

  private void initSituacaoAssinatura() {

    // Reset before the early return so a view that switches to a correspondência without an
    // assinatura does not keep the previous items or envelope.
    itensAssinatura = new HashMap<>();
    envelopeAssinatura = null;

    if (assinatura == null || assinatura.getId() == null) {
      return;
    }

    // Carrega itens da assinatura
    List<AssinaturaDigitalItem> itens = documentoService.findItensByAssinatura(assinatura.getId());
    if (itens != null) {
      for (AssinaturaDigitalItem item : itens) {
        // Items are keyed by responsável id, so a second item for the same responsável replaces
        // the first and the total counts distinct responsáveis.
        itensAssinatura.put(item.getIdResponsavel(), item);
      }
    }

    // Carrega envelope da assinatura
    if (assinatura.getIdEnvelope() != null) {
      envelopeAssinatura = documentoService.getEnvelopeById(assinatura.getIdEnvelope());
    }

  }

  private int getQtdAssinaturasConcluidas() {

    int concluidas = 0;
    for (AssinaturaDigitalItem item : itensAssinatura.values()) {
      // Only items whose status is exactly "A" count; a null status is not counted and throws no
      // exception.
      if ("A".equals(item.getStatus())) {
        concluidas++;
      }
    }

    return concluidas;
  }

  public String getSituacaoAssinaturaLabel() {

    if (assinatura == null || assinatura.getId() == null) {
      return "Não iniciado";
    }

    if (TipoStatusAssinatura.ENCERRADA.getCode().equals(assinatura.getStatus())) {
      return "Assinado";
    }

    // Precedence: no assinatura, then ENCERRADA status, then zero items, then all items done, then
    // partial progress. Example: 3 items, 2 with status "A", gives "Aguardando assinaturas (2 de
    // 3)".
    int total = itensAssinatura.size();
    // An assinatura that exists but has no items yet is reported as in progress rather than as 0
    // of 0.
    if (total == 0) {
      return "Em andamento";
    }

    int concluidas = getQtdAssinaturasConcluidas();
    if (concluidas == total) {
      return "Assinado - aguardando retorno";
    }

    return "Aguardando assinaturas (" + concluidas + " de " + total + ")";
  }

}
