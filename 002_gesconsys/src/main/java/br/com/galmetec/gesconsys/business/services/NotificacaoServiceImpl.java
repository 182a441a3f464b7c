/*
 * Manages notifications. Each method validates its input and then hands storage to an injected
 * DAO: notifications, their attachments, action plans, highway locations, correspondence links and
 * the lookup tables (levels, statuses, groups, classes, subclasses and process statuses). Most
 * writes on a notification also call criarHistorico, which reloads the notification and stores one
 * history line. Several also call segurancaService.registraAuditoria to add an audit entry. Files
 * are stored through GedService and linked to a notification by their anexo id, and e-mails are
 * rendered from a template and queued through coreService. findResumoNotificacoes turns a filtered
 * notification list into counts and totals for a dashboard summary object.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoHistorico;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoPlanoAcaoDAO;
import br.com.galmetec.gesconsys.beans.notificacao.ResumoGeralTroVO;
import br.com.galmetec.gesconsys.beans.notificacao.ResumoNotifItemVO;
import br.com.galmetec.gesconsys.beans.notificacao.ResumoNotificacaoVO;
import br.com.galmetec.gesconsys.beans.notificacao.TipoAnexoNotificacao;
import br.com.galmetec.gesconsys.beans.notificacao.TipoStatusNotificacao;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoPK;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoAnexo;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodovia;
import br.com.galmetec.gesconsys.beans.shared.TipoDoctoClasseNotificacao;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoAnexoDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoClasseDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoCorrespondenciaDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoGrupoDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoHistoricoDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoNivelDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoRodoviaDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoStatusDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoStatusProcessoDAO;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoSubClasseDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import br.com.galmetec.gesconsys.utils.BeanDiffUtils;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class NotificacaoServiceImpl implements NotificacaoService {

    private Logger logger = LoggerFactory.getLogger(NotificacaoServiceImpl.class);
    /**
     * Services from other areas of the system. coreService handles companies, reference values,
     * templates and e-mail storage. cadastroService resolves document types, sectors, entities and
     * e-mail users. correspondenciaService keeps the reverse link on the correspondence side.
     * gedService stores the files. segurancaService resolves users and writes audit entries.
     */
    @Autowired
    private CoreService coreService;
    @Autowired
    private CadastroService cadastroService;
    @Autowired
    private CorrespondenciaService correspondenciaService;
    @Autowired
    private GedService gedService;
    @Autowired
    private SegurancaService segurancaService;

    /**
     * One DAO per table that hangs off a notification, plus one per lookup table. The service
     * never caches their results: each method reads or writes through the DAO within the current
     * transaction.
     */
    @Autowired
    private NotificacaoDAO notificacaoDAO;
    @Autowired
    private NotificacaoAnexoDAO notificacaoAnexoDAO;
    @Autowired
    private NotificacaoCorrespondenciaDAO notificacaoCorrespDAO;
    @Autowired
    private NotificacaoPlanoAcaoDAO notificacaoPlanoAcaoDAO;
    @Autowired
    private NotificacaoHistoricoDAO notificacaoHistoricoDAO;
    @Autowired
    private NotificacaoGrupoDAO notificacaoGrupoDAO;
    @Autowired
    private NotificacaoNivelDAO notificacaoNivelDAO;
    @Autowired
    private NotificacaoRodoviaDAO notificacaoRodoviaDAO;
    @Autowired
    private NotificacaoStatusDAO notificacaoStatusDAO;
    @Autowired
    private NotificacaoClasseDAO notificacaoClasseDAO;
    @Autowired
    private NotificacaoSubClasseDAO notificacaoSubclasseDAO;
    @Autowired
    private NotificacaoStatusProcessoDAO notificacaoStatusProcessoDAO;

    @Override
    public List<Notificacao> findNotificacoes(List<Integer> empresas, String descricao, List<Integer> tiposNotificacao,
                                              String nroProcesso, List<Integer> status,
                                              LocalDate datInicial, LocalDate datFinal,
                                              Integer idNotificacao, String nomeUsuario,
                                              List<Integer> anosNotifica, Integer mesNotifica, String siglaArea,
                                              List<Integer> entidades, Integer idItemContrato, String nroDocumento, Integer classe,
                                              List<Integer> rodovias, Integer idTrecho, Integer idTrechoEquipe) {
        // A null or empty company list is rejected before any query is run, so a search can never
        // run across all companies. findResumoNotificacoes relies on this, because it passes its
        // own company list straight through.
        if (empresas == null || empresas.isEmpty()) {
            throw new BusinessException("Empresa(s) para filtro não informada(s).");
        }

        // The DAO takes one more filter than this method exposes, in the slot between the month
        // and the area acronym; it is always passed as null here. Every other argument is passed
        // through in the same order, and null values are handed to the DAO unchanged.
        return notificacaoDAO.findAll(empresas, descricao, tiposNotificacao, nroProcesso, status,
                datInicial, datFinal, idNotificacao, nomeUsuario, anosNotifica, mesNotifica,
                null, siglaArea, entidades, idItemContrato, nroDocumento, classe, rodovias, idTrecho, idTrechoEquipe);
    }

    @Override
    public Notificacao getNotificacaoById(Integer idEmpresa, Integer idNotificacao, String usuario) {
        // Both key parts are required because notifications are keyed by company plus notification
        // id. The usuario argument is not used in the lookup. A missing row comes back as whatever
        // the DAO returns for it; no exception is raised here.
        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("ID da notificação não informado.");
        }

        return notificacaoDAO.getById(idEmpresa, idNotificacao);
    }

    /**
     * Checks the required fields in a fixed order, so the first missing field decides the error
     * message. It also fills in the status: a null status becomes ANDAMENTO. It changes nothing
     * else on the object and does not touch the database.
     */
    private void prepareSaveNotificacao(Notificacao notificacao) throws BusinessException {
        if (notificacao == null) {
            throw new BusinessException("Estrutura da notificação não informada.");
        }

        if (notificacao.getDescricao() == null || notificacao.getDescricao().isEmpty()) {
            throw new BusinessException("Descrição da notificação não informada.");
        }

        if (notificacao.getIdTipoNotificacao() == null) {
            throw new BusinessException("Tipo de notificação não foi informado.");
        }

        if (notificacao.getIdEntidade() == null) {
            throw new BusinessException("Entidade/Empresa não informada.");
        }

        // The upper limit for the reference year moves with the system clock: it is the current
        // calendar year plus 33. The lower limit is fixed at 1986. So if the clock reads year Y,
        // any year from 1986 through Y+33 inclusive passes, and a null year fails with the value
        // formatted as "null".
        Calendar calDate = Calendar.getInstance();
        Integer anoMinimo = calDate.get(Calendar.YEAR);
        Integer anoLimite = anoMinimo + 33;

        if (notificacao.getAnoReferencia() == null || notificacao.getAnoReferencia() < 1986
                || notificacao.getAnoReferencia() > anoLimite) {
            throw new BusinessException(String.format("Ano inválido. (%d)", notificacao.getAnoReferencia()));
        }

        // The month must be a 1-based calendar month from 1 to 12. findResumoNotificacoes depends
        // on this range when it uses mesReferencia - 1 as an array index; a 0 or 13 would make
        // that index fall outside its 12 slots.
        if (notificacao.getMesReferencia() == null || notificacao.getMesReferencia() <= 0
                || notificacao.getMesReferencia() > 12) {
            throw new BusinessException(String.format("Mês inválido, deve estar entre 01 e 12 (%d).", notificacao.getMesReferencia()));
        }

        if (notificacao.getStatus() == null) {
            notificacao.setStatus(TipoStatusNotificacao.ANDAMENTO.getCode());
        }

        if (notificacao.getDatRecebimento() == null) {
            throw new BusinessException("Data de entrada/elaboração não informada.");
        }
    }

    /**
     * Chooses between insert and update by whether the incoming key already has a notification id.
     * Both paths first run prepareSaveNotificacao and check that the document type exists for the
     * company. The notification must therefore carry a non-null id object with its company set.
     * Returns the key; after an insert this is the key produced by the DAO.
     */
    @Override
    @Transactional
    public NotificacaoPK saveNotificacao(Notificacao notificacao, Integer idUsuario, String ipExterno, String userSessionId) throws BusinessException {
        prepareSaveNotificacao(notificacao);
        TipoDocumento tipo = cadastroService.getTipoDocumentoById(notificacao.getId().getIdEmpresa(), notificacao.getIdTipoNotificacao());

        if (tipo == null) {
            throw new BusinessException("Tipo da notificação não encontrado.");
        }

        // Update path. The current row is loaded and compared with the incoming object, which
        // serves three purposes: rejecting stale edits, refreshing related objects whose ids
        // changed, and writing one history entry that lists the changed fields before the row is
        // updated.
        if (notificacao.getId().getIdNotificacao() != null) {
            Notificacao notificaDB = null;
            // Maps the bean property paths, some of them nested such as responsavelSetor.nome, to
            // the Portuguese captions passed to BeanDiffUtils.generateBeanDiff. A property that is
            // not in this map is given no caption. Adding a new editable field to the form
            // therefore means adding its path here if it should show up in the change history.
            Map<String, String> labels = new HashMap<>();
            labels.put("anoReferencia", "Ano referência");
            labels.put("mesReferencia", "Mês referência");
            labels.put("datRecebimento", "Data");
            labels.put("descricao", "Descrição");
            labels.put("nroDocumento", "Nº Documento");
            labels.put("nroProcesso", "Nº Processo");
            labels.put("responsavelSetor.nome", "Responsável pelo setor");
            labels.put("tipoNotificacao.descricao", "Tipo notificação");
            labels.put("observacao", "Observação");
            labels.put("idItemContrato", "Item de contrato");
            labels.put("idTrecho", "Trecho");
            labels.put("kmInicial", "Km Inicial");
            labels.put("kmFinal", "Km Final");
            labels.put("sentido", "Sentido");
            labels.put("idGrupo", "Grupo notificação");
            labels.put("idNivel", "Nível notificação");
            labels.put("idStatusNotificacao", "Status notificação");
            labels.put("idClasse", "Classe notificação");
            labels.put("idSubclasse", "Subclasse notificação");
            labels.put("idStatusProcesso", "Status processo notificação");
            labels.put("valor", "Valor notificação");
            labels.put("valorAgravante", "Valor Agravante");
            labels.put("valorAtenuante", "Valor Atenuante");
            labels.put("multiplicador", "Multiplicador");
            labels.put("diasNotificacao", "Dias notificação");
            labels.put("solucao", "Solução");
            labels.put("datAtendimento", "Data Atendimento");
            labels.put("idResponsavelAtendimento", "Responsável Atendimento");

            notificaDB = notificacaoDAO.getById(notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao());

            if (notificaDB == null) {
                throw new BusinessException("Notificação para alteração não encontrada, impossível prosseguir.");
            }

            // Optimistic concurrency check. The caller must send back the modification timestamp
            // it read when it loaded the notification. If the stored timestamp is later, another
            // user saved in between and the edit is rejected. The error message shows that other
            // save time in dd/MM/yyyy HH:mm using a Brazilian Portuguese locale.
            if (notificaDB.getDatHorAlteracao() != null) {
                DateTimeFormatter sdf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", new Locale.Builder().setLanguage("pt").setRegion("BR").build());

                if (notificaDB.getDatHorAlteracao().isAfter(notificacao.getDatHorAlteracao())) {
                    throw new BusinessException(String.format("Esta notificação foi alterada por outro usuário em '%s', impossível prosseguir.",
                            sdf.format(notificaDB.getDatHorAlteracao())));
                }
            }

            // The related type object is reloaded only when its id changed. This way the diff
            // compares the new type's description, not the old one still attached to the incoming
            // object, under the caption for tipoNotificacao.descricao.
            if (!notificaDB.getIdTipoNotificacao().equals(notificacao.getIdTipoNotificacao())) {
                notificacao.setTipoNotificacao(cadastroService.getTipoDocumentoById(notificacao.getId().getIdEmpresa(), notificacao.getIdTipoNotificacao()));
            }

            // The sector responsible is looked up again by sector plus sequence whenever both ids
            // are present and either none was stored before or the stored one is different. The
            // diff then sees the new person's name under responsavelSetor.nome. If the sector id
            // is null, no reload happens.
            if (notificacao.getIdSetor() != null && notificacao.getIdResponsavelSetor() != null) {

                if (notificaDB.getIdResponsavelSetor() != null) {
                    if (!notificaDB.getIdResponsavelSetor().equals(notificacao.getIdResponsavelSetor())) {
                        notificacao.setResponsavelSetor(
                                cadastroService.getSetorEntidadeBySeq(
                                        notificacao.getIdSetor(), notificacao.getIdResponsavelSetor()));
                    }
                } else {
                    notificacao.setResponsavelSetor(
                            cadastroService.getSetorEntidadeBySeq(
                                    notificacao.getIdSetor(), notificacao.getIdResponsavelSetor()));
                }

            }

            // The diff is built after the related objects have been refreshed, so that their
            // descriptions reflect the new ids. When it returns non-null text, that text is saved
            // as the complementary history line; criarHistorico ignores the main description
            // because null is passed for it.
            String diffProps = BeanDiffUtils.generateBeanDiff(notificacao, notificaDB, null, labels);

            if (diffProps != null) {
                criarHistorico(
                        notificacao.getId().getIdEmpresa(),
                        notificacao.getId().getIdNotificacao(),
                        null, diffProps,
                        idUsuario);
            }

            // The row is written only if the loaded row and the incoming object differ by equals.
            // An audit entry is added only when the DAO reports at least one affected row. An
            // unchanged save therefore writes nothing, apart from any history the diff produced
            // above.
            if (!notificaDB.equals(notificacao)) {
                if (notificacaoDAO.update(notificacao, idUsuario) > 0) {
                    segurancaService.registraAuditoria(notificacao.getId().getIdEmpresa(), "Modificar Notificação - " + notificacao.getId().getIdNotificacao(),
                            idUsuario, TipoEventoAuditoria.NOTIFICACAO_MODIFICAR.getCode(), ipExterno);
                }
            }

        } else {

            // A new notification always starts as ANDAMENTO, even when the caller filled in a
            // different status. The history and audit steps run after the insert because they need
            // the notification id produced by notificacaoDAO.insert, and criarHistorico reads the
            // row back from the database.
            notificacao.setStatus(TipoStatusNotificacao.ANDAMENTO.getCode());
            logger.debug(String.format("INSERT: Salvando responsaveis setor: %d, %s, id setor: %d", notificacao.getIdResponsavelSetor(), notificacao.getResponsavelSetor(), notificacao.getIdSetor()));

            notificacao = notificacaoDAO.insert(notificacao, idUsuario);

            // The creation history is credited to getIdUsuarioIns from the object returned by the
            // DAO, while the audit entry uses the idUsuario parameter. The two agree only if the
            // DAO records the inserting user from that same parameter.
            criarHistorico(
                    notificacao.getId().getIdEmpresa(),
                    notificacao.getId().getIdNotificacao(),
                    "Criação de Notificação", null,
                    notificacao.getIdUsuarioIns());

            segurancaService.registraAuditoria(notificacao.getId().getIdEmpresa(), "Criar Notificação - " + notificacao.getId().getIdNotificacao(),
                    idUsuario, TipoEventoAuditoria.NOTIFICACAO_CRIAR.getCode(), ipExterno);
        }

        return notificacao.getId();
    }

    @Override
    @Transactional
    public Boolean saveArea(Notificacao notificacao, Integer idUsuario) {
        if (notificacao == null || notificacao.getId().getIdNotificacao() == null) {
            throw new BusinessException("Identificador da notificação não informado.");
        }

        Integer idArea = notificacao.getIdArea();

        if (idArea == null) {
            throw new BusinessException("Área não selecionada.");
        }

        logger.debug("Salvando área correspondência");

        // The stored copy is read first because two things come from it: whether the area was
        // empty or changed, which picks the history wording, and the description of the previous
        // area.
        Notificacao notifCache = getNotificacaoById(
                notificacao.getId().getIdEmpresa(),
                notificacao.getId().getIdNotificacao(), null);

        // When an area is replaced, the history text uses getArea from the stored copy, so it
        // shows the area being replaced, not the new one. For example, changing from an area
        // described as "Obras" gives "Área alterada  (Obras)", with two spaces because of the
        // trailing space plus the leading one.
        if (notifCache.getIdArea() != null) {
            if (!notifCache.getIdArea().equals(idArea)) {
                if (notificacaoDAO.saveArea(notificacao.getId().getIdEmpresa(),
                        notificacao.getId().getIdNotificacao(),
                        notificacao.getIdArea()) > 0) {

                    StringBuilder output = new StringBuilder();
                    output.append("Área alterada ");
                    if (notifCache.getArea() != null) {
                        output.append(" (").append(notifCache.getArea().getDescricao()).append(")");
                    }

                    criarHistorico(
                            notificacao.getId().getIdEmpresa(),
                            notificacao.getId().getIdNotificacao(),
                            output.toString(),
                            null,
                            idUsuario);

                    return true;
                }
            }
        } else if (notifCache.getIdArea() == null && (notificacao.getIdArea() != null)) {
            if (notificacaoDAO.saveArea(
                    notificacao.getId().getIdEmpresa(),
                    notificacao.getId().getIdNotificacao(), notificacao.getIdArea()) > 0) {

                StringBuilder output = new StringBuilder();
                output.append("Área informada ");

                criarHistorico(
                        notificacao.getId().getIdEmpresa(),
                        notificacao.getId().getIdNotificacao(),
                        output.toString(),
                        null,
                        idUsuario);

                return true;
            }
        }
        return false;
    }


    @Override
    @Transactional
    public Boolean saveResponsavelArea(Notificacao notificacao, Integer idUsuario) throws BusinessException {
        if (notificacao == null || notificacao.getId().getIdNotificacao() == null) {
            throw new BusinessException("Identificador da notificação não informado.");
        }

        Integer idRespArea = notificacao.getIdResponsavelArea();

        if (idRespArea == null) {
            throw new BusinessException("Responsável da área não selecionado.");
        }

        logger.debug("Salvando novo responsável área");

        if (notificacaoDAO.saveResponsavelArea(notificacao.getId().getIdEmpresa(),
                notificacao.getId().getIdNotificacao(), notificacao.getIdResponsavelArea()) > 0) {

            Usuario respArea = segurancaService.getUsuarioById(notificacao.getIdResponsavelArea());

            criarHistorico(
                    notificacao.getId().getIdEmpresa(),
                    notificacao.getId().getIdNotificacao(),
                    String.format("Responsável Área alterado ('%s')", respArea.getNome()), null,
                    idUsuario);

            return true;
        }
        return false;
    }

    @Override
    public List<NotificacaoHistorico> findHistoricos(Integer idEmpresa, Integer idNotificacao) {
        return notificacaoHistoricoDAO.findHistoricos(idEmpresa, idNotificacao);
    }

    /**
     * Adds one history row for a notification. The row is filled from the reloaded notification,
     * so the company and notification ids stored come from the database row, not from the
     * arguments. If descricao is non-empty it becomes the main text and descricaoComplementar is
     * dropped. Otherwise a non-empty complement is stored alone. If both are empty the method
     * returns false and saves nothing. It returns true when the DAO's save result is non-null.
     */
    @Override
    @Transactional
    public Boolean criarHistorico(Integer idEmpresa, Integer idNotificacao, String descricao,
                                  String descricaoComplementar, Integer idUsuario) throws BusinessException {
        if (idNotificacao == null) {
            throw new BusinessException("ID da Notificação não informado.");
        }

        Notificacao notifica = getNotificacaoById(idEmpresa, idNotificacao, null);

        logger.debug("Criando histórico da notificação, ID={}, Emp={}", notifica.getId().getIdNotificacao(),
                notifica.getId().getIdEmpresa());

        NotificacaoHistorico hist = new NotificacaoHistorico();

        hist.getId().setIdEmpresa(notifica.getId().getIdEmpresa());
        hist.getId().setIdNotificacao(notifica.getId().getIdNotificacao());
        hist.setIdUsuario(idUsuario);

        // The user entity is attached as well as its id, presumably so the history object carries
        // the author's details when it is saved.
        Usuario usr = segurancaService.getUsuarioById(idUsuario);
        hist.setUsuario(usr);

        if (descricao != null && !descricao.isEmpty()) {
            hist.setDescricaoHistorico(descricao);
        } else if (descricaoComplementar != null && !descricaoComplementar.isEmpty()) {
            hist.setDescricaoComplementar(descricaoComplementar);
        } else {
            return false;
        }

        return notificacaoHistoricoDAO.saveHistorico(hist) != null;
    }

    @Override
    public List<NotificacaoAnexo> findAnexos(Integer idEmpresa, Integer idNotificacao) {
        if (idNotificacao == null) {
            throw new BusinessException("Identificador da notificação não informado.");
        }

        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        return notificacaoAnexoDAO.findAll(idEmpresa, idNotificacao);
    }

    /**
     * Saves an attachment link. A null notification or a null anexo returns null without doing
     * anything. An anexo without an idAnexo is rejected, because every link must point to a file
     * already stored in GED or to an external URL entry. Returns the input object after it has
     * been filled in, not the DAO's result.
     */
    @Override
    @Transactional
    public NotificacaoAnexo saveAnexo(NotificacaoAnexo anexo, Notificacao notificacao, Integer idUsuario) {
        if (notificacao == null || anexo == null) {
            return null;
        }

        if (anexo.getIdAnexo() == null) {
            throw new BusinessException("É necessário realizar o upload de um arquivo ou informar a URL externa relacionada.");
        }

        // An attachment counts as existing only when notification id, sequence and registration
        // timestamp are all present. It is then written only if it is missing in the database or
        // differs from the stored row by equals. If any of the three is missing, it goes down the
        // new-attachment path.
        if (anexo.getId().getIdNotificacao() != null && anexo.getId().getSequencia() != null &&
                anexo.getDatHorCadastro() != null) {

            NotificacaoAnexo itemDB = notificacaoAnexoDAO.getById(anexo.getId().getIdEmpresa(),
                    anexo.getId().getIdNotificacao(), anexo.getId().getSequencia());

            if (itemDB == null || !itemDB.equals(anexo)) {
                notificacaoAnexoDAO.saveAnexo(anexo, idUsuario);
            }
        } else {
            // The new-attachment path takes the notification id from the notification argument but
            // leaves the company id that is already on the anexo key. The caller must therefore
            // set the company on the anexo, because the sequence lookups below need it.
            anexo.getId().setIdNotificacao(notificacao.getId().getIdNotificacao());

            if (anexo.getDatHorCadastro() == null) {
                anexo.setDatHorCadastro(LocalDateTime.now());
            }

            if (anexo.getIdUsuarioIns() == null) {
                anexo.setIdUsuarioIns(idUsuario);
            }

            // The sequence is the DAO's next number for this company and notification. Because it
            // is read before the insert, two concurrent saves on the same notification could read
            // the same number; the table key has to settle that.
            if (anexo.getId().getSequencia() == null) {
                anexo.getId().setSequencia(getSequenciaAnexo(
                        anexo.getId().getIdEmpresa(),
                        anexo.getId().getIdNotificacao()));
            }

            // Before and after photos tied to a stretch get a second number, per stretch, in
            // seqItemRodovia. Any attachment that has an idTrecho must also have a non-null
            // tipoAnexo, because equals is called on it. Other attachment types keep whatever
            // seqItemRodovia they arrived with.
            if (anexo.getIdTrecho() != null) {
                if (anexo.getTipoAnexo().equals(TipoAnexoNotificacao.TIPO_FOTO_ANTES.getCode()) ||
                        anexo.getTipoAnexo().equals(TipoAnexoNotificacao.TIPO_FOTO_DEPOIS.getCode())) {
                    anexo.setSeqItemRodovia(getSequenciaAnexoFotos(
                            anexo.getId().getIdEmpresa(),
                            anexo.getId().getIdNotificacao(),
                            anexo.getIdTrecho()));
                }
            }

            notificacaoAnexoDAO.saveAnexo(anexo, idUsuario);
        }

        return anexo;
    }

    private Integer getSequenciaAnexo(Integer idEmpresa, Integer idNotificacao) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }

        return notificacaoAnexoDAO.getNextAnexo(idEmpresa, idNotificacao);
    }


    private Integer getSequenciaAnexoFotos(Integer idEmpresa, Integer idNotificacao, Integer idTrecho) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }

        if (idTrecho == null) {
            throw new BusinessException("Identificador do trecho não informado.");
        }

        return notificacaoAnexoDAO.getNextAnexoFoto(idEmpresa, idNotificacao, idTrecho);
    }

    @Override
    @Transactional
    public NotificacaoAnexo registraUploadAnexo(NotificacaoAnexo anexo, UploadedFileInfo fileInfo, Integer idArea, Integer idUsuario) throws BusinessException {
        if (anexo == null) {
            throw new BusinessException("Estrutura do anexo não foi informada.");
        }

        if (idUsuario == null) {
            throw new BusinessException("O usuário da operação não foi informado.");
        }

        if (fileInfo != null) {
            String hierarquia = "Notificações\\Anexos";
            Anexo anexoGed = gedService.createAnexo(anexo.getId().getIdEmpresa(), TipoModulo.NOTIFICACOES.getSigla(),
                    "Anexos", "Anexos das Notificações", hierarquia, null, idArea, fileInfo, idUsuario,
                    LocalDateTime.now(), null, null);

            anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
            anexo.setAnexo(anexoGed);

            // An upload with no type given is treated as a normal attachment. Photo types have to
            // be set explicitly by the caller before this call.
            if (anexo.getTipoAnexo() == null) {
                anexo.setTipoAnexo(TipoAnexoNotificacao.TIPO_ANEXO_NORMAL.getCode());
            }
        }

        return notificacaoAnexoDAO.saveAnexo(anexo, idUsuario);
    }

    @Override
    @Transactional
    public Boolean deleteAnexo(Integer idEmpresa, Integer idNotificacao, Integer seqAnexo, Integer idUsuario, String ipExterno)
            throws BusinessException {
        NotificacaoAnexo arquivo = notificacaoAnexoDAO.getById(idEmpresa, idNotificacao, seqAnexo);

        if (arquivo == null) {
            throw new BusinessException("O Arquivo informado não foi encontrado.");
        }

        // The link row is deleted before the GED file, so the file is never removed while a row
        // still points to it. Returns true, and adds an audit entry, only when GED reports the
        // file was removed. If GED returns false, the method returns false and the link row stays
        // deleted. DAO failures are rethrown as BusinessException with the original message.
        try {
            notificacaoAnexoDAO.delete(arquivo);

            if (gedService.removeAnexo(idEmpresa, arquivo.getIdAnexo())) {
                segurancaService.registraAuditoria(idEmpresa, "Remover Arquivo, Notificação - " + idNotificacao,
                        idUsuario, TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(), ipExterno);
                return true;
            }
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }

        return false;
    }

    @Override
    @Transactional
    public Boolean generateMail(Notificacao notificacao, List<Integer> usuariosEnvio, Integer idUsuario, String evento,
                                Map<String, Object> params) {
        Empresa empresa = coreService.getEmpresaById(notificacao.getId().getIdEmpresa());
        String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);

        if (webAppCtx == null || webAppCtx.isEmpty()) {
            throw new BusinessException("Application Context URL não informada.");
        }

        Map<String, Object> tplData = new HashMap<>();

        tplData.put("evento", evento);
        tplData.put("empresa", empresa);
        tplData.put("notificacao", notificacao);

        if (idUsuario != null) {
            tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
        }

        Date date = new Date(System.currentTimeMillis());
        tplData.put("sysDate", date);

        // The deep link is built as a relative path with query string, encoded as a whole, and
        // then passed as the fwId parameter of the app's forwardUrl endpoint. For company 3 and
        // notification 41 the text encoded is
        // "/pages/notificacoes/notificacaoEdit.faces?idEmpresa=3&idNotificacao=41", and the final
        // link is the context URL followed by "/forwardUrl?fwId=" and the encoded text.
        StringBuilder outLink = new StringBuilder();
        outLink.append("/pages/notificacoes/notificacaoEdit.faces");
        outLink.append("?idEmpresa=").append(notificacao.getId().getIdEmpresa());
        outLink.append("&idNotificacao=").append(notificacao.getId().getIdNotificacao());

        String encodedURL = new EncodeDecodeURL().encode(outLink.toString());

        outLink = new StringBuilder();

        outLink.append(webAppCtx);
        outLink.append("/forwardUrl?fwId=").append(encodedURL);

        tplData.put("externalLink", outLink.toString());

        // Caller parameters are copied in last, so a key such as "evento" or "externalLink" in
        // params replaces the value computed above.
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                tplData.put(key, params.get(key));
            }
        }

        String emailContent = coreService.processTemplate(empresa.getId(), "notificacoes.tpl", tplData);

        // The access key is just the notification id as plain digits, for example "41". The lookup
        // is scoped by company and limited to the CACHE and PENDENTE statuses, so an e-mail that
        // was already sent is never reused. A new e-mail starts in CACHE under the notifications
        // module.
        String chave = String.format("%d", notificacao.getId().getIdNotificacao());
        Optional<Email> emailDb = coreService.getEmailByChaveAcesso(notificacao.getId().getIdEmpresa(), chave, List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE));

        Email email = emailDb.orElseGet(() -> {
            Email mailData = new Email();
            mailData.getId().setIdEmpresa(empresa.getId());
            mailData.setOrigem(TipoModulo.NOTIFICACOES.getSigla());
            mailData.setAssunto(evento);
            mailData.setChaveAcesso(chave);
            mailData.setStatus(TipoStatusEmail.CACHE.getCode());
            return mailData;
        });

        // The recipient list is rebuilt on every call and replaces the reused e-mail's list
        // completely. Each user passed in usuariosEnvio becomes a TO recipient. Each e-mail user
        // of the company returned for flag "N" becomes a CC recipient. A user found in both
        // sources is added twice, once in each role.
        ArrayList<EmailDestinatario> destinatarios = new ArrayList<>();

        if (usuariosEnvio != null) {
            for (Integer idUsersEnvio : usuariosEnvio) {
                destinatarios.add(new EmailDestinatario(empresa.getId(), idUsersEnvio, TipoDestinatario.EMAIL_TO));
            }
        }

        List<UsuarioEmailEmpresa> usuariosEmpresa = cadastroService.findUsuariosEmailByEmpresa(notificacao.getId().getIdEmpresa(), "N");

        if (usuariosEmpresa != null) {
            for (UsuarioEmailEmpresa usrMail : usuariosEmpresa) {
                destinatarios.add(new EmailDestinatario(empresa.getId(), usrMail.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
            }
        }

        email.setDestinatarios(destinatarios);
        // The subject is set again because a reused e-mail must carry the latest event text, not
        // the text from when it was first created.
        email.setAssunto(evento);

        coreService.saveEmail(email, emailContent);
        return true;
    }

    @Override
    public List<NotificacaoNivel> findNiveis(Integer idEmpresa, String search) {
        // Company id 0 counts as missing here, as it does for status and group lookups. The class,
        // subclass and process-status lookups below reject only null.
        if (idEmpresa == null || idEmpresa.equals(0)) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        return notificacaoNivelDAO.findAll(idEmpresa, search);
    }

    @Override
    @Transactional
    public NotificacaoNivel saveNivel(NotificacaoNivel nivel, String usuario) {
        if (nivel == null) {
            throw new BusinessException("Nível não informado.");
        }

        PublicUser user = segurancaService.getUsuarioByLogin(usuario);

        if (user == null) {
            throw new BusinessException(String.format("Usuário '%s' não foi encontrado.", usuario));
        }

        try {
            return notificacaoNivelDAO.save(nivel, user.getId());
        } catch (DataIntegrityViolationException divExc) {
            throw new BusinessException(divExc);
        }
    }

    @Override
    public NotificacaoNivel getNivelById(Integer idNivel) {
        if (idNivel == null) {
            throw new BusinessException("Identificador do nível não informado.");
        }
        return notificacaoNivelDAO.getById(idNivel);
    }

    @Override
    @Transactional
    public Boolean deleteNivel(Integer idNivel) {
        NotificacaoNivel nivel = getNivelById(idNivel);

        if (nivel == null) {
            throw new BusinessException("Nível não encontrado.");
        }

        try {
            notificacaoNivelDAO.delete(nivel);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
        return true;
    }

    @Override
    public List<NotificacaoStatus> findStatus(Integer idEmpresa, String search) {
        if (idEmpresa == null || idEmpresa.equals(0)) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        return notificacaoStatusDAO.findAll(idEmpresa, search);
    }

    @Override
    @Transactional
    public NotificacaoStatus saveStatus(NotificacaoStatus status, String usuario) {
        if (status == null) {
            throw new BusinessException("Nível não informado.");
        }

        PublicUser user = segurancaService.getUsuarioByLogin(usuario);

        if (user == null) {
            throw new BusinessException(String.format("Usuário '%s' não foi encontrado.", usuario));
        }

        try {
            return notificacaoStatusDAO.save(status, user.getId());
        } catch (DataIntegrityViolationException divExc) {
            throw new BusinessException(divExc);
        }
    }

    @Override
    public NotificacaoStatus getStatusById(Integer idStatus) {
        if (idStatus == null) {
            throw new BusinessException("Identificador do status não informado.");
        }
        return notificacaoStatusDAO.getById(idStatus);
    }

    @Override
    @Transactional
    public Boolean deleteStatus(Integer idStatus) {
        NotificacaoStatus status = getStatusById(idStatus);

        if (status == null) {
            throw new BusinessException("Nível não encontrado.");
        }

        try {
            notificacaoStatusDAO.delete(status);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
        return true;
    }

    @Override
    public List<NotificacaoGrupo> findGrupos(Integer idEmpresa, String search) {
        if (idEmpresa == null || idEmpresa.equals(0)) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        return notificacaoGrupoDAO.findAll(idEmpresa, search);
    }

    @Override
    @Transactional
    public NotificacaoGrupo saveGrupo(NotificacaoGrupo grupo, String usuario) {

        if (grupo == null) {
            throw new BusinessException("Grupo não informado.");
        }

        PublicUser user = segurancaService.getUsuarioByLogin(usuario);

        if (user == null) {
            throw new BusinessException(String.format("Usuário '%s' não foi encontrado.", usuario));
        }

        try {
            return notificacaoGrupoDAO.save(grupo, user.getId());
        } catch (DataIntegrityViolationException divExc) {
            throw new BusinessException(divExc);
        }
    }

    @Override
    public NotificacaoGrupo getGrupoById(Integer idGrupo) {
        if (idGrupo == null) {
            throw new BusinessException("Identificador do grupo não informado.");
        }
        return notificacaoGrupoDAO.getById(idGrupo);
    }

    @Override
    @Transactional
    public Boolean deleteGrupo(Integer idGrupo) {
        NotificacaoGrupo grupo = getGrupoById(idGrupo);

        if (grupo == null) {
            throw new BusinessException("Grupo não encontrado.");
        }

        try {
            notificacaoGrupoDAO.delete(grupo);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
        return true;
    }

    @Override
    public List<NotificacaoClasse> findNotificacoesClasse(Integer idEmpresa, String search) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        return notificacaoClasseDAO.findAll(idEmpresa, search);
    }

    @Override
    public NotificacaoClasse getNotificacaoClasseById(Integer idClasse) {
        if (idClasse == null) {
            throw new BusinessException("Identificador da classe não informado.");
        }
        return notificacaoClasseDAO.getById(idClasse);
    }

    @Override
    @Transactional
    public NotificacaoClasse saveNotificacaoClasse(NotificacaoClasse classe, String usuario) throws BusinessException {
        if (classe == null) {
            throw new BusinessException("Estrutura da notificação de classe não foi informada.");
        }

        PublicUser user = segurancaService.getUsuarioByLogin(usuario);

        if (user == null) {
            throw new BusinessException(String.format("Usuário '%s' não foi encontrado.", usuario));
        }

        return notificacaoClasseDAO.save(classe, user.getId());
    }

    @Override
    @Transactional
    public Boolean deleteNotificacaoClasse(Integer idClasse) throws BusinessException {
        NotificacaoClasse classe = getNotificacaoClasseById(idClasse);

        if (classe == null) {
            throw new BusinessException("Não foi encontrado a classe de notificação para exclusão.");
        }

        try {
            notificacaoClasseDAO.delete(classe);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }

        return true;
    }

    @Override
    public List<NotificacaoSubClasse> findNotificacoesSubclasse(Integer idEmpresa, String search) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        return notificacaoSubclasseDAO.findAll(idEmpresa, search);
    }

    @Override
    public NotificacaoSubClasse getNotificacaoSubclasseById(Integer idSubclasse) {
        if (idSubclasse == null) {
            throw new BusinessException("Identificador da subclasse não informado.");
        }
        return notificacaoSubclasseDAO.getById(idSubclasse);
    }

    @Override
    @Transactional
    public NotificacaoSubClasse saveNotificacaoSubclasse(NotificacaoSubClasse subClasse, String usuario) throws BusinessException {
        if (subClasse == null) {
            throw new BusinessException("Estrutura da notificação de subclasse não foi informada.");
        }

        PublicUser user = segurancaService.getUsuarioByLogin(usuario);

        if (user == null) {
            throw new BusinessException(String.format("Usuário '%s' não foi encontrado.", usuario));
        }

        return notificacaoSubclasseDAO.save(subClasse, user.getId());
    }

    @Override
    @Transactional
    public Boolean deleteNotificacaoSubclasse(Integer idSubclasse) throws BusinessException {
        NotificacaoSubClasse subclasse = getNotificacaoSubclasseById(idSubclasse);

        if (subclasse == null) {
            throw new BusinessException("Não foi encontrado a subclasse de notificação para exclusão.");
        }

        try {
            notificacaoSubclasseDAO.delete(subclasse);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }

        return true;
    }

    @Override
    public List<NotificacaoStatusProcesso> findNotificacoesStatusProcesso(Integer idEmpresa, String search) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        return notificacaoStatusProcessoDAO.findAll(idEmpresa, search);
    }

    @Override
    public NotificacaoStatusProcesso getNotificacaoStatusProcessoById(Integer idStatus) {
        if (idStatus == null) {
            throw new BusinessException("Identificador da subclasse não informado.");
        }
        return notificacaoStatusProcessoDAO.getById(idStatus);
    }

    @Override
    @Transactional
    public NotificacaoStatusProcesso saveNotificacaoStatusProcesso(NotificacaoStatusProcesso subClasse, String usuario) throws BusinessException {
        if (subClasse == null) {
            throw new BusinessException("Estrutura da notificação de subclasse não foi informada.");
        }

        PublicUser user = segurancaService.getUsuarioByLogin(usuario);

        if (user == null) {
            throw new BusinessException(String.format("Usuário '%s' não foi encontrado.", usuario));
        }

        return notificacaoStatusProcessoDAO.save(subClasse, user.getId());
    }

    @Override
    @Transactional
    public Boolean deleteNotificacaoStatusProcesso(Integer idStatus) throws BusinessException {
        NotificacaoStatusProcesso subclasse = getNotificacaoStatusProcessoById(idStatus);

        if (subclasse == null) {
            throw new BusinessException("Não foi encontrado a subclasse de notificação para exclusão.");
        }

        try {
            notificacaoStatusProcessoDAO.delete(subclasse);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }

        return true;
    }

    @Override
    @Transactional
    public TipoDoctoClasseNotificacao saveClassificacaoNivelNotificacao(List<TipoDoctoClasseNotificacao> classificacao)
            throws BusinessException {
        return null;
    }

    @Override
    public List<NotificacaoPlanoAcao> findPlanosAcao(Integer idEmpresa, Integer idNotificacao) {
        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("ID da notificação não informado.");
        }

        return notificacaoPlanoAcaoDAO.findPlanos(idEmpresa, idNotificacao);
    }

    @Override
    @Transactional
    public NotificacaoPlanoAcao savePlanoAcao(NotificacaoPlanoAcao plano, Integer idUsuario) throws BusinessException {
        if (plano == null) {
            throw new BusinessException("Estrutura do plano de ação não informada.");
        }

        if (plano.getDescricao() == null || plano.getDescricao().isEmpty()) {
            throw new BusinessException("Descrição do plano de ação não informada.");
        }

        if (plano.getIdStatus() == null) {
            throw new BusinessException("Status do plano de ação não informado.");
        }

        if (plano.getId().getSequencia() == null) {
            criarHistorico(
                    plano.getId().getIdEmpresa(),
                    plano.getId().getIdNotificacao(),
                    String.format("Plano de Ação incluído: '%s'", plano.getDescricao()),
                    null,
                    idUsuario);
        }

        plano = notificacaoPlanoAcaoDAO.savePlanoAcao(plano, idUsuario);

        return plano;
    }

    @Override
    public NotificacaoPlanoAcao getPlanoAcaoById(Integer idEmpresa, Integer idNotificacao, Integer seqPlano) {

        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("ID da notificação não informado.");
        }

        if (seqPlano == null) {
            throw new BusinessException("Sequência do plano de ação não informada.");
        }

        return notificacaoPlanoAcaoDAO.getById(idEmpresa, idNotificacao, seqPlano);
    }

    @Override
    @Transactional
    public Boolean deletePlanoAcao(Integer idEmpresa, Integer idNotificacao, Integer seqPlano, Integer idUsuario) throws BusinessException {
        NotificacaoPlanoAcao plano = getPlanoAcaoById(idEmpresa, idNotificacao, seqPlano);

        if (plano == null) {
            throw new BusinessException("Plano de ação não encontrado.");
        }

        criarHistorico(
                idEmpresa,
                plano.getId().getIdNotificacao(),
                String.format("Plano de Ação removido: '%s'", plano.getDescricao()),
                null,
                idUsuario);

        notificacaoPlanoAcaoDAO.delete(plano);
        return true;
    }

    @Override
    public List<NotificacaoCorrespondencia> findCorrespondenciasByNotificacao(Integer idEmpresa, Integer idNotificacao) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("ID da notificação não informado.");
        }

        return notificacaoCorrespDAO.findAll(idEmpresa, idNotificacao);
    }

    @Override
    @Transactional
    public NotificacaoCorrespondencia associarCorrespondencia(Integer idEmpresa, Integer idNotificacao,
                                                              Integer idStatusNotificacao, Integer idCorresp, Integer idUsuario) throws BusinessException {
        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("ID da notificação não informado.");
        }

        if (idStatusNotificacao == null) {
            throw new BusinessException("ID do Status não foi informado.");
        }

        Notificacao notif = getNotificacaoById(idEmpresa, idNotificacao, null);

        if (notif == null) {
            throw new BusinessException("Notificação não encontrada para o identificador informado.");
        }

        NotificacaoCorrespondencia notifCorresp = new NotificacaoCorrespondencia();

        notifCorresp.getId().setIdEmpresa(idEmpresa);
        notifCorresp.getId().setIdNotificacao(idNotificacao);
        notifCorresp.setIdCorrespondencia(idCorresp);

        // The check uses the status already stored on the notification, not idStatusNotificacao. A
        // notification with no status cannot be linked, even when the caller supplies a status for
        // the link.
        if (notif.getIdStatus() == null) {
            throw new BusinessException("Selecione a situação da notificação.");
        }

        notifCorresp.setIdStatusNotificacao(idStatusNotificacao);
        notifCorresp = notificacaoCorrespDAO.save(notifCorresp, idUsuario);

        CorrespondenciaRelacao relacao = new CorrespondenciaRelacao();

        relacao.getId().setIdEmpresa(idEmpresa);
        relacao.getId().setIdCorrespondencia(idCorresp);
        relacao.setIdNotificacao(idNotificacao);
        relacao.setTipo(TipoRelacaoCorrespondencia.NOTIFICACOES.getSigla());

        correspondenciaService.saveRelacao(relacao, idUsuario);

        return notifCorresp;
    }

    @Override
    @Transactional
    public Boolean removeAssociacaoCorrespondencia(Integer idEmpresa, Integer idNotificacao, Integer idCorresp, Integer idUsuario) throws BusinessException {
        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("ID da notificação não informado.");
        }

        if (idCorresp == null) {
            throw new BusinessException("ID da correspondência não informado.");
        }

        List<NotificacaoCorrespondencia> corresps =
                notificacaoCorrespDAO.findAllByCorresp(idEmpresa, idNotificacao, idCorresp);

        notificacaoCorrespDAO.deleteAll(corresps);

        List<CorrespondenciaRelacao> relacoes = correspondenciaService.findRelacoesByNotificacao(idEmpresa, idCorresp, idNotificacao);

        for (CorrespondenciaRelacao relacao : relacoes) {
            correspondenciaService.deleteRelacao(idEmpresa, idCorresp, relacao.getId().getSequencia());
        }

        return true;
    }

    @Override
    public List<String> findResumoPeriodos(Integer idEmpresa, Integer ano) {
        // Each DAO row must hold exactly two integral values, which are joined as "a-b". For
        // example, the row [3, 7] becomes "3-7". Null rows and rows of any other length are
        // skipped silently. A non-integral value would make String.format throw
        // IllegalFormatConversionException.
        List<String> result = new ArrayList<>();
        List<Object[]> dataList = notificacaoDAO.findResumoPeriodos(idEmpresa, ano);

        for (Object[] rawData : dataList) {
            if (rawData != null && rawData.length == 2) {
                result.add(String.format("%d-%d", rawData[0], rawData[1]));
            }
        }

        return result;
    }

    @Override
    public List<NotificacaoRodovia> findNotificacoesRodovia(Integer idEmpresa, Integer idNotificacao) {
        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("ID da notificação não informado.");
        }

        return notificacaoRodoviaDAO.findAllByNotificacao(idEmpresa, idNotificacao);
    }

    @Override
    public List<NotificacaoRodovia> findNotificacoesRodovias(List<Integer> empresas, LocalDate datInicial, LocalDate datFinal) {
        if (empresas == null) {
            throw new BusinessException("Empresa(s) não informadas.");
        }
        return notificacaoRodoviaDAO.findAll(empresas, datInicial, datFinal);
    }

    @Override
    @Transactional
    public NotificacaoRodovia saveNotificacaoRodovia(NotificacaoRodovia notificacao, Integer idUsuario) throws BusinessException {
        if (notificacao == null) {
            throw new BusinessException("Estrutura da notificação não informada.");
        }

        if (notificacao.getIdRodovia() == null) {
            throw new BusinessException("Rodovia não informada.");
        }

        if (notificacao.getIdTrecho() == null) {
            throw new BusinessException("Trecho não informado.");
        }

        if (notificacao.getKmInicial() == null) {
            throw new BusinessException("KM Inicial não informado.");
        }

        if (notificacao.getKmFinal() == null) {
            throw new BusinessException("KM Final não informado.");
        }

        if (notificacao.getSentido() == null) {
            throw new BusinessException("Sentido não informado.");
        }

        Integer idEmpresa = notificacao.getId().getIdEmpresa();
        Integer idNotificacao = notificacao.getId().getIdNotificacao();

        if (notificacao.getId().getSequencia() == null) {
            criarHistorico(
                    idEmpresa,
                    idNotificacao,
                    String.format("Rodovia incluída: '%s'", notificacao.getIdRodovia()),
                    null,
                    idUsuario);
        }

        // Duplicate rule: no two locations of the same notification may share stretch, initial km
        // and final km. Rodovia and sentido are not compared. When editing, the row with the same
        // key is skipped so that a location can be saved unchanged. For example, adding trecho 5
        // with km 10 to 12 fails if trecho 5 with km 10 to 12 already exists, but succeeds for km
        // 10 to 13.
        List<NotificacaoRodovia> rodoviasDB = notificacaoRodoviaDAO.findAllByNotificacao(idEmpresa, idNotificacao);

        // Another entry with the same stretch and km range is a duplicate
        for (NotificacaoRodovia rdv : rodoviasDB) {
            if (!(notificacao.getId().getSequencia() != null && rdv.getId().equals(notificacao.getId())) &&
                    rdv.getIdTrecho().equals(notificacao.getIdTrecho()) &&
                    rdv.getKmInicial().equals(notificacao.getKmInicial()) &&
                    rdv.getKmFinal().equals(notificacao.getKmFinal())) {
                throw new BusinessException("Localização já existente, verifique os dados informados.");
            }
        }

        notificacao = notificacaoRodoviaDAO.save(notificacao, idUsuario);

        return notificacao;
    }

    @Override
    public NotificacaoRodovia getNotificacaoRodoviaById(Integer idEmpresa, Integer idNotificacao, Integer sequencia) {
        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("ID da notificação não informado.");
        }

        if (sequencia == null) {
            throw new BusinessException("Sequência do plano de ação não informada.");
        }

        return notificacaoRodoviaDAO.getById(idEmpresa, idNotificacao, sequencia);
    }

    @Transactional
    @Override
    public Boolean deleteNotificacaoRodovia(Integer idEmpresa, Integer idNotificacao, Integer sequencia, Integer idUsuario, String ipExterno) throws BusinessException {
        NotificacaoRodovia notificacao = getNotificacaoRodoviaById(idEmpresa, idNotificacao, sequencia);

        if (notificacao == null) {
            throw new BusinessException("Notificação não encontrada.");
        }

        List<NotificacaoAnexo> anexos = findAnexos(idEmpresa, idNotificacao);

        if (anexos != null) {
            for (NotificacaoAnexo anx : anexos) {
                if (notificacao.getId().getSequencia().equals(anx.getSeqItemRodovia())) {
                    deleteAnexo(idEmpresa, idNotificacao, anx.getId().getSequencia(), idUsuario, ipExterno);
                }
            }
        }

        notificacaoRodoviaDAO.delete(notificacao);

        criarHistorico(
                idEmpresa,
                notificacao.getId().getIdNotificacao(),
                String.format("Notificação rodovia removido: '%s'", notificacao.getRodovia().getDescricao()),
                null,
                idUsuario);
        return true;
    }

    @Override
    public List<ResumoGeralTroVO> findResumosTro(Integer idEmpresa, List<Integer> anosTro, Integer mesTro, Integer idUsuario) {
        Usuario usr = segurancaService.getUsuarioById(idUsuario);

        if (usr == null) {
            throw new BusinessException("Usuário não encontrado.");
        }

        if (idEmpresa == null) {
            throw new BusinessException("Empresa não informada.");
        }

        return notificacaoDAO.findRelatorioTroRecebidos(idEmpresa, anosTro, mesTro, null);
    }

    @Override
    public List<ResumoGeralTroVO> findRelatorioTotalizadorKm(Integer idEmpresa, Integer anoTro, Integer mesTro, Integer idUsuario,
                                                             List<Integer> categorias) {
        Usuario usr = segurancaService.getUsuarioById(idUsuario);

        if (usr == null) {
            throw new BusinessException("Usuário não encontrado.");
        }

        if (idEmpresa == null) {
            throw new BusinessException("Empresa não foi encontrado.");
        }

        return notificacaoDAO.findRelatorioTotalizadorKm(idEmpresa, anoTro, categorias);
    }

    @Override
    public ResumoNotificacaoVO findResumoNotificacoes(List<Integer> empresas, String search,
                                                      List<Integer> tiposNotificacao, List<Integer> anos, Integer mes,
                                                      String area) {

        // Month labels indexed from 0. A notification's mesReferencia from 1 to 12 is used as
        // mesReferencia - 1, so month 3 reads "Mar".
        final String[] meses = {"Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez"};
        ResumoNotificacaoVO notifVO = new ResumoNotificacaoVO();

        List<NotificacaoClasse> tipos = this.findNotificacoesClasse(empresas.get(0), null);
        ArrayList<String> tiposTxt = new ArrayList<>();

        // Every class is seeded with 12 month entries at quantity 0, so charts get a full year per
        // class. Seeded entries have no mesInt; only entries created later in the loop set it.
        // Classes with no notification at all are pruned after the loop.
        for (NotificacaoClasse dm : tipos) {
            tiposTxt.add(dm.getDescricao());

            for (String mesTxt : meses) {
                ResumoNotifItemVO categ = new ResumoNotifItemVO();

                categ.setMes(mesTxt);
                categ.setDescricao(dm.getDescricao());
                categ.setQuantidade(0);

                notifVO.getCategorias().add(categ);
            }
        }
        notifVO.setTipos(tiposTxt);

        HashMap<String, ResumoNotifItemVO> areas = new HashMap<>();
        HashMap<String, ResumoNotifItemVO> setores = new HashMap<>();
        Map<Integer, Integer> anosNotifMap = new HashMap<>();
        Integer[] mesesNotif = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The insertion order of this map is the display order of the status blocks. Every value
        // starts as null and gets a list only when a notification with that exact status
        // description and an area appears. Putting "Defesa Prévia" a second time does not move it,
        // because LinkedHashMap keeps a key's original position. A status not listed here is
        // appended after these keys when it first occurs.
        LinkedHashMap<String, List<ResumoNotifItemVO>> statusMap = new LinkedHashMap<>();

        statusMap.put("Defesa Prévia", null);
        statusMap.put("Intimação", null);
        statusMap.put("Alegações Finais", null);
        statusMap.put("Aplicação da Penalidade", null);
        statusMap.put("Recurso", null);
        statusMap.put("Vistas Processo Recurso", null);
        statusMap.put("Pedido de Reconsideração", null);
        statusMap.put("Vistas do Processo Reconsideração", null);
        statusMap.put("TAP", null);
        statusMap.put("Defesa Prévia", null);
        statusMap.put("Judicialização", null);
        statusMap.put("Pedido de Vistas", null);

        int qtdNotif = 0;
        int qtdDefesaPrevia = 0;
        int qtdAlegacoesFinais = 0;
        int qtdRecurso = 0;
        int qtdPedidoReco = 0;
        int qtdTap = 0;
        int qtdJudicial = 0;
        double totalNotif = 0;
        double totalDefesaPrevia = 0;
        double totalAlegacoesFinais = 0;
        double totalRecurso = 0;
        double totalPedidoReco = 0;
        double totalTap = 0;
        double totalJudicial = 0;
        List<Notificacao> notifDB = this.findNotificacoes(empresas, null, tiposNotificacao, null, null,
                null, null, null, null, anos,
                mes, area, null, null, null, null,
                null, null, null
        );

        // Every notification adds to the overall count, and to the overall total when it has a
        // current value. Values are summed as double, so totals are not exact decimal sums.
        for (Notificacao notif : notifDB) {

            qtdNotif++;
            if (notif.getValorAtual() != null) {
                totalNotif += notif.getValorAtual().doubleValue();
            }

            // Areas are grouped by their classification, falling back to the description when the
            // classification is empty. Two areas that share a classification therefore count as
            // one bucket. For example, areas "A1" and "A2" both classified as "Norte" give a
            // single "Norte" bucket with quantity 2.
            if (notif.getArea() != null) {
                String agrupador = notif.getArea().getClassificacao();

                if (agrupador == null || agrupador.isEmpty()) {
                    agrupador = notif.getArea().getDescricao();
                }

                ResumoNotifItemVO itemArea = areas.get(agrupador);

                if (itemArea == null) {
                    itemArea = new ResumoNotifItemVO();

                    itemArea.setDescricao(agrupador);
                    itemArea.setQuantidade(0);

                    areas.put(itemArea.getDescricao(), itemArea);
                }

                Integer qtd = itemArea.getQuantidade();
                qtd++;
                itemArea.setQuantidade(qtd);
            }

            // A null month is skipped. Months saved through prepareSaveNotificacao are always
            // between 1 and 12, so the index stays within the 12 slots.
            Integer mesNotif = notif.getMesReferencia();

            if (mesNotif != null) {
                Integer mesData = mesesNotif[mesNotif - 1];
                mesData++;
                mesesNotif[mesNotif - 1] = mesData;
            }

            // Counts per reference year. A year missing from the map starts at 1; otherwise the
            // stored count is incremented and put back.
            Integer anoNotif = notif.getAnoReferencia();

            if (anoNotif != null) {
                Integer anoData = anosNotifMap.get(anoNotif);

                if (anoData == null) {
                    anosNotifMap.put(anoNotif, 1);
                } else {
                    anosNotifMap.put(anoNotif, ++anoData);
                }
            }

            // Sectors are counted by acronym, so different sectors with the same acronym are
            // merged into one bucket.
            if (notif.getSetor() != null) {
                ResumoNotifItemVO setor = setores.get(notif.getSetor().getSigla());

                if (setor == null) {
                    setor = new ResumoNotifItemVO();

                    setor.setDescricao(notif.getSetor().getSigla());
                    setor.setQuantidade(0);

                    setores.put(setor.getDescricao(), setor);
                }

                Integer qtd = setor.getQuantidade();
                qtd++;
                setor.setQuantidade(qtd);
            }

            NotificacaoStatus status = notif.getStatusNotificacao();

            if (status != null) {
                String statusDesc = status.getDescricao();

                // Only one bucket is chosen per notification: the first matching test wins. Four
                // statuses match exactly, ignoring case. Reconsideration and judicialization match
                // by substring, so "Pedido de Reconsideração" and "Vistas do Processo
                // Reconsideração" both count as reconsideration. Statuses such as "Intimação" add
                // to no bucket, although they still count toward the overall totals.
                if (statusDesc.equalsIgnoreCase("Defesa Prévia")) {
                    qtdDefesaPrevia++;

                    if (notif.getValorAtual() != null) {
                        totalDefesaPrevia += notif.getValorAtual().doubleValue();
                    }
                } else if (statusDesc.equalsIgnoreCase("Alegações Finais")) {
                    qtdAlegacoesFinais++;

                    if (notif.getValorAtual() != null) {
                        totalAlegacoesFinais += notif.getValorAtual().doubleValue();
                    }

                } else if (statusDesc.equalsIgnoreCase("Recurso")) {
                    qtdRecurso++;

                    if (notif.getValorAtual() != null) {
                        totalRecurso += notif.getValorAtual().doubleValue();
                    }

                } else if (statusDesc.equalsIgnoreCase("TAP")) {
                    qtdTap++;

                    if (notif.getValorAtual() != null) {
                        totalTap += notif.getValorAtual().doubleValue();
                    }

                } else if (statusDesc.toLowerCase().contains("reconsidera")) {
                    qtdPedidoReco++;

                    if (notif.getValorAtual() != null) {
                        totalPedidoReco += notif.getValorAtual().doubleValue();
                    }

                } else if (statusDesc.toLowerCase().contains("judicializa")) {
                    qtdJudicial++;

                    if (notif.getValorAtual() != null) {
                        totalJudicial += notif.getValorAtual().doubleValue();
                    }

                }

                // Per status, counts notifications by area group. The lookup uses the exact,
                // case-sensitive description, unlike the counters above. A status still mapped to
                // null, or one not yet in the map, gets a new list with a count of 1. Otherwise
                // the matching group's count goes up by one or a new group is appended.
                if (notif.getArea() != null) {
                    String agrupador = notif.getArea().getClassificacao();

                    if (agrupador == null || agrupador.isEmpty()) {
                        agrupador = notif.getArea().getDescricao();
                    }

                    List<ResumoNotifItemVO> statusLst = statusMap.get(status.getDescricao());

                    if (statusLst != null) {
                        boolean found = false;

                        for (ResumoNotifItemVO iteStat : statusLst) {
                            if (iteStat.getDescricao().equals(agrupador)) {
                                iteStat.setQuantidade(iteStat.getQuantidade() + 1);
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            ResumoNotifItemVO statusItem = new ResumoNotifItemVO();
                            statusItem.setDescricao(agrupador);
                            statusItem.setQuantidade(1);
                            statusLst.add(statusItem);
                        }
                    } else {
                        statusLst = new ArrayList<>();

                        ResumoNotifItemVO statusItem = new ResumoNotifItemVO();
                        statusItem.setDescricao(agrupador);
                        statusItem.setQuantidade(1);

                        statusLst.add(statusItem);
                        statusMap.put(status.getDescricao(), statusLst);
                    }

                }
            }


            // Adds to the class-by-month cell. A seeded entry is normally found; a new one is
            // created only for a class that was not in the first company's class list. If a
            // notification had a class but no month, mesReferencia - 1 would throw, so classified
            // notifications are expected to carry a month. A null quantity counts as 0.
            if (notif.getClasse() != null) {
                ResumoNotifItemVO categoria = null;

                for (ResumoNotifItemVO item : notifVO.getCategorias()) {
                    if (item.getMes().equals(meses[notif.getMesReferencia() - 1]) &&
                            item.getDescricao().equals(notif.getClasse().getDescricao())) {
                        categoria = item;
                        break;
                    }
                }

                if (categoria == null) {
                    categoria = new ResumoNotifItemVO();
                    categoria.setMesInt(notif.getMesReferencia() - 1);
                    categoria.setMes(meses[notif.getMesReferencia() - 1]);
                    categoria.setDescricao(notif.getClasse().getDescricao());
                    notifVO.getCategorias().add(categoria);
                }
                categoria.setQuantidade(categoria.getQuantidade() == null ? 1 : categoria.getQuantidade() + 1);
            }
        }

        notifVO.setAreasEmpresa(new ArrayList<>(areas.values()));
        notifVO.setSetoresEntidade(new ArrayList<>(setores.values()));
        // Copies only the statuses that received at least one area entry, keeping their original
        // order, so statuses that never occurred are absent from the result.
        LinkedHashMap<String, List<ResumoNotifItemVO>> statusMapOrd = new LinkedHashMap<>();

        for (String statusIte : statusMap.keySet()) {
            if (statusMap.get(statusIte) != null) {
                statusMapOrd.put(statusIte, statusMap.get(statusIte));
            }
        }

        notifVO.setStatusAreas(statusMapOrd);

        ArrayList<ResumoNotifItemVO> mesesNotifData = new ArrayList<>();

        // Always emits all 12 months in calendar order, including months with 0 notifications.
        for (int idx = 0; idx <= 11; idx++) {
            ResumoNotifItemVO data = new ResumoNotifItemVO();

            data.setDescricao(meses[idx]);
            data.setQuantidade(mesesNotif[idx]);

            mesesNotifData.add(data);
        }

        notifVO.setMesesNotificacoes(mesesNotifData);

        // Years are emitted in HashMap iteration order, which is not guaranteed to be ascending.
        for (Integer anoKey : anosNotifMap.keySet()) {
            Integer qtd = anosNotifMap.get(anoKey);
            ResumoNotifItemVO data = new ResumoNotifItemVO();

            data.setDescricao(anoKey.toString());
            data.setQuantidade(qtd);

            notifVO.getAnosNotificacoes().add(data);
        }

        // The map keys are the names the view reads. Status buckets that are not listed here, such
        // as Intimação, have no count or total of their own.
        notifVO.getQuantidades().put("qtde.geral", qtdNotif);
        notifVO.getQuantidades().put("qtde.defesaPrevia", qtdDefesaPrevia);
        notifVO.getQuantidades().put("qtde.alegacoesFinais", qtdAlegacoesFinais);
        notifVO.getQuantidades().put("qtde.pedidoReconsideracao", qtdPedidoReco);
        notifVO.getQuantidades().put("qtde.recurso", qtdRecurso);
        notifVO.getQuantidades().put("qtde.tap", qtdTap);
        notifVO.getQuantidades().put("qtde.judicializado", qtdJudicial);

        notifVO.getValores().put("total.geral", totalNotif);
        notifVO.getValores().put("total.defesaPrevia", totalDefesaPrevia);
        notifVO.getValores().put("total.alegacoesFinais", totalAlegacoesFinais);
        notifVO.getValores().put("total.pedidoReconsideracao", totalPedidoReco);
        notifVO.getValores().put("total.recurso", totalRecurso);
        notifVO.getValores().put("total.tap", totalTap);
        notifVO.getValores().put("total.judicializado", totalJudicial);

        // Keeps all 12 month entries of any class that has at least one notification, and drops
        // every entry of classes with none. For example, class A with 3 notifications in March
        // keeps its 12 entries; class B with none loses all of them.
        ArrayList<String> classesComNotificacao = new ArrayList<>();
        ArrayList<ResumoNotifItemVO> categoriasMantidas = new ArrayList<>();

        for (ResumoNotifItemVO categ : notifVO.getCategorias()) {
            if (categ.getQuantidade() != null && categ.getQuantidade() > 0) {
                if (!classesComNotificacao.contains(categ.getDescricao())) {
                    classesComNotificacao.add(categ.getDescricao());
                }
            }
        }

        for (ResumoNotifItemVO categ : notifVO.getCategorias()) {
            if (classesComNotificacao.contains(categ.getDescricao())) {
                categoriasMantidas.add(categ);
            }
        }

        notifVO.setCategorias(categoriasMantidas);

        Integer idEmpresa = empresas.get(0);

        // The stretch series comes from the TRO report for the first company, with the same years,
        // month and area. Each report row becomes its own new entry with its month label and
        // stretch group; rows are not merged by stretch or by month. The report's month must be
        // between 1 and 12 to index the labels.
        List<ResumoGeralTroVO> resumo = notificacaoDAO.findRelatorioTroRecebidos(idEmpresa, anos, mes, area);

        for (ResumoGeralTroVO notif : resumo) {
            ResumoNotifItemVO trecho = null;

            trecho = new ResumoNotifItemVO();
            trecho.setMesInt(notif.getMes() - 1);
            trecho.setMes(meses[notif.getMes() - 1]);
            trecho.setDescricao(notif.getGrupoTrecho());
            notifVO.getTrechos().add(trecho);
            trecho.setQuantidade(trecho.getQuantidade() == null ? 1 : trecho.getQuantidade() + 1);
        }

        return notifVO;
    }

    @Override
    @Transactional
    public Boolean deleteRodovia(Integer idEmpresa, Integer idNotificacao, Integer sequencia) throws BusinessException {
        NotificacaoRodovia rodovia = notificacaoRodoviaDAO.getById(idEmpresa, idNotificacao, sequencia);

        if (rodovia == null) {
            throw new BusinessException("A rodovia informada não foi encontrado.");
        }

        try {
            notificacaoRodoviaDAO.delete(rodovia);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
        return true;
    }

    @Override
    @Transactional
    public Boolean saveResponsavelAtendimento(Integer idEmpresa, Integer idNotificacao, Integer idUsuarioAtendimento, Integer idUsuario) {
        notificacaoDAO.saveResponsavelAtendimento(idEmpresa, idNotificacao, idUsuarioAtendimento);
        return true;
    }

    @Override
    @Transactional
    public void executeEncerrar(Notificacao notificacao, Integer idUsuario, String ipExterno) throws BusinessException {
        if (notificacao == null) {
            throw new BusinessException("Notificação não informada.");
        }

        Integer tipoStatus = TipoStatusNotificacao.ENCERRADO.getCode();
        String tipoNotifTxt = "Notificação Encerrada";

        if (notificacao.getTipoNotificacao().getClasse().equals("TRO")) {
            tipoNotifTxt = "TRO Encerrada";
        }

        notificacao.setDatHorEncerramento(LocalDateTime.now());
        notificacao.setStatus(tipoStatus);
        notificacao.setIdUsuarioEncerramento(idUsuario);

        notificacaoDAO.saveEncerrar(notificacao, idUsuario);

        criarHistorico(notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao(), tipoNotifTxt,
                null, idUsuario);

        // The e-mail subject is built from the id, the entity name if there is one, the closing
        // text and the document number if there is one. For example, notification 41 from entity
        // "Prefeitura" with document "OF-9" gives "41 - Prefeitura - Notificação Encerrada -
        // OF-9". The entity is reloaded by id onto the notification before it is used.
        StringBuilder eventoTxt = new StringBuilder();

        eventoTxt.append(notificacao.getId().getIdNotificacao()).append(" - ");

        if (notificacao.getIdEntidade() != null) {
            notificacao.setEntidade(cadastroService.getEntidadeById(notificacao.getIdEntidade()));
            eventoTxt.append(notificacao.getEntidade().getNome()).append(" - ");
        }

        eventoTxt.append(tipoNotifTxt);

        if (notificacao.getNroDocumento() != null) {
            eventoTxt.append(" - ");
            eventoTxt.append(notificacao.getNroDocumento());
        }

        // The direct recipients are the person responsible for handling and the area responsible.
        // Either may be absent; if both are the same user, that id is added twice. generateMail
        // also adds the company's CC list.
        ArrayList<Integer> usuariosEnvio = new ArrayList<>();

        if (notificacao.getIdResponsavelAtendimento() != null) {
            usuariosEnvio.add(notificacao.getIdResponsavelAtendimento());
        }

        if (notificacao.getIdResponsavelArea() != null) {
            usuariosEnvio.add(notificacao.getIdResponsavelArea());
        }

        generateMail(notificacao, usuariosEnvio, idUsuario, eventoTxt.toString(), null);

        segurancaService.registraAuditoria(notificacao.getId().getIdEmpresa(),
                tipoNotifTxt + " - " + notificacao.getId().getIdNotificacao(), idUsuario, TipoEventoAuditoria.NOTIFICACAO_ENCERRAR.getCode(), ipExterno);
    }

    @Override
    @Transactional
    public void executeReabertura(Notificacao notificacao, Integer idUsuario, String ipExterno) {
        if (notificacao == null) {
            throw new BusinessException("Notificação não informada.");
        }

        String tipoNotifTxt = "Notificação Reaberta";

        if (notificacao.getTipoNotificacao().getClasse().equals("TRO")) {
            tipoNotifTxt = "TRO Reaberta";
        }

        notificacao.setStatus(TipoStatusNotificacao.ANDAMENTO.getCode());
        notificacaoDAO.saveReabertura(notificacao, idUsuario);

        criarHistorico(notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao(), tipoNotifTxt,
                null, idUsuario);

        segurancaService.registraAuditoria(notificacao.getId().getIdEmpresa(),
                tipoNotifTxt + " - " + notificacao.getId().getIdNotificacao(), idUsuario, TipoEventoAuditoria.NOTIFICACAO_REABRIR.getCode(), ipExterno);
    }

    @Override
    @Transactional
    public Boolean deleteNotificacao(Integer idEmpresa, Integer idNotificacao) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não encontrado.");
        }

        if (idNotificacao == null) {
            throw new BusinessException("Identificador da notificação não encontrado.");
        }

        try {
            notificacaoDAO.deleteNotificacao(idEmpresa, idNotificacao);
            return true;
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<Notificacao> findNotificacoesByItemContratual(Integer idEmpresa, Integer idItemContrato) {
        // No validation: both ids are passed to the DAO as they are, nulls included.
        return notificacaoDAO.findByItemContrato(idEmpresa, idItemContrato);
    }
}
