/*
 * Holds a numbered group of linked correspondences and derives display values from them: a
 * zero-padded label, the earliest and latest elaboration dates, a summary subject and a
 * text-filter match. The list is returned as is, so callers fill it through getCorrespondencias().
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GrupoVinculosVO {

    private int numero;
    private List<Correspondencia> correspondencias = new ArrayList<>();

    public GrupoVinculosVO(int numero) {
        this.numero = numero;
    }

    public int getNumero() {
        return numero;
    }

    public String getNumeroFormatado() {
        // Pads to three digits: 7 gives "#007", while 1234 gives "#1234".
        return String.format("#%03d", numero);
    }

    public List<Correspondencia> getCorrespondencias() {
        return correspondencias;
    }

    public int getSize() {
        return correspondencias.size();
    }

    /**
     * Null dates are skipped, and the result is null when the list is empty or no item has a date.
     */
    public LocalDate getDataMin() {
        return correspondencias.stream()
            .map(Correspondencia::getDatElaboracao)
            .filter(d -> d != null)
            .min(Comparator.naturalOrder())
            .orElse(null);
    }

    public LocalDate getDataMax() {
        return correspondencias.stream()
            .map(Correspondencia::getDatElaboracao)
            .filter(d -> d != null)
            .max(Comparator.naturalOrder())
            .orElse(null);
    }

    /**
     * Uses the subject of the item with the latest date. If no item has a date, it uses the first
     * item's subject, or "" for an empty list.
     */
    public String getResumo() {
        return correspondencias.stream()
            .filter(c -> c.getDatElaboracao() != null)
            .max(Comparator.comparing(Correspondencia::getDatElaboracao))
            .map(Correspondencia::getAssunto)
            .orElseGet(() -> correspondencias.isEmpty() ? "" : correspondencias.get(0).getAssunto());
    }

    /**
     * A null or blank filter matches every group. Otherwise any item matches on a case-insensitive
     * substring of its document number, process number or subject.
     */
    public boolean contemFiltro(String filtro) {
        if (filtro == null || filtro.isBlank()) return true;
        String lower = filtro.toLowerCase();
        return correspondencias.stream().anyMatch(c ->
            (c.getNroDocumento() != null && c.getNroDocumento().toLowerCase().contains(lower)) ||
            (c.getNroProcesso() != null && c.getNroProcesso().toLowerCase().contains(lower)) ||
            (c.getAssunto() != null && c.getAssunto().toLowerCase().contains(lower))
        );
    }
}
