package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoArquivo;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;
import br.com.galmetec.gesconsys.business.beans.importacao.AnexoCargaFaixaDominioVO;
import br.com.galmetec.gesconsys.business.beans.importacao.LinhaAnexoImportacaoVO;
import br.com.galmetec.gesconsys.business.beans.importacao.RevisaoFaixaDominioVO;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaTypeFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.MimeType;
import org.springframework.web.util.HtmlUtils;

/**
 * Importação em duas pontas dos anexos da Faixa Dominial por demanda.
 * <p>Ponta 1 ({@link #gerarRascunho}): devolve uma cópia da planilha enviada
 * com a aba {@code Anexos} escrita: uma linha por arquivo do ZIP com processo
 * e revisão preenchidos a partir do nome da pasta (ou do que já constava na
 * aba quando o usuário corrige uma execução anterior) e listas de Documento
 * montadas sobre os {@code TipoArquivo} do tipo de cada revisão.</p>
 * <p>Ponta 2 ({@link #importarAnexos}): cada linha da aba {@code Anexos}
 * é amarrada a uma única revisão na base, o Documento é resolvido entre os
 * {@code TipoArquivo} do tipo da revisão e cada anexo grava como um item de
 * histórico novo. Ao fim avisa, por revisão, os documentos obrigatórios do
 * tipo sem anexo.</p>
 */
