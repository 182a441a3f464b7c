package br.com.galmetec.gesconsys.business.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamento;
import br.com.galmetec.gesconsys.beans.kartado.KartadoSituacaoApontamentoVO;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.kartado.TipoStatusBaixaKartado;
import br.com.galmetec.gesconsys.business.dao.kartado.KartadoApontamentoDAO;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/**
 * Closing the origin marks its Kartado reporting for write-off; a failed write-off is recorded on the link
 * (never thrown at the origin) and shows as a warning until the retries run out.
 */
@SpringBootTest
@Transactional
class KartadoServiceTest {

    @Autowired
    KartadoService kartadoService;
    @Autowired
    KartadoApontamentoDAO kartadoApontamentoDAO;

    @Test
    void baixaQueFalhaFicaRegistradaEEsgotaNasTentativas() {
        KartadoApontamento vinculo = new KartadoApontamento();
        vinculo.setIdEmpresa(999);
        vinculo.setTipoOrigem(TipoOrigemKartado.CORRESPONDENCIA.name());
        vinculo.setIdCorrespondencia(-7);
        vinculo.setUuidInventario("00000000-0000-0000-0000-000000000001");
        vinculo.setUuidClasse("00000000-0000-0000-0000-000000000002");
        vinculo.setUuidApontamento("00000000-0000-0000-0000-000000000003");
        vinculo.setStatusBaixa(TipoStatusBaixaKartado.ABERTO.getCode());
        vinculo.setVinculoInventarioOk(1);
        kartadoApontamentoDAO.save(vinculo, 1);

        // no Kartado status is configured for company 999, so the write-off fails
        kartadoService.marcarPendenteBaixa(999, TipoOrigemKartado.CORRESPONDENCIA, -7);

        List<KartadoApontamento> vinculos = kartadoService.findVinculos(999, TipoOrigemKartado.CORRESPONDENCIA, -7);
        KartadoApontamento salvo = vinculos.get(0);
        assertEquals(TipoStatusBaixaKartado.ERRO_BAIXA.getCode(), salvo.getStatusBaixa());
        assertEquals(1, salvo.getNumTentativasStatus());
        assertTrue(salvo.getDesUltimoErroStatus().contains("não configurado"), salvo.getDesUltimoErroStatus());

        KartadoSituacaoApontamentoVO situacao = kartadoService.montarSituacoes(999, vinculos).get(salvo.getId());
        assertEquals(KartadoSituacaoApontamentoVO.NIVEL_AVISO, situacao.getNivel());
        assertFalse(situacao.isRetentavel());

        salvo.setNumTentativasStatus(KartadoApontamentoDAO.MAX_TENTATIVAS);
        situacao = kartadoService.montarSituacoes(999, List.of(salvo)).get(salvo.getId());
        assertEquals(KartadoSituacaoApontamentoVO.NIVEL_ERRO, situacao.getNivel());
        assertTrue(situacao.isRetentavel());
    }
}
