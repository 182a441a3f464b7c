package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.demanda.DemandaRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.demanda.DemandaRelacaoCorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaRelacaoCorrespondenciaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.persistence.EntityNotFoundException;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço para gerenciar relações entre Demanda e Correspondência
 */
@Service
@Transactional
public class DemandaRelacaoCorrespondenciaService {

    @Autowired
    private DemandaRelacaoCorrespondenciaDAO demandaRelacaoCorrespondenciaDAO;

    /**
     * Cria uma nova relação entre Demanda e Correspondência
     *
     * @param demanda Demanda relacionada
     * @param correspondencia Correspondência relacionada
     * @param idUsuario ID do usuário que está criando a relação
     * @return Relação criada
     * @throws BusinessException se a relação já existe
     */
    public DemandaRelacaoCorrespondencia criarRelacao(Demanda demanda, Correspondencia correspondencia, Integer idUsuario) {
        if (demanda == null || correspondencia == null) {
            throw new IllegalArgumentException("Demanda e Correspondência não podem ser nulos");
        }

        // Company, demanda and version all come from the demanda's key. Only the correspondence id
        // is read from the correspondencia.
        Integer idEmpresa = demanda.getId().getIdEmpresa();
        Integer idDemanda = demanda.getId().getIdDemanda();
        Integer versao = demanda.getId().getVersao();
        Integer idCorrespondencia = correspondencia.getId().getIdCorrespondencia();

        // Verificar se relação já existe
        if (demandaRelacaoCorrespondenciaDAO.existsRelacao(idEmpresa, idDemanda, versao, idCorrespondencia)) {
            throw new BusinessException("Relação entre Demanda e Correspondência já existe");
        }

        // Obter próxima sequência
        Integer proximaSequencia = getProximaSequencia(idEmpresa, idDemanda, versao);

        // Criar nova relação
        DemandaRelacaoCorrespondencia relacao = new DemandaRelacaoCorrespondencia(correspondencia);
        relacao.getId().setIdEmpresa(idEmpresa);
        relacao.getId().setIdDemanda(idDemanda);
        relacao.getId().setVersao(versao);
        relacao.getId().setSequencia(proximaSequencia);
        relacao.setDemanda(demanda);
        relacao.setIdCorrespondencia(idCorrespondencia);
        relacao.setDatHorCadastro(LocalDateTime.now());
        relacao.setIdUsuarioIns(idUsuario);

        // The class-level transaction covers the check, the sequence lookup and the save, so an
        // exception rolls all of them back.
        return demandaRelacaoCorrespondenciaDAO.save(relacao);
    }

    /**
     * Obtém a próxima sequência para uma demanda
     *
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     * @param versao Versão da demanda
     * @return Próxima sequência
     */
    private Integer getProximaSequencia(Integer idEmpresa, Integer idDemanda, Integer versao) {
        Integer maxSequencia = demandaRelacaoCorrespondenciaDAO.findMaxSequencia(idEmpresa, idDemanda, versao);
        // A null max means the demanda version has no relations yet.
        return (maxSequencia == null) ? 1 : maxSequencia + 1;
    }

    /**
     * Obtém todas as correspondências de uma demanda
     *
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     * @param versao Versão da demanda
     * @return Lista de relações
     */
    @Transactional(readOnly = true)
    public List<DemandaRelacaoCorrespondencia> listarPorDemanda(Integer idEmpresa, Integer idDemanda, Integer versao) {
        return demandaRelacaoCorrespondenciaDAO.findByDemanda(idEmpresa, idDemanda, versao);
    }

    /**
     * Obtém todas as demandas relacionadas a uma correspondência
     *
     * @param idEmpresa ID da empresa
     * @param idCorrespondencia ID da correspondência
     * @return Lista de relações
     */
    @Transactional(readOnly = true)
    public List<DemandaRelacaoCorrespondencia> listarPorCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
        return demandaRelacaoCorrespondenciaDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
    }

    /**
     * Remove uma relação entre Demanda e Correspondência
     *
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     * @param versao Versão da demanda
     * @param sequencia Sequência da relação
     */
    public void removerRelacao(Integer idEmpresa, Integer idDemanda, Integer versao, Integer sequencia) {
        DemandaRelacaoCorrespondenciaPK pk = new DemandaRelacaoCorrespondenciaPK(
            idEmpresa, idDemanda, versao, sequencia);

        // Checking first makes a missing key raise EntityNotFoundException instead of the delete
        // doing nothing.
        if (!demandaRelacaoCorrespondenciaDAO.existsById(pk)) {
            throw new EntityNotFoundException("Relação não encontrada");
        }

        demandaRelacaoCorrespondenciaDAO.deleteById(pk);
    }

    /**
     * Remove todas as relações de uma demanda com uma correspondência específica
     *
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     * @param versao Versão da demanda
     * @param idCorrespondencia ID da correspondência
     */
    public void removerRelacaoPorCorrespondencia(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idCorrespondencia) {
        // Deletes every relation of this demanda version that points to the correspondence. When
        // none match, nothing happens and no exception is thrown, unlike removerRelacao.
        List<DemandaRelacaoCorrespondencia> relacoes = demandaRelacaoCorrespondenciaDAO.findByDemanda(idEmpresa, idDemanda, versao);

        relacoes.stream()
            .filter(r -> r.getIdCorrespondencia().equals(idCorrespondencia))
            .forEach(demandaRelacaoCorrespondenciaDAO::delete);
    }

    /**
     * Verifica se uma relação existe
     *
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     * @param versao Versão da demanda
     * @param idCorrespondencia ID da correspondência
     * @return true se a relação existe, false caso contrário
     */
    @Transactional(readOnly = true)
    public boolean existeRelacao(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idCorrespondencia) {
        return demandaRelacaoCorrespondenciaDAO.existsRelacao(idEmpresa, idDemanda, versao, idCorrespondencia);
    }

    /**
     * Obtém uma relação específica
     *
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     * @param versao Versão da demanda
     * @param sequencia Sequência da relação
     * @return Optional com a relação se encontrada
     */
    @Transactional(readOnly = true)
    public Optional<DemandaRelacaoCorrespondencia> buscarPorId(Integer idEmpresa, Integer idDemanda, Integer versao, Integer sequencia) {
        DemandaRelacaoCorrespondenciaPK pk = new DemandaRelacaoCorrespondenciaPK(idEmpresa, idDemanda, versao, sequencia);
        return demandaRelacaoCorrespondenciaDAO.findById(pk);
    }
}
