/*
 * Holds the state of one file-import run: start and end times, row counts, the file name, the
 * imported items and two lists of error and info messages. The no-argument constructor creates
 * empty message lists, and init() clears them in place for a new run. addErrorMsg and addInfoMsg
 * append to those lists.
 */
package br.com.galmetec.gesconsys.beans.shared;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ProcessoImportacao<T> implements Serializable {

    private static final long serialVersionUID = 3851744263353584612L;

    /**
     * Creates empty message lists so that init() and the add methods can call clear() and add() on
     * them.
     */
    public ProcessoImportacao() {
        this.erros = new ArrayList<>();
        this.info = new ArrayList<>();
    }

    private LocalDateTime horarioInicio;
    private LocalDateTime horarioTermino;
    private Integer linhasProcessadas;
    private Integer linhasImportadas;
    private String nomeArquivo;
    private List<String> erros;
    private List<String> info;
    private List<T> itens;

    /**
     * Sets the processed count to 0 and clears both message lists, but leaves linhasImportadas and
     * itens as they are.
     */
    public void init() {
        this.horarioInicio = null;
        this.horarioTermino = null;
        this.linhasProcessadas = 0;
        this.nomeArquivo = null;
        this.erros.clear();
        this.info.clear();
    }

    /**
     * Ignores null or empty messages, so a blank message never adds an entry.
     */
    public void addErrorMsg(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        this.getErros().add(message);
    }

    public void addInfoMsg(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        this.getInfo().add(message);
    }

}
