/*
 * Renders a named FreeMarker template from the class path's /templates folder with a model, and
 * sends the result as an HTML body.
 */
package org.rallavan.interfaces;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.rallavan.servlet.tda.Responder;

/** Renders the FreeMarker templates under /templates on the class path as HTML responses. */
public class TemplateEngine {
	private final Configuration config = new Configuration(Configuration.VERSION_2_3_33);

	public TemplateEngine() {
		config.setClassForTemplateLoading(TemplateEngine.class, "/templates");
	}

	public void sendResource(Responder resp, String name, Map<String, Object> model) throws IOException, TemplateException {
		StringWriter out = new StringWriter();
		// The whole template is rendered into memory first, so a template error throws before the
		// content type is set or any text reaches the responder.
		config.getTemplate(name).process(model, out);
		resp.setContentType("text/html; charset=utf-8");
		resp.write(out.toString(), null);
	}
}
