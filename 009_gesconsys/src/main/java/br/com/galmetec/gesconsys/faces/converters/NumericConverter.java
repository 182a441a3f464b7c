/*
 * Converts between submitted text and BigDecimal. Parsing passes the raw text to the BigDecimal
 * constructor. Formatting takes its pattern from the pattern field first, then from the
 * component's "pattern" attribute, and falls back to a default.
 */
package br.com.galmetec.gesconsys.faces.converters;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.Converter;
import jakarta.faces.convert.FacesConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

@FacesConverter("numericConverter")
public class NumericConverter implements Converter<Object>, Serializable {

	private static final long serialVersionUID = -5836258205445386294L;
	private String pattern;

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String submittedValue) {
		// Blank input gives null. Any other text goes straight to new BigDecimal, so grouped or
		// comma-decimal input such as "1.234,56" throws NumberFormatException.
		if (submittedValue.trim().equals("")) {
			return null;
		} else {
			BigDecimal rawVal = new BigDecimal(submittedValue);
			return rawVal;
		}
	}
	
    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) {
    	if (value == null || value.equals("")) {
    		return "";
		}
    		
    	// With neither the field nor the attribute set, "###,##0.00" applies and 1234.5 formats as
    	// 1,234.50 with English symbols. DecimalFormat uses the JVM default locale's symbols.
    	String pattern = this.pattern;
    	if ((pattern == null || pattern.isEmpty()) && component.getAttributes().get("pattern") != null)
			pattern = component.getAttributes().get("pattern").toString();
    	if (pattern == null || pattern.isEmpty())
			pattern = "###,##0.00";

        NumberFormat nmf = new DecimalFormat(pattern); 
        
        // The cast requires the bound value to be a BigDecimal; any other type throws
        // ClassCastException.
        return nmf.format((BigDecimal) value);
    }

}
