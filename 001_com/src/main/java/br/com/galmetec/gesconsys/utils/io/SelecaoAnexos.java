package br.com.galmetec.gesconsys.utils.io;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoPK;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Marks of a screen's attachment checkboxes, kept by attachment key so they survive the reload
 * of the rows. {@link #getMarcados()} is bound to the checkboxes and {@link #isTodos()} to the
 * "select all" box.
 */
public class SelecaoAnexos implements Serializable {

	private static final long serialVersionUID = -6843361580726115238L;

	private final Map<AnexoPK, Boolean> marcados = new HashMap<>();

	private boolean todos;

	/**
	 * The attachments of the rows that can be downloaded: rows without an attachment, or whose
	 * file is missing from the repository, are left out.
	 */
	public static <T> List<Anexo> baixaveis(List<T> linhas, Function<T, Anexo> anexoDe) {
		List<Anexo> anexos = new ArrayList<>();
		if (linhas == null) {
			return anexos;
		}
		for (T linha : linhas) {
			Anexo anexo = linha == null ? null : anexoDe.apply(linha);
			if (anexo != null && anexo.isDownloadDisponivel()) {
				anexos.add(anexo);
			}
		}
		return anexos;
	}

	public Map<AnexoPK, Boolean> getMarcados() {
		return marcados;
	}

	private boolean isMarcado(Anexo anexo) {
		return anexo != null && Boolean.TRUE.equals(marcados.get(anexo.getId()));
	}

	/**
	 * The rows, in their order, whose attachment is marked.
	 */
	public <T> List<T> linhasMarcadas(List<T> linhas, Function<T, Anexo> anexoDe) {
		List<T> selecionadas = new ArrayList<>();
		if (linhas == null) {
			return selecionadas;
		}
		for (T linha : linhas) {
			if (linha != null && isMarcado(anexoDe.apply(linha))) {
				selecionadas.add(linha);
			}
		}
		return selecionadas;
	}

	/**
	 * True when there is at least one attachment and every one of them is marked.
	 */
	public boolean isTodosMarcados(List<Anexo> anexos) {
		if (anexos == null || anexos.isEmpty()) {
			return false;
		}
		for (Anexo anexo : anexos) {
			if (!isMarcado(anexo)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops the marks of the given attachments, e.g. after they were deleted.
	 */
	public void desmarcar(Collection<Anexo> anexos) {
		if (anexos == null) {
			return;
		}
		anexos.stream().filter(Objects::nonNull).forEach(anexo -> marcados.remove(anexo.getId()));
		this.todos = false;
	}

	public void limpar() {
		marcados.clear();
		this.todos = false;
	}

	public boolean isTodos() {
		return todos;
	}

	public void setTodos(boolean todos) {
		this.todos = todos;
	}

}
