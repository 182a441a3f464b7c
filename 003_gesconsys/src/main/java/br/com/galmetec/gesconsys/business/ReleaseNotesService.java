package br.com.galmetec.gesconsys.business;

import br.com.galmetec.gesconsys.beans.core.novidade.ReleaseNote;

import java.time.LocalDate;
import java.util.List;

/**
 * Acesso às notas de versão publicadas, para o aviso de novidades.
 */
public interface ReleaseNotesService {

    /** Todas as entradas, da mais recente para a mais antiga. */
    List<ReleaseNote> findAll();

    /** Entradas posteriores à data informada. */
    List<ReleaseNote> findPosterioresA(LocalDate ultimaVisualizada);

    /** Entradas da data mais recente. */
    List<ReleaseNote> findMaisRecentes();

    /**
     * Data da entrada mais recente carregada, ou {@code null} se não houver entradas.
     */
    LocalDate getDataMaisRecente();
}
