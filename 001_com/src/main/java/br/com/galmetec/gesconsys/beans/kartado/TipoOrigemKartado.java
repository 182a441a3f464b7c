/*
 * Origin types matched case-insensitively by name; fromString returns null for null or unknown
 * text.
 */
package br.com.galmetec.gesconsys.beans.kartado;

public enum TipoOrigemKartado {

	CORRESPONDENCIA, DEMANDA_FXD;

	public static TipoOrigemKartado fromString(String tipoOrigem) {
		for (TipoOrigemKartado item : TipoOrigemKartado.values()) {
			if (item.name().equalsIgnoreCase(tipoOrigem)) {
				return item;
			}
		}
		return null;
	}

}
