/*
 * Approval states with fixed integer codes and display labels. fromInteger maps a stored code back
 * to its constant by scanning all values, and returns null when nothing matches, including for a
 * null argument.
 */
package br.com.galmetec.gesconsys.beans.shared;

public enum TipoAprovacao {
	PENDENTE(0), APROVADO(1), REPROVADO(2);

	private Integer code;

	private TipoAprovacao(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}

	public static TipoAprovacao fromInteger(Integer code) {
		for (TipoAprovacao b : TipoAprovacao.values()) {
			if (b.code.equals(code)) {
				return b;
			}
		}
		return null;
	}

	public String getDesc() {
		switch (TipoAprovacao.this) {
		case PENDENTE:
			return "Pendente";
		case APROVADO:
			return "Aprovado";
		case REPROVADO:
			return "Reprovado";
		default:
			break;
		}
		return "";
	}

}
