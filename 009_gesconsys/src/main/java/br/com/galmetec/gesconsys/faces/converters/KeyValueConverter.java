/*
 * Converts a KeyValue to its key string for rendering and back on submit. For an AutoComplete, the
 * KeyValue already bound to the component is reused when its key matches the submitted text, which
 * keeps its value. Otherwise a new KeyValue is built that carries only the submitted key.
 */
package br.com.galmetec.gesconsys.faces.converters;

import br.com.galmetec.gesconsys.beans.core.KeyValue;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.Converter;
import jakarta.faces.convert.FacesConverter;

import org.primefaces.component.autocomplete.AutoComplete;

@FacesConverter(value = "keyValueConverter")
public class KeyValueConverter implements Converter<Object> {

	@Override
	public Object getAsObject(FacesContext facesContext, UIComponent component, String submittedValue) {

		// Empty or whitespace-only input converts to null.
		if (submittedValue.trim().equals("")) {
			return null;

		} else {

			KeyValue keyValue = null;
			if (component instanceof AutoComplete) {
				AutoComplete autoComplete = (AutoComplete) component;
				Object valorAtual = autoComplete.getAttributes().get("value");
				if (valorAtual instanceof KeyValue) {
					keyValue = (KeyValue) valorAtual;
				}
			}
			
			if (keyValue == null) {
				keyValue = new KeyValue();
				keyValue.setKey(submittedValue);
			} else {
				// The stored key matches only when it equals the submitted String. A mismatch,
				// such as a key stored as a non-String object, yields a fresh KeyValue with just
				// the key and no value.
				if (!keyValue.getKey().equals(submittedValue)) {
					keyValue = new KeyValue();
					keyValue.setKey(submittedValue);
				}
			}

			return keyValue;

		}
	}

	@Override
	public String getAsString(FacesContext facesContext, UIComponent component, Object value) {
		// Null or "" renders as an empty string, while a KeyValue whose key is null renders as
		// null.
		if (value == null || value.equals("")) {
			return "";
		}
		KeyValue keyValue = (KeyValue) value;
		return keyValue != null && keyValue.getKey() != null ? String.valueOf(keyValue.getKey()) : null;
	}

}
