/*
 * Models one release as a version or label, a date, typed sections and free-text observations.
 * Lookups scan sections in list order, so the first section of a given type wins.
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
public class ReleaseNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private String versao;
	private String rotulo;
	private LocalDate data;
	private List<SecaoNovidade> secoes = new ArrayList<>();
	private List<String> observacoes = new ArrayList<>();

	public ReleaseNote(String versao, String rotulo, LocalDate data) {
		this.versao = versao;
		this.rotulo = rotulo;
		this.data = data;
	}

	public String getTitulo() {
		// A version of "2.1" gives "Versão 2.1"; with no version the label is used, which may
		// itself be null.
		return versao != null ? "Versão " + versao : rotulo;
	}

	public SecaoNovidade getSecao(TipoSecaoNovidade tipo) {
		for (SecaoNovidade secao : secoes) {
			if (secao.getTipo() == tipo) {
				return secao;
			}
		}
		// Returns null when no section has that type; temSecao guards against this.
		return null;
	}

	public boolean temSecao(TipoSecaoNovidade tipo) {
		SecaoNovidade secao = getSecao(tipo);
		return secao != null && !secao.isVazia();
	}

	/**
	 * Corrections or other sections alone do not make a release relevant, and an empty
	 * new-features section counts as absent.
	 */
	public boolean isRelevante() {
		return temSecao(TipoSecaoNovidade.NOVIDADE) || temSecao(TipoSecaoNovidade.MELHORIA);
	}

	public int getTotalItens() {
		int total = 0;
		for (SecaoNovidade secao : secoes) {
			total += secao.getItens().size();
		}
		return total;
	}

}
