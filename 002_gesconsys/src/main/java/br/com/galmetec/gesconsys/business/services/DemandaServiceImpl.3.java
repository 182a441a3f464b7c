package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.OpcoesCargaFaixaDominio;
import br.com.galmetec.gesconsys.beans.shared.ResultadoCargaFaixaDominioVO;
import br.com.galmetec.gesconsys.beans.shared.TipoStatusDemanda;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.beans.importacao.AnexoCargaFaixaDominioVO;
import br.com.galmetec.gesconsys.business.beans.importacao.RevisaoFaixaDominioVO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaLogDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaObjetivoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaResponsavelDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {
    
    private static Logger logger = LoggerFactory.getLogger(DemandaServiceImpl.class);

    @Autowired
    private CadastroService cadastroService;

    @Autowired
    private CoreService coreService;

    /**
     * A lazy proxy is injected here. The real bean is resolved on first use, in encerrarDemanda.
     */
    @Lazy
    @Autowired
    private KartadoService kartadoService;

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private GedService gedService;

    @Autowired
    private DemandaDAO demandaDAO;

    @Autowired
    private DemandaHistoricoDAO demandaHistoricoDAO;

    @Autowired
    private DemandaObjetivoDAO demandaObjetivoDAO;

    @Autowired
    private DemandaResponsavelDAO demandaResponsavelDAO;

    @Autowired
    private DemandaLogDAO demandaLogDAO;

    @Autowired
    private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;

    /**
     * Importa uma demanda de faixa de domínio a partir dos dados de carga.
     * Pré-condições: data/hora da solicitação (coluna "Data Entrada"), usuário de carga e KM inicial/final.
     *
     * <p>Respeita o status já informado na demanda ("pendente" por padrão). Em carga histórica, a falha na
     * validação de KM gera apenas aviso e a notificação por e-mail é omitida.
     */
    @Override
    @Transactional
    public ResultadoCargaFaixaDominioVO importarFaixaDominio(Demanda demanda, String usuario, OpcoesCargaFaixaDominio opcoes) throws BusinessException {
        // The company id is required because every configuration lookup and the protocol
        // generation are keyed by it.
        if (demanda == null || demanda.getId() == null || demanda.getId().getIdEmpresa() == null) {
            throw new BusinessException("Dados da demanda não foram informados.");
        }

        // Null options are replaced by a default instance, so isCargaHistorica can always be
        // called.
        final OpcoesCargaFaixaDominio opc = opcoes != null ? opcoes : new OpcoesCargaFaixaDominio();
        final ResultadoCargaFaixaDominioVO resultado = new ResultadoCargaFaixaDominioVO();

        if (demanda.getDatHorSolicitacao() == null) {
            throw new BusinessException("Data/Hora da solicitação não informada (coluna 'Data Entrada').");
        }

        if (usuario == null) {
            throw new BusinessException("Usuário da carga não foi informado");
        }

        if (demanda.getKmInicial() == null || demanda.getKmFinal() == null) {
            throw new BusinessException("Informe o Km Inicial e Km Final da demanda.");
        }

        final Integer idEmpresa = demanda.getId().getIdEmpresa();

        // The value given may be either a login or an e-mail.
        Usuario usuarioDb = segurancaService.getUsuarioByLoginOrMail(usuario);
        if (usuarioDb == null) {
            throw new BusinessException("Usuário da carga não encontrado");
        }

        if (!segurancaService.validaUsuario(usuarioDb.getId())) {
            throw new BusinessException("Usuário da carga não está apto a criar demanda.");
        }

        // Objetivo vem da planilha (coluna "Objetivo").
        if (demanda.getIdObjetivo() == null) {
            throw new BusinessException("Objetivo da demanda não foi informado (coluna 'Objetivo').");
        }
        DemandaObjetivo objetivoInfo = demandaObjetivoDAO.getById(demanda.getIdObjetivo());
        if (objetivoInfo == null) {
            throw new BusinessException("Objetivo da demanda não foi encontrado.");
        }

        // The group is always forced to FAIXA_DOMINIO, whatever the input carried.
        demanda.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
        // Demanda importada nunca é pública.
        demanda.setDemandaPublica(0);

        // This runs before validateDemanda, so a missing requerente never fails the required-field
        // check. A blank but non-empty value is kept.
        if (demanda.getRequerente() == null || demanda.getRequerente().isEmpty()) {
            demanda.setRequerente(usuarioDb.getNome());
        }

        // Finaliza a validação das propriedades da demanda (campos obrigatórios, etc.).
        if (!this.validateDemanda(demanda)) {
            throw new BusinessException("Demanda não passou na validação de campos obrigatórios.");
        }

        // Aplica o status "pendente" padrão apenas quando a demanda não traz status.
        if (demanda.getStatus() == null) {
            // The configured value must be an Integer, or the cast throws ClassCastException.
            Integer statusIdPadrao = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_STATUS_PENDENTE);
            if (statusIdPadrao == null) {
                throw new BusinessException("Status padrão para Demanda não configurado, verifique com Administrador do sistema.");
            }
            demanda.setStatus(statusIdPadrao);
        }
        // The owning user defaults to the loading user only when none is given.
        if (demanda.getIdUsuarioDemanda() == null) {
            demanda.setIdUsuarioDemanda(usuarioDb.getId());
        }

        // Realiza a carga do registro complementar do tipo da demanda.
        DemandaTipo tipoInfo = this.getTipoById(demanda.getIdTipo());
        if (tipoInfo == null) {
            throw new BusinessException("Tipo da demanda não encontrado.");
        }
        demanda.setTipo(tipoInfo);

        // Rodovia derivada do trecho (via cadastro).
        Trecho trechoInfo = cadastroService.getTrechoById(demanda.getIdTrecho());
        if (trechoInfo == null) {
            throw new BusinessException("Trecho informado não foi encontrado.");
        }
        // The rodovia is always taken from the trecho, overwriting any value already on the
        // demand.
        demanda.setIdRodovia(trechoInfo.getIdRodovia());

        // Guarda as coordenadas informadas, que são restauradas após a validação de KMs.
        BigDecimal latIniDem = demanda.getLatitudeInicial();
        BigDecimal lngIniDem = demanda.getLongitudeInicial();
        BigDecimal latFimDem = demanda.getLatitudeFinal();
        BigDecimal lngFimDem = demanda.getLongitudeFinal();

        // Valida os KMs pelo trecho. Em carga histórica, a falha na validação só gera aviso.
        try {
            // The returned instance replaces demanda, and the coordinates saved above are
            // reapplied to that instance. In historical loads a KM failure leaves the unvalidated
            // demanda in place and adds a warning.
            demanda = validateKmsDemanda(demanda, trechoInfo);
        } catch (BusinessException kmInvalido) {
            // Outside a historical load the original exception is rethrown, so the import stops
            // before anything is saved.
            if (!opc.isCargaHistorica()) {
                throw kmInvalido;
            }
            resultado.addAviso(String.format("Validação de KM ignorada (carga histórica): %s", kmInvalido.getMessage()));
        }

        // Coordinates are restored only as complete pairs. A lone latitude or longitude keeps
        // whatever validation left in place.
        if (latIniDem != null && lngIniDem != null) {
            demanda.setLatitudeInicial(latIniDem);
            demanda.setLongitudeInicial(lngIniDem);
        }
        if (latFimDem != null && lngFimDem != null) {
            demanda.setLatitudeFinal(latFimDem);
            demanda.setLongitudeFinal(lngFimDem);
        }

        // Protocolo (coluna "Processo"). Se ausente, é gerado pelo formato configurado da empresa.
        if (demanda.getNroProtocolo() == null || demanda.getNroProtocolo().trim().isEmpty()) {
            String protocoloFormato = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_FORMATO_PROTOCOLO);
            // A missing or empty configured format falls back to "yyMMdd-".
            if (protocoloFormato == null || protocoloFormato.isEmpty()) {
                protocoloFormato = "yyMMdd-";
            }
            demanda.setNroProtocolo(demandaDAO.getNextProtocolo(idEmpresa, protocoloFormato));
            // The warning carries the generated number so the load report can show it.
            resultado.addAviso(String.format("Processo não informado; protocolo gerado (%s).", demanda.getNroProtocolo()));
        }

        // Área padrão de faixa de domínio quando a planilha não trouxe a unidade.
        if (demanda.getIdAreaEmpresa() == null) {
            // The area may remain null; in that case the internal mail below is not sent.
            Integer idAreaPadrao = getAreaResponsavelPadrao(idEmpresa, true);
            if (idAreaPadrao != null) {
                demanda.setIdAreaEmpresa(idAreaPadrao);
            }
        }

        // Versão inicial 0 quando não informada; a versão atual acompanha a versão da revisão.
        if (demanda.getId().getVersao() == null) {
            // A missing version starts both fields at 0. An explicit versaoAtual is kept even when
            // it differs from the version. Example: versao 3 with versaoAtual null gives
            // versaoAtual 3.
            demanda.getId().setVersao(Integer.valueOf(0));
            demanda.setVersaoAtual(Integer.valueOf(0));
        } else if (demanda.getVersaoAtual() == null) {
            demanda.setVersaoAtual(demanda.getId().getVersao());
        }

        // Carimbo de importação.
        demanda.setDatHorImportacao(LocalDateTime.now());

        // Cadastro e autoria são preenchidos apenas em revisão nova de uma demanda já identificada.
        Integer idDemandaCdi = demanda.getId().getIdDemanda();
        // True when the demand has no id yet, or when its id exists but this version is not yet in
        // the chain. Example: idDemanda 10 with versao 2, where the chain holds versions 0 and 1,
        // gives true. When idDemanda is null the DAO is not queried at all.
        boolean revisaoNovaNaCadeia = idDemandaCdi == null
                || !demandaDAO.existeRevisaoNaCadeia(idEmpresa, idDemandaCdi, demanda.getId().getVersao());
        // Registration date and author are filled only for an identified demand whose revision is
        // new. A demand with no id still counts as new, so the step after saving clears its update
        // fields.
        if (idDemandaCdi != null && revisaoNovaNaCadeia) {
            if (demanda.getDatHorCadastro() == null) {
                demanda.setDatHorCadastro(LocalDateTime.now());
            }
            if (demanda.getIdUsuarioIns() == null) {
                demanda.setIdUsuarioIns(usuarioDb.getId());
            }
        }

        // The audit entry and the log below read the demand id from demanda after this call.
        Demanda demandaGravada = demandaDAO.saveWithCoord(demanda, usuarioDb.getId());

        // Em revisão nova, o registro gravado não carrega dados de última alteração.
        if (revisaoNovaNaCadeia) {
            demandaGravada.setDatHorAlteracao(null);
            demandaGravada.setIdUsuarioUpd(null);
        }

        // E-mail de nova demanda: omitido na carga histórica.
        if (!opc.isCargaHistorica()) {
            // Mails are sent before auditing and logging. Note that demanda is used here, not
            // demandaGravada.
            this.generateMailExterno(demanda, null, null, true);
            if (demanda.getIdAreaEmpresa() != null) {
                this.generateMailInterno(demanda, usuarioDb.getId(), String.format("Nova Demanda - %s", demanda.getTitulo()), null);
            }
        }

        // Registra evento de auditoria.
        String remoteAddress = "";
        segurancaService.registraAuditoria(idEmpresa,
                "Importar Faixa domínio - " + demanda.getId().getIdDemanda(),
                usuarioDb.getId(),
                TipoEventoAuditoria.DEMANDA_INCLUIR.getCode(),
                remoteAddress);

        // Cria uma entrada de log.
        this.createLog(idEmpresa,
                demanda.getId().getIdDemanda(),
                "Criação de demanda por importação",
                null,
                usuarioDb.getId());

        resultado.setDemanda(demandaGravada);
        return resultado;
    }

    @Override
    public void limparContextoPersistencia() {
        demandaDAO.limparContexto();
    }

    @Override
    public boolean existeFaixaDominioPorProtocolo(Integer idEmpresa, String nroProtocolo, Integer versao) {
        return demandaDAO.existeFaixaDominioPorProtocolo(idEmpresa, nroProtocolo, versao);
    }

    @Override
    public java.util.List<Integer> findIdsFaixaDominioPorProtocolo(Integer idEmpresa, String nroProtocolo) {
        return demandaDAO.findIdsFaixaDominioPorProtocolo(idEmpresa, nroProtocolo);
    }

    @Override
    public boolean existeRevisaoNaCadeia(Integer idEmpresa, Integer idDemanda, Integer versao) {
        return demandaDAO.existeRevisaoNaCadeia(idEmpresa, idDemanda, versao);
    }

    @Override
    public boolean revisaoNasceuDeImportacao(Integer idEmpresa, Integer idDemanda, Integer versao) {
        return demandaDAO.revisaoNasceuDeImportacao(idEmpresa, idDemanda, versao);
    }

    @Override
    @Transactional
    public Integer equalizarVersaoAtualFaixaDominio(Integer idEmpresa, Integer idDemanda) {
        // Null arguments or a demand with no versions return null, and nothing is updated.
        if (idEmpresa == null || idDemanda == null) {
            return null;
        }
        Integer maxVersao = demandaDAO.getMaxVersao(idEmpresa, idDemanda);
        if (maxVersao == null) {
            return null;
        }
        // Returns the highest version found, which is now stored as the current version.
        demandaDAO.updateVersaoAtual(idEmpresa, idDemanda, null, maxVersao);
        return maxVersao;
    }

    @Override
    public java.util.List<RevisaoFaixaDominioVO> findRevisoesFaixaDominio(Integer idEmpresa, String nroProtocolo, Integer versao) {
        List<RevisaoFaixaDominioVO> resultado = new ArrayList<>();
        List<Object[]> linhas = demandaDAO.findRevisoesFaixaDominio(idEmpresa, nroProtocolo, versao);
        for (Object[] linha : linhas) {
            // The row order must match the constructor: positions 0 to 3 are Integer and position
            // 4 is LocalDateTime. Any other type throws ClassCastException.
            resultado.add(new RevisaoFaixaDominioVO((Integer) linha[0], (Integer) linha[1], (Integer) linha[2], (Integer) linha[3], (LocalDateTime) linha[4]));
        }
        return resultado;
    }

    @Override
    public boolean existeAnexoNaRevisao(Integer idEmpresa, Integer idDemanda, Integer versao, String nomeArquivo, Long tamanho) {
        // Any null argument returns false without querying.
        if (idEmpresa == null || idDemanda == null || versao == null || nomeArquivo == null || tamanho == null) {
            return false;
        }
        return demandaHistoricoDAO.existeAnexoNaRevisao(idEmpresa, idDemanda, versao, nomeArquivo, tamanho);
    }

    @Override
    public java.util.List<Integer> findSeqTiposArquivoNaRevisao(Integer idEmpresa, Integer idDemanda, Integer versao) {
        // Returns an empty list rather than null when the revision key is incomplete.
        if (idEmpresa == null || idDemanda == null || versao == null) {
            return new ArrayList<>();
        }
        return demandaHistoricoDAO.findSeqTiposArquivoNaRevisao(idEmpresa, idDemanda, versao);
    }

    @Override
    @Transactional
    public DemandaHistorico importarAnexoFaixaDominio(AnexoCargaFaixaDominioVO dados, InputStream conteudo) throws BusinessException {
        if (dados == null || dados.getIdEmpresa() == null || dados.getIdDemanda() == null || dados.getVersao() == null) {
            throw new BusinessException("Revisão do anexo não informada.");
        }
        if (dados.getNomeArquivo() == null || dados.getNomeArquivo().isBlank() || conteudo == null) {
            throw new BusinessException("Arquivo do anexo não informado.");
        }
        if (dados.getIdUsuario() == null) {
            throw new BusinessException("Usuário da carga não informado.");
        }

        // Histórico do tipo FX na revisão informada.
        DemandaHistorico novo = new DemandaHistorico();
        novo.getId().setIdEmpresa(dados.getIdEmpresa());
        novo.getId().setIdDemanda(dados.getIdDemanda());
        novo.getId().setVersao(dados.getVersao());
        // The sequence is taken per company and demand, not per version.
        novo.getId().setSequencia(demandaHistoricoDAO.getNextSeq(dados.getIdEmpresa(), dados.getIdDemanda()));

        // A missing date defaults to now, and a missing origin defaults to DEMANDA.
        novo.setDatHorHistorico(dados.getDatHorHistorico() != null ? dados.getDatHorHistorico() : LocalDateTime.now());
        novo.setDescricao(dados.getDescricao());
        novo.setDescricaoHtml(dados.getDescricaoHtml());
        novo.setOrigem(dados.getOrigem() != null ? dados.getOrigem() : TipoOrigemHistorico.DEMANDA.getCode());
        novo.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
        novo.setIdUsuarioHistorico(dados.getIdUsuario());
        novo.setTipoAnexo("FX");
        novo.setIdTipoDemanda(dados.getIdTipoDemanda());
        novo.setSeqTipoArquivo(dados.getSeqTipoArquivo());

        // Grava o anexo no GED.
        long tamanho = dados.getTamanho() != null ? dados.getTamanho().longValue() : 0L;
        // A missing size is sent as 0.
        Anexo anexo = gedService.createAnexo(dados.getIdEmpresa(),
                TipoModulo.DEMANDAS.getSigla(),
                "Histórico",
                null,
                "Demandas\\Históricos",
                dados.getIdAreaEmpresa(),
                dados.getNomeArquivo(),
                dados.getContentType(),
                Long.valueOf(tamanho),
                conteudo,
                dados.getIdUsuario(),
                LocalDateTime.now());

        // The GED id is copied before saving so the history row points to the stored file.
        novo.setIdAnexo(anexo.getId().getIdAnexo());
        novo.setAnexo(anexo);

        return demandaHistoricoDAO.save(novo, dados.getIdUsuario());
    }

    @Override
    public Integer getLastVersao(Integer idEmpresa, Integer idDemanda) {
       return demandaDAO.getLastVersao(idEmpresa, idDemanda);
    }

    @Override
    @Transactional
    public Boolean deleteDemanda(Integer idDemanda, Integer idEmpresa, Integer idUsuario, String externalIp) throws BusinessException {

        // Verifica se a demanda a ser excluída foi informada.
        List<Demanda> demandaList = demandaDAO.findByDemanda(idDemanda, idEmpresa);
        if (demandaList == null) {
            throw new BusinessException("Demanda para exclusão não foi informada.");
        }

        try {
            // Exclui itens nos demais módulos para a demanda (em cascata).
            List<DemandaHistorico> historicoList = demandaHistoricoDAO.findAll(idDemanda, idEmpresa, TipoAcessoHistorico.INTERNO);
            if (historicoList != null) {
                // Records that have an origin are deleted first, before the records they refer to.
                for (DemandaHistorico historico : historicoList) {
                    // Remove primeiro os registros de histórico que têm histórico de origem.
                    if (historico.getSeqHistoricoOrigem() == null) {
                        continue;
                    }
                    demandaHistoricoDAO.delete(historico);
                }
                // Remove os demais registros de histórico.
                for (DemandaHistorico historico : historicoList) {
                    this.demandaHistoricoDAO.delete(historico);
                }
                // Exclui anexos relacionados à demanda.
                for (DemandaHistorico historico : historicoList) {
                    // GED attachments are removed after the history rows, using the company stored
                    // on each attachment.
                    Anexo anexo = null;
                    if (historico.getIdAnexo() != null) {
                        anexo = this.gedService.getAnexoById(idEmpresa, historico.getIdAnexo());
                    }
                    if (anexo != null) {
                        this.gedService.removeAnexo(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
                    }
                }
            }

            // Use the last version available.
            Demanda demanda = demandaList.get(demandaList.size() - 1);

            // The demand chosen above is read before deleteAll, so its title and protocol are
            // still available for the audit text.
            demandaResponsavelDAO.deleteByDemanda(idEmpresa, idDemanda);
            demandaLogDAO.deleteByDemanda(idEmpresa, idDemanda);

            // Exclui relacionamentos da demanda no módulo de correspondências.
            List<CorrespondenciaRelacao> listRelacao = correspondenciaRelacaoDAO.findRelacoesByDemanda(idEmpresa, null, idDemanda, null);
            if (listRelacao != null) {
                for (CorrespondenciaRelacao relacao : listRelacao) {
                    correspondenciaRelacaoDAO.delete(relacao);
                }
            }

            // Exclui a demanda.
            demandaDAO.deleteAll(demandaList);

            // Registra evento de auditoria.
            segurancaService.registraAuditoria(idEmpresa,
                    "Remover Demanda '" + demanda.getTitulo() + "', " + "protocolo=" + demanda.getNroProtocolo(),
                    idUsuario,
                    TipoEventoAuditoria.DEMANDA_REMOVER.getCode(),
                    externalIp);

            return true;

        } catch (DataAccessException excep) {
            // Only the message is carried over; the DataAccessException is not attached as the
            // cause.
            throw new BusinessException(excep.getMessage());
        }
    }

    @Override
    @Transactional
    public Boolean encerrarDemanda(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idStatus, String justificativa, Integer idUsuario) throws BusinessException {

        // Valida os parâmetros informados.
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idDemanda == null) {
            throw new BusinessException("Identificador da demanda não informado.");
        }
        if (idStatus == null) {
            throw new BusinessException("Status do encerramento não informado.");
        }

        // Verifica se o status a ser informado é válido.
        DemandaStatus status = getStatusById(idStatus);
        if (status == null) {
            throw new BusinessException("Status informado não foi encontrado.");
        }
        if (status.getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode()) && status.getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode())) {
            throw new BusinessException("Status do encerramento inválido.");
        }

        // Verifica se a demanda já se encontra encerrada.
        Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);
        // A demand that is already EXECUTADA or ENCERRADA is rejected before any change is made.
        if (demanda.getStatusInfo().getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode()) || demanda.getStatusInfo().getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode())) {
            throw new BusinessException("Demanda já se encontra encerrada.");
        }

        demanda.setStatus(idStatus);
        demanda.setJustificativa(justificativa);
        demanda.setDatHorEncerramento(LocalDateTime.now());
        demanda.setIdUsuarioEncerrar(idUsuario);
        // The demand is saved before mails and the log entry, so they reflect the new status.
        demandaDAO.save(demanda, idUsuario);
        this.generateMailExterno(demanda, "Demanda encerrada", null, true);
        if (demanda.getIdAreaEmpresa() != null) {
            this.generateMailInterno(demanda, idUsuario, String.format("Demanda encerrada - %s", demanda.getTitulo()), null);
        }

        // Cria uma entrada de log.
        this.createLog(idEmpresa,
                idDemanda,
                "Demanda encerrada",
                "Status: " + status.getDescricao() + ". Justificativa: " + justificativa,
                idUsuario);

        // Ao encerrar uma demanda de faixa de domínio, marca os apontamentos Kartado como pendentes de baixa.
        boolean encerrada = (status.getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode())
                || status.getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode()));
        // Whether the demand counts as closed is decided by the new status. A Kartado failure is
        // only logged, so the closing stands.
        if (demanda.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode()) && encerrada) {
            try {
                kartadoService.marcarPendenteBaixa(idEmpresa, TipoOrigemKartado.DEMANDA_FXD, idDemanda);
            } catch (Exception exc) {
                logger.error("Falha ao marcar apontamentos Kartado pendentes de baixa (demanda={})", idDemanda, exc);
            }
        }
        return true;
    }

}
