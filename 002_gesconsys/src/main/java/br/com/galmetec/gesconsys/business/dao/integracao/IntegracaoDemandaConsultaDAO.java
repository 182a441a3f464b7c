package br.com.galmetec.gesconsys.business.dao.integracao;

import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.shared.Demanda;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Acesso aos dados de demandas para a integração externa.
 *
 * <p>Centraliza a localização <b>incremental</b> das demandas alteradas (por marcador
 * de data/hora do evento e id da demanda) e a carga, por lote de IDs, das demandas e
 * de suas coleções filhas (histórico, responsáveis e relacionamentos).</p>
 */
@Repository
public class IntegracaoDemandaConsultaDAO {

    /** Marcador usado quando nenhum marcador é informado (01/01/1900). */
    public static final LocalDateTime INICIO_DOS_TEMPOS = LocalDateTime.of(1900, 1, 1, 0, 0);

    /** Folga, em segundos, descontada do instante atual para formar o horizonte da consulta. */
    private static final int FOLGA_COMMIT_SEGUNDOS = 5;

    /** Folga, em milissegundos, subtraída do marcador no pré-filtro. */
    private static final int FOLGA_PREFILTRO_MILIS = 10;

    /** Junta o objetivo à demanda. */
    private static final String JOIN_OBJETIVO =
            " LEFT JOIN demanda_objetivo obj ON obj.oid_objetivo_demanda = dem.oid_objetivo_demanda ";

    /** Apenas a versão atual da demanda. */
    private static final String FILTRO_VERSAO = " dem.nro_versao = COALESCE(dem.nro_versao_atual, 0) ";

    /** Restringe demanda e objetivo ao grupo informado (valores nulos são aceitos). */
    private static final String FILTRO_GRUPO =
            " COALESCE(dem.ind_grupo_demanda, :grupo) = :grupo AND COALESCE(obj.ind_grupo_objetivo, :grupo) = :grupo ";

    private static final Logger logger = LoggerFactory.getLogger(IntegracaoDemandaConsultaDAO.class);

    private final EntityManager em;

    /** Cache da detecção do SQL Server; nulo até a primeira detecção. */
    private volatile Boolean ehSqlServer;

    public IntegracaoDemandaConsultaDAO(EntityManager entityManager) {
        this.em = entityManager;
    }

