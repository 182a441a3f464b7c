package br.com.galmetec.gesconsys.beans.core;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ConfiguracaoInterfaceVO {
	private String name;
	private String tipoFluxo;
	private Map<String, FieldConfig> fields;

	/**
	 * Lists of a screen configuration file (cfg/telas-*.json): fields hidden, masked (field and
	 * mask), renamed (field and label), shown on demand and disabled.
	 */
	private List<String> ignoreFields;
	private List<KeyValue> maskFields;
	private List<KeyValue> renameFields;
	private List<String> showFields;
	private List<String> disableFields;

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
