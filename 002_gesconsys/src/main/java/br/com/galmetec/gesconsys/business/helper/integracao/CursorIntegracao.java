package br.com.galmetec.gesconsys.business.helper.integracao;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;

/**
 * Cursor opaco da consulta incremental da integração BI.
 *
 * <p>O cursor combina {@code datHorEvento} com {@code idDemanda}, usado como desempate
 * quando vários eventos compartilham o mesmo instante.</p>
 */
public final class CursorIntegracao {

    /**
     * The date pattern never produces '_', so lastIndexOf always finds the separator that comes
     * before the id.
     */
    private static final char SEPARADOR = '_';

    /**
     * Always writes nine fraction digits. For example, half a second is written as ".500000000".
     */
    private static final DateTimeFormatter SAIDA = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 9, 9, true)
            .toFormatter();

    /**
     * Accepts zero to nine fraction digits, so a cursor without fractional seconds still parses.
     */
    private static final DateTimeFormatter ENTRADA = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
            .toFormatter();

    private CursorIntegracao() {
    }

    /**
     * Representa a posição lógica da última demanda já entregue.
     *
     * @param datHorEvento instante do último evento processado; nulo representa o início
     * @param idDemanda demanda usada como desempate quando a data for nula ou repetir
     */
    public record Posicao(LocalDateTime datHorEvento, Integer idDemanda) {

        /** Posição inicial usada quando a consulta não recebe cursor. */
        public static Posicao inicio() {
            return new Posicao(null, null);
        }
    }

    /**
     * Monta o cursor retornado no metadata da página.
     *
     * @param datHorEvento instante do último evento da página
     * @param idDemanda identificador usado para desempatar instantes iguais
     * @return cursor serializado em formato opaco
     */
    public static String formatar(LocalDateTime datHorEvento, Integer idDemanda) {
        // A null instant produces no cursor at all. A client that sends nothing back restarts from
        // Posicao.inicio().
        if (datHorEvento == null) {
            return null;
        }
        // A null id is written as 0, so parsing this cursor returns idDemanda 0, not null.
        return SAIDA.format(datHorEvento) + SEPARADOR + (idDemanda != null ? idDemanda : 0);
    }

    /**
     * Interpreta o cursor recebido do cliente.
     *
     * @param cursor valor textual informado pelo sistema origem
     * @return posição da qual a consulta deve continuar
     */
    public static Posicao parse(String cursor) {
        // Null or blank input means the start. Any other value is trimmed before it is split.
        if (cursor == null || cursor.isBlank()) {
            return Posicao.inicio();
        }
        String texto = cursor.trim();
        int separador = texto.lastIndexOf(SEPARADOR);
        // Rejects a missing separator, an empty date part or an empty id part.
        if (separador <= 0 || separador == texto.length() - 1) {
            throw new IllegalArgumentException("Cursor em formato inválido.");
        }

        try {
            LocalDateTime datHorEvento = LocalDateTime.parse(texto.substring(0, separador), ENTRADA);
            Integer idDemanda = Integer.valueOf(texto.substring(separador + 1));
            return new Posicao(datHorEvento, idDemanda);
        } catch (DateTimeParseException | NumberFormatException exc) {
            throw new IllegalArgumentException("Cursor em formato inválido.", exc);
        }
    }
}
