/*
 * Serializable calendar-event holder with Lombok-generated accessors, carrying event and deadline
 * dates, start and end times as strings, request and approval timestamps, and status, deadline and
 * reference codes next to their descriptions. isDataAtual reduces the available dates to a single
 * day and reports whether that day is today.
 */
package br.com.galmetec.gesconsys.beans.shared;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class CalendarioEvento implements Serializable {

    private static final long serialVersionUID = -6202410105176913930L;

    private String          id;
    private Integer         idEmpresa;
    private Integer         sequencia;
    private String          titulo;
    private String          descricao;
    private String          nome;
    private String          local;
    private LocalDate       data;
    private LocalDate       dataFim;
    private LocalDate       datConclusao;
    private String          horaInicial;
    private String          horaFinal;
    private LocalDateTime   datHorSolicitacao;
    private LocalDateTime   datHorAprovacao;
    private String          tipoDocumento;
    private Integer         status;
    private String          statusDesc;
    private Integer         prazo;
    private String          statusPrazo;
    private String          statusPrazoDesc;
    private String          referencia;
    private String          referenciaDesc;
    private String          modulo;
    private String          moduloItem;

    // Uses the first available date: approval, request, end date, then start date
    public Boolean isDataAtual() {

        // The local shadows the field data, so the start date has to be read as this.data in the
        // last fallback step.
        LocalDate data = null;

        // Timestamps are cut to their calendar day, so an approval at any hour of today yields
        // true.
        if (null != datHorAprovacao)
            data = datHorAprovacao.toLocalDate();

        if (null == data && null != datHorSolicitacao)
            data = datHorSolicitacao.toLocalDate();

        if (null == data && null != dataFim)
            data = dataFim;

        if (null == data && null != this.data)
            data = this.data;

        // Compared with today's date from the system clock in the default time zone; when all four
        // sources are null the result is false, never null.
        if (null != data)
            return data.equals(LocalDate.now());

        return false;
    }

}
