package br.com.galmetec.gesconsys.faces.models;

import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exclusão EM LOTE com resultado por item: tenta excluir cada um, isola falhas
 * sem abortar o resto da seleção e devolve mensagem-resumo (ex.: "2 anexos
 * excluídos; 1 não excluído: planilha.xlsx (está vinculado a 2
 * correspondência(s))").
 *
 * <p>Não é unit of work: as mensagens afirmam o que foi feito item a item,
 * nunca "tudo ou nada".
 */
public final class ExclusaoLote {

	private static final Logger logger = LoggerFactory.getLogger(ExclusaoLote.class);

	/** O que sai na tela quando o erro não é autoexplicativo — o detalhe está no log. */
	static final String ERRO_INESPERADO = "erro inesperado; detalhes no log do servidor";

	/** A chamada de exclusão de UM item (tipicamente um método de service). */
	public interface Exclusao<T> {
		void excluir(T item);
	}

	/** Item que não foi excluído, com o motivo. */
	public record Falha<T>(T item, String nome, String motivo) {
	}

	public record Resultado<T>(List<T> excluidos, List<Falha<T>> falhas) {

		/**
		 * True only when nothing was attempted, for example a null or empty item list.
		 */
		public boolean isVazio() {
			return excluidos.isEmpty() && falhas.isEmpty();
		}

		public boolean isTudoCerto() {
			return falhas.isEmpty();
		}

		/** Resumo ("N anexo(s) excluído(s); M não excluído(s): ..."). */
		public String getMensagem() {
			return getMensagem("anexo", "anexos");
		}

		public String getMensagem(String singular, String plural) {
			// Zero uses the plural: "0 anexos excluídos." With 2 deleted and 1 failed: "2 anexos
			// excluídos; 1 não excluído: planilha.xlsx (motivo)".
			var ok = excluidos.size() + " " + (excluidos.size() == 1 ? singular + " excluído" : plural + " excluídos");
			if (falhas.isEmpty()) {
				return ok + ".";
			}
			var detalhe = falhas.stream()
					.map(falha -> falha.nome() + " (" + falha.motivo() + ")")
					.collect(Collectors.joining("; "));
			return ok + "; " + falhas.size()
					+ (falhas.size() == 1 ? " não excluído: " : " não excluídos: ") + detalhe;
		}
	}

	private ExclusaoLote() {
	}

	/**
	 * Executa {@code exclusao} para cada item de {@code itens}, isolando falhas.
	 *
	 * @param nome rótulo do item na mensagem de falha (ex.: {@code a.getNome()})
	 */
	public static <T> Resultado<T> excluir(List<T> itens, Function<T, String> nome, Exclusao<T> exclusao) {
		var excluidos = new ArrayList<T>();
		var falhas = new ArrayList<Falha<T>>();
		if (itens != null) {
			// Items run in list order. Only RuntimeException is isolated per item; anything else
			// stops the loop. Null items are handed to exclusao as they are.
			for (T item : itens) {
				try {
					exclusao.excluir(item);
					excluidos.add(item);
				} catch (RuntimeException exc) {
					// The label function runs only for items that failed.
					falhas.add(new Falha<>(item, nome.apply(item), motivo(exc)));
				}
			}
		}
		return new Resultado<>(excluidos, falhas);
	}

	/*
	 * BusinessException com mensagem = motivo de negócio, vai ao item na tela.
	 * Qualquer outra exceção: motivo genérico na tela e o stack completo no log.
	 */
	private static String motivo(RuntimeException exc) {
		// Only a non-blank business message reaches the screen. Everything else is logged with its
		// stack and shown as ERRO_INESPERADO.
		if (exc instanceof BusinessException && exc.getMessage() != null && !exc.getMessage().isBlank()) {
			return exc.getMessage();
		}
		logger.error("REG-823 exclusão em lote: falha inesperada", exc);
		return ERRO_INESPERADO;
	}

	/**
	 * Lança {@link BusinessException} com {@code motivo} quando {@code falhou}.
	 */
	public static void falharSe(boolean falhou, String motivo) {
		// Meant to be called inside an Exclusao, so that motivo becomes that item's reason on the
		// screen.
		if (falhou) {
			throw new BusinessException(motivo);
		}
	}
}