@Component
public class ImportacaoAnexosFaixaDominioHelper extends BaseImportHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ImportacaoAnexosFaixaDominioHelper.class);

    @Autowired
    private DemandaService demandaService;
    @Autowired
    private ImportacaoFaixaDominioHelper importacaoFaixaDominioHelper;

    // ---------------------------------------------------------------------------------------------
    // Ponta 1 — rascunho
    // ---------------------------------------------------------------------------------------------

    /**
     * Devolve a planilha original com a aba {@code Anexos} acrescentada: uma
     * linha por arquivo do ZIP, prontas para o usuário conferir, escolher o
     * Documento e re-enviar. Recusa ZIP vazio; arquivos cuja pasta não segue
     * o padrão entram na lista sem processo/revisão pré-preenchidos, com aviso.
     *
     * @param idEmpresa id da empresa dona do processo.
     * @param planilha stream da planilha enviada pelo usuário (a mesma que
     *        foi gerada, mais a aba {@code Anexos} se for uma correção).
     * @param zip ZIP dos anexos já aberto pela rota.
     * @return bytes da planilha com a aba {@code Anexos}.
     * @throws IOException falha lendo a planilha enviada.
     */
    public byte[] gerarRascunho(Integer idEmpresa, InputStream planilha, ZipAnexos zip) throws IOException {
        // An empty ZIP is refused before the workbook is opened.
        if (zip.arquivos().isEmpty()) {
            throw new BusinessException("O ZIP enviado não tem arquivos.");
        }
        var wb = abrirPlanilha(planilha);
        try {
            // tipos das revisões presentes na aba de demandas
            var tiposPlanilha = importacaoFaixaDominioHelper.tiposPorRevisao(idEmpresa, wb);
            var leitor = new FaixaDominioAnexosPlanilha();
            var abaExistente = abaAnexos(wb);
            // An existing Anexos sheet is reused only when it is not the first sheet, because the
            // first sheet holds the demands. Otherwise nothing is carried over.
            var preenchidos = abaExistente != null && wb.getSheetIndex(abaExistente) > 0
                    ? leitor.lerPreenchidos(abaExistente)
                    : java.util.Map.<String, FaixaDominioAnexosPlanilha.LinhaManifesto>of();

            var tiposNaBase = new HashMap<String, Integer>();
            var idsTipo = new LinkedHashSet<Integer>();
            var linhas = new ArrayList<FaixaDominioAnexosPlanilha.LinhaRascunho>();
            for (var caminho : zip.arquivos()) {
                FaixaDominioAnexosPlanilha.LinhaManifesto anterior = preenchidos.get(caminho);
                var pasta = FaixaDominioAnexosPlanilha.chaveDeCaminho(caminho);
                // Each field is chosen on its own: a value typed in the earlier Anexos sheet wins
                // over the folder name. So process can come from the sheet while revision comes
                // from the folder.
                String processo = anterior != null && anterior.processo() != null
                        ? anterior.processo()
                        : (pasta != null ? pasta.processo() : null);
                Integer revisao = anterior != null && anterior.revisao() != null
                        ? anterior.revisao()
                        : (pasta != null ? pasta.revisao() : null);

                Integer idTipo = null;
                String aviso = null;
                if (processo != null && revisao != null) {
                    var chave = FaixaDominioAnexosPlanilha.chave(processo, revisao);
                    idTipo = tiposPlanilha.get(chave);
                    // HashMap.computeIfAbsent does not store a null result, so a key found neither
                    // in the sheet nor in the base is queried again for each of its files.
                    if (idTipo == null) {
                        //memoiza por chave a consulta à base: uma pasta pode trazer vários anexos
                        idTipo = tiposNaBase.computeIfAbsent(
                                chave,
                                k -> tipoNaBase(idEmpresa, processo, revisao));
                    }
                    // The row is still written with no type. The user can fix process/REV and send
                    // the sheet back.
                    if (idTipo == null) {
                        aviso = "Processo/REV não está na aba de demandas "
                                + "nem na base: a lista mostra só as opções gerais.";
                    }
                } else {
                    aviso = "A pasta não segue o padrão <processo>-REVnn: preencha Processo e REV.";
                }
                if (idTipo != null) {
                    idsTipo.add(idTipo);
                }
                // Documento, description and date carry over only from an earlier sheet row with
                // this exact path.
                linhas.add(new FaixaDominioAnexosPlanilha.LinhaRascunho(
                        caminho,
                        processo,
                        revisao,
                        idTipo,
                        anterior != null ? anterior.documento() : null,
                        anterior != null ? anterior.descricao() : null,
                        anterior != null ? anterior.data() : null,
                        aviso));
            }

            var listas = new ArrayList<FaixaDominioAnexosPlanilha.ListaDocumentos>();
            // One Documento list per distinct type, in the order the types first appear among the
            // ZIP files.
            for (var idTipo : idsTipo) {
                var tipo = demandaService.getTipoById(idTipo);
                listas.add(new FaixaDominioAnexosPlanilha.ListaDocumentos(
                        idTipo,
                        tituloLista(tipo),
                        FaixaDominioAnexosPlanilha.opcoes(tipo != null ? tipo.getArquivos() : null)));
            }
            FaixaDominioAnexosPlanilha.escreverAbaAnexos(wb, linhas, listas);
            var saida = new ByteArrayOutputStream();
            wb.write(saida);
            return saida.toByteArray();
        } finally {
            // The workbook is closed even when reading or writing fails. Exceptions still reach
            // the caller.
            wb.close();
        }
    }

    /** Tipo único com a revisão na base; ambiguidade e ausência não inferem nada. */
    private Integer tipoNaBase(Integer idEmpresa, String processo, Integer revisao) {
        var revisoes = demandaService.findRevisoesFaixaDominio(idEmpresa, processo, revisao);
        // Exactly one revision gives its type. Zero or two or more give null, and the row falls
        // back to the general options.
        return revisoes.size() == 1 ? revisoes.get(0).getIdTipo() : null;
    }

    /** Título legível da lista do tipo: objetivo do tipo e descrição do tipo. */
    private String tituloLista(DemandaTipo tipo) {
        if (tipo == null) {
            return "";
        }
        String objetivo = null;
        // Any RuntimeException while reading the objective only drops it from the title. The draft
        // is still produced.
        try {
            if (tipo.getObjetivo() != null) {
                objetivo = tipo.getObjetivo().getDescricao();
            }
        } catch (RuntimeException lazyExc) {
            //objetivo indisponível: segue só com a descrição do tipo
            LOG.debug("Objetivo do tipo {} indisponível: {}", tipo.getId(), lazyExc.getMessage());
        }
        // An objective "A" with type "B" gives "A / B". With no objective the title is just "B",
        // and with no type it is "".
        return objetivo == null ? tipo.getDescricao() : objetivo + " / " + tipo.getDescricao();
    }

    // ---------------------------------------------------------------------------------------------
    // Ponta 2 — importação dos anexos
    // ---------------------------------------------------------------------------------------------

    /**
     * Grava os anexos amarrados pela aba {@code Anexos}: cada linha vira um
     * item de histórico novo com o arquivo do ZIP. Cada linha é tratada à
     * parte: uma linha ruim não impede as boas.
     *
     * @param idEmpresa id da empresa dona do processo.
     * @param idUsuario usuário informado na carga.
     * @param planilha planilha com a aba {@code Anexos} preenchida.
     * @param nomeArquivo planilha de origem (gravado no resultado).
     * @param zip ZIP dos anexos já aberto pela rota.
     * @return resultado por linha, com erros/avisos agregados.
     */
    public ProcessoImportacao<LinhaAnexoImportacaoVO> importarAnexos(
            Integer idEmpresa, Integer idUsuario, InputStream planilha, String nomeArquivo, ZipAnexos zip) {
        var processo = new ProcessoImportacao<LinhaAnexoImportacaoVO>();
        processo.setHorarioInicio(LocalDateTime.now());
        processo.setNomeArquivo(nomeArquivo);
        processo.setLinhasProcessadas(0);
        processo.setLinhasImportadas(0);
        processo.setItens(new ArrayList<>());

        // The workbook starts as null so finally closes only a workbook that was opened. A
        // BusinessException from abrirPlanilha is not caught and leaves this method, but the end
        // time is still set.
        Workbook wb = null;
        try {
            wb = abrirPlanilha(planilha);
            var aba = abaAnexos(wb);
            if (aba == null) {
                processo.addErrorMsg("A planilha não tem a aba '%s'. Gere o rascunho (POST .../FXD/rascunho-anexos), escolha o Documento de cada arquivo e envie de novo."
                        .formatted("Anexos"));
                return processo;
            }
            // Index 0 is the demands sheet. Reading it as the manifest would treat demand rows as
            // attachments.
            if (wb.getSheetIndex(aba) == 0) {
                processo.addErrorMsg("A aba '%s' não pode ser a primeira da planilha: a primeira é a das demandas."
                        .formatted("Anexos"));
                return processo;
            }
            var manifesto = new FaixaDominioAnexosPlanilha().lerManifesto(aba);
            if (!manifesto.isValido()) {
                manifesto.errosCabecalho().forEach(processo::addErrorMsg);
                return processo;
            }

            // This is checked only after the header, so header errors are reported first. No row
            // is processed without a user.
            if (idUsuario == null) {
                processo.addErrorMsg("Usuário da carga não informado.");
                return processo;
            }
            var ctx = new Contexto(idEmpresa, idUsuario, zip);
            for (var linha : manifesto.linhas()) {
                try {
                    processarLinha(ctx, linha, processo);
                } catch (RuntimeException linhaExc) {
                    //falha inesperada na linha: registra no item, limpa o contexto de persistência e segue
                    LOG.error("Falha não tratada na linha " + linha.numero() + " da aba "
                            + "Anexos", linhaExc);
                    // processarLinha adds its item as its first step, so the last item normally
                    // belongs to this row and is reused. A new item is added and counted only when
                    // the failure came before that step, so each row has exactly one item.
                    var item = processo.getItens().isEmpty()
                            ? null
                            : processo.getItens().get(processo.getItens().size() - 1);
                    if (item == null
                            || !(java.lang.Integer.valueOf(linha.numero())).equals(item.getLinha())) {
                        item = novoItem(linha);
                        processo.getItens().add(item);
                        processo.setLinhasProcessadas(processo.getLinhasProcessadas() + 1);
                    }
                    item.setSituacao("ERRO");
                    item.addMensagem("Falha não tratada: " + linhaExc.getMessage());
                    demandaService.limparContextoPersistencia();
                }
            }
            // Only files claimed by a row that passed validation and was found in the ZIP count as
            // listed. Rows rejected earlier leave their file reported here as well. The check
            // matches only when localizar returns the path in the same form as arquivos().
            for (var caminho : zip.arquivos()) {
                if (!ctx.linhaDoArquivo.containsKey(caminho)) {
                    processo.addInfoMsg("Arquivo '%s' do ZIP não está na aba '%s' e não foi importado."
                            .formatted(caminho, "Anexos"));
                }
            }
            reportarObrigatoriosAusentes(ctx, processo);
            return processo;
        } catch (java.io.IOException ioExc) {
            LOG.error("IOExc:", ioExc);
            processo.addErrorMsg("Não foi possível ler a planilha enviada: " + ioExc.getMessage());
            return processo;
        } finally {
            processo.setHorarioTermino(LocalDateTime.now());
            if (wb != null) {
                try {
                    wb.close();
                } catch (java.io.IOException closeExc) {
                    LOG.warn("Falha ao fechar a planilha: {}", closeExc.getMessage());
                }
            }
        }
    }

    private void processarLinha(Contexto ctx, FaixaDominioAnexosPlanilha.LinhaManifesto linha,
                                ProcessoImportacao<LinhaAnexoImportacaoVO> processo) {
        var item = novoItem(linha);
        processo.getItens().add(item);
        processo.setLinhasProcessadas(processo.getLinhasProcessadas() + 1);

        if (!linha.isValida()) {
            item.setSituacao("ERRO");
            item.addMensagens(linha.erros());
            return;
        }
        var caminho = ctx.zip.localizar(linha.arquivo());
        if (caminho == null) {
            item.setSituacao("ERRO");
            item.addMensagem("Arquivo '%s' não está no ZIP enviado.".formatted(linha.arquivo()));
            return;
        }
        // The first row that names a ZIP file claims it, even if that row later fails on its
        // revision or Documento. Any later row with the same file is then always rejected as a
        // repeat, and the file no longer shows up as missing from the sheet.
        var linhaAnterior = ctx.linhaDoArquivo.putIfAbsent(caminho, linha.numero());
        if (linhaAnterior != null) {
            item.setSituacao("ERRO");
            item.addMensagem("Arquivo repetido na aba: já aparece na linha %d.".formatted(linhaAnterior));
            return;
        }

        // The result is cached per process/revision key, errors included, so a missing or
        // duplicated revision is looked up once and every row for it gets the same message.
        var resultado = ctx.revisoes.computeIfAbsent(
                FaixaDominioAnexosPlanilha.chave(linha.processo(), linha.revisao()),
                k -> resolverRevisao(ctx.idEmpresa, linha.processo(), linha.revisao()));
        if (resultado.erro() != null) {
            item.setSituacao("ERRO");
            item.addMensagem(resultado.erro());
            return;
        }
        RevisaoFaixaDominioVO revisao = resultado.revisao();
        item.setIdDemanda(revisao.getIdDemanda());

        //Documento: resolvido entre os tipos de arquivo do tipo da revisão
        var documentos = ctx.documentosDoTipo(revisao.getIdTipo(), demandaService);
        var nomeArquivo = FaixaDominioAnexosPlanilha.nomeDoArquivo(caminho);
        var resolucao = FaixaDominioAnexosPlanilha.resolverDocumento(linha.documento(), nomeArquivo, documentos);
        item.addMensagens(resolucao.avisos());
        if (!resolucao.isResolvido()) {
            item.setSituacao("ERRO");
            item.addMensagem(resolucao.erro());
            return;
        }
        // Only version 0 revisions feed the mandatory-document report. The revision is recorded
        // before the resend check, so a row that is later ignored or fails still puts its revision
        // in the report. The first row's Documento list is kept.
        if (java.lang.Integer.valueOf(0).equals(revisao.getVersao())) {
            ctx.revisoesTocadas.putIfAbsent(
                    FaixaDominioAnexosPlanilha.chave(linha.processo(), linha.revisao()),
                    new RevisaoTocada(linha.processo(), revisao, documentos));
        }

        //idempotência: mesmo nome armazenado + mesmo tamanho já na revisão = reenvio
        var tamanho = ctx.zip.tamanho(caminho);
        if (demandaService.existeAnexoNaRevisao(
                ctx.idEmpresa, revisao.getIdDemanda(), revisao.getVersao(),
                GedService.nomeArquivoArmazenado(nomeArquivo), tamanho)) {
            item.setSituacao("IGNORADA");
            item.addMensagem("Arquivo '%s' já está anexado na revisão %d; linha ignorada."
                    .formatted(nomeArquivo, revisao.getVersao()));
            return;
        }

        //instante do histórico: data da planilha; senão a data do .eml; senão a abertura da revisão
        var dados = new AnexoCargaFaixaDominioVO();
        dados.setIdEmpresa(ctx.idEmpresa);
        dados.setIdDemanda(revisao.getIdDemanda());
        dados.setVersao(revisao.getVersao());
        dados.setIdTipoDemanda(revisao.getIdTipo());
        dados.setIdAreaEmpresa(revisao.getIdAreaEmpresa());
        // A Documento resolved without a specific file type is stored with no sequence.
        dados.setSeqTipoArquivo(resolucao.tipoArquivo() != null
                ? resolucao.tipoArquivo().getId().getSequencia()
                : null);
        // RESPOSTA documents are recorded as coming from the concessionaire. Every other kind is
        // recorded as coming from the demand.
        dados.setOrigem(FaixaDominioAnexosPlanilha.TipoDocumento.RESPOSTA.equals(resolucao.tipo())
                ? TipoOrigemHistorico.CONCESSIONARIA.getCode()
                : TipoOrigemHistorico.DEMANDA.getCode());
        dados.setDatHorHistorico(dataDoHistorico(ctx.zip, caminho, linha, revisao));
        dados.setNomeArquivo(nomeArquivo);
        // The content type is guessed from the file extension. An unknown extension falls back to
        // application/octet-stream.
        dados.setContentType(MediaTypeFactory.getMediaType(nomeArquivo)
                .map(MimeType::toString)
                .orElse("application/octet-stream"));
        dados.setTamanho(tamanho);
        dados.setIdUsuario(ctx.idUsuario);
        //descrição da planilha, escapada em HTML; sem ela, a abertura padronizada
        if (linha.descricao() != null) {
            var texto = HtmlUtils.htmlEscape(linha.descricao(), "UTF-8");
            dados.setDescricao(texto);
            dados.setDescricaoHtml("<p>" + texto + "</p>");
        } else {
            dados.setDescricao(DescricaoAnexoAbertura.texto(resolucao.rotulo(), nomeArquivo));
            dados.setDescricaoHtml(DescricaoAnexoAbertura.html(resolucao.rotulo(), nomeArquivo));
        }

        // The file is opened again here. For a .eml, dataDoHistorico has already opened and closed
        // it once.
        try (var conteudo = ctx.zip.abrirArquivo(caminho)) {
            DemandaHistorico historico = demandaService.importarAnexoFaixaDominio(dados, conteudo);
            item.setSituacao("IMPORTADA");
            item.setSequenciaHistorico(historico.getId().getSequencia());
            processo.setLinhasImportadas(processo.getLinhasImportadas() + 1);
        } catch (BusinessException bizExc) {
            LOG.debug("Anexo da linha {} recusado: {}", linha.numero(), bizExc.getMessage());
            item.setSituacao("ERRO");
            item.addMensagem(bizExc.getMessage());
            //limpa o contexto de persistência antes do próximo item
            demandaService.limparContextoPersistencia();
        } catch (java.io.IOException | RuntimeException exc) {
            LOG.error("Falha gravando o anexo da linha " + linha.numero(), exc);
            item.setSituacao("ERRO");
            item.addMensagem("Falha gravando o anexo: " + exc.getMessage());
            demandaService.limparContextoPersistencia();
        }
    }

    /**
     * Única cadeia da revisão na base: nenhuma ou várias cadeias encontradas
     * viram erro da linha.
     */
    private ResultadoRevisao resolverRevisao(Integer idEmpresa, String processo, Integer revisao) {
        var revisoes = demandaService.findRevisoesFaixaDominio(idEmpresa, processo, revisao);
        if (revisoes.isEmpty()) {
            return new ResultadoRevisao(null,
                    "A revisão %d do processo '%s' não existe na base. Inclua a linha na aba de demandas ou importe-a antes."
                            .formatted(revisao, processo));
        }
        if (revisoes.size() > 1) {
            return new ResultadoRevisao(null,
                    "O processo '%s' tem %d cadeias de revisão na base com a revisão %d; anexo não importado. Resolva a duplicidade pela tela."
                            .formatted(processo, revisoes.size(), revisao));
        }
        return new ResultadoRevisao(revisoes.get(0), null);
    }

    /** Data da planilha vence; senão a data do e-mail (.eml); senão a abertura da revisão ou agora. */
    private java.time.LocalDateTime dataDoHistorico(ZipAnexos zip, String caminho,
            FaixaDominioAnexosPlanilha.LinhaManifesto linha, RevisaoFaixaDominioVO revisao) {
        if (linha.data() != null) {
            // A date with no time is recorded at midnight.
            return linha.data().atStartOfDay();
        }
        if ("eml".equals(FaixaDominioAnexosPlanilha.extensao(caminho))) {
            try (var conteudo = zip.abrirArquivo(caminho)) {
                var data = FaixaDominioAnexosPlanilha.dataDoEmail(conteudo);
                if (data != null) {
                    return data;
                }
            } catch (java.io.IOException ioExc) {
                LOG.debug("Data do e-mail '{}' ilegível: {}", caminho, ioExc.getMessage());
            }
        }
        // When there is no opening date for the revision, the time of import is used.
        return revisao.getDatHorSolicitacao() != null
                ? revisao.getDatHorSolicitacao()
                : java.time.LocalDateTime.now();
    }

    /** Avisa, por revisão tocada, os documentos obrigatórios do tipo sem anexo. */
    private void reportarObrigatoriosAusentes(Contexto ctx,
                                              ProcessoImportacao<LinhaAnexoImportacaoVO> processo) {
        for (var tocada : ctx.revisoesTocadas.values()) {
            RevisaoFaixaDominioVO revisao = tocada.revisao();
            // This is read from the base after every row has run, so it counts this run's imports
            // as well as earlier attachments.
            java.util.List<Integer> presentes = demandaService.findSeqTiposArquivoNaRevisao(
                    ctx.idEmpresa, revisao.getIdDemanda(), revisao.getVersao());
            var ausentes = FaixaDominioAnexosPlanilha.obrigatoriosAusentes(tocada.documentos(), presentes);
            if (!ausentes.isEmpty()) {
                processo.addInfoMsg("Processo '%s' revisão %d: documentos obrigatórios sem anexo: %s."
                        .formatted(tocada.processo(), revisao.getVersao(), String.join(", ", ausentes)));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Infra de leitura/resolução
    // ---------------------------------------------------------------------------------------------

    private record ResultadoRevisao(RevisaoFaixaDominioVO revisao, String erro) {
    }

    /** Revisão de versão 0 tocada por alguma linha: alimenta o aviso de obrigatórios ausentes. */
    private record RevisaoTocada(String processo,
                                 RevisaoFaixaDominioVO revisao,
                                 java.util.List<DemandaTipoArquivo> documentos) {
    }

    /**
     * This state lives for one importarAnexos call only. It is shared by every row of that call.
     */
    private static final class Contexto {
        final Integer idEmpresa;
        final Integer idUsuario;
        final ZipAnexos zip;
        final Map<String, Integer> linhaDoArquivo = new HashMap<>();
        final Map<String, ResultadoRevisao> revisoes = new HashMap<>();
        final Map<Integer, List<DemandaTipoArquivo>> documentos = new HashMap<>();
        final Map<String, RevisaoTocada> revisoesTocadas = new LinkedHashMap<>();

        Contexto(Integer idEmpresa, Integer idUsuario, ZipAnexos zip) {
            this.idEmpresa = idEmpresa;
            this.idUsuario = idUsuario;
            this.zip = zip;
        }

        List<DemandaTipoArquivo> documentosDoTipo(Integer idTipo, DemandaService demandaService) {
            if (idTipo == null) {
                return List.of();
            }
            // Cached per type for the whole run and copied into a new list. A null id or an
            // unknown type gives an empty list.
            return documentos.computeIfAbsent(idTipo, id -> {
                var tipo = demandaService.getTipoById(id);
                return tipo != null && tipo.getArquivos() != null ? new ArrayList<>(tipo.getArquivos()) : List.of();
            });
        }
    }

    /** Planilha ilegível vira {@link BusinessException} com mensagem de negócio. */
    private static Workbook abrirPlanilha(InputStream planilha) throws java.io.IOException {
        try {
            // Format errors become a BusinessException with a message for the user. Read errors
            // still come out as IOException.
            return createWorkbook(new BufferedInputStream(planilha));
        } catch (InvalidFormatException | IllegalArgumentException fmtExc) {
            throw new BusinessException(
                    "Arquivo enviado não é uma planilha válida (.xlsx): " + fmtExc.getMessage());
        }
    }

    /** Localiza a aba {@code Anexos} sem diferenciar caixa nem espaços nas pontas. */
    private static Sheet abaAnexos(Workbook wb) {
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            var nome = wb.getSheetName(i);
            // A sheet named " ANEXOS " also matches. The first match in sheet order wins.
            if (nome != null && nome.trim().toLowerCase(Locale.ROOT)
                    .equals("Anexos".toLowerCase(Locale.ROOT))) {
                return wb.getSheetAt(i);
            }
        }
        return null;
    }

    private static LinhaAnexoImportacaoVO novoItem(FaixaDominioAnexosPlanilha.LinhaManifesto linha) {
        var item = new LinhaAnexoImportacaoVO();
        item.setLinha(linha.numero());
        item.setProcesso(linha.processo());
        item.setRevisao(linha.revisao());
        item.setArquivo(linha.arquivo());
        item.setDocumento(linha.documento());
        return item;
    }
}
