package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracaoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaApiIntegracaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaObrigacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRevisaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ModeloNumeracaoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.vos.VinculoObrigacaoVO;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

    private Logger logger= LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private CorrespondenciaDAO correspondenciaDAO;

    @Autowired
    private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

    @Autowired
    private CorrespondenciaObrigacaoDAO correspondenciaObrigacaoDAO;

    @Autowired
    private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;

    @Autowired
    private CorrespondenciaApiIntegracaoDAO correspondenciaApiIntegraDAO;

    @Autowired
    private ModeloNumeracaoDAO modeloNumeracaoDAO;

    @Autowired
    private CorrespondenciaRevisaoDAO correspondenciaRevisaoDAO;

    // Permite definir em que circunstância uma Correspondência pode ser assinada digitalmente
    @Override
    public Boolean allowAssinaturaDigital(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario) throws BusinessException {
        // The three checks below throw instead of returning false, so the caller receives the
        // reason. Signing is only considered for a Correspondência that is in ANDAMENTO and
        // AGUARDANDO_PROTOCOLO.
        Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
        if (corresp == null) {
            throw new BusinessException("Correspondência não foi encontrada para o ID informado.");
        }
        if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
            throw new BusinessException("Correspondência não está em andamento, para permitir Assinatura.");
        }
        if (!corresp.getStatusAprovacao().equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode())) {
            throw new BusinessException("Correspondência não está disponível para Assinatura.");
        }
        // Se a Correspondência está em Andamento E Aguardando Protocolo, permite assinatura digital se alguma das condições abaixo for aderente
        List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
        // 1/ O usuário é o responsável pela área vinculada
        if ( idUsuario.equals(corresp.getIdResponsavelArea()) ) {
            return true;
        }
        // 2/ O usuário é o responsável pela resposta da Correspondência
        if ( idUsuario.equals(corresp.getIdUsuarioResposta()) ) {
            return true;
        }
        // 3/ O usuário está cadastrado como responsável pela Correspondência
        for (CorrespondenciaResponsavel resp: responsaveis) {
            // Every responsavel must carry a non-null ID, because equals is called on it.
            if ( resp.getIdResponsavel().equals(idUsuario) ) {
                return true;
            }
        }
        // 4/ O usuário é um "Assinador" para a Correspondência
        if ( this.isAssinador(idEmpresa, idCorrespondencia, idUsuario) ) {
            return true;
        }
        // 5/ O usuário possui a permissão "Assinar" em algum dos submódulos do módulo pai informado
        int ID_CRP = 40; // ID do módulo pai (hard coded)
        Set<ModuloAcesso> modulos = segurancaService.findPermissoesByUsuario(idUsuario);
        for (ModuloAcesso modulo: modulos) {
            // Any submodule of that parent whose description contains "assinar" in any case grants
            // signing, for example "Assinar Carta". Descriptions must be non-null.
            if ( modulo.getIdModuloPai().equals(ID_CRP) && modulo.getDescricao().toLowerCase().contains("assinar") ) {
                return true;
            }
        }
        // Por default, opção NÃO
        return false;
    }

    @Override
    public void rebuildIndexes() {
        try {
            // Correspondências are rebuilt before attachments. If the first rebuild is
            // interrupted, the attachment rebuild does not run.
            logger.debug("Iniciando rebuildIndexes Correspondências...");
            correspondenciaDAO.rebuildIndexes();
            correspondenciaAnexoDAO.rebuildIndexes();
        } catch (InterruptedException itrExc) {
            logger.error("BizExc", itrExc);
            // The interruption reaches callers as a BusinessException that keeps only the message.
            throw new BusinessException(itrExc.getMessage());
        }
    }

    @Override
    // Métodos relativos à tabela de controle de Integração para APIs
    public List<CorrespondenciaApiIntegracao> findIntegracoes(Integer idEmpresa, Integer idCorrespondencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        // Recupera a lista atual de integrações externas ativas
        List<CorrespondenciaApiIntegracao> integracoes =
                correspondenciaApiIntegraDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
        return integracoes;
    }

    @Override
    @Transactional
    public void saveIntegracoesExternas(Integer idEmpresa, Integer idCorrespondencia,
                                        List<CorrespondenciaApiIntegracao> integracoesExternas) throws BusinessException {
        // A null list is rejected, but an empty list is accepted and clears all integrations.
        if (integracoesExternas == null) {
            throw new BusinessException("Integrações externas não definidas.");
        }
        // Recupera a lista atual de integrações externas preexistentes
        List<CorrespondenciaApiIntegracao> integracoesDB =
                correspondenciaApiIntegraDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
        // Exclui para regravar selecionados
        for (CorrespondenciaApiIntegracao integraItem : integracoesDB) {
            correspondenciaApiIntegraDAO.deleteById(integraItem.getId());
        }
        // Regrava todos que estão vindo marcados para integração
        int idxApi = 0; // Sequência da integração externa específica
        for (CorrespondenciaApiIntegracao integraItem : integracoesExternas) {
            if (integraItem.getIntegrar() != null) {
                if (integraItem.getIntegrar()) {
                    CorrespondenciaApiIntegracaoPK id = integraItem.getId();
                    idxApi++;
                    // The sequence is written into the key object of the item passed in, so the
                    // caller's list is changed in place.
                    id.setSequencia(idxApi);
                    correspondenciaApiIntegraDAO.save(integraItem);
                }
            }
        }
    }

    // Recupera lista de Correspondências em lote para as chaves de integração informadas
    @Override
    public List<Correspondencia> findIntegracoesCorrespondencias(List<Integer> empresas, String sistema, String chaveIntegracao,
            String descricao, String classeDocumento,
            List<Integer> status, Date datInicial, Date datFinal, Integer tipoData, String nomeUsuario) {
        if ((sistema == null) || sistema.isEmpty()) {
            throw new BusinessException("Sistema da integração não foi informado.");
        } else {
            // Identificador composto da chave de integração
            String referenciaIntegracao =
            String.format("%s:%s:%s",
                    TipoModulo.CORRESPONDENCIAS.getSigla(), sistema.trim().toUpperCase(), chaveIntegracao.trim().toUpperCase());
            // 1. Recupera a lista de referências das integrações na API
            List<CorrespondenciaApiIntegracao> integracoes =
                    correspondenciaApiIntegraDAO.findAll(
                            empresas,
                            referenciaIntegracao, descricao, classeDocumento, status, datInicial, datFinal, tipoData, nomeUsuario
                    );
            // 2. Varre a lista de recuperadas e coleta as respectivas Correspondências
            if (integracoes != null) {
                // Each integration row adds its Correspondência in the order the DAO returns them.
                // Nothing is removed as a duplicate, so two rows pointing at the same
                // Correspondência yield it twice.
                ArrayList<Correspondencia> correspondencias = new ArrayList<>();
                for (CorrespondenciaApiIntegracao integra : integracoes) {
                    correspondencias.add(integra.getCorrespondencia());
                }
                return correspondencias;
            } else {
                // A null result from the DAO is passed on as null, not as an empty list.
                return null;
            }
        }
    }

    @Override
    public List<CorrespondenciaRelacao> findRelacoesByCondicionante(Integer idEmpresa, Integer idCorrespondencia, Integer idCondicionante) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCondicionante == null) {
            throw new BusinessException("Identificador da condicionante não informado.");
        }
        return correspondenciaRelacaoDAO.findRelacoesByCondicionante(idEmpresa, idCorrespondencia, idCondicionante);
    }

    @Override
    public List<CorrespondenciaRelacao> findRelacoesByLicenca(Integer idEmpresa, Integer idCorrespondencia, Integer idLicenca) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idLicenca == null) {
            throw new BusinessException("Identificador da licença não informado.");
        }
        return correspondenciaRelacaoDAO.findRelacoesByLicenca(idEmpresa, idCorrespondencia, idLicenca);
    }

    @Override
    public List<CorrespondenciaRelacao> findRelacoesByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        return correspondenciaRelacaoDAO.findRelacoesByCorrespondencia(idEmpresa, idCorrespondencia);
    }

    @Override
    public List<CorrespondenciaRelacao> findRelacoesByNotificacao(Integer idEmpresa, Integer idCorrespondencia, Integer idNotificacao) {
        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }
        if (idNotificacao == null) {
            throw new BusinessException("ID da condicionante não informado.");
        }
        return correspondenciaRelacaoDAO.findRelacoesByNotificacao(idEmpresa, idCorrespondencia, idNotificacao);
    }

    @Override
    public CorrespondenciaRelacao getRelacaoById(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        if (sequencia == null) {
            throw new BusinessException("Sequência não informada.");
        }
        return correspondenciaRelacaoDAO.getById(idEmpresa, idCorrespondencia, sequencia);
    }

    @Override
    @Transactional
    public CorrespondenciaRelacao saveRelacao(CorrespondenciaRelacao relacao, Integer idUsuario) throws BusinessException {
        if (relacao == null) {
            throw new BusinessException("Estrutura para relação não foi informada.");
        }
        if (idUsuario == null) {
            throw new BusinessException("Identificador do usuário não foi informado.");
        }
        // When a demand is linked, its current version always overwrites any version set by the
        // caller. Without a demand, a version set by the caller is kept and only a null one
        // becomes 0.
        if (relacao.getDemanda() != null) {
            relacao.setVersao(relacao.getDemanda().getVersaoAtual());
        } else {
            // Define o numero da versao atual como "0", quando NÃO informada
            if (relacao.getVersao() == null) {
                relacao.setVersao(0);
            }
        }
        return correspondenciaRelacaoDAO.save(relacao, idUsuario);
    }

    @Override
    @Transactional
    public void deleteRelacao(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) throws BusinessException {
        // The lookup goes through getRelacaoById, so a null key part fails with a validation
        // message before anything is deleted.
        CorrespondenciaRelacao relacao = this.getRelacaoById(idEmpresa, idCorrespondencia, sequencia);
        if (relacao == null) {
            throw new BusinessException("Relação para exclusão não foi encontrada.");
        }
        correspondenciaRelacaoDAO.delete(relacao);
    }

    @Override
    public List<CorrespondenciaRelacao> findVinculosCruzados(Integer idEmpresa, Integer idCorrespondencia) {
        if ((idEmpresa == null) || (idCorrespondencia == null)) {
            throw new BusinessException("Identificador da empresa ou da correspondência não informado.");
        }
        return correspondenciaRelacaoDAO.findVinculosCruzados(idEmpresa, idCorrespondencia);
    }

    // Remove Correspondência com vínculos entre si
    @Override
    @Transactional
    public boolean removeCorrespondenciaComVinculos(Integer idCorrespondencia, Integer idEmpresa, String resourcePath, String siglaEmpresa, Integer idUsuario, String ipExterno) throws BusinessException {
        // Inclui a remoção de todos os vínculos para a Correspondência também
        this.removeVinculosCruzados(idEmpresa, idCorrespondencia, idUsuario);
        // Chama a remoção da Correspondência correspondida pelo ID
        return this.removeCorrespondencia(idCorrespondencia, idEmpresa, resourcePath, siglaEmpresa, idUsuario, ipExterno);
    }

    // Remove Vínculos Cruzados com a Correspondência informada - Chamado pelo método de remoção com vínculos
    @Override
    @Transactional
    public Integer removeVinculosCruzados(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario) throws BusinessException {

        // A returned row may be owned by this Correspondência or by another one. History is
        // written only on the other owners.
        List<CorrespondenciaRelacao> vinculos = this.findVinculosCruzados(idEmpresa, idCorrespondencia);
        if ( (vinculos != null) && (!vinculos.isEmpty()) ) {
            String identificacao = null;
            for (CorrespondenciaRelacao vinculo: vinculos) {
                correspondenciaRelacaoDAO.delete(vinculo);
                // Recupera o ID da correspondência dona da relação
                Integer idOutra = vinculo.getId().getIdCorrespondencia();
                // Se o ID recuperado for DIFERENTE do corrente, registra histórico na outra Correspondência
                if (!idOutra.equals(idCorrespondencia)) {
                    // The identification is looked up at most once, and only when at least one row
                    // belongs to another Correspondência.
                    if (identificacao == null) {
                        // Define a identificação para exibição de histórico apenas uma vez
                        identificacao = this.identificaCorrespondencia(idEmpresa, idCorrespondencia);
                    }
                    // Insere registro de histórico na outra Correspondência, informando remoção do vínculo
                    this.criarHistorico(idEmpresa, idOutra, "Vínculo com a correspondência " + identificacao + " removido na exclusão dela", null, idUsuario);
                }
            }
            // The count includes rows owned by this Correspondência itself. A null or empty result
            // returns 0.
            return vinculos.size();
        }
        return 0;
    }

    // Recupera e devolve a identificação da Correspondência informada, sendo o número da Minuta ou seu ID
    private String identificaCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
        Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
        // A missing or blank minuta number falls back to the ID, so ID 123 is shown as "123".
        if ( (corresp == null) || (corresp.getNroMinuta() == null) || (corresp.getNroMinuta().isBlank()) ) {
            return String.valueOf(idCorrespondencia);
        }
        return corresp.getNroMinuta();
    }

    @Override
    public List<VinculoObrigacaoVO> findVinculosByObrigacao(Integer idEmpresa, Integer idObrigacao) {
        if ((idEmpresa == null) || (idObrigacao == null)) {
            throw new BusinessException("Identificador da empresa ou da obrigação não informado.");
        }
        // Obligation links come first, followed by relation links. No de-duplication is done
        // between the two sources.
        ArrayList<VinculoObrigacaoVO> vinculos = new ArrayList<VinculoObrigacaoVO>(correspondenciaObrigacaoDAO.findVinculosByObrigacao(idEmpresa, idObrigacao));
        vinculos.addAll(correspondenciaRelacaoDAO.findVinculosByObrigacao(idEmpresa, idObrigacao));
        return vinculos;
    }

    @Override
    public ModeloNumeracao getModeloNumeracaoById(Integer idModelo) {
        if (idModelo == null) {
            throw new BusinessException("Identificador do modelo não informado.");
        }
        ModeloNumeracao modelo = modeloNumeracaoDAO.getReferenceById(idModelo);
        return modelo;
    }

    @Override
    public List<ModeloNumeracao> findModelosNumeracao(Integer idEmpresa, Integer idArea, Integer idEntidade) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        return modeloNumeracaoDAO.findAll(idEmpresa, idArea, idEntidade);
    }

    @Override
    @Transactional
    public ModeloNumeracao saveModeloNumeracao(ModeloNumeracao modelo, Integer idUsuario) throws BusinessException {
        if (modelo == null) {
            throw new BusinessException("Modelo de assinatura não foi informado.");
        }
        if ((modelo.getDescricao() == null) || (modelo.getDescricao().isEmpty())) {
            throw new BusinessException("Descrição do Modelo de assinatura não informado.");
        }
        if (modelo.getIdEmpresa() == null) {
            throw new BusinessException("Empresa não foi informada.");
        }
        if (idUsuario == null) {
            throw new BusinessException("Identificador do usuário não informado.");
        }
        // The instance returned by the DAO replaces the argument and is the one handed back to the
        // caller.
        modelo = modeloNumeracaoDAO.save(modelo, idUsuario);
        return modelo;
    }

    @Override
    @Transactional
    public void deleteModeloNumeracao(Integer idModelo) throws BusinessException {
        ModeloNumeracao modelo = this.getModeloNumeracaoById(idModelo);
        if (modelo == null) {
            throw new BusinessException("Modelo de assinatura não encontrado.");
        }
        try {
            modeloNumeracaoDAO.delete(modelo);
        } catch (DataAccessException daoExc) {
            // Only the message of the data access error is kept in the BusinessException.
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<CorrespondenciaRevisao> findRevisoes(Integer idEmpresa, Integer idCorrespondencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        return correspondenciaRevisaoDAO.findAll(idEmpresa, idCorrespondencia, null);
    }

    @Override
    public CorrespondenciaRevisao getRevisaoById(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia == null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        if (sequencia == null) {
            throw new BusinessException("Sequência da Revisão não foi informada.");
        }
        return correspondenciaRevisaoDAO.getById(idEmpresa, idCorrespondencia, sequencia);
    }

    @Transactional
    @Override
    public CorrespondenciaRevisao saveRevisao(CorrespondenciaRevisao revisao, Integer idUsuario) throws BusinessException {
        logger.debug("Salvando revisão");
        if (revisao == null) {
            throw new BusinessException("Revisão não informada.");
        }
        if ((revisao.getDescricao() == null) || (revisao.getDescricao().isEmpty())) {
            throw new BusinessException("Descrição não foi informada.");
        }
        return correspondenciaRevisaoDAO.save(revisao, idUsuario);
    }

    @Transactional
    @Override
    public void deleteRevisao(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) throws BusinessException {
        CorrespondenciaRevisao revisao = this.getRevisaoById(idEmpresa, idCorrespondencia, sequencia);
        if (revisao == null) {
            throw new BusinessException("Revisão informada não foi encontrada.");
        }
        try {
            correspondenciaRevisaoDAO.delete(revisao);
        }catch (DataAccessException daoExc) {
            // Only the message of the data access error is kept in the BusinessException.
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<Correspondencia> findRelatorioTerceiros(List<Integer> selectedEmp, String searchTxt, LocalDate datInicial, LocalDate datFinal, List<Integer> selectedAreas, List<Integer> ignoredEntidades) {
        if ( (selectedEmp == null) || (selectedEmp.isEmpty()) ) {
            throw new BusinessException("Empresa(s) para filtro n\u00c3\u00a3o informada(s).");
        }
        // Both dates are turned into the first instant of their day, so the final date arrives at
        // the DAO as midnight of that day. datInicial and datFinal must be non-null.
        LocalDateTime datInicialDateTime = datInicial.atStartOfDay();
        LocalDateTime datFinalDateTime = datFinal.atStartOfDay();
        return correspondenciaDAO.findRelatorioTerceiros(selectedEmp, searchTxt, datInicialDateTime, datFinalDateTime, selectedAreas, ignoredEntidades);
    }

}