    /**
     * Localiza, em ordem cronológica de evento, o próximo lote de demandas
     * alteradas (ou criadas) a partir do marcador informado.
     *
     * <p>Ordenação crescente por data/hora do evento e id da demanda, para
     * suportar paginação com {@link Query#setMaxResults(int)}.</p>
     *
     * @param idEmpresa id da empresa
     * @param datMarcador última data/hora de evento processada (nulo = início dos tempos)
     * @param idDemandaMarcador último id de demanda processado com a mesma data/hora do marcador (desempate)
     * @param tamanhoLote quantidade máxima de demandas a retornar
     * @return lote de chaves (id+data/hora) das demandas alteradas, na ordem do evento
     */
    public List<ChaveDemandaIntegracao> findLoteIncremental(
            Integer idEmpresa, LocalDateTime datMarcador, Integer idDemandaMarcador, int tamanhoLote) {

        // Detected before building the SQL because every event expression below is wrapped
        // differently on SQL Server.
        boolean sqlServer = ehSqlServer();
        // O evento de cada linha é a maior data entre cadastro e alteração. Entram quatro
        // fontes: a própria demanda, o histórico, os responsáveis e o relacionamento com
        // correspondência; o MAX() toma o evento mais recente de cada demanda.
        StringBuilder sqlEvt = new StringBuilder();
        // MAX per demand collapses all four sources into one event instant. The pair (dat_evento,
        // oid_demanda) then acts as the paging key.
        sqlEvt.append(" SELECT evt.oid_demanda AS oid_demanda, MAX(evt.dat_evento) AS dat_evento ");
        sqlEvt.append("   FROM ( ");
        sqlEvt.append("         SELECT dem.oid_demanda AS oid_demanda, ");
        sqlEvt.append("                ").append(eventoDe("dem", sqlServer)).append(" AS dat_evento ");
        sqlEvt.append("           FROM demanda dem ");
        sqlEvt.append(JOIN_OBJETIVO);
        sqlEvt.append("          WHERE dem.oid_empresa = :idEmpresa ");
        sqlEvt.append("            AND ").append(FILTRO_VERSAO);
        sqlEvt.append("            AND ").append(FILTRO_GRUPO);
        // Pré-filtro pelas colunas de data para limitar as linhas lidas.
        sqlEvt.append("            AND (dem.dat_hor_alteracao >= :datPrefiltro OR dem.dat_hor_cadastro >= :datPrefiltro) ");
        sqlEvt.append("       UNION ALL ");
        sqlEvt.append("         SELECT hist.oid_demanda, ");
        sqlEvt.append("                ").append(eventoDe("hist", sqlServer)).append(" ");
        sqlEvt.append("           FROM demanda_historico hist ");
        // History rows count only when their demand has a current version that passes the group
        // filter.
        sqlEvt.append("           JOIN demanda dem ON dem.oid_empresa = hist.oid_empresa ");
        sqlEvt.append("                           AND dem.oid_demanda = hist.oid_demanda ");
        sqlEvt.append("                           AND ").append(FILTRO_VERSAO);
        sqlEvt.append(JOIN_OBJETIVO);
        sqlEvt.append("          WHERE hist.oid_empresa = :idEmpresa ");
        sqlEvt.append("            AND ").append(FILTRO_GRUPO);
        sqlEvt.append("            AND (hist.dat_hor_alteracao >= :datPrefiltro OR hist.dat_hor_cadastro >= :datPrefiltro) ");
        sqlEvt.append("       UNION ALL ");
        sqlEvt.append("         SELECT resp.oid_demanda, ");
        sqlEvt.append("                ").append(eventoDe("resp", sqlServer)).append(" ");
        sqlEvt.append("           FROM demanda_responsavel resp ");
        sqlEvt.append("           JOIN demanda dem ON dem.oid_empresa = resp.oid_empresa ");
        sqlEvt.append("                           AND dem.oid_demanda = resp.oid_demanda ");
        sqlEvt.append("                           AND ").append(FILTRO_VERSAO);
        sqlEvt.append(JOIN_OBJETIVO);
        sqlEvt.append("          WHERE resp.oid_empresa = :idEmpresa ");
        sqlEvt.append("            AND ").append(FILTRO_GRUPO);
        sqlEvt.append("            AND (resp.dat_hor_alteracao >= :datPrefiltro OR resp.dat_hor_cadastro >= :datPrefiltro) ");
        // O relacionamento com correspondência contribui apenas com a data de cadastro.
        sqlEvt.append("       UNION ALL ");
        sqlEvt.append("         SELECT rel.oid_demanda, ");
        // Cast to the same precision as the other branches, so UNION ALL and MAX compare values of
        // one type.
        sqlEvt.append("                ").append(precisaoExata("rel.dat_hor_cadastro", sqlServer)).append(" ");
        sqlEvt.append("           FROM demanda_relacao_correspondencia rel ");
        sqlEvt.append("           JOIN demanda dem ON dem.oid_empresa = rel.oid_empresa ");
        sqlEvt.append("                           AND dem.oid_demanda = rel.oid_demanda ");
        sqlEvt.append("                           AND ").append(FILTRO_VERSAO);
        sqlEvt.append(JOIN_OBJETIVO);
        sqlEvt.append("          WHERE rel.oid_empresa = :idEmpresa ");
        sqlEvt.append("            AND ").append(FILTRO_GRUPO);
        sqlEvt.append("            AND rel.dat_hor_cadastro >= :datPrefiltro ");
        sqlEvt.append("       ) evt ");
        sqlEvt.append("  GROUP BY evt.oid_demanda ");
        // Desempate pelo id da demanda quando o evento tem a mesma data/hora do marcador.
        sqlEvt.append("    HAVING (MAX(evt.dat_evento) > :datMarcador ");
        sqlEvt.append("        OR (MAX(evt.dat_evento) = :datMarcador AND evt.oid_demanda > :idDemandaMarcador)) ");
        // Eventos posteriores ao horizonte ficam para uma próxima consulta.
        sqlEvt.append("       AND MAX(evt.dat_evento) <= :horizonte ");
        // The caller is expected to pass the last key of this batch as the next marker.
        sqlEvt.append("  ORDER BY MAX(evt.dat_evento), evt.oid_demanda ");

        Query qryEvt = em.createNativeQuery(sqlEvt.toString());
        qryEvt.setParameter("idEmpresa", idEmpresa);
        qryEvt.setParameter("grupo", TipoDemanda.DEMANDA.getCode());
        // With no marker, every demand whose event is after 1900-01-01, or equal to it with id
        // above 0, qualifies.
        LocalDateTime marcador = (datMarcador != null) ? datMarcador : INICIO_DOS_TEMPOS;
        qryEvt.setParameter("datMarcador", marcador);
        // O pré-filtro começa um pouco antes do marcador; o corte exato fica no HAVING.
        qryEvt.setParameter("datPrefiltro", marcador.minusNanos(FOLGA_PREFILTRO_MILIS * 1_000_000L));
        // The horizon uses the application clock, while the events come from database columns.
        // Both must be on the same clock and time zone for the five-second slack to mean anything.
        qryEvt.setParameter("horizonte", LocalDateTime.now().minusSeconds(FOLGA_COMMIT_SEGUNDOS));
        // A default of 0 includes every id at the marker instant only while ids are positive.
        qryEvt.setParameter("idDemandaMarcador", (idDemandaMarcador != null) ? idDemandaMarcador : 0);
        // The row limit applies after ORDER BY, so a batch is always the earliest keys after the
        // marker.
        qryEvt.setMaxResults(tamanhoLote);

        // Projeta as linhas no record de saída; os tipos das colunas variam conforme o banco.
        ArrayList<ChaveDemandaIntegracao> chaves = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Object> linhas = qryEvt.getResultList();
        for (Object linha : linhas) {
            // Each row carries exactly two columns, id and event, in SELECT order. Changing the
            // projection breaks these casts.
            Object[] colunas = (Object[]) linha;
            chaves.add(new ChaveDemandaIntegracao(
                    paraInteiro(colunas[0]),
                    paraDataHora(colunas[1])));
        }
        return chaves;
    }

