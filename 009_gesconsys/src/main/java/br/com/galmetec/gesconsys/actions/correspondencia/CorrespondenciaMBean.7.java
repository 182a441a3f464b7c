package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.core.MainMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAprovacaoTema;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamento;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamentoCreateVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoSituacaoApontamentoVO;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.kartado.TipoStatusBaixaKartado;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.TipoAprovacao;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.KartadoService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDto;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped bean for the correspondence screen. Besides attachments, approval themes, types and
 * sectors, it implements the Kartado integration.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel  {

    private Logger logger                         = LoggerFactory.getLogger(CorrespondenciaMBean.class);

    // Integração Kartado
    @Autowired
    private KartadoService               kartadoService;
    private List<KartadoApontamento>     kartadoVinculos        = new ArrayList<KartadoApontamento>();
    /** Inventário selecionado no diálogo. */
    private KeyValue                     kartadoInventarioSelecionado = new KeyValue();
    /** Localização informada para o inventário. */
    private String                       kartadoInventarioLoc;
    private String                       kartadoClasseSelecionada;
    private String                       kartadoAppBaseUrl;
    /** Cache uuidClasse -> nome da classe. */
    private java.util.Map<String, String> kartadoNomesClasse;

    /** Cache da situação dos apontamentos no Kartado. */
    private java.util.Map<Integer, KartadoSituacaoApontamentoVO> kartadoSituacoes = new java.util.HashMap<>();

    @Autowired
    private CadastroService              cadastroService;
    @Autowired
    private CorrespondenciaService       correspondenciaService;
    @Autowired
    private CoreMBean                    coreMBean;
    @Autowired
    private MainMBean                    mainMBean;

    private Correspondencia              correspondencia;
    private CorrespondenciaAnexo         anexoItem;
    private CorrespondenciaAnexo         anexoAprovarReprovar;
    private List<CorrespondenciaResponsavel> responsaveis;
    private Integer                         idCorrespondencia;
    private Integer                         idEmpresa;
    private List<SetorEntidade>             setoresCache;
    private List<SetorEntidadeResponsavel>  responsaveisSetor;
    private List<TipoDocumento>             tiposCorrespondenciaCache;
    private Map<Integer, List<Usuario>>     responsaveisAreaCache;
    private List<String>                    categorias;
    private List<SetorEntidade>             setores;
    private EntidadeDto                  entidade;
    private String                       actualFocus;
    private List<Usuario>                responsaveisSelecionados;
    private List<Integer>                areasSelecionadas;
    private Boolean                      multiplo;
    private String                       tipoAnexo;
    private List<TipoDocumento>          tiposCorrespondenciaFilho;
    private Integer                      idTipoCorrespondenciaPai;
    private Integer                      idTipoCorrespondenciaFilho;
    private String                       tipoClasseCorresp;
    private KeyValue                     lovTemaAprovacao;

    @Autowired
    private CorrespondenciaDAO           correspondenciaDAO;

    // Integração Kartado

    @Override
    public String getKartadoAppBaseUrl() {
        return kartadoAppBaseUrl;
    }

    // Nome da classe de um vínculo (via uuidClasse; lazy/cache).
    @Override
    public String getKartadoNomeClasse(KartadoApontamento vinc) {
        if (vinc == null)
            return "";
        // Built on first use and kept for the lifetime of the view. Later changes to the class
        // options are not reflected.
        if (kartadoNomesClasse == null)
            kartadoNomesClasse = KartadoIntegravel.mapearNomesClasseKartado(getKartadoClasseOptions());
        return KartadoIntegravel.nomeClasseKartado(kartadoNomesClasse, vinc.getUuidClasse());
    }

    // Descrição do status de baixa (enum→texto) para exibição no vínculo.
    @Override
    public String getKartadoStatusBaixaDescricao(KartadoApontamento vinc) {
        // A null link is passed on as a null status.
        return TipoStatusBaixaKartado.descricaoDe(vinc != null ? vinc.getStatusBaixa() : null);
    }

    // Exclui o vínculo com o Kartado e recarrega a lista de vínculos.
    @Override
    public void excluirVinculoKartado(KartadoApontamento vinc) {
        // Links without an id were never persisted, so there is nothing to delete.
        if (vinc == null || vinc.getId() == null) {
            return;
        }
        try {
            kartadoService.excluirVinculo(idEmpresa, vinc.getId(), coreMBean.getUsuario().getId());
            recarregarVinculosKartado(idCorrespondencia);
            addInfoMessage(null, "Kartado", "Vínculo excluído com sucesso.");
        } catch (Exception exc) {
            addErrorMessage(null, "Kartado", "Não foi possível excluir o vínculo: " + exc.getMessage());
        }
    }

    // Situação no Kartado de um vínculo (cache).
    @Override
    public KartadoSituacaoApontamentoVO getKartadoSituacao(KartadoApontamento vinc) {
        return KartadoIntegravel.situacaoKartado(kartadoSituacoes, vinc);
    }

    // "Tentar novamente" chamado pelo usuário: reenvia o vínculo e exibe o resultado conforme a severidade.
    @Override
    public void retentarKartado(KartadoApontamento vinc) {
        // Links without an id cannot be retried.
        if (vinc == null || vinc.getId() == null) {
            return;
        }
        // Checked before any remote call, so users without access never reach the service.
        if (!isKartadoDisponivel()) {
            addErrorMessage(null, "Kartado", "Você não tem acesso à integração com o Kartado.");
            return;
        }
        try {
            // Only ERROR and WARN get their own message type. Every other severity, including
            // FATAL, is shown as info.
            FacesMessage msg = KartadoIntegravel.mensagemRetentativaKartado(kartadoService.retentarManual(idEmpresa, vinc.getId(), coreMBean.getUsuario().getId()));
            if (FacesMessage.SEVERITY_ERROR.equals(msg.getSeverity())) {
                addErrorMessage(null, msg.getSummary(), msg.getDetail());
            } else if (FacesMessage.SEVERITY_WARN.equals(msg.getSeverity())) {
                addWarningMessage(null, msg.getSummary(), msg.getDetail());
            } else {
                addInfoMessage(null, msg.getSummary(), msg.getDetail());
            }
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Kartado", bizExc);
        } catch (Exception exc) {
            logger.error("Falha no 'Tentar novamente' do apontamento Kartado id=" + vinc.getId(), exc);
            addErrorMessage(null, "Kartado", "Não foi possível tentar novamente agora. Tente mais tarde.");
        } finally {
            // Runs whether the retry succeeds or fails, so the list always matches whatever state
            // the service left behind, even after an exception.
            recarregarVinculosKartado(idCorrespondencia);
        }
    }

    // Identificadores dos inventários de todos os vínculos, separados por ";".
    @Override
    public String getKartadoInventariosVinculados() {
        if (kartadoVinculos == null || kartadoVinculos.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (KartadoApontamento v : kartadoVinculos) {
            // Null or blank inventory ids are skipped, and ";" goes only between values. Example:
            // "a", null, "b" gives "a;b".
            if (v.getUuidInventario() != null && !v.getUuidInventario().isBlank()) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(v.getUuidInventario());
            }
        }
        return sb.toString();
    }

    // Reseta o inventário selecionado e, havendo uma única classe disponível, a pré-seleciona.
    @Override
    public void prepareIntegrarKartado() {
        kartadoInventarioSelecionado = new KeyValue();
        List<KeyValue> opcoes = getKartadoClasseOptions();
        // Pre-selects only when exactly one class exists. With none or several, the selection is
        // null and the user must choose.
        kartadoClasseSelecionada = (opcoes.size() == 1) ? (String) opcoes.get(0).getKey() : null;
    }

    // Cria o apontamento no Kartado para a correspondência e registra no histórico.
    @Override
    public void executeIntegrarKartado() {
        try {
            KartadoApontamentoCreateVO dados = new KartadoApontamentoCreateVO();
            dados.setTipoOrigem(TipoOrigemKartado.CORRESPONDENCIA.name());
            dados.setIdOrigem(correspondencia.getId().getIdCorrespondencia());
            dados.setUuidInventario((String) kartadoInventarioSelecionado.getKey());
            dados.setUuidClasse(kartadoClasseSelecionada);
            dados.aplicarLocalizacao(kartadoInventarioLoc);
            // Prazo da correspondência.
            dados.setDueAt(correspondencia.getDatFinalProtocolo());
            kartadoService.criarApontamento(idEmpresa, dados, coreMBean.getUsuario().getId());
            // Registra no histórico a criação do apontamento no Kartado.
            try {
                correspondenciaService.criarHistorico(idEmpresa, correspondencia.getId().getIdCorrespondencia(), "Integração com o Kartado: apontamento criado.", null, coreMBean.getUsuario().getId());
            } catch (Exception exc) {
                logger.error("Falha ao registrar histórico da integração Kartado (correspondência)", exc);
            }
            recarregarVinculosKartado(correspondencia.getId().getIdCorrespondencia());
            addInfoMessage(null, "Kartado", "Apontamento criado com sucesso no Kartado.");
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Erro integrando com o Kartado", bizExc);
        }
    }
    // Integração Kartado

    private void fillSetores(Integer idEntidade) {
        // Both lists are reset before the null check, so a missing entity leaves the screen with
        // empty categories and sectors.
        categorias = new ArrayList<String>();
        setores = new ArrayList<SetorEntidade>();
        if (idEntidade == null) {
            addErrorMessage(null, "Erro", "Entidade não informada.");
            return;
        }
        try {
            Entidade entidade = cadastroService.getEntidadeById(idEntidade);
            setoresCache = entidade.getSetores();
            for (SetorEntidade setr: setoresCache) {
                // Categories are deduplicated in order of first appearance. Null or empty
                // categories are ignored.
                if (setr.getCategoria() != null && !setr.getCategoria().isEmpty() && !categorias.contains(setr.getCategoria())) {
                    categorias.add(setr.getCategoria());
                }
            }
        } catch (BusinessException bizExc) {
            logger.error("BizExc", bizExc);
            addErrorMessage(null, "Erro setores", bizExc.getMessage());
        }
    }

    public void handleSelectSetor() {
        if (correspondencia.getIdSetor() != null) {
            try {
                Integer idEntidade = correspondencia.getIdEntidade();
                Integer idSetor = correspondencia.getIdSetor();
                responsaveisSetor = cadastroService.findResponsaveisBySetor(idEntidade, idSetor);
                // History is written only for a saved correspondence, and only when the chosen
                // sector differs from the one in the database. Picking the stored sector again
                // writes nothing.
                if (correspondencia.getId().getIdCorrespondencia() != null) {
                    // Grava histórico quando o usuário troca o setor em correspondência já gravada
                    Correspondencia correspDB = correspondenciaService.getCorrespondenciaById(correspondencia.getId().getIdCorrespondencia(), getCorrespondencia().getId().getIdEmpresa());
                    if (!correspondencia.getIdSetor().equals(correspDB.getIdSetor())) {
                        correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), "Setor alterado", null, coreMBean.getUsuario().getId());
                        fillHistoricos();
                    }
                }
                logger.debug(String.format("responsaveisSetor: %s", responsaveisSetor.toString()));
            } catch (BusinessException bizExc) {
                logger.error("BizExc", bizExc);
                addErrorMessage(null, "Erro buscando responsáveis", bizExc.getMessage());
            }
        } else {
            addErrorMessage(null, "Erro", "Setor não selecionado.");
        }
    }

    public void handleSelectTemaAprovacao() {
        logger.debug("Iniciando handleSelectTipTemaAprovacao...");
        if (lovTemaAprovacao == null) {
            return;
        }
        List<CorrespondenciaResponsavel> respLst = this.responsaveis;
        // Any approver whose status is not PENDENTE blocks the whole change. This runs before
        // anything is deleted or rebuilt, so a refusal leaves the current approvers and caches
        // untouched.
        for (CorrespondenciaResponsavel resp: respLst) {
            if (!resp.getStatus().equals(TipoAprovacao.PENDENTE.getCode())) {
                addErrorMessage(null, "Erro tema", "Não é possível selecionar outro tema/contexto de aprovação, há aprovadores que já aprovaram/reprovaram.");
                return;
            }
        }
        //Alterando tema e incluindo responsáveis.
        Integer idTema = Integer.valueOf(lovTemaAprovacao.getKey().toString());
        List<CorrespondenciaAprovacaoTema> aprovadorTema = correspondenciaService.findAprovacoesByTema(idEmpresa, idTema);
        logger.debug("Aprovadores em Temas encontrados => {}", aprovadorTema.size());
        // The selection lists and the area cache are rebuilt from scratch before
        // internalAddResponsavel reads them below.
        responsaveisSelecionados = new ArrayList<Usuario>();
        areasSelecionadas = new ArrayList<Integer>();
        responsaveisAreaCache = new HashMap<Integer, List<Usuario>>();
        // Approvers are grouped by area. The same approver may sit in several areas but is added
        // once to responsaveisSelecionados. Areas keep their first-seen order without repeats.
        for (CorrespondenciaAprovacaoTema aprovador: aprovadorTema) {
            Integer idArea = aprovador.getIdArea();
            // The user object carries only the id taken from the theme entry.
            Usuario apr = new Usuario();
            apr.setId(aprovador.getIdAprovador());
            List<Usuario> usersArea = responsaveisAreaCache.get(idArea);
            if (usersArea == null) {
                usersArea = new ArrayList<Usuario>();
            }
            usersArea.add(apr);
            responsaveisAreaCache.put(idArea, usersArea);
            if (!responsaveisSelecionados.contains(apr)) {
                responsaveisSelecionados.add(apr);
            }
            if (!areasSelecionadas.contains(idArea)) {
                areasSelecionadas.add(idArea);
            }
        }
        try {
            //Removendo responsáveis atuais
            Integer idUsuario = coreMBean.getUsuario().getId();
            // Order matters here. All current approvers are deleted one by one, the local list is
            // cleared, the new ones are added, and only then is the theme stored. If a
            // BusinessException stops this partway, the theme is not updated and some approvers
            // may already be gone.
            if (!this.responsaveis.isEmpty()) {
                for (CorrespondenciaResponsavel resp: this.responsaveis) {
                    correspondenciaService.deleteResponsavel(resp.getId().getIdEmpresa(), resp.getId().getIdCorrespondencia(), resp.getId().getSequencia(), idUsuario, resp.getResponsavel().getNome());
                }
            }
            this.responsaveis.clear();
            //Incluindo novos aprovadores
            logger.debug("Adicionando responsáveis, cache.count({})", responsaveisAreaCache.size());
            internalAddResponsavel(LocalDate.now());
            //Atualizando tema de aprovação
            logger.debug("Atualizando tema de aprovação => {},{},{}", idEmpresa, idCorrespondencia, idTema);
            correspondenciaService.updateTemaAprovacao(idEmpresa, idCorrespondencia, idTema);
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Erro", bizExc.getMessage());
        }
    }

    public void handleSelectTipoCorresp() {
        logger.debug("Iniciando handleSelectTipoCorresp...");
        if (correspondencia == null) {
            addErrorMessage(null, "Erro", "Tipo de correspondência não informado.");
            return;
        }
        TipoDocumento tipoCorresp = null;
        for (TipoDocumento tipo: tiposCorrespondenciaCache) {
            if (tipo.getId().getIdTipoDocumento().equals(idTipoCorrespondenciaPai)) {
                tipoCorresp = tipo;
                break;
            }
        }
        // Only a new correspondence takes the parent type id. A saved one keeps its stored
        // idTipoCorrespondencia, but the displayed tipoCorrespondencia still changes.
        Boolean newCorresp = correspondencia.getId().getIdCorrespondencia() == null;
        if (tipoCorresp != null) {
            correspondencia.setTipoCorrespondencia(tipoCorresp);
            if (newCorresp) {
                correspondencia.setIdTipoCorrespondencia(tipoCorresp.getId().getIdTipoDocumento());
            }
            //Preparando sub tipos de correspondência
            tiposCorrespondenciaFilho = new ArrayList<TipoDocumento>();
            List<Integer> idsTipoDocumento = new ArrayList<Integer>();
            for (TipoDocumento tipo: tiposCorrespondenciaCache) {
                if (tipo.getIdTipoDocumentoPai() == null) {
                    continue;
                }
                if (tipo.getIdTipoDocumentoPai().equals(tipoCorresp.getId().getIdTipoDocumento())) {
                    tiposCorrespondenciaFilho.add(tipo);
                    idsTipoDocumento.add(tipo.getId().getIdTipoDocumento());
                }
            }
            // Inclui netos (filhos dos filhos)
            for (TipoDocumento doc: tiposCorrespondenciaCache) {
                if (idsTipoDocumento.contains(doc.getIdTipoDocumentoPai())
                    && !tiposCorrespondenciaFilho.contains(doc)) {
                    tiposCorrespondenciaFilho.add(doc);
                }
            }
            // Se o tipo de correspondência tiver entidade fixa, exibe a entidade e o setor padrão dessa
            // entidade na aba Dados Gerais.
            if (tipoCorresp.getIdEntidade() != null) {
                Entidade entidadeDB = cadastroService.getEntidadeById(tipoCorresp.getIdEntidade());
                entidade = new EntidadeDto(entidadeDB.getId(), entidadeDB.getNome());
                // The default sector is set before handleSelectEntidade runs, so that call already
                // sees it. Without a default sector the current idSetor is kept.
                if (entidadeDB.getIdSetorPadrao() != null) {
                    correspondencia.setIdSetor(entidadeDB.getIdSetorPadrao());
                }
                handleSelectEntidade();
            }
            // Focus moves to the type field only while the correspondence is still unsaved.
            if (correspondencia.getId().getIdCorrespondencia() == null) {
                actualFocus = ":correspEditForm:tipoCorresp";
            }
        }
    }

    public void handleSelectTipoCorrespFilho() {
        logger.debug("Iniciando handleSelectTipoCorrespFilho...");
        // Clearing the subtype selection does nothing. The current type and entity stay as they
        // are.
        if (correspondencia == null || idTipoCorrespondenciaFilho == null){
            return;
        }
        TipoDocumento tipoCorresp = null;
        for (TipoDocumento tipo: tiposCorrespondenciaCache) {
            if (tipo.getId().getIdTipoDocumento().equals(idTipoCorrespondenciaFilho)) {
                tipoCorresp = tipo;
                correspondencia.setIdTipoCorrespondencia(tipoCorresp.getId().getIdTipoDocumento());
                break;
            }
        }
        // Se o tipo de correspondência tiver entidade fixa, exibe a entidade e o setor padrão dessa
        // entidade na aba Dados Gerais.
        if (tipoCorresp.getIdEntidade() != null) {
            Entidade entidadeDB = cadastroService.getEntidadeById(tipoCorresp.getIdEntidade());
            entidade = new EntidadeDto(entidadeDB.getId(), entidadeDB.getNome());
            if (entidadeDB.getIdSetorPadrao() != null) {
                correspondencia.setIdSetor(entidadeDB.getIdSetorPadrao());
            }
            handleSelectEntidade();
        }
        // Foca no campo do subtipo.
        if (idTipoCorrespondenciaFilho != null) {
            actualFocus = ":correspEditForm:tipoCorrespFilho";
        }
    }

    public void handleSelectTipoProtocolo() {
        // The protocol type is saved as soon as it is selected. Both the correspondence and the
        // chosen type must be present.
        if (correspondencia != null && correspondencia.getTipoProtocolo() != null) {
            try {
                correspondenciaService.saveTipoProtocolo(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), correspondencia.getTipoProtocolo(), coreMBean.getUsuario().getId());
            } catch (BusinessException bizExc) {
                logger.error("BizExc", bizExc);
                addErrorMessage(null, "Tipo protocolo", bizExc.getMessage());
            }
        } else {
            addErrorMessage(null, "Erro", "Tipo de protocolo não informado.");
        }
    }

    public void prepareAnexo() {
        // The authorization check runs first, so users without permission never reach the
        // parameter parsing or attachment setup.
        if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {
            return;
        }
        Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
        //Verificando se resposta ao responsável foi passado
        Integer idResponsavel = null;
        // tipoAnexo and multiplo are reset on every call so values from an earlier dialog don't
        // carry over. Multiple upload is enabled only for "ANX".
        this.tipoAnexo = null;
        if (params.containsKey("idResponsavel")) {
            // Integer.valueOf throws NumberFormatException if the parameter is not numeric.
            idResponsavel = Integer.valueOf(params.get("idResponsavel"));
        }
        multiplo = false;
        if (params.containsKey("tipoAnexo")) {
            this.tipoAnexo = params.get("tipoAnexo");
            if (tipoAnexo.equals("ANX")) {
                multiplo = true;
            }
        }
        // Both refusals run before anexoItem is replaced. A refused call leaves the previous
        // anexoItem as it was.
        if (recusaInclusaoAnexoEncerrada(tipoAnexo)) {
            return;
        }
        if (recusaInclusaoAnexoEmEdicao(tipoAnexo)) {
            return;
        }
        anexoItem = new CorrespondenciaAnexo();
        anexoItem.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
        anexoItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
        anexoItem.setTipoAnexo(tipoAnexo);
        if (idResponsavel != null) {
            anexoItem.setIdResponsavel(idResponsavel);
        }
    }

    public void prepareReprovar() {
        logger.debug("Iniciando prepareReprovar....");
        // When the bean is opened from the approval flow without a loaded correspondence, it is
        // fetched using the ids of the approver currently held by mainMBean.
        if (correspondencia == null){
            correspondencia = correspondenciaDAO.getById(mainMBean.getAprovador().getIdCorrespondencia(), mainMBean.getAprovador().getIdEmpresa());
        }

        // Two attachments are prepared, both of the responsible-party reply letter type. The one
        // in anexoItem is attributed to the current user.
        anexoAprovarReprovar = new CorrespondenciaAnexo();
        anexoAprovarReprovar.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
        anexoAprovarReprovar.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
        anexoAprovarReprovar.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode());
        tipoAnexo    = TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode();
        multiplo     = false;
        anexoItem    = new CorrespondenciaAnexo();
        anexoItem.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
        anexoItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
        anexoItem.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode());
        anexoItem.setIdResponsavel(coreMBean.getUsuario().getId());
    }
}
