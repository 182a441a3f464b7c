/*
 * Serves the external demand integration: it checks an API key against a stored credential, hands
 * out demands in cursor-paged batches, and issues new credentials. A batch request checks the
 * per-credential call limit, decodes the cursor, reads batch size and exposure options from
 * per-company RefCodes, and fetches the next ordered keys after the cursor. It then loads demands,
 * histories, owners and relations for those keys in bulk and joins them into DTOs in key order.
 * The last key of a batch becomes the next cursor, so a client resumes where the previous batch
 * ended. Transactions are read-only except credential creation.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.integracao.IntegracaoCredencial;
import br.com.galmetec.gesconsys.beans.integracao.dto.CredencialCriadaDTO;
import br.com.galmetec.gesconsys.beans.integracao.dto.DemandaHistoricoIntegracaoDTO;
import br.com.galmetec.gesconsys.beans.integracao.dto.DemandaIntegracaoDTO;
import br.com.galmetec.gesconsys.beans.integracao.dto.DemandaRelacionamentoIntegracaoDTO;
import br.com.galmetec.gesconsys.beans.integracao.dto.DemandaResponsavelIntegracaoDTO;
import br.com.galmetec.gesconsys.beans.integracao.dto.LoteDemandasIntegracaoDTO;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.integracao.IntegracaoCredencialDAO;
import br.com.galmetec.gesconsys.business.dao.integracao.IntegracaoDemandaConsultaDAO;
import br.com.galmetec.gesconsys.business.helper.integracao.ChaveIntegracaoUtils;
import br.com.galmetec.gesconsys.business.helper.integracao.CursorIntegracao;
import br.com.galmetec.gesconsys.business.helper.integracao.DemandaIntegracaoMapper;
import br.com.galmetec.gesconsys.business.helper.integracao.LimiteCredencialIntegracao;
import br.com.galmetec.gesconsys.business.helper.integracao.LimiteIntegracaoExcedidoException;
import br.com.galmetec.gesconsys.business.helper.integracao.OpcoesIntegracaoDemanda;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class IntegracaoDemandaServiceImpl implements IntegracaoDemandaService {

    private static final Logger logger = LoggerFactory.getLogger(IntegracaoDemandaServiceImpl.class);

    /**
     * Teto absoluto do tamanho do lote, independentemente do RefCode de tamanho do lote configurado.
     */
    public static final int TAMANHO_LOTE_MAXIMO = 500;

    /**
     * Fallback batch size, used when the RefCode is missing, not numeric, fails to load, or is not
     * positive.
     */
    private static final int TAMANHO_LOTE_PADRAO = 100;

    @Autowired
    private CoreService coreService;

    @Autowired
    private DemandaService demandaService;

    @Autowired
    private IntegracaoCredencialDAO integracaoCredencialDAO;

    @Autowired
    private IntegracaoDemandaConsultaDAO integracaoDemandaConsultaDAO;

    /**
     * Call counter keyed by credential id, checked at the start of every batch request.
     */
    @Autowired
    private LimiteCredencialIntegracao limiteCredencial;

    @Override
    public IntegracaoCredencial autenticar(String chaveRecebida) {
        // Both parts are taken from the same received key; if either cannot be extracted the key
        // is rejected before any database lookup.
        String chavePublica = ChaveIntegracaoUtils.extrairChavePublica(chaveRecebida);
        String segredo = ChaveIntegracaoUtils.extrairSegredo(chaveRecebida);
        if (chavePublica == null || segredo == null) {
            return null;
        }
        // The public part is only a lookup key; the secret is checked against the stored hash
        // next, so the credential never holds the plain secret.
        IntegracaoCredencial credencial = integracaoCredencialDAO.getByChavePublica(chavePublica);
        if (credencial == null) {
            return null;
        }
        if (!ChaveIntegracaoUtils.segredoConfere(segredo, credencial.getChaveHash())) {
            logger.warn("Integração: segredo não confere para a chave pública informada (credencial={}).", credencial.getId());
            return null;
        }
        // Validity is checked after the secret matches, so the expired/inactive warning is only
        // logged for callers holding a correct secret.
        if (!credencial.isValida(LocalDateTime.now())) {
            logger.warn("Integração: credencial inativa ou expirada (credencial={}).", credencial.getId());
            return null;
        }
        return credencial;
    }

    @Override
    public LoteDemandasIntegracaoDTO consultarPorCursor(IntegracaoCredencial credencial, String cursor) throws BusinessException {
        // The company id comes only from the authenticated credential, which keeps every query
        // below scoped to that company.
        if (credencial == null || credencial.getIdEmpresa() == null) {
            throw new BusinessException("Credencial da integração não informada corretamente.");
        }
        Integer idEmpresa = credencial.getIdEmpresa();

        // The limit is checked before any reads, so a throttled call costs no queries; it throws
        // LimiteIntegracaoExcedidoException rather than BusinessException.
        conferirLimite(credencial);

        CursorIntegracao.Posicao posicao = CursorIntegracao.parse(cursor);
        int tamanhoLote = lerTamanhoLote(idEmpresa);
        OpcoesIntegracaoDemanda opcoes = lerOpcoes(idEmpresa);

        // Asks for at most tamanhoLote keys that come after the (event time, demand id) position
        // in the cursor.
        List<IntegracaoDemandaConsultaDAO.ChaveDemandaIntegracao> chaves = integracaoDemandaConsultaDAO
                .findLoteIncremental(idEmpresa, posicao.datHorEvento(), posicao.idDemanda(), tamanhoLote);

        LoteDemandasIntegracaoDTO resposta = montarResposta(idEmpresa, chaves, opcoes);
        // Quando não há mais nada, o cursor permanece no ponto atual.
        resposta.setProximoCursor(chaves.isEmpty()
                ? CursorIntegracao.formatar(posicao.datHorEvento(), posicao.idDemanda())
                : resposta.getProximoCursor());

        logger.info("Integração de demandas: credencial={}, empresa={}, entregues={}, cursor={} -> {}",
                credencial.getId(), idEmpresa, resposta.getQuantidade(), cursor, resposta.getProximoCursor());
        return resposta;
    }

    @Override
    @Transactional
    public CredencialCriadaDTO criarCredencial(Integer idEmpresa, String descricao, Integer diasParaExpirar) throws BusinessException {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (descricao == null || descricao.isBlank()) {
            throw new BusinessException("Descrição da credencial não informada.");
        }
        Empresa empresa = coreService.getEmpresaById(idEmpresa);
        if (empresa == null) {
            throw new BusinessException("Empresa não encontrada.");
        }

        ChaveIntegracaoUtils.ChaveGerada chaveGerada = ChaveIntegracaoUtils.gerar();
        // Only the hash of the secret is stored; the full key exists only in the returned DTO.
        IntegracaoCredencial credencial = new IntegracaoCredencial();
        credencial.setIdEmpresa(idEmpresa);
        credencial.setDescricao(descricao.trim());
        credencial.setChavePublica(chaveGerada.chavePublica());
        credencial.setChaveHash(chaveGerada.chaveHash());
        credencial.setAtivo(1);
        credencial.setDatHorCadastro(LocalDateTime.now());
        // Expiration is set only for a positive day count; null, zero or negative leaves it unset.
        if (diasParaExpirar != null && diasParaExpirar > 0) {
            credencial.setDatHorExpiracao(LocalDateTime.now().plusDays(diasParaExpirar));
        }
        credencial = integracaoCredencialDAO.save(credencial);

        // Auditoria: registra a emissão sem gravar a chave completa.
        logger.warn("Integração de demandas: credencial emitida (id={}, empresa={}, chavePublica={}).",
                credencial.getId(), idEmpresa, credencial.getChavePublica());

        CredencialCriadaDTO resposta = new CredencialCriadaDTO();
        resposta.setId(credencial.getId());
        resposta.setIdEmpresa(idEmpresa);
        resposta.setDescricao(credencial.getDescricao());
        resposta.setChavePublica(chaveGerada.chavePublica());
        // The full key is returned only here, at creation; since the database keeps just the hash,
        // it cannot be shown again later.
        resposta.setChave(chaveGerada.chaveCompleta());
        resposta.setDatHorExpiracao(credencial.getDatHorExpiracao());
        return resposta;
    }

    private LoteDemandasIntegracaoDTO montarResposta(Integer idEmpresa, List<IntegracaoDemandaConsultaDAO.ChaveDemandaIntegracao> chaves,
            OpcoesIntegracaoDemanda opcoes) {
        LoteDemandasIntegracaoDTO resposta = new LoteDemandasIntegracaoDTO();
        resposta.setLote(montarLote(idEmpresa, chaves, opcoes));
        // quantidade counts the mapped DTOs, which can be fewer than the keys when a demand is
        // skipped in montarLote.
        resposta.setQuantidade(resposta.getLote().size());
        // temMais is true whenever this batch had keys, even fewer than the batch size, so a
        // client keeps calling until it receives an empty batch.
        resposta.setTemMais(!chaves.isEmpty());
        if (!chaves.isEmpty()) {
            // The cursor moves past the last key even when that demand was skipped in mapping, so
            // skipped demands are not requested again.
            IntegracaoDemandaConsultaDAO.ChaveDemandaIntegracao ultima = chaves.get(chaves.size() - 1);
            resposta.setProximoCursor(CursorIntegracao.formatar(ultima.datHorEvento(), ultima.idDemanda()));
        }
        return resposta;
    }

    // ===== Limites e parâmetros (RefCode) =====

    private void conferirLimite(IntegracaoCredencial credencial) {
        // With the RefCode missing or unreadable the limit passed is 0.
        int limiteHora = lerInteiro(credencial.getIdEmpresa(), TipoRefCode.INTEGRACAO_DEMANDAS_LIMITE_HORA, 0);
        if (!limiteCredencial.permitir(credencial.getId(), limiteHora)) {
            throw new LimiteIntegracaoExcedidoException("Limite de chamadas da integração excedido.");
        }
    }

    private int lerTamanhoLote(Integer idEmpresa) {
        // Example: configured 800 gives min(800, 500) = 500; configured -5 stays -5 after min and
        // falls back to 100; missing gives 100.
        int tamanho = lerInteiro(idEmpresa, TipoRefCode.INTEGRACAO_DEMANDAS_TAMANHO_LOTE, TAMANHO_LOTE_PADRAO);
        tamanho = Math.min(tamanho, TAMANHO_LOTE_MAXIMO);
        return tamanho > 0 ? tamanho : TAMANHO_LOTE_PADRAO;
    }

    private OpcoesIntegracaoDemanda lerOpcoes(Integer idEmpresa) {
        // Both flags default to false unless the RefCode value is exactly Boolean.TRUE; the order
        // is PII exposure, then internal history.
        return new OpcoesIntegracaoDemanda(
                lerBooleano(idEmpresa, TipoRefCode.INTEGRACAO_DEMANDAS_EXPOR_PII),
                lerBooleano(idEmpresa, TipoRefCode.INTEGRACAO_DEMANDAS_HISTORICO_INTERNO));
    }
    private List<DemandaIntegracaoDTO> montarLote(Integer idEmpresa,
            List<IntegracaoDemandaConsultaDAO.ChaveDemandaIntegracao> chaves, OpcoesIntegracaoDemanda opcoes) {
        List<DemandaIntegracaoDTO> lote = new ArrayList<>();
        // Returns a new empty list, so callers can still call size() on it.
        if (chaves == null || chaves.isEmpty()) {
            return lote;
        }

        List<Integer> idsDemanda = new ArrayList<>(chaves.size());
        // Insertion order follows the keys; if a demand id appeared twice, the later event time
        // would overwrite the earlier one here.
        Map<Integer, LocalDateTime> datasEvento = new LinkedHashMap<>();
        for (IntegracaoDemandaConsultaDAO.ChaveDemandaIntegracao chave : chaves) {
            idsDemanda.add(chave.idDemanda());
            datasEvento.put(chave.idDemanda(), chave.datHorEvento());
        }

        // Four bulk queries over the same id list replace per-demand lookups; the results are
        // regrouped by demand id in memory below.
        List<Demanda> demandas = integracaoDemandaConsultaDAO.findDemandasByIds(idEmpresa, idsDemanda);
        Map<Integer, List<DemandaHistoricoIntegracaoDTO>> historicos = agruparHistoricos(
                integracaoDemandaConsultaDAO.findHistoricosByDemandas(idEmpresa, idsDemanda), opcoes);
        Map<Integer, List<DemandaResponsavelIntegracaoDTO>> responsaveis = agruparResponsaveis(
                integracaoDemandaConsultaDAO.findResponsaveisByDemandas(idEmpresa, idsDemanda));
        Map<Integer, List<DemandaRelacionamentoIntegracaoDTO>> relacionamentos = agruparRelacionamentos(
                integracaoDemandaConsultaDAO.findRelacionamentosByDemandas(idEmpresa, idsDemanda));

        Map<Integer, Demanda> demandasPorId = new LinkedHashMap<>();
        for (Demanda demanda : demandas) {
            demandasPorId.put(demanda.getId().getIdDemanda(), demanda);
        }

        // Iterating over keys rather than demands keeps the DAO's cursor order in the output.
        for (IntegracaoDemandaConsultaDAO.ChaveDemandaIntegracao chave : chaves) {
            Demanda demanda = demandasPorId.get(chave.idDemanda());
            // A key with no matching demand (for example filtered out by the company scope) is
            // logged and left out rather than failing the batch.
            if (demanda == null) {
                logger.warn("Integração de demandas: demanda {} fora do escopo na montagem do lote (empresa={}).",
                        chave.idDemanda(), idEmpresa);
                continue;
            }
            DemandaIntegracaoDTO dto = DemandaIntegracaoMapper.mapear(demanda, datasEvento.get(chave.idDemanda()), opcoes);
            // The GUT matrix is computed per demand through DemandaService instead of being read
            // from the bulk query.
            dto.setMatrizGut(demandaService.calcularMatrizGut(demanda));
            // Each missing group gets its own new empty list, so the DTO never holds null for
            // history, owners or relations.
            dto.setHistorico(historicos.getOrDefault(chave.idDemanda(), new ArrayList<>()));
            dto.setResponsaveis(responsaveis.getOrDefault(chave.idDemanda(), new ArrayList<>()));
            dto.setRelacionamentos(relacionamentos.getOrDefault(chave.idDemanda(), new ArrayList<>()));
            lote.add(dto);
        }
        return lote;
    }

    private Map<Integer, List<DemandaHistoricoIntegracaoDTO>> agruparHistoricos(List<DemandaHistorico> historicos,
            OpcoesIntegracaoDemanda opcoes) {
        Map<Integer, List<DemandaHistoricoIntegracaoDTO>> agrupado = new LinkedHashMap<>();
        for (DemandaHistorico historico : historicos) {
            // Histories that are not visible under the internal-history option are dropped before
            // grouping, so they never reach the DTO.
            if (!DemandaIntegracaoMapper.historicoVisivel(historico, opcoes.incluirHistoricoInterno())) {
                continue;
            }
            // computeIfAbsent creates a demand's list on its first entry; order inside a list
            // follows the order the DAO returned.
            agrupado.computeIfAbsent(historico.getId().getIdDemanda(), chave -> new ArrayList<>())
                    .add(DemandaIntegracaoMapper.mapearHistorico(historico));
        }
        return agrupado;
    }

    private Map<Integer, List<DemandaResponsavelIntegracaoDTO>> agruparResponsaveis(List<DemandaResponsavel> responsaveis) {
        Map<Integer, List<DemandaResponsavelIntegracaoDTO>> agrupado = new LinkedHashMap<>();
        for (DemandaResponsavel responsavel : responsaveis) {
            agrupado.computeIfAbsent(responsavel.getId().getIdDemanda(), chave -> new ArrayList<>())
                    .add(DemandaIntegracaoMapper.mapearResponsavel(responsavel));
        }
        return agrupado;
    }

    private Map<Integer, List<DemandaRelacionamentoIntegracaoDTO>> agruparRelacionamentos(List<DemandaRelacaoCorrespondencia> relacoes) {
        Map<Integer, List<DemandaRelacionamentoIntegracaoDTO>> agrupado = new LinkedHashMap<>();
        for (DemandaRelacaoCorrespondencia relacao : relacoes) {
            agrupado.computeIfAbsent(relacao.getId().getIdDemanda(), chave -> new ArrayList<>())
                    .add(DemandaIntegracaoMapper.mapearRelacionamento(relacao));
        }
        return agrupado;
    }

    // ===== Leitura de parâmetros de apoio =====

    private int lerInteiro(Integer idEmpresa, TipoRefCode refCode, int padrao) {
        try {
            Object valor = coreService.getRefValueByName(idEmpresa, refCode);
            // Only a Number is accepted and it is truncated by intValue, e.g. 150.7 becomes 150;
            // any other type, including a numeric String, yields padrao.
            return valor instanceof Number numero ? numero.intValue() : padrao;
        } catch (RuntimeException exc) {
            logger.warn("RefCode {} com valor inválido para a empresa {}; usando o padrão {}.",
                    refCode.getRefName(), idEmpresa, padrao, exc);
            return padrao;
        }
    }

    private boolean lerBooleano(Integer idEmpresa, TipoRefCode refCode) {
        try {
            // Boolean.TRUE.equals treats null, the String "true" and any non-Boolean value as
            // false.
            return Boolean.TRUE.equals(coreService.getRefValueByName(idEmpresa, refCode));
        } catch (RuntimeException exc) {
            logger.warn("RefCode {} com valor inválido para a empresa {}; assumindo falso.", refCode.getRefName(), idEmpresa, exc);
            return false;
        }
    }

}
