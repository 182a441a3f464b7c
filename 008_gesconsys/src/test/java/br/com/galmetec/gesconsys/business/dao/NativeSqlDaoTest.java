package br.com.galmetec.gesconsys.business.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoArquivoDAO;
import br.com.galmetec.gesconsys.business.dao.integracao.IntegracaoDemandaConsultaDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.services.PleitoService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/**
 * The native SQL of the claim, demand and obligation parts runs on the tables Hibernate creates at
 * WEB's start (pleito_status, demanda_historico, demanda_relacao_correspondencia,
 * obrigacao_lancamento).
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

    @Test
    void statusDoPleitoCadastradoEListadoELidoPeloResumo() {
        PleitoStatus status = new PleitoStatus();
        status.setIdEmpresa(999);
        status.setDescricao("Em analise tecnica");
        status.setStatus("1");
        pleitoService.saveStatusPleito(status, 1);

        assertEquals(1, pleitoService.findStatusPleito(999, "analise").size());
        assertTrue(pleitoDAO.findPleitosByStatus(List.of(999), null).isEmpty());
    }

    @Test
    void sqlNativoDeDemandasEObrigacoesRoda() {
        assertEquals(0, demandaTipoArquivoDAO.deleteByTipo(-1));
        assertTrue(integracaoDemandaConsultaDAO.findLoteIncremental(999, null, null, 10).isEmpty());

        ObrigacaoLancamento lcto = new ObrigacaoLancamento();
        lcto.getId().setIdEmpresa(999);
        lcto.getId().setIdObrigacao(-1);
        lcto.getId().setSequencia(1);
        assertEquals(0, obrigacaoContratualDAO.updatePrazoObrigacao(List.of(lcto)));
    }
}
