/*
 * Carries the release notes shown to a user, with a display flag and a reference date; item counts
 * come from summing each note's sections.
 */
package br.com.galmetec.gesconsys.beans.core.novidade;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class NovidadesUsuarioVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ReleaseNote> notas = new ArrayList<>();
	private boolean exibirAviso;
	private LocalDate dataReferencia;

	public boolean isVazio() {
		return notas.isEmpty();
	}

	/**
	 * Sums ReleaseNote.getTotalItens, so two notes with 3 and 2 items give 5.
	 */
	public int getTotalItens() {
		int total = 0;
		for (ReleaseNote nota : notas) {
			total += nota.getTotalItens();
		}
		return total;
	}

}
