/*
 * Converts submitted text to BigDecimal and BigDecimal values back to display text for JSF
 * components. Parsing accepts a plain decimal literal or the default locale's grouped number
 * format. Formatting picks its pattern from the pattern field, then the component's "pattern"
 * attribute, then a two-decimal grouped default.
 */
package br.com.galmetec.gesconsys.faces.converters;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.Converter;
import jakarta.faces.convert.ConverterException;
import jakarta.faces.convert.FacesConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

@FacesConverter("numericConverter")
public class NumericConverter implements Converter<Object>, Serializable {

	private static final long serialVersionUID = -5836258205445386294L;
	/**
	 * When non-empty, this takes precedence over the component's pattern attribute.
	 */
	private String pattern;

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String submittedValue) {
		// Blank or whitespace-only input maps to null rather than zero.
		if (submittedValue.trim().equals("")) {
			return null;
		} else {
			// Tries BigDecimal literal syntax first, then the default locale's grouped
			// number format; anything else throws ConverterException.
			BigDecimal rawVal;
			try {
				rawVal = new BigDecimal(submittedValue);
			} catch (NumberFormatException e) {
				DecimalFormat df = new DecimalFormat();
				df.setParseBigDecimal(true);
				ParsePosition pos = new ParsePosition(0);
				String trimmed = submittedValue.trim();
				Number parsed = df.parse(trimmed, pos);
				// The whole trimmed text must be consumed, so "12abc" parses 12, stops at index 2
				// of 5, and is rejected.
				if (!(parsed instanceof BigDecimal) || pos.getIndex() != trimmed.length())
					throw new ConverterException(e);
				rawVal = (BigDecimal) parsed;
			}
			return rawVal;
		}
	}
	
    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) {
    	if (value == null || value.equals("")) {
    		return "";
		}
    		
    	String pattern = this.pattern;
    	if ((pattern == null || pattern.isEmpty()) && component.getAttributes().get("pattern") != null)
			pattern = component.getAttributes().get("pattern").toString();
    	// The default renders 1234.5 as "1,234.50" under English symbols.
    	if (pattern == null || pattern.isEmpty())
			pattern = "###,##0.00";

        NumberFormat nmf = new DecimalFormat(pattern); 
        
        // The cast requires a BigDecimal; any other type throws ClassCastException.
        return nmf.format((BigDecimal) value);
    }

}