    /**
     * Expressão SQL da data do evento de uma linha: o maior entre
     * {@code dat_hor_alteracao} e {@code dat_hor_cadastro}, usando o cadastro quando
     * a alteração é nula.
     *
     * @param alias   alias da tabela de origem
     * @param sqlServer {@code true} quando o banco é SQL Server (aplica o cast de precisão)
     * @return expressão SQL do evento da linha
     */
    static String eventoDe(String alias, boolean sqlServer) {
        // A null alteration, or one earlier than the cadastro, yields the cadastro. If both
        // columns are null the result is null, and MAX ignores it.
        String expressao = "CASE WHEN " + alias + ".dat_hor_alteracao IS NULL OR "
                + alias + ".dat_hor_alteracao < " + alias + ".dat_hor_cadastro "
                + "THEN " + alias + ".dat_hor_cadastro ELSE " + alias + ".dat_hor_alteracao END";
        return precisaoExata(expressao, sqlServer);
    }

    /**
     * No SQL Server, envolve a expressão de data/hora em um cast para
     * {@code datetime2(7)}; nos demais bancos devolve-a inalterada.
     *
     * @param expressao expressão SQL da data/hora
     * @param sqlServer {@code true} quando o banco é SQL Server
     * @return a expressão inalterada ou envolta no cast de precisão
     */
    static String precisaoExata(String expressao, boolean sqlServer) {
        // On SQL Server the returned event is fed back as the marker. Without a common
        // datetime2(7) precision, the equality test in HAVING may never match, and the same demand
        // can return on every call.
        return sqlServer ? "CAST(" + expressao + " AS datetime2(7))" : expressao;
    }

    /**
     * Informa se o banco em uso é SQL Server, consultando o dialeto do Hibernate.
     *
     * <p>O resultado é guardado na primeira chamada. Em caso de falha na detecção
     * devolve {@code false} e registra o erro.</p>
     *
     * @return {@code true} quando o dialeto ativo é o do SQL Server
     */
    private boolean ehSqlServer() {
        // If two threads race here, both may run detection, but each stores the same result.
        if (ehSqlServer != null) return ehSqlServer;

        boolean detectado = false;
        try {
            Dialect dialeto = em.getEntityManagerFactory()
                    .unwrap(SessionFactoryImplementor.class)
                    .getJdbcServices().getDialect();
            // Dialects that subclass SQLServerDialect are also detected as SQL Server.
            detectado = dialeto instanceof SQLServerDialect;
        } catch (RuntimeException exc) {
            logger.error("Integração de demandas: não foi possível identificar o dialeto do banco. "
                    + "Em SQL Server a carga incremental pode não terminar — ver precisaoExata().", exc);
        }
        // A failed detection is cached as false and never retried for the life of this instance.
        ehSqlServer = detectado;
        return detectado;
    }

