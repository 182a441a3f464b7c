package br.com.galmetec.gesconsys.actions.tools;

import br.com.galmetec.gesconsys.beans.licencas.LicencaAnexoImportacaoVO;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Regras puras (sem Faces/Spring) das pré-condições dos fluxos de importação.
 * Concentra os guardas relativos ao módulo selecionado.
 */
public final class ImportacaoPreCondicoes {

	public static final String MSG_MODULO = "Selecione o m\u00f3dulo antes de continuar.";
	public static final String MSG_PLANILHA = "Envie a planilha antes de importar.";
	public static final String MSG_MODULO_SEM_IMPORTACAO = "A importa\u00e7\u00e3o deste m\u00f3dulo ainda n\u00e3o est\u00e1 dispon\u00edvel.";
	public static final String MSG_ANEXOS = "Envie os anexos antes de importar.";
	public static final String MSG_ANEXO_SEM_LICENCA = "Selecione a licen\u00e7a dos anexos: ";

	/** Módulos com importação de planilha implementada. */
	private static final List<String> MODULOS_COM_IMPORTACAO = List.of("COR", "LIC", "CON");

	private ImportacaoPreCondicoes() {
	}

	/**
	 * Compares after trimming but not case-folded, so " LIC " is accepted and "lic" is not; null
	 * gives false.
	 */
	public static boolean moduloSuportaImportacao(String modulo) {
		return modulo != null && MODULOS_COM_IMPORTACAO.contains(modulo.trim());
	}

	public static boolean moduloInformado(String modulo) {
		return modulo != null && !modulo.trim().isEmpty();
	}

	/**
	 * Valida o clique no upload da planilha. Retorna a mensagem de erro ou null
	 * quando a importação pode prosseguir.
	 */
	public static String validaUpload(String modulo) {
		// The order decides the message: a blank or null module reports MSG_MODULO, not the
		// unsupported-module message it would also fail.
		if (!moduloInformado(modulo)) {
			return MSG_MODULO;
		}
		if (!moduloSuportaImportacao(modulo)) {
			return MSG_MODULO_SEM_IMPORTACAO;
		}
		return null;
	}

	/**
	 * Valida o clique em Importar. Retorna a mensagem de erro ou null quando a
	 * importação pode prosseguir.
	 */
	public static String validaImportacao(String modulo, List<Object[]> lancamentos) {
		if (!moduloInformado(modulo)) {
			return MSG_MODULO;
		}
		if (!moduloSuportaImportacao(modulo)) {
			return MSG_MODULO_SEM_IMPORTACAO;
		}
		// A null list and an empty list both mean no spreadsheet rows were loaded.
		if (lancamentos == null || lancamentos.isEmpty()) {
			return MSG_PLANILHA;
		}
		return null;
	}

	/**
	 * Somente LIC suporta upload de anexos.
	 */
	public static boolean moduloAnexoSuportaImportacao(String moduloAnexo) {
		// Only the trimmed, case-sensitive value "LIC" passes; other modules named in
		// MODULOS_COM_IMPORTACAO do not accept attachments.
		return moduloAnexo != null && "LIC".equals(moduloAnexo.trim());
	}

	/** Valida o clique no upload dos anexos. */
	public static String validaUploadAnexo(String moduloAnexo) {
		if (!moduloInformado(moduloAnexo)) {
			return MSG_MODULO;
		}
		if (!moduloAnexoSuportaImportacao(moduloAnexo)) {
			return MSG_MODULO_SEM_IMPORTACAO;
		}
		return null;
	}

	/**
	 * Valida o clique em Importar dos anexos: cada anexo precisa estar associado a
	 * uma licença (idLicenca setado).
	 */
	public static String validaImportacaoAnexos(String moduloAnexo, List<LicencaAnexoImportacaoVO> anexos) {
		// Module checks run first, so a missing module is reported before a missing attachment
		// list.
		String preCondicao = validaUploadAnexo(moduloAnexo);
		if (preCondicao != null) {
			return preCondicao;
		}
		if (anexos == null || anexos.isEmpty()) {
			return MSG_ANEXOS;
		}
		// Lists every attachment lacking a licence, joined by ", ". An attachment whose getAnexo()
		// is null shows as "(sem nome)". An empty result means all of them have a licence.
		String semLicenca = anexos.stream()
				.filter(anx -> anx.getIdLicenca() == null)
				.map(anx -> anx.getAnexo() != null ? anx.getAnexo().getNome() : "(sem nome)")
				.collect(Collectors.joining(", "));
		if (!semLicenca.isEmpty()) {
			return MSG_ANEXO_SEM_LICENCA + semLicenca;
		}
		return null;
	}
}
