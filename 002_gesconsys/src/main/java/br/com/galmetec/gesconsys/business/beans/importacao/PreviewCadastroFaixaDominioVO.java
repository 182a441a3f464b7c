/*
 * Groups the previewed rows of a registration-mode file into one list per entity type. Totals and
 * flags are computed on each call rather than stored: todasLinhas joins all seven lists, count
 * filters that result by status, and isPodeImportar and isVazio build on it. Lombok turns the
 * getTotal and is methods into read-only properties alongside the list accessors.
 */
package br.com.galmetec.gesconsys.business.beans.importacao;

import br.com.galmetec.gesconsys.beans.demanda.IndicePriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.PerguntaFrequente;
import br.com.galmetec.gesconsys.beans.demanda.PesoPriorizacao;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Resultado do "preview" de um arquivo do modo Cadastro: as linhas do arquivo
 * agrupadas por tipo de entidade, com totais por status.
 */
@Data
@NoArgsConstructor
@Accessors(chain = false)
public class PreviewCadastroFaixaDominioVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<LinhaCadastroVO<DemandaObjetivo>> objetivos = new ArrayList<>();
	private List<LinhaCadastroVO<DemandaTipo>> tipos = new ArrayList<>();
	private List<LinhaCadastroVO<DemandaArea>> areas = new ArrayList<>();
	private List<LinhaCadastroVO<DemandaStatus>> status = new ArrayList<>();
	private List<LinhaCadastroVO<IndicePriorizacao>> indices = new ArrayList<>();
	private List<LinhaCadastroVO<PesoPriorizacao>> pesos = new ArrayList<>();
	private List<LinhaCadastroVO<PerguntaFrequente>> faqs = new ArrayList<>();

	/**
	 * Returns a new list in field order, so adding to or removing from it leaves the fields
	 * untouched.
	 */
	private List<LinhaCadastroVO<?>> todasLinhas() {
		List<LinhaCadastroVO<?>> todas = new ArrayList<>();
		todas.addAll(objetivos);
		todas.addAll(tipos);
		todas.addAll(areas);
		todas.addAll(status);
		todas.addAll(indices);
		todas.addAll(pesos);
		todas.addAll(faqs);
		return todas;
	}

	/**
	 * Compares with alvo.equals, so a row whose status is null is never counted under any status.
	 */
	private long count(StatusLinhaImportacao alvo) {
		return todasLinhas().stream().filter(l -> alvo.equals(l.getStatus())).count();
	}

	public long getTotalNovos() {
		return count(StatusLinhaImportacao.NOVO);
	}

	public long getTotalJaExiste() {
		return count(StatusLinhaImportacao.JA_EXISTE);
	}

	public long getTotalErros() {
		return count(StatusLinhaImportacao.ERRO);
	}

	/**
	 * Importacao so e permitida se nao houver nenhuma linha com erro e houver
	 * pelo menos uma linha nova pra inserir.
	 */
	public boolean isPodeImportar() {
		// Example: 2 new rows and 1 existing row allow import. Any error row blocks it, and so
		// does a file where every row already exists.
		return getTotalErros() == 0 && getTotalNovos() > 0;
	}

	/**
	 * True only when all seven lists are empty. A single row with any status, including ERRO,
	 * makes it false.
	 */
	public boolean isVazio() {
		return todasLinhas().isEmpty();
	}

}