    /**
     * Carrega as demandas pela lista de IDs, apenas na versão atual e do grupo de
     * demandas, com as associações em {@code fetch join}.
     *
     * @param idEmpresa id da empresa
     * @param idsDemanda lote de IDs de demanda
     * @return demandas carregadas (podem ser em número menor que as IDs); lista vazia sem IDs
     */
    public List<Demanda> findDemandasByIds(Integer idEmpresa, List<Integer> idsDemanda) {
        // No query runs for an empty list, and the caller gets a new list it can modify.
        if (idsDemanda == null || idsDemanda.isEmpty()) return new ArrayList<>();

        StringBuilder jpqlDem = new StringBuilder();
        jpqlDem.append(" SELECT dem FROM Demanda dem ");
        jpqlDem.append("   LEFT JOIN FETCH dem.objetivo AS obj ");
        jpqlDem.append("   LEFT JOIN FETCH dem.tipo AS tip ");
        jpqlDem.append("   LEFT JOIN FETCH dem.area AS are ");
        jpqlDem.append("   LEFT JOIN FETCH dem.statusInfo AS sta ");
        jpqlDem.append("   LEFT JOIN FETCH dem.cidade AS cid ");
        jpqlDem.append("   LEFT JOIN FETCH dem.rodovia AS rod ");
        jpqlDem.append("   LEFT JOIN FETCH dem.trecho AS tre ");
        jpqlDem.append("   LEFT JOIN FETCH dem.areaEmpresa AS aem ");
        jpqlDem.append("   LEFT JOIN FETCH dem.usuario AS usr ");
        jpqlDem.append("   LEFT JOIN FETCH dem.responsavelArea AS rsp ");
        jpqlDem.append("  WHERE dem.id.idEmpresa = :idEmpresa ");
        jpqlDem.append("    AND dem.id.idDemanda IN :idsDemanda ");
        // Repeats the version and group rules of the incremental query. A demand whose version or
        // group changed since its key was found is simply absent from the result.
        jpqlDem.append("    AND dem.id.versao = COALESCE(dem.versaoAtual, 0) ");
        jpqlDem.append("    AND COALESCE(dem.grupo, :grupo) = :grupo ");
        jpqlDem.append("    AND COALESCE(obj.grupo, :grupo) = :grupo ");

        TypedQuery<Demanda> qryDem = em.createQuery(jpqlDem.toString(), Demanda.class);
        qryDem.setParameter("idEmpresa", idEmpresa);
        qryDem.setParameter("idsDemanda", idsDemanda);
        qryDem.setParameter("grupo", TipoDemanda.DEMANDA.getCode());
        return qryDem.getResultList();
    }

    /**
     * Carrega o histórico das demandas do lote.
     *
     * @param idEmpresa id da empresa
     * @param idsDemanda lote de IDs de demanda
     * @return históricos das demandas, ordenados por demanda, data/hora e sequência
     */
    public List<DemandaHistorico> findHistoricosByDemandas(Integer idEmpresa, List<Integer> idsDemanda) {
        if (idsDemanda == null || idsDemanda.isEmpty()) return new ArrayList<>();

        StringBuilder jpqlHist = new StringBuilder();
        jpqlHist.append(" SELECT hist FROM DemandaHistorico hist ");
        jpqlHist.append("   LEFT JOIN FETCH hist.usuario AS usr ");
        jpqlHist.append("  WHERE hist.id.idEmpresa = :idEmpresa ");
        jpqlHist.append("    AND hist.id.idDemanda IN :idsDemanda ");
        // Rows of one demand are contiguous, so the caller can group them in a single pass. Unlike
        // the demand query, no version or group filter applies here.
        jpqlHist.append("  ORDER BY hist.id.idDemanda, hist.datHorHistorico, hist.id.sequencia ");

        TypedQuery<DemandaHistorico> qryHist = em.createQuery(jpqlHist.toString(), DemandaHistorico.class);
        qryHist.setParameter("idEmpresa", idEmpresa);
        qryHist.setParameter("idsDemanda", idsDemanda);
        return qryHist.getResultList();
    }

