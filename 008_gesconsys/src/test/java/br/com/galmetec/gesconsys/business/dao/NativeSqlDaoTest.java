/*
 * Calls DAO and service methods backed by native SQL against the Spring context's database, each
 * test inside a transaction that rolls back at its end. Most calls use company 999, key -1 or a
 * name that matches nothing, and assert empty or zero results, so they show that the SQL runs and
 * filters rather than what stored data it returns. The parameter and session tests create rows and
 * then read them back within the same transaction.
 */
package br.com.galmetec.gesconsys.business.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.beans.shared.Parametro;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoArquivoDAO;
import br.com.galmetec.gesconsys.business.dao.integracao.IntegracaoDemandaConsultaDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.dao.shared.ParametroDAO;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.dao.notificacao.NotificacaoDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioSessaoDAO;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/**
 * The native SQL of the claim, demand and obligation parts runs on the tables Hibernate creates at
 * WEB's start (pleito_status, demanda_historico, demanda_relacao_correspondencia,
 * obrigacao_lancamento); the parameter, session and notification queries keep the order, the rows and
 * the filters they are given.
 */
@SpringBootTest
@Transactional
class NativeSqlDaoTest {

    @Autowired
    PleitoService pleitoService;
    @Autowired
    PleitoDAO pleitoDAO;
    @Autowired
    DemandaTipoArquivoDAO demandaTipoArquivoDAO;
    @Autowired
    IntegracaoDemandaConsultaDAO integracaoDemandaConsultaDAO;
    @Autowired
    ObrigacaoContratualDAO obrigacaoContratualDAO;
    @Autowired
    ParametroDAO parametroDAO;
    @Autowired
    UsuarioSessaoDAO usuarioSessaoDAO;
    @Autowired
    NotificacaoDAO notificacaoDAO;

    @Test
    void statusDoPleitoCadastradoEListadoELidoPeloResumo() {
        PleitoStatus status = new PleitoStatus();
        status.setIdEmpresa(999);
        status.setDescricao("Em analise tecnica");
        status.setStatus("1");
        // Saved by user 1; the lookup then matches the partial text "analise" within the
        // description for company 999.
        pleitoService.saveStatusPleito(status, 1);

        assertEquals(1, pleitoService.findStatusPleito(999, "analise").size());
        // No claim uses the new status yet, so the list for company 999 is empty.
        assertTrue(pleitoDAO.findPleitosByStatus(List.of(999), null).isEmpty());
    }

    @Test
    void sqlNativoDeDemandasEObrigacoesRoda() {
        // Zero affected rows from the delete and the update show that the statements run and match
        // nothing for key -1.
        assertEquals(0, demandaTipoArquivoDAO.deleteByTipo(-1));
        assertTrue(integracaoDemandaConsultaDAO.findLoteIncremental(999, null, null, 10).isEmpty());

        ObrigacaoLancamento lcto = new ObrigacaoLancamento();
        lcto.getId().setIdEmpresa(999);
        lcto.getId().setIdObrigacao(-1);
        lcto.getId().setSequencia(1);
        assertEquals(0, obrigacaoContratualDAO.updatePrazoObrigacao(List.of(lcto)));
    }

    @Test
    void parametroNovoVaiParaOFimDoContextoEAlteradoMantemAOrdem() {
        Parametro[] salvos = new Parametro[2];
        for (int i = 0; i < 2; i++) {
            Parametro parametro = new Parametro();
            parametro.setContexto("EXEMPLO");
            parametro.setReferencia("REF" + i);
            parametro.setDescricao("Exemplo " + i);
            parametro.setTipo(1);
            salvos[i] = parametroDAO.save(parametro, 1);
        }
        assertEquals(salvos[0].getOrdem() + 1, salvos[1].getOrdem());
        assertEquals(salvos[0].getOrdem(), parametroDAO.save(salvos[0], 1).getOrdem());
    }

    @Test
    void sessoesDoUsuarioListadasSemSeremApagadas() {
        UsuarioSessao sessao = new UsuarioSessao();
        sessao.getId().setIdUsuario(1);
        sessao.setDatHorLogin(LocalDateTime.now());
        sessao.setCanal("W");
        usuarioSessaoDAO.saveSessao(sessao, 1);
        // The list is read twice and must have the same size, showing that listing sessions
        // removes none.
        int sessoes = usuarioSessaoDAO.findSessoesByUsuario(1, false).size();
        assertTrue(sessoes > 0);
        assertEquals(sessoes, usuarioSessaoDAO.findSessoesByUsuario(1, false).size());
    }

    @Test
    void notificacoesFiltradasPeloNomeDoResponsavel() {
        // Only the responsible's name filter is set, to a name no record has, so the result must
        // be empty.
        assertTrue(notificacaoDAO.findAll(List.of(1), null, null, null, null, null, null, null, "Nome que ninguém tem",
                null, null, null, null, null, null, null, null, null, null, null).isEmpty());
    }
}
