/*
 * Builds an Excel workbook in memory from a list of approver assignments on correspondence and
 * returns it as bytes. executeXLS creates the cell styles first and then three sheets in order:
 * one row per assignment, indicators grouped by approver name, and indicators grouped by area
 * acronym. The styles are instance fields read by the sheet builders and the set* helpers, so
 * createStyles must run before any sheet is built. Indicador gathers counts and day sums per group
 * and derives averages and percentages, returning null when the denominator is zero so the cell
 * stays blank.
 */
package br.com.galmetec.gesconsys.reports.corresp;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.FluxoAprovacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RelatorioAprovadoresExcel {

    private Logger logger = LoggerFactory.getLogger(RelatorioAprovadoresExcel.class);

    /**
     * Cell styles belong to the workbook that created them; createStyles replaces all of these on
     * every call, so they are valid only while that call's workbook is being built.
     */
    private CellStyle styleHead;
    private CellStyle styleBase;
    private CellStyle styleBaseCenter;
    private CellStyle styleData;
    private CellStyle styleDataHora;
    private CellStyle styleNum;
    private CellStyle styleAtraso;
    private CellStyle stylePendente;

    /**
     * Synchronized because the style fields are shared on this instance: a second call would
     * replace the styles while the first is still building. A null list is treated as empty, which
     * still yields all three sheets with header rows only. Rows appear in the order of the input
     * list.
     */
    public synchronized byte[] executeXLS(List<CorrespondenciaResponsavel> aprovadores, LocalDate dataInicial, LocalDate dataFinal) {
        logger.debug("Gerando Relatório de Aprovadores ({} linhas)", aprovadores != null ? aprovadores.size() : 0);
        if (aprovadores == null) aprovadores = new ArrayList<>();

        // The streaming workbook keeps at most 100 rows per sheet in memory and flushes older rows
        // out, so every row is created once, in ascending order, and never revisited.
        Workbook wb = new SXSSFWorkbook(100);
        createStyles(wb);

        buildAbaDetalhe(wb, aprovadores, dataInicial, dataFinal);
        buildAbaPorAprovador(wb, aprovadores);
        buildAbaPorArea(wb, aprovadores);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Writing must finish before close, since the streaming workbook's rows are only
            // assembled into the output during write.
            wb.write(baos);
            baos.flush();
            wb.close();
        } catch (IOException ioExc) {
            logger.error("IOExc gerando Relatório de Aprovadores", ioExc);
            // Write failures are rethrown unchecked after logging, so callers receive no partial
            // byte array.
            throw new UncheckedIOException(ioExc);
        }
        return baos.toByteArray();
    }

    /**
     * Writes one row per assignment. The gap column compares each row only with the row
     * immediately before it, so gaps appear only where assignments of the same correspondence are
     * adjacent in the input list.
     */
    private void buildAbaDetalhe(Workbook wb, List<CorrespondenciaResponsavel> aprovadores,
            LocalDate dataInicial, LocalDate dataFinal) {
        Sheet sheet = wb.createSheet("Detalhe");
        sheet.setDisplayGridlines(false);

        String[] headers = new String[] {"ID", "Concess.", "Área", "Tipo", "Assunto", "Documento/Minuta",
                "Fluxo", "Etapa", "Aprovador", "Status", "Inserido em", "Prazo (dias)", "Data prevista",
                "Decisão em", "Decidido por", "Tempo decisão (dias)", "Aderência ao prazo", "Dias em aberto",
                "Gap etapa anterior (dias)", "Justificativa"};

        Row header = sheet.createRow(0);
        for (int i = 0; i < headers.length; i++) {
            Cell c = header.createCell(i);
            c.setCellStyle(styleHead);
            c.setCellValue(headers[i]);
        }

        // Today is read once so every row measures open days and deadlines against the same date.
        LocalDate hoje = LocalDate.now();
        int idx = 0;
        // Carried from row to row: the correspondence of the previous rows and the latest decision
        // time seen for it.
        Integer correspAnterior = null;
        LocalDateTime decisaoEtapaAnterior = null;

        for (CorrespondenciaResponsavel resp : aprovadores) {
            Correspondencia crp = resp.getCorrespondencia();
            idx++;
            Row row = sheet.createRow(idx);

            // A null status becomes 0; statusDesc labels any code other than APROVADO or REPROVADO
            // as "Pendente".
            int s = resp.getStatus() != null ? resp.getStatus() : 0;

            // The column index advances after each cell, so the cell order here must match the
            // headers array and the widths array; adding a column means changing all three.
            int col = 0;
            setStr(row, col++, idLabel(resp), styleBaseCenter);
            setStr(row, col++, crp != null && crp.getEmpresa() != null ? crp.getEmpresa().getSigla() : null, styleBaseCenter);
            setStr(row, col++, crp != null && crp.getArea() != null ? crp.getArea().getSigla() : null, styleBaseCenter);
            setStr(row, col++, tipoDesc(crp), styleBase);
            setStr(row, col++, crp != null ? crp.getAssunto() : null, styleBase);
            setStr(row, col++, documentoLabel(crp), styleBaseCenter);
            setStr(row, col++, fluxoDesc(crp), styleBaseCenter);
            setInt(row, col++, resp.getOrdem(), styleBaseCenter);
            setStr(row, col++, resp.getResponsavel() != null ? resp.getResponsavel().getNome() : null, styleBase);
            // Rejected assignments use the late fill and pending ones use the pending fill, so
            // status stands out visually.
            setStr(row, col++, statusDesc(s),
                    s == TipoStatusResponsavel.REPROVADO.getCode() ? styleAtraso
                            : s == TipoStatusResponsavel.PENDENTE.getCode() ? stylePendente : styleBaseCenter);
            setDataHora(row, col++, resp.getDatHorCadastro());
            setInt(row, col++, resp.getPrazo(), styleBaseCenter);
            setData(row, col++, resp.getDatPrevisaoResposta());
            LocalDateTime decisao = dataDecisao(resp);
            setDataHora(row, col++, decisao);
            setStr(row, col++, decididoPorLabel(resp), styleBaseCenter);

            // Counts calendar days between the two dates with the time of day dropped: registered
            // late one evening and decided early the next morning gives 1, and both on the same
            // day gives 0.
            Long tempoDecisao = null;
            if (resp.getDatHorCadastro() != null && decisao != null) {
                tempoDecisao = ChronoUnit.DAYS.between(resp.getDatHorCadastro().toLocalDate(), decisao.toLocalDate());
            }
            setLong(row, col++, tempoDecisao, styleBaseCenter);
            // The text and the highlight agree: isAtrasado is true exactly when aderenciaPrazo
            // reports a positive number of days past the due date.
            setStr(row, col++, aderenciaPrazo(resp, decisao, hoje), isAtrasado(resp, decisao, hoje) ? styleAtraso : styleBaseCenter);
            Long diasAberto = null;
            // Days open is filled only for pending assignments and counts from the registration
            // date to today.
            if (s == TipoStatusResponsavel.PENDENTE.getCode() && resp.getDatHorCadastro() != null) {
                diasAberto = ChronoUnit.DAYS.between(resp.getDatHorCadastro().toLocalDate(), hoje);
            }
            // This column is always styled with the pending fill, even when the cell is left
            // empty.
            setLong(row, col++, diasAberto, stylePendente);
            Long gap = null;
            Integer idCorr = crp != null ? crp.getId().getIdCorrespondencia() : null;
            // A gap needs the same correspondence as the previous rows and decisions on both
            // sides. Example: the previous stage was decided on day 5 and this stage on day 8,
            // giving a gap of 3.
            if (idCorr != null && idCorr.equals(correspAnterior) && decisaoEtapaAnterior != null && decisao != null) {
                gap = ChronoUnit.DAYS.between(decisaoEtapaAnterior.toLocalDate(), decisao.toLocalDate());
            }
            setLong(row, col++, gap, styleBaseCenter);
            setStr(row, col++, justificativa(resp), styleBase);

            // The reset must come after the gap is computed. When the correspondence changes, the
            // previous decision is cleared so the gap never spans two correspondences. A row
            // without a correspondence leaves the carried state unchanged.
            if (idCorr != null && !idCorr.equals(correspAnterior)) {
                correspAnterior = idCorr;
                decisaoEtapaAnterior = null;
            }
            // A row with no decision keeps the earlier decision, so the next decided stage
            // measures its gap from the last stage that was decided.
            if (decisao != null) {
                decisaoEtapaAnterior = decisao;
            }
        }

        // Widths are in 1/256 of a character, with one entry per header, 20 in all.
        int[] widths = new int[] {4500, 3000, 4000, 6000, 16000, 6500, 5000, 3000, 8000, 4500, 5500, 3500,
                4500, 5500, 5500, 4500, 6000, 4000, 5500, 16000};
        for (int i = 0; i < widths.length; i++) {
            sheet.setColumnWidth(i, widths[i]);
        }
        // Freezes the header row so it stays visible while scrolling.
        sheet.createFreezePane(0, 1);
    }

    /**
     * Groups by the approver's display name, so assignments whose approvers share a name fall into
     * one row. Assignments without an approver are grouped under "(sem aprovador)". Lead time is
     * never accumulated here, so that column is left blank on this sheet.
     */
    private void buildAbaPorAprovador(Workbook wb, List<CorrespondenciaResponsavel> aprovadores) {
        Sheet sheet = wb.createSheet("Indicadores por Aprovador");
        sheet.setDisplayGridlines(false);

        // LinkedHashMap keeps the groups in the order their first assignment appears in the input.
        Map<String, Indicador> mapa = new LinkedHashMap<>();
        LocalDate hoje = LocalDate.now();
        for (CorrespondenciaResponsavel resp : aprovadores) {
            String nome = resp.getResponsavel() != null ? resp.getResponsavel().getNome() : "(sem aprovador)";
            Indicador ind = mapa.computeIfAbsent(nome, k -> new Indicador(k));
            ind.acumula(resp, hoje);
        }
        escreveIndicadores(sheet, "Aprovador", new ArrayList<>(mapa.values()));
    }

    /**
     * Besides the per-assignment counts, computes a lead time per correspondence: from its
     * earliest start to its latest decision among its assignments. Each correspondence adds that
     * value once to the average of its area.
     */
    private void buildAbaPorArea(Workbook wb, List<CorrespondenciaResponsavel> aprovadores) {
        Sheet sheet = wb.createSheet("Indicadores por Área");
        sheet.setDisplayGridlines(false);

        Map<String, Indicador> mapa = new LinkedHashMap<>();
        LocalDate hoje = LocalDate.now();
        Map<Integer, LocalDateTime[]> minMaxPorCorresp = new LinkedHashMap<>();
        Map<Integer, String> areaPorCorresp = new LinkedHashMap<>();

        for (CorrespondenciaResponsavel resp : aprovadores) {
            Correspondencia crp = resp.getCorrespondencia();
            String area = crp != null && crp.getArea() != null ? crp.getArea().getSigla() : "(sem área)";
            Indicador ind = mapa.computeIfAbsent(area, k -> new Indicador(k));
            ind.acumula(resp, hoje);

            if (crp != null) {
                Integer idCorr = crp.getId().getIdCorrespondencia();
                // If rows for one correspondence carry different areas, the last row seen decides
                // which area receives its lead time.
                areaPorCorresp.put(idCorr, area);
                // The start is the draft time when present, otherwise the registration time.
                // Example: draft on day 2 and decisions on days 5 and 9 give a lead time of 7.
                LocalDateTime inicio = crp.getDatHorMinuta() != null ? crp.getDatHorMinuta() : crp.getDatHorCadastro();
                LocalDateTime decisao = dataDecisao(resp);
                LocalDateTime[] mm = minMaxPorCorresp.computeIfAbsent(idCorr, k -> new LocalDateTime[2]);
                if (inicio != null && (mm[0] == null || inicio.isBefore(mm[0]))) mm[0] = inicio;
                if (decisao != null && (mm[1] == null || decisao.isAfter(mm[1]))) mm[1] = decisao;
            }
        }
        for (Map.Entry<Integer, LocalDateTime[]> e : minMaxPorCorresp.entrySet()) {
            LocalDateTime[] mm = e.getValue();
            // A correspondence with no start or no decision contributes nothing to the lead-time
            // average.
            if (mm[0] != null && mm[1] != null) {
                long leadDias = ChronoUnit.DAYS.between(mm[0].toLocalDate(), mm[1].toLocalDate());
                String area = areaPorCorresp.get(e.getKey());
                Indicador ind = mapa.get(area);
                if (ind != null) ind.acumulaLeadTime(leadDias);
            }
        }
        escreveIndicadores(sheet, "Área", new ArrayList<>(mapa.values()));
    }

    /**
     * Shared by both indicator sheets; only the label of the first column differs. Null indicator
     * values leave their cells empty but still styled.
     */
    private void escreveIndicadores(Sheet sheet, String rotuloChave, List<Indicador> indicadores) {
        String[] headers = new String[] {rotuloChave, "Atribuições", "Aprovadas", "Reprovadas",
                "Pendentes", "Pendentes vencidos", "Tempo médio decisão (dias)", "% no prazo",
                "Atraso médio (dias)", "Taxa de reprovação (%)", "Lead time médio (dias)"};
        Row header = sheet.createRow(0);
        for (int i = 0; i < headers.length; i++) {
            Cell c = header.createCell(i);
            c.setCellStyle(styleHead);
            c.setCellValue(headers[i]);
        }

        int idx = 0;
        for (Indicador ind : indicadores) {
            idx++;
            Row row = sheet.createRow(idx);
            int col = 0;
            setStr(row, col++, ind.chave, styleBase);
            setInt(row, col++, ind.total, styleBaseCenter);
            setInt(row, col++, ind.aprovadas, styleBaseCenter);
            setInt(row, col++, ind.reprovadas, styleBaseCenter);
            setInt(row, col++, ind.pendentes, styleBaseCenter);
            // Highlights the count only when at least one pending assignment is past its due date.
            setInt(row, col++, ind.pendentesVencidos, ind.pendentesVencidos > 0 ? styleAtraso : styleBaseCenter);
            setNum(row, col++, ind.tempoMedioDecisao());
            setNum(row, col++, ind.percentualNoPrazo());
            setNum(row, col++, ind.atrasoMedio());
            setNum(row, col++, ind.taxaReprovacao());
            setNum(row, col++, ind.leadTimeMedio());
        }

        int[] widths = new int[] {9000, 4000, 4000, 4000, 4000, 5000, 7000, 4500, 5500, 6000, 6000};
        for (int i = 0; i < widths.length; i++) {
            sheet.setColumnWidth(i, widths[i]);
        }
        sheet.createFreezePane(0, 1);
    }

    /**
     * An inner class rather than a static one, so acumula can call the outer dataDecisao.
     */
    private class Indicador {
        String chave;
        int total;
        int aprovadas;
        int reprovadas;
        int pendentes;
        int pendentesVencidos;
        /**
         * Each sum is paired with its own count, because averages are taken over different
         * subsets: decided rows, decided rows with a due date, late rows and correspondences.
         */
        long somaTempoDecisao;
        int countTempoDecisao;
        int countConcluidasComPrazo;
        int countNoPrazo;
        long somaAtraso;
        int countAtrasadas;
        long somaLeadTime;
        int countLeadTime;

        Indicador(String chave) {
            this.chave = chave;
        }

        /**
         * Every call adds to total. Status only drives the approved, rejected and pending
         * counters; the timing sums use the decision time regardless of status.
         */
        void acumula(CorrespondenciaResponsavel resp, LocalDate hoje) {
            total++;
            int s = resp.getStatus() != null ? resp.getStatus() : 0;
            LocalDateTime decisao = dataDecisao(resp);

            if (s == TipoStatusResponsavel.APROVADO.getCode()) {
                aprovadas++;
            } else if (s == TipoStatusResponsavel.REPROVADO.getCode()) {
                reprovadas++;
            } else {
                pendentes++;
                // Overdue only when today is strictly after the due date, so a pending assignment
                // on its due date is not yet counted.
                if (resp.getDatPrevisaoResposta() != null && hoje.isAfter(resp.getDatPrevisaoResposta())) {
                    pendentesVencidos++;
                }
            }
            if (decisao != null && resp.getDatHorCadastro() != null) {
                somaTempoDecisao += ChronoUnit.DAYS.between(resp.getDatHorCadastro().toLocalDate(), decisao.toLocalDate());
                countTempoDecisao++;
            }
            if (decisao != null && resp.getDatPrevisaoResposta() != null) {
                countConcluidasComPrazo++;
                // Zero or a negative value means on time. Example: due on day 10 and decided on
                // day 12 gives 2 days late, added to the delay sum; decided on day 10 gives 0,
                // counted as on time.
                long diff = ChronoUnit.DAYS.between(resp.getDatPrevisaoResposta(), decisao.toLocalDate());
                if (diff <= 0) {
                    countNoPrazo++;
                } else {
                    somaAtraso += diff;
                    countAtrasadas++;
                }
            }
        }

        void acumulaLeadTime(long dias) {
            somaLeadTime += dias;
            countLeadTime++;
        }

        Double tempoMedioDecisao() {
            return countTempoDecisao == 0 ? null : (double) somaTempoDecisao / countTempoDecisao;
        }

        /**
         * Share of decided assignments that had a due date and met it. Example: 3 of 4 gives 75.0.
         */
        Double percentualNoPrazo() {
            return countConcluidasComPrazo == 0 ? null : 100.0 * countNoPrazo / countConcluidasComPrazo;
        }

        Double atrasoMedio() {
            return countAtrasadas == 0 ? null : (double) somaAtraso / countAtrasadas;
        }

        /**
         * Pending assignments are left out of the denominator. Example: 1 rejected, 3 approved and
         * 5 pending gives 25.0.
         */
        Double taxaReprovacao() {
            int decididas = aprovadas + reprovadas;
            return decididas == 0 ? null : 100.0 * reprovadas / decididas;
        }

        Double leadTimeMedio() {
            return countLeadTime == 0 ? null : (double) somaLeadTime / countLeadTime;
        }
    }

    /**
     * When both the approval and the rejection timestamps are set, the approval time wins.
     */
    private LocalDateTime dataDecisao(CorrespondenciaResponsavel resp) {
        if (resp.getDatHorAprovacao() != null) return resp.getDatHorAprovacao();
        return resp.getDatHorReprovacao();
    }

    /**
     * An undecided assignment is judged against today, so it becomes late once today passes the
     * due date.
     */
    private boolean isAtrasado(CorrespondenciaResponsavel resp, LocalDateTime decisao, LocalDate hoje) {
        if (resp.getDatPrevisaoResposta() == null) return false;
        LocalDate referencia = decisao != null ? decisao.toLocalDate() : hoje;
        return referencia.isAfter(resp.getDatPrevisaoResposta());
    }

    /**
     * Example results: pending and due in 3 days gives "No prazo (faltam 3 d)", pending and due 2
     * days ago gives "Vencido há 2 d", and decided 1 day after the due date gives "Atrasado 1 d".
     */
    private String aderenciaPrazo(CorrespondenciaResponsavel resp, LocalDateTime decisao, LocalDate hoje) {
        if (resp.getDatPrevisaoResposta() == null) return "Sem prazo";
        LocalDate referencia = decisao != null ? decisao.toLocalDate() : hoje;
        long diff = ChronoUnit.DAYS.between(resp.getDatPrevisaoResposta(), referencia);
        boolean pendente = decisao == null;
        if (diff <= 0) {
            return pendente ? "No prazo (faltam " + Math.abs(diff) + " d)" : "No prazo";
        }
        return (pendente ? "Vencido há " : "Atrasado ") + diff + " d";
    }

    private String decididoPorLabel(CorrespondenciaResponsavel resp) {
        // The approving user is preferred over the rejecting user. The decider is "Titular" when
        // it equals the assigned responsible, otherwise the label shows the user id.
        Integer idDecisor = resp.getIdUsuarioAprovacao() != null ? resp.getIdUsuarioAprovacao() : resp.getIdUsuarioReprovacao();
        if (idDecisor == null) return null;
        if (resp.getIdResponsavel() != null && resp.getIdResponsavel().equals(idDecisor)) {
            return "Titular";
        }
        return "Outro usuário (id " + idDecisor + ")";
    }

    /**
     * A non-empty rejection text wins; otherwise the approval text is used, and a null value
     * leaves the cell blank.
     */
    private String justificativa(CorrespondenciaResponsavel resp) {
        if (resp.getReprovacao() != null && !resp.getReprovacao().isEmpty()) {
            return resp.getReprovacao();
        }
        return resp.getAprovacao();
    }

    private String statusDesc(int s) {
        if (s == TipoStatusResponsavel.APROVADO.getCode()) return "Aprovado";
        if (s == TipoStatusResponsavel.REPROVADO.getCode()) return "Reprovado";
        return "Pendente";
    }

    /**
     * Known flow codes get a label; any other code is shown through its own toString.
     */
    private String fluxoDesc(Correspondencia crp) {
        if (crp != null && crp.getFluxoAprovacao() != null) {
            if (crp.getFluxoAprovacao().equals(FluxoAprovacao.PARALELA.getCode())) return "Paralela";
            if (crp.getFluxoAprovacao().equals(FluxoAprovacao.SEQUENCIAL.getCode())) return "Sequencial";
            return crp.getFluxoAprovacao().toString();
        }
        return null;
    }

    /**
     * Joins class and description with " - " when both exist, otherwise returns whichever one is
     * present.
     */
    private String tipoDesc(Correspondencia crp) {
        if (crp != null && crp.getTipoCorrespondencia() != null) {
            String classe = crp.getTipoCorrespondencia().getClasse();
            String desc = crp.getTipoCorrespondencia().getDescricao();
            if (classe != null && desc != null) {
                return classe + " - " + desc;
            }
            return desc != null ? desc : classe;
        }
        return null;
    }

    /**
     * An empty document number counts as absent, so the draft number is shown instead.
     */
    private String documentoLabel(Correspondencia crp) {
        if (crp == null) return null;
        if (crp.getNroDocumento() != null && !crp.getNroDocumento().isEmpty()) return crp.getNroDocumento();
        return crp.getNroMinuta();
    }

    /**
     * Without a correspondence, the assignment's own key supplies the id. Trimming removes the
     * leading space when there is no company acronym, leaving just the number.
     */
    private String idLabel(CorrespondenciaResponsavel resp) {
        Correspondencia crp = resp.getCorrespondencia();
        if (crp == null) return String.valueOf(resp.getId().getIdCorrespondencia());
        String sigla = crp.getEmpresa() != null ? crp.getEmpresa().getSigla() : "";
        return (sigla + " " + crp.getId().getIdCorrespondencia()).trim();
    }

    /**
     * Each set* helper creates and styles the cell even for a null value, so blank cells still get
     * borders and fills; only the value is skipped.
     */
    private void setStr(Row row, int col, String value, CellStyle style) {
        Cell c = row.createCell(col);
        c.setCellStyle(style);
        if (value != null) c.setCellValue(value);
    }

    private void setInt(Row row, int col, Integer value, CellStyle style) {
        Cell c = row.createCell(col);
        c.setCellStyle(style);
        if (value != null) c.setCellValue(value.intValue());
    }

    private void setLong(Row row, int col, Long value, CellStyle style) {
        Cell c = row.createCell(col);
        c.setCellStyle(style);
        if (value != null) c.setCellValue(value.longValue());
    }

    private void setNum(Row row, int col, Double value) {
        Cell c = row.createCell(col);
        c.setCellStyle(styleNum);
        if (value != null) c.setCellValue(value.doubleValue());
    }

    private void setData(Row row, int col, LocalDate value) {
        Cell c = row.createCell(col);
        c.setCellStyle(styleData);
        if (value != null) c.setCellValue(value);
    }

    private void setDataHora(Row row, int col, LocalDateTime value) {
        Cell c = row.createCell(col);
        c.setCellStyle(styleDataHora);
        if (value != null) c.setCellValue(value);
    }

    /**
     * Each derived style clones an existing one and then changes alignment, format or fill.
     * Cloning copies the source as it is at that moment, so styleBase and styleBaseCenter must be
     * finished before the styles cloned from them. The casts to XSSFCellStyle allow RGB fills;
     * they hold because the streaming workbook creates XSSF styles.
     */
    private void createStyles(Workbook wb) {
        // XSSFColor needs an indexed color map to build colors from RGB values.
        IndexedColorMap idxColor = new DefaultIndexedColorMap();
        DataFormat formatter = wb.createDataFormat();

        Font fontBase = wb.createFont();
        fontBase.setFontHeightInPoints((short) 11);
        fontBase.setFontName("Calibri");

        Font fontHead = wb.createFont();
        fontHead.setFontHeightInPoints((short) 10);
        fontHead.setFontName("Calibri");
        fontHead.setBold(true);
        fontHead.setColor(IndexedColors.WHITE.getIndex());

        styleBase = wb.createCellStyle();
        styleBase.setFont(fontBase);
        styleBase.setAlignment(HorizontalAlignment.LEFT);
        styleBase.setVerticalAlignment(VerticalAlignment.CENTER);
        styleBase.setWrapText(true);
        aplicaBordas(styleBase);

        styleBaseCenter = wb.createCellStyle();
        styleBaseCenter.cloneStyleFrom(styleBase);
        styleBaseCenter.setAlignment(HorizontalAlignment.CENTER);

        styleHead = wb.createCellStyle();
        styleHead.cloneStyleFrom(styleBaseCenter);
        styleHead.setFont(fontHead);
        ((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new Color(68, 114, 196), idxColor));
        styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        styleData = wb.createCellStyle();
        styleData.cloneStyleFrom(styleBaseCenter);
        styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));

        styleDataHora = wb.createCellStyle();
        styleDataHora.cloneStyleFrom(styleBaseCenter);
        styleDataHora.setDataFormat(formatter.getFormat("dd/MM/yyyy HH:mm"));

        styleNum = wb.createCellStyle();
        styleNum.cloneStyleFrom(styleBaseCenter);
        // Shows one decimal place with thousands grouping, used for every average and percentage.
        styleNum.setDataFormat(formatter.getFormat("##,##0.0"));

        styleAtraso = wb.createCellStyle();
        styleAtraso.cloneStyleFrom(styleBaseCenter);
        ((XSSFCellStyle) styleAtraso).setFillForegroundColor(new XSSFColor(new Color(255, 199, 206), idxColor));
        styleAtraso.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        stylePendente = wb.createCellStyle();
        stylePendente.cloneStyleFrom(styleBaseCenter);
        ((XSSFCellStyle) stylePendente).setFillForegroundColor(new XSSFColor(new Color(255, 235, 156), idxColor));
        stylePendente.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }

    /**
     * Thin grey borders on all four sides. This is applied only to styleBase; every other style
     * inherits the borders through cloning.
     */
    private void aplicaBordas(CellStyle style) {
        style.setBorderBottom(BorderStyle.THIN);
        style.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        style.setBorderLeft(BorderStyle.THIN);
        style.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        style.setBorderRight(BorderStyle.THIN);
        style.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        style.setBorderTop(BorderStyle.THIN);
        style.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
    }
}
