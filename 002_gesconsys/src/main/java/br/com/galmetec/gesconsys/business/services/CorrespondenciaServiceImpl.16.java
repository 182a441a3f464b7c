package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacaoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaObrigacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.vos.VinculoObrigacaoVO;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

    private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

    @Autowired
    private ObrigacaoService obrigacaoService;
    @Autowired
    private CorrespondenciaDAO correspondenciaDAO;
    @Autowired
    private CorrespondenciaHistoricoDAO correspondenciaHistoricoDAO;
    @Autowired
    private CorrespondenciaObrigacaoDAO correspondenciaObrigacaoDAO;
    @Autowired
    private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;
    @Autowired
    private AssinaturaDigitalDAO assinaturaDigitalDAO;

    /**
     * Overrides the class-wide read-only transaction, because this method writes.
     */
    @Transactional
    @Override
    public void saveCorrespondenciaImportacao(Integer idEmpresa, List<Correspondencia> lancamentos, Integer idUsuario) {
        if (lancamentos==null || lancamentos.isEmpty()) {
            throw new BusinessException("Lançamentos não informados.");
        } else {
            logger.debug("Iniciando salvar correspondencias.size={}", lancamentos.size());

            // The sort groups rows by year and month so that getNextId below runs once per period
            // and ids stay consecutive within it. When both years are set, month, receipt date and
            // subject must also be non-null, or the comparison fails. A row with a null year
            // compares equal to every other row.
            lancamentos.sort(new Comparator<Correspondencia>() {
                @Override
                public int compare(Correspondencia cpObj, Correspondencia cpOther) {
                    if (cpObj.getAnoReferencia()!=null && cpOther.getAnoReferencia()!=null) {
                        // ATENÇÃO: garantir os campos na ordem mais abrangente
                        int iCmp = cpObj.getAnoReferencia().compareTo(cpOther.getAnoReferencia());
                        if (iCmp==0) {
                            iCmp = cpObj.getMesReferencia().compareTo(cpOther.getMesReferencia());
                        }
                        if (iCmp==0) {
                            iCmp = cpObj.getDatRecebimento().compareTo(cpOther.getDatRecebimento());
                        }
                        if (iCmp==0) {
                            iCmp = cpObj.getAssunto().compareTo(cpOther.getAssunto());
                        }
                        return iCmp;
                    } else {
                        return 0;
                    }
                }
            });

            Integer anoCorresp = 0;
            Integer mesCorresp = 0;

            int nextIdCorresp = 0;
            List<Correspondencia> cachedDB = new ArrayList<>();
            List<CorrespondenciaHistorico> cachedHist = new ArrayList<>();
            List<Correspondencia> correspDB = correspondenciaDAO.findCorrespondenciasLegado(idEmpresa);

            CopyOnWriteArrayList<Correspondencia> syncList = new CopyOnWriteArrayList<>();
            syncList.addAll(correspDB);
            int rowCount = 0;
            int rowIdx = 0;
            int idxHist = 0;
            for (Correspondencia lctoItem: lancamentos) {
                boolean newCorresp;
                newCorresp = lctoItem.getId().getIdCorrespondencia()==null;
                // This runs for every row, including rows that the duplicate checks below then
                // skip. newCorresp is read before idCorrespondencia is overwritten further down.
                prepareSaveCorrespondencia(newCorresp, lctoItem, null);
                boolean found = false;
                if (lctoItem.getNroSeqInterna()!=null) {
                    // syncList holds the legacy rows plus every row already accepted in this
                    // import. Duplicates are therefore skipped whether they match the database or
                    // an earlier row of the same file.
                    for (Correspondencia item : syncList) {
                        if (item.getNroSeqInterna()!=null &&
                                item.getNroSeqInterna().equals(lctoItem.getNroSeqInterna())) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        logger.debug("ID Legado ({}) existente, pulando para o próximo item",
                                lctoItem.getNroSeqInterna());
                        continue;
                    }
                }
                // found is still false here, because a match above already skipped the row. A row
                // is skipped when either its internal sequence number or its non-empty draft
                // number is already known.
                if (lctoItem.getNroMinuta()!=null && !lctoItem.getNroMinuta().isEmpty()) {
                    for (Correspondencia item : syncList) {
                        if (item.getNroMinuta()!=null &&
                                item.getNroMinuta().equals(lctoItem.getNroMinuta())) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        logger.debug("Número Minuta ('{}') existente, pulando para o próximo item",
                                lctoItem.getNroMinuta());
                        continue;
                    }
                }
                // anoCorresp and mesCorresp start at 0, so the first row always fetches a starting
                // id unless its period is 0/0. Every later change of period fetches a new one.
                // Because rows arrive sorted, each period is visited in one run.
                if (!anoCorresp.equals(lctoItem.getAnoReferencia()) || !mesCorresp.equals(lctoItem.getMesReferencia())) {
                    anoCorresp = lctoItem.getAnoReferencia();
                    mesCorresp = lctoItem.getMesReferencia();
                    nextIdCorresp = correspondenciaDAO.getNextId(idEmpresa, anoCorresp, mesCorresp);
                    logger.debug("Novo Ano/Mês: {}/{}, count:{}", anoCorresp, mesCorresp, rowCount);
                }
                // Any id the row arrived with is replaced by the next id for its period.
                lctoItem.getId().setIdCorrespondencia(nextIdCorresp);
                lctoItem.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
                // A row is closed when its protocol number is present but empty, or when it has a
                // closing date and time. Otherwise it stays in progress.
                if ((lctoItem.getNroProtocolo()!=null && lctoItem.getNroProtocolo().isEmpty())
                    || lctoItem.getDatHorEncerramento()!=null) {
                    lctoItem.setStatus(TipoStatusCorrespondencia.ENCERRADO.getCode());
                }
                nextIdCorresp++;
                rowIdx++;
                rowCount++;
                syncList.addIfAbsent(lctoItem);
                cachedDB.add(lctoItem);
                // History sequence numbers restart at 1 for each row. "criada" takes 1 when the
                // creating user and date are known, and "importada" then takes 2. Otherwise
                // "importada" takes 1.
                idxHist = 0;
                if (lctoItem.getIdUsuarioIns()!=null && lctoItem.getDatHorCadastro()!=null) {
                    cachedHist.add(new CorrespondenciaHistorico(
                            lctoItem.getId().getIdEmpresa(),
                            lctoItem.getId().getIdCorrespondencia(),
                            ++idxHist,
                            "Correspondência criada.",
                            lctoItem.getDatHorCadastro(),
                            lctoItem.getIdUsuarioIns()
                    ));
                }
                cachedHist.add(new CorrespondenciaHistorico(
                        lctoItem.getId().getIdEmpresa(),
                        lctoItem.getId().getIdCorrespondencia(),
                        ++idxHist,
                        "Correspondência importada.",
                        LocalDateTime.now(),
                        idUsuario
                ));
                // Rows and their history are flushed every 1000 accepted rows. For example, 2500
                // accepted rows are saved as 1000, 1000 and then 500 by the final flush below.
                if (rowIdx >= 1000) {
                    logger.debug("Salvando registro {} de {}", rowCount, lancamentos.size());
                    correspondenciaDAO.saveAll(cachedDB);
                    correspondenciaHistoricoDAO.saveHistoricos(cachedHist);
                    rowIdx = 0;
                    cachedDB.clear();
                    cachedHist.clear();
                }
            }
            // Flushes the remainder, which is fewer than 1000 rows.
            if (cachedDB.size()>0) {
                logger.debug("Salvando registro {} de {}", rowCount, lancamentos.size());
                correspondenciaDAO.saveAll(cachedDB);
                correspondenciaHistoricoDAO.saveHistoricos(cachedHist);
                rowIdx = 0;
                cachedDB.clear();
                cachedHist.clear();
            }
        }
    }

    /**
     * Splits a format string into single characters and whole "{...}" tokens. For example, "A{x}B"
     * gives ["A", "{x}", "B"]. An unclosed brace takes the rest of the string as one token, so
     * "{ab" gives ["{ab"].
     */
    private List<String> processaFormato(String formato) {
        List<String> vars = new ArrayList<>();
        char item;
        for (int i=0 ;i<formato.length();i++) {
            item = formato.charAt(i);
            if (item =='{') {
                StringBuilder variavel = new StringBuilder();
                variavel.append(item);
                while (item!='}') {
                    i++;
                    if (i >= formato.length()) {
                        vars.add(variavel.toString());
                        break;
                    }
                    item = formato.charAt(i);
                    variavel.append(item);
                }
                if (item=='}') {
                    vars.add(variavel.toString());
                }
            } else {
                vars.add(String.valueOf(item));
            }
        }
        return vars;
    }

    @Override
    public AssinaturaDigital getAssinaturaById(Integer idAssinatura) {
        if (idAssinatura==null) {
            throw new BusinessException("Identificador da assinatura não informado.");
        } else {
            return assinaturaDigitalDAO.getById(idAssinatura);
        }
    }

    @Override
    public List<CorrespondenciaObrigacao> findObrigacoes(Integer idEmpresa, Integer idCorrespondencia) {
        if (idEmpresa==null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia==null) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        CorrespondenciaObrigacao correspObriga = new CorrespondenciaObrigacao();
        correspObriga.getId().setIdEmpresa(idEmpresa);
        correspObriga.getId().setIdCorrespondencia(idCorrespondencia);
        // Example matching ignores null properties, so rows are selected by company and
        // correspondence id.
        Example<CorrespondenciaObrigacao> example = Example.of(correspObriga);
        List<CorrespondenciaObrigacao> rows = correspondenciaObrigacaoDAO.findAll(example);
        // One extra launch lookup is made for each returned row.
        for (CorrespondenciaObrigacao row : rows) {
            row.setLancamento(correspondenciaObrigacaoDAO.getObrigacaoLancamentoById(
                    row.getId().getIdEmpresa(), row.getId().getIdObrigacao(), row.getId().getSeqObrigacao()));
        }
        return rows;
    }

    @Override
    @Transactional
    public Boolean saveObrigacao(CorrespondenciaObrigacao correspObrigacao, Integer idUsuario) throws BusinessException {

        if (correspObrigacao==null) {
            throw new BusinessException("Estrutura da corresp./obrigação não informada.");
        }
        Integer idEmpresa = correspObrigacao.getId().getIdEmpresa();
        Integer idCorrespondencia = correspObrigacao.getId().getIdCorrespondencia();
        Integer idObrigacao = correspObrigacao.getId().getIdObrigacao();

        ObrigacaoLancamento obrigacao = obrigacaoService.getLancamentoById(
                idEmpresa, idObrigacao, correspObrigacao.getId().getSeqObrigacao()
        );
        if (obrigacao==null) {
            throw new BusinessException("Obrigação contratual não foi encontrada.");
        }

        // Obriga PENDENTE
        if (!obrigacao.getStatus().equals(
                TipoStatusLancamentoObrigacao.PENDENTE.getCode()
        )) {
            throw new BusinessException("Obrigação contratual deve estar pendente para ser associada.");
        }
        // Salva histórico
        String nomeObrigacao = obrigacao.getObrigacao().getNome();
        // The name is cut to 120 characters so the history text stays bounded.
        if (nomeObrigacao.length()>120) {
            nomeObrigacao = nomeObrigacao.substring(0, 120);
        }
        criarHistorico(idEmpresa, idCorrespondencia,String.format("Obrigação '%s' incluída", nomeObrigacao),
                null, idUsuario);
        // atualiza obrigação
        correspondenciaObrigacaoDAO.save(correspObrigacao, idUsuario);

        obrigacaoService.associarCorrespondencia(idEmpresa, idObrigacao, correspObrigacao.getId().getSeqObrigacao(),
                idCorrespondencia, correspObrigacao.getIdUsuarioIns());

        // PROTOCOLADO, ENCERRADO
        Correspondencia corresp = correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
        // When the correspondence is already protocoled or closed, the new link is closed at once.
        // The closing date is the date sent to the concessionaire when present, and otherwise the
        // response date.
        if (corresp.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode()) ||
                corresp.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode())
        ) {
            LocalDate datProtocolo = corresp.getDatResposta();
            LocalDate datProtocoloLdt = datProtocolo;
            LocalDate datEncerrarLdt = null;
            LocalDate datEnvio = corresp.getDatEnvioConcessionaria();
            if (datEnvio!=null) {
                datEncerrarLdt = datEnvio;
            } else {
                datEncerrarLdt = datProtocoloLdt;
            }
            // Only launches that are pending or integrated are considered for closing.
            encerrarObrigacoes(idEmpresa, idCorrespondencia, corresp.getNroProtocolo(), datProtocoloLdt, datEncerrarLdt,
                    EnumSet.of(TipoStatusLancamentoObrigacao.PENDENTE, TipoStatusLancamentoObrigacao.INTEGRADO)
            );

        }
        return true;
    }

    @Override
    @Transactional
    public void deleteObrigacao(Integer idEmpresa, Integer idCorrespondencia, Integer idObrigacao, Integer seqObrigacao,
                                Integer idUsuario)
            throws BusinessException {

        // Zero counts as "not informed", the same as null.
        if (idEmpresa==null || idEmpresa.equals(0)) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idCorrespondencia==null || idCorrespondencia.equals(0)) {
            throw new BusinessException("Identificador da correspondência não informado.");
        }
        if (idObrigacao==null || idObrigacao.equals(0)) {
            throw new BusinessException("Identificador da obrigação não informado.");
        }
        if (seqObrigacao==null || seqObrigacao.equals(0)) {
            throw new BusinessException("Sequência da obrigação não informada.");
        }

        Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);

        // Links can only be removed while the correspondence is in progress.
        if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
            throw new BusinessException("Esta operação só deve ser realizada em correspondências em andamento.");
        }

        CorrespondenciaObrigacaoPK correspObrigaPk = new CorrespondenciaObrigacaoPK();
        correspObrigaPk.setIdEmpresa(idEmpresa);
        correspObrigaPk.setIdCorrespondencia(idCorrespondencia);
        correspObrigaPk.setIdObrigacao(idObrigacao);
        correspObrigaPk.setSeqObrigacao(seqObrigacao);
        CorrespondenciaObrigacao correspObriga = correspondenciaObrigacaoDAO.getReferenceById(correspObrigaPk);
        correspondenciaObrigacaoDAO.delete(correspObriga);
        // atualiza obrigações
        obrigacaoService.deleteCorrespondencia(
                idEmpresa, idObrigacao, seqObrigacao, idUsuario
        );

        // Salva histórico
        ObrigacaoLancamento obrigacao = obrigacaoService.getLancamentoById(
                idEmpresa, idObrigacao, seqObrigacao
        );
        String nomeObrigacao = obrigacao.getObrigacao().getNome();
        // The name is cut to 120 characters, as in saveObrigacao.
        if (nomeObrigacao.length()>120) {
            nomeObrigacao = nomeObrigacao.substring(0, 120);
        }
        criarHistorico(idEmpresa, idCorrespondencia,String.format("Obrigação '%s' removida", nomeObrigacao),
                null, idUsuario);

    }

    /**
     * Remove todos os vínculos de uma obrigação (por correspondência e relações),
     * preservando as correspondências, e desfaz a associação do lançamento da obrigação
     * quando este estiver integrado.
     *
     * Exige que as correspondências vinculadas estejam em andamento; do contrário lança
     * uma BusinessException relacionando-as, para que sejam reabertas previamente.
     */
    @Override
    @Transactional
    public Integer desvinculaObrigacao(Integer idEmpresa, Integer idObrigacao, Integer idUsuario)
            throws BusinessException {

        if (idEmpresa==null || idObrigacao==null) {
            throw new BusinessException("Identificador da empresa ou da obrigação não informado.");
        }

        List<VinculoObrigacaoVO> vinculos = correspondenciaObrigacaoDAO.findVinculosByObrigacao(idEmpresa, idObrigacao);

        // This check runs before anything is removed, so a single linked correspondence that needs
        // reopening leaves every link in place.
        String encerradas = correspondenciasAReabrir(vinculos);
        if (encerradas!=null) {
            throw new BusinessException("O desvínculo da obrigação só pode ser feito em "
                    + "correspondências em andamento. Reabra as correspondências para prosseguir: "
                    + encerradas + ".");
        }

        int removidos = 0;
        if (vinculos!=null) {
            for (VinculoObrigacaoVO vinculo : vinculos) {
                CorrespondenciaObrigacaoPK correspObriga = new CorrespondenciaObrigacaoPK();
                correspObriga.setIdEmpresa(idEmpresa);
                correspObriga.setIdCorrespondencia(vinculo.getIdCorrespondencia());
                correspObriga.setIdObrigacao(idObrigacao);
                correspObriga.setSeqObrigacao(vinculo.getSeqObrigacao());
                correspondenciaObrigacaoDAO.delete(correspondenciaObrigacaoDAO.getReferenceById(correspObriga));

                ObrigacaoLancamento lcto = obrigacaoService.getLancamentoById(idEmpresa,
                        idObrigacao, vinculo.getSeqObrigacao());
                // The launch is only detached when it still points at this correspondence and is
                // in an integrated state. A launch now tied to another correspondence keeps that
                // association.
                if (lcto!=null
                        && vinculo.getIdCorrespondencia().equals(lcto.getIdCorrespondencia())
                        && isLancamentoIntegrado(lcto.getStatus())) {
                    obrigacaoService.deleteCorrespondencia(idEmpresa, idObrigacao, vinculo.getSeqObrigacao(), idUsuario);
                }

                criarHistorico(idEmpresa, vinculo.getIdCorrespondencia(),
                        "Vínculo removido na exclusão da obrigação contratual", null, idUsuario);
                removidos++;
            }
        }

        // também remove as relações de correspondência (aba Vínculos), quando houver
        List<CorrespondenciaRelacao> relacoes = correspondenciaRelacaoDAO.findByObrigacao(idEmpresa, idObrigacao);
        if (relacoes!=null) {
            for (CorrespondenciaRelacao relacao : relacoes) {
                correspondenciaRelacaoDAO.delete(relacao);
                criarHistorico(idEmpresa, relacao.getId().getIdCorrespondencia(),
                        "Vínculo (aba Vínculos) removido na exclusão da obrigação contratual", null, idUsuario);
                removidos++;
            }
        }

        return removidos;
    }

    /**
     * Texto com os identificadores das correspondências que devem ser reabertas
     * antes do desvínculo/exclusão da obrigação, ou {@code null} quando não há nenhuma.
     */
    static String correspondenciasAReabrir(List<VinculoObrigacaoVO> vinculos) {
        if (vinculos==null) {
            return null;
        }
        // A correspondence linked through several sequences appears once per sequence, so the
        // identifiers are made distinct. For example, [A, A, B] gives "A, B".
        List<String> identificacoes = vinculos.stream()
                .filter(VinculoObrigacaoVO::isExigeReabrir)
                .map(VinculoObrigacaoVO::getIdentificacao)
                .distinct()
                .toList();
        return identificacoes.isEmpty() ? null : String.join(", ", identificacoes);
    }

    /**
     * Lançamento integrado a uma correspondência (integrado/encerrado/protocolado), ou seja,
     * cujo vínculo deva ser revertido junto com a remoção do vínculo por correspondência.
     */
    static boolean isLancamentoIntegrado(Integer status) {
        return TipoStatusLancamentoObrigacao.INTEGRADO.getCode().equals(status)
                || TipoStatusLancamentoObrigacao.ENCERRADO.getCode().equals(status)
                || TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode().equals(status);
    }

    /**
     * Exclui definitivamente uma obrigação, junto com seus vínculos.
     */
    @Override
    @Transactional
    public Integer excluiObrigacaoComVinculos(Integer idEmpresa, Integer idObrigacao, Integer idUsuario)
            throws BusinessException {
        // Links are removed before the obligation itself, and both steps run in this method's
        // transaction.
        Integer removidos = desvinculaObrigacao(idEmpresa, idObrigacao, idUsuario);
        obrigacaoService.delete(idEmpresa, idObrigacao);
        return removidos;
    }

    @Override
    @Transactional
    public Integer confirmaLeitura(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
        if (idEmpresa==null)
            throw new BusinessException("Empresa não informada.");
        if (idCorrespondencia==null)
            throw new BusinessException("Correspondência não informada.");
        if (sequencia==null)
            throw new BusinessException("Sequência não informada.");
        // Returns whatever count the DAO reports.
        return correspondenciaDAO.confirmaLeitura(idEmpresa, idCorrespondencia, sequencia);
    }
}
