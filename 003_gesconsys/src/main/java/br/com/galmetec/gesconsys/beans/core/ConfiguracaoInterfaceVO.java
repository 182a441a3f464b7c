package br.com.galmetec.gesconsys.beans.core;

import java.util.Map;

import lombok.Data;

@Data
public class ConfiguracaoInterfaceVO {
	private String name;
	private String tipoFluxo;
	private Map<String, FieldConfig> fields;

	@Data
	public static class FieldConfig {
		/**
		 * Boxed Boolean, so an unset flag stays null rather than false.
		 */
		private Boolean ignoreField;
		private String mask;
		private String renameLabel;
		private Boolean disableField;
	}

}