    /**
     * Carrega os responsáveis das demandas do lote.
     *
     * @param idEmpresa id da empresa
     * @param idsDemanda lote de IDs de demanda
     * @return responsáveis das demandas, ordenados por demanda, ordem e sequência
     */
    public List<DemandaResponsavel> findResponsaveisByDemandas(Integer idEmpresa, List<Integer> idsDemanda) {
        if (idsDemanda == null || idsDemanda.isEmpty()) return new ArrayList<>();

        StringBuilder jpqlResp = new StringBuilder();
        jpqlResp.append(" SELECT resp FROM DemandaResponsavel resp ");
        jpqlResp.append("   LEFT JOIN FETCH resp.responsavel AS usr ");
        jpqlResp.append("   LEFT JOIN FETCH resp.area AS are ");
        jpqlResp.append("  WHERE resp.id.idEmpresa = :idEmpresa ");
        jpqlResp.append("    AND resp.id.idDemanda IN :idsDemanda ");
        // Rows of one demand are contiguous, ordered by ordem and then sequence.
        jpqlResp.append("  ORDER BY resp.id.idDemanda, resp.ordem, resp.id.sequencia ");

        TypedQuery<DemandaResponsavel> qryResp = em.createQuery(jpqlResp.toString(), DemandaResponsavel.class);
        qryResp.setParameter("idEmpresa", idEmpresa);
        qryResp.setParameter("idsDemanda", idsDemanda);
        return qryResp.getResultList();
    }

    /**
     * Carrega os relacionamentos com correspondência das demandas do lote, trazendo
     * também a correspondência com sua área e seu tipo.
     *
     * @param idEmpresa id da empresa
     * @param idsDemanda lote de IDs de demanda
     * @return relacionamentos das demandas, ordenados por demanda e sequência
     */
    public List<DemandaRelacaoCorrespondencia> findRelacionamentosByDemandas(Integer idEmpresa, List<Integer> idsDemanda) {
        if (idsDemanda == null || idsDemanda.isEmpty()) return new ArrayList<>();

        StringBuilder jpqlRel = new StringBuilder();
        jpqlRel.append(" SELECT rel FROM DemandaRelacaoCorrespondencia rel ");
        jpqlRel.append("   LEFT JOIN FETCH rel.correspondencia AS cor ");
        jpqlRel.append("   LEFT JOIN FETCH cor.area AS are ");
        jpqlRel.append("   LEFT JOIN FETCH cor.tipoCorrespondencia AS tip ");
        jpqlRel.append("  WHERE rel.id.idEmpresa = :idEmpresa ");
        jpqlRel.append("    AND rel.id.idDemanda IN :idsDemanda ");
        // Rows of one demand are contiguous, ordered by sequence.
        jpqlRel.append("  ORDER BY rel.id.idDemanda, rel.id.sequencia ");

        TypedQuery<DemandaRelacaoCorrespondencia> qryRel = em.createQuery(jpqlRel.toString(), DemandaRelacaoCorrespondencia.class);
        qryRel.setParameter("idEmpresa", idEmpresa);
        qryRel.setParameter("idsDemanda", idsDemanda);
        return qryRel.getResultList();
    }

    /**
     * Chave de uma demanda localizada na etapa incremental: identifica a demanda e
     * o instante de seu evento dentro do lote.
     *
     * @param idDemanda    id da demanda
     * @param datHorEvento data/hora do evento da demanda no lote incremental
     */
    public record ChaveDemandaIntegracao(Integer idDemanda, LocalDateTime datHorEvento) {}

    /** Converte a coluna do id da demanda (qualquer {@link Number} ou texto) em {@link Integer}. */
    private static Integer paraInteiro(Object valor) {
        if (valor == null) return null;
        // A Number is narrowed with intValue, which truncates larger or decimal types. Text that
        // is not numeric throws NumberFormatException.
        return (valor instanceof Number numero) ? numero.intValue() : Integer.valueOf(valor.toString());
    }

    /**
     * Converte a coluna de data/hora do evento trazida em SQL nativo em {@link LocalDateTime},
     * conforme o tipo devolvido pelo driver.
     *
     * @param valor valor bruto da coluna de data/hora
     * @return data/hora convertida ou nulo
     */
    private static LocalDateTime paraDataHora(Object valor) {
        if (valor == null) return null;
        if (valor instanceof LocalDateTime dataHora) return dataHora;
        // Timestamp.toLocalDateTime keeps the field values without zone conversion. Any other
        // driver type, such as OffsetDateTime, stops the batch with an exception.
        if (valor instanceof Timestamp timestamp) return timestamp.toLocalDateTime();
        throw new IllegalStateException("Tipo inesperado para a data do evento da integração: "
                + valor.getClass().getName());
    }
}
