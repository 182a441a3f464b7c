/*
 * Loads the named template from the given FreeMarker configuration and renders it with the data
 * map into a String. Template errors and I/O errors are logged, and the method then returns null,
 * so callers must handle a null result.
 */
package br.com.galmetec.gesconsys.helper;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

public class ProcessTemplateHelper {

	private Logger logger = LoggerFactory.getLogger(ProcessTemplateHelper.class);
	
	public String processFtlTemplate(Configuration ftlCfg, 
			String templateName, 
			Map<String, Object> templateData) {

		try {
			// A template name the configuration's loader cannot find raises an IOException, which
			// is handled below.
			Template tpl = ftlCfg.getTemplate(templateName);

			return FreeMarkerTemplateUtils.processTemplateIntoString(tpl,
					templateData);
			
		} catch(TemplateException tplExc) {
			logger.error("tplExc", tplExc);
		}catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
		} 
		return null;
	}
}
