package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoSolicitante;
import br.com.galmetec.gesconsys.beans.shared.TipoStatusDemanda;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaAreaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaStatusDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoArquivoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoSolicitanteDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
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
    private static final Set<String> TIPOS_SOLICITANTE_VALIDOS = Set.of("PJ", "PF", "OPB", "AGR");

    @Autowired
    @Lazy
    private KartadoService kartadoService;

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private GedService gedService;

    @Autowired
    private DemandaDAO demandaDAO;

    @Autowired
    private DemandaAreaDAO demandaAreaDAO;

    @Autowired
    private DemandaHistoricoDAO demandaHistoricoDAO;

    @Autowired
    private DemandaStatusDAO demandaStatusDAO;

    @Autowired
    private DemandaTipoDAO demandaTipoDAO;

    @Autowired
    private DemandaTipoSolicitanteDAO demandaTipoSolicitanteDAO;

    @Autowired
    private DemandaTipoArquivoDAO demandaTipoArquivoDAO;

    @Override
    @Transactional
    public Boolean reabrirDemanda(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idStatus, Integer idUsuario) throws BusinessException {

        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idDemanda == null) {
            throw new BusinessException("Identificador da demanda não informado.");
        }

        if (idStatus != null) {
            DemandaStatus statusInfo = getStatusById(idStatus);
            if (statusInfo == null) {
                throw new BusinessException("Status informado não foi encontrado.");
            }
        }

        Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);

        if (!demanda.getStatusInfo().getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode()) && !demanda.getStatusInfo().getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode())) {
            throw new BusinessException("Demanda não se encontra encerrada para a reabertura.");
        }

        List<DemandaStatus> statusData = findStatus(demanda.getId().getIdEmpresa(), null);
        if (statusData != null) {
            for (DemandaStatus statusItem : statusData) {
                if (statusItem.getStatus().equals(TipoStatusDemanda.ANDAMENTO.getCode())) {
                    idStatus = statusItem.getId();
                    break;
                }
            }
        }

        if (idStatus != null) {

            demanda.setStatus(idStatus);
            demanda.setDatHorEncerramento(null);
            demanda.setIdUsuarioEncerrar(null);

            demandaDAO.save(demanda, idUsuario);

            createLog(idEmpresa, idDemanda, "Demanda reaberta", "Status: " + getStatusDesc(idStatus), idUsuario);

            if (demanda.getGrupo().equals(TipoDemanda.FAIXA_DOMINIO.getCode())) {
                try {
                    kartadoService.marcarPendenteReabertura(idEmpresa, TipoOrigemKartado.DEMANDA_FXD, idDemanda);
                } catch (Exception exc) {
                    logger.error("Falha ao marcar apontamentos Kartado pendentes de reabertura (demanda={})", idDemanda, exc);
                }
            }

            return true;
        }

        throw new BusinessException("Não há status em andamento disponíveis para reabrir a demanda.");
    }

    @Override
    public List<DemandaArea> findAreas(Integer idEmpresa, String search) {
        return demandaAreaDAO.findAll(idEmpresa, search);
    }

    @Override
    public DemandaArea getAreaById(Integer idArea) {
        if (idArea == null || idArea.equals(0)) {
            throw new BusinessException("Identificador da área não informado.");
        }
        return demandaAreaDAO.getById(idArea);
    }

    @Override
    @Transactional
    public DemandaArea saveArea(DemandaArea area, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (area == null) {
            throw new BusinessException("Área não informada.");
        }

        area = demandaAreaDAO.save(area, idUsuario);

        return area;
    }

    @Override
    @Transactional
    public void deleteArea(Integer idArea) throws BusinessException {

        DemandaArea area = demandaAreaDAO.getById(idArea);

        if (area == null) {
            throw new BusinessException("Demanda para exclusão não informada.");
        }

        try {
            demandaAreaDAO.delete(area);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<DemandaTipoSolicitante> findTiposSolicitante(Integer idEmpresa, Integer idArea, String search) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        return demandaTipoSolicitanteDAO.findAll(idEmpresa, idArea, search);
    }

    @Override
    public DemandaTipoSolicitante getTipoSolicitanteById(Integer idTipoSolicitante) {
        if (idTipoSolicitante == null || idTipoSolicitante.equals(0)) {
            throw new BusinessException("Identificador do tipo de solicitante não informado.");
        }
        return demandaTipoSolicitanteDAO.getById(idTipoSolicitante);
    }

    @Override
    @Transactional
    public DemandaTipoSolicitante saveTipoSolicitante(DemandaTipoSolicitante tipoSolicitante, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (tipoSolicitante == null) {
            throw new BusinessException("Tipo de solicitante não informado.");
        }

        if (tipoSolicitante.getIdEmpresa() == null) {
            throw new BusinessException("Empresa não informada.");
        }

        if (tipoSolicitante.getIdArea() == null) {
            throw new BusinessException("Área não informada.");
        }

        if (tipoSolicitante.getTipoSolicitante() == null || tipoSolicitante.getTipoSolicitante().isBlank()) {
            throw new BusinessException("Tipo de solicitante não informado.");
        }

        String tipoUpper = tipoSolicitante.getTipoSolicitante().trim().toUpperCase();
        if (!TIPOS_SOLICITANTE_VALIDOS.contains(tipoUpper)) {
            throw new BusinessException("Tipo de solicitante inválido. Utilize PJ, PF, OPB ou AGR.");
        }
        tipoSolicitante.setTipoSolicitante(tipoUpper);

        if (!"OPB".equals(tipoUpper)) {
            tipoSolicitante.setTipoSolicitante(null);
        }

        DemandaTipoSolicitante existente = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(tipoSolicitante.getIdEmpresa(), tipoSolicitante.getIdArea(),
                tipoSolicitante.getTipoSolicitante());

        if (existente != null && (tipoSolicitante.getId() == null || !existente.getId().equals(tipoSolicitante.getId()))) {
            throw new BusinessException("Já existe este tipo de solicitante para a área selecionada.");
        }

        return demandaTipoSolicitanteDAO.save(tipoSolicitante, idUsuario);
    }

    @Override
    @Transactional
    public void deleteTipoSolicitante(Integer idTipoSolicitante) throws BusinessException {
        DemandaTipoSolicitante tipo = demandaTipoSolicitanteDAO.getById(idTipoSolicitante);
        if (tipo == null) {
            throw new BusinessException("Tipo de solicitante para exclusão não encontrado.");
        }

        try {
            demandaTipoSolicitanteDAO.delete(tipo);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<DemandaHistorico> findHistoricos(Integer idDemanda, Integer idEmpresa, TipoAcessoHistorico acessoHistorico) {
        List<DemandaHistorico> histDB = demandaHistoricoDAO.findAll(idDemanda, idEmpresa, acessoHistorico);
        List<DemandaHistorico> tmpList = Collections.synchronizedList(new ArrayList<DemandaHistorico>());
        for (DemandaHistorico hist : histDB) {
            if (hist.getSeqHistoricoOrigem() == null) {
                tmpList.add(hist);
            }
        }
        synchronized (tmpList) {
            for (int jdx = 0; jdx < histDB.size(); jdx++) {
                DemandaHistorico hist = histDB.get(jdx);
                int idx = 0;
                while (idx < tmpList.size()) {
                    DemandaHistorico histOrig = tmpList.get(idx);
                    if (hist.getSeqHistoricoOrigem() != null && hist.getSeqHistoricoOrigem().equals(histOrig.getId().getSequencia())) {
                        histOrig.setSeqHistoricoResposta(hist.getId().getSequencia());
                        histOrig.setHistoricoResposta(hist);
                        tmpList.add(idx + 1, hist);
                        histDB.remove(hist);
                        jdx = -1;
                        break;
                    }
                    idx++;
                }
            }
        }

        return tmpList;
    }

    @Override
    public DemandaHistorico getHistoricoById(Integer idDemanda, Integer idEmpresa, Integer seqHistorico, Integer versao) {
        if (idDemanda == null || idDemanda.equals(0)) {
            throw new BusinessException("Identificador da demanda não informado.");
        }
        if (idEmpresa == null || idEmpresa.equals(0)) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (seqHistorico == null || seqHistorico.equals(0)) {
            throw new BusinessException("Identificador da sequência não informado.");
        }

        if (versao == null) {
            versao = demandaDAO.getLastVersao(idEmpresa, idDemanda);
            logger.debug("Versão não informada, usando versão mais recente: {}", versao);
        }

        if (versao == null) {
            versao = 0;
        }

        return demandaHistoricoDAO.getById(idDemanda, idEmpresa, seqHistorico, versao);
    }

    @Override
    @Transactional
    public void saveHistorico(DemandaHistorico historico, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (historico == null) {
            throw new BusinessException("Demanda não informada.");
        }

        boolean isNovo = historico.getId().getSequencia() == null;

        if (isNovo) {
            historico.getId().setSequencia(demandaHistoricoDAO.getNextSeq(historico.getId().getIdEmpresa(), historico.getId().getIdDemanda()));
        }

        if (historico.getId().getVersao() == null) {
            // Obter a versão mais recente da demanda
            Integer versaoAtual = demandaDAO.getLastVersao(historico.getId().getIdEmpresa(), historico.getId().getIdDemanda());
            historico.getId().setVersao(versaoAtual);
        }

        demandaHistoricoDAO.save(historico, idUsuario);

        String ip = "";
        segurancaService.registraAuditoria(historico.getId().getIdEmpresa(), "Incluir Histórico Demanda - " + historico.getId().getIdDemanda(), historico.getIdUsuarioIns(), TipoEventoAuditoria.DEMANDA_HISTORICO_INCLUIR.getCode(), ip);
        String logMsg = isNovo ? "Histórico adicionado" : "Histórico alterado";
        createLog(historico.getId().getIdEmpresa(), historico.getId().getIdDemanda(), logMsg, null, idUsuario);
    }

    @Override
    @Transactional
    public void deleteHistorico(Integer idDemanda, Integer idEmpresa, Integer seqHistorico, Integer versao) throws BusinessException {

        DemandaHistorico historico = demandaHistoricoDAO.getById(idDemanda, idEmpresa, seqHistorico, versao);

        if (historico == null) {
            throw new BusinessException("Demanda para exclusão não informada.");
        }

        try {
            demandaHistoricoDAO.delete(historico);
            String ip = "";
            segurancaService.registraAuditoria(historico.getId().getIdEmpresa(), "Excluir Histórico Demanda - " + historico.getId().getIdDemanda(), historico.getIdUsuarioIns(), TipoEventoAuditoria.DEMANDA_HISTORICO_REMOVER.getCode(), ip);
            createLog(historico.getId().getIdEmpresa(), historico.getId().getIdDemanda(), "Histórico excluído", null, historico.getIdUsuarioHistorico());
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<Demanda> findAllDemandasByCidade(Integer idCidade) {
        return demandaDAO.findAllDemandasByCidade(idCidade);
    }

    @Override
    public List<DemandaStatus> findStatus(Integer idEmpresa, String search) {
        return demandaStatusDAO.findAll(idEmpresa, search);
    }

    @Override
    public DemandaStatus getStatusById(Integer idStatus) {
        if (idStatus == null || idStatus.equals(0)) {
            throw new BusinessException("Status não informado.");
        }
        return demandaStatusDAO.getById(idStatus);
    }

    @Override
    @Transactional
    public DemandaStatus saveStatus(DemandaStatus status, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (status == null) {
            throw new BusinessException("Status não informada.");
        }

        status = demandaStatusDAO.save(status, idUsuario);

        return status;
    }

    @Override
    @Transactional
    public void deleteStatus(Integer idStatus) throws BusinessException {

        DemandaStatus status = demandaStatusDAO.getById(idStatus);
        if (status == null) {
            throw new BusinessException("Status para exclusão não informada.");
        }

        try {
            demandaStatusDAO.delete(status);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<DemandaTipo> findTipos(Integer idEmpresa, Integer idObjetivo, String search) {
        return demandaTipoDAO.findAll(idEmpresa, idObjetivo, search);
    }

    @Override
    public DemandaTipo getTipoById(Integer idTipo) {
        if (idTipo == null || idTipo.equals(0)) {
            throw new BusinessException("Tipo não informado.");
        }

        DemandaTipo tipo = demandaTipoDAO.getById(idTipo);

        if (tipo != null) {
            // Carregar arquivos do tipo
            List<DemandaTipoArquivo> arquivos = demandaTipoArquivoDAO.findAllByTipo(idTipo);
            if (arquivos == null) {
                arquivos = new ArrayList<>();
            }
            tipo.setArquivos(arquivos);
        }

        return tipo;
    }

    @Override
    @Transactional
    public DemandaTipo saveTipo(DemandaTipo tipo, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (tipo == null) {
            throw new BusinessException("Tipo não informada.");
        }

        // Salvar tipo
        List<DemandaTipoArquivo> arquivos = tipo.getArquivos();
        tipo = demandaTipoDAO.save(tipo, idUsuario);

        // Obter sequências dos arquivos que serão mantidos
        List<Integer> sequenciasToKeep = new ArrayList<>();
        if (arquivos != null && !arquivos.isEmpty()) {
            for (DemandaTipoArquivo arq : arquivos) {
                if (arq.getId().getSequencia() != null) {
                    sequenciasToKeep.add(arq.getId().getSequencia());
                }
            }
        }

        // Excluir arquivos que não estão mais na lista
        demandaTipoArquivoDAO.deleteByTipoAndSequencias(tipo.getId(), sequenciasToKeep);

        // Salvar lista de arquivos
        if (arquivos != null && !arquivos.isEmpty()) {
            int maxSeq = 0;
            int maxOrdem = 0;
            // Encontrar maior valor para calcular próximos
            for (DemandaTipoArquivo arq : arquivos) {
                if (arq.getId().getSequencia() != null && arq.getId().getSequencia() > maxSeq) {
                    maxSeq = arq.getId().getSequencia();
                }
                if (arq.getOrdem() != null && arq.getOrdem() > maxOrdem) {
                    maxOrdem = arq.getOrdem();
                }
                if (arq.getNomeArquivo() == null || arq.getNomeArquivo().isEmpty()) {
                    throw new BusinessException("Nome/Descrição do Arquivo não foi informado.");
                }
                if (arq.getTipoArquivo() == null) {
                    throw new BusinessException("Tipo do Arquivo não foi informado.");
                }
            }

            // Salvar arquivos
            for (DemandaTipoArquivo arq : arquivos) {
                if (arq.getId().getIdTipo() == null) {
                    arq.getId().setIdTipo(tipo.getId());
                }
                if (arq.getId().getSequencia() == null) {
                    // Incrementar maxSeq quando atribuir nova sequência
                    arq.getId().setSequencia(++maxSeq);
                }
                if (arq.getOrdem() == null) {
                    // Incrementar maxOrdem quando atribuir nova ordem
                    arq.setOrdem(++maxOrdem);
                }
                if (arq.getDatHorCadastro() == null) {
                    arq.setDatHorCadastro(LocalDateTime.now());
                }
                if (arq.getIdUsuarioIns() == null) {
                    arq.setIdUsuarioIns(idUsuario);
                }
                if (arq.getObrigatorio() == null) {
                    arq.setObrigatorio(0);
                }
            }

            demandaTipoArquivoDAO.saveAll(arquivos);
        }

        return tipo;
    }

    @Override
    @Transactional
    public DemandaTipo saveTipoAnexo(DemandaTipo tipo, Integer idUsuario) throws BusinessException {

        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado");
        }

        if (tipo == null) {
            throw new BusinessException("Tipo não informada.");
        }

        tipo = demandaTipoDAO.save(tipo, idUsuario);

        return tipo;
    }

    @Override
    @Transactional
    public void deleteTipo(Integer idTipo) throws BusinessException {

        DemandaTipo tipo = demandaTipoDAO.getById(idTipo);
        if (tipo == null) {
            throw new BusinessException("Tipo para exclusão não foi encontrado.");
        }

        try {
            // Excluir arquivos do tipo
            demandaTipoArquivoDAO.deleteByTipo(tipo.getId());

            // Excluir tipo
            demandaTipoDAO.delete(tipo);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }

    }

    @Override
    @Transactional
    public DemandaHistorico saveAnexoHistorico(String siglaEmpresa, DemandaHistorico historico, String protocolo, Integer idUsuario, UploadedFileInfo file)
            throws BusinessException {

        if (historico == null) {
            throw new BusinessException("Estrutura do histórico não informada corretamente.");
        }

        if (file == null) {
            throw new BusinessException("Arquivo Upload não informado corretamente.");
        }

        Integer idEmpresa = historico.getId().getIdEmpresa();
        if (historico.getId().getSequencia() == null) {
            historico.getId().setSequencia(demandaHistoricoDAO.getNextSeq(idEmpresa, historico.getId().getIdDemanda()));
        }

        Demanda demanda = getDemandaById(historico.getId().getIdDemanda(), idEmpresa, historico.getId().getVersao());
        Integer idAnexoPai = null;
        Integer tipoVersao = null;
        Anexo anexoBase = gedService.createAnexo(idEmpresa, TipoModulo.DEMANDAS.getSigla(), "Histórico", null, null, "Demandas\\Históricos", demanda.getIdAreaEmpresa(), file,
                idUsuario, LocalDateTime.now(), idAnexoPai, tipoVersao);
        historico.setIdAnexo(anexoBase.getId().getIdAnexo());
        historico.setAnexo(anexoBase);

        historico = (DemandaHistorico) demandaHistoricoDAO.save(historico);

        return historico;
    }

}
