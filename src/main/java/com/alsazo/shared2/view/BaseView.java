/*
 * Renders a Spring MVC response by taking the model entry keyed "response", turning it into bytes
 * through the subclass's convert method, and writing those bytes out with AbstractView's
 * writeToResponse.
 */
package com.alsazo.shared2.view;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

public abstract class BaseView extends AbstractView {
	
	private StringConverterView stringConverterView;
	
	
	
	public StringConverterView getStringConverterView() {
		return stringConverterView;
	}	
	
	public void setStringConverterView(StringConverterView stringConverterView) {
		this.stringConverterView = stringConverterView;
	}	
	
	
	
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object responseObject = model.get("response");
		
		// A missing or null "response" entry skips convert, so subclasses never receive null and
		// an empty body is written instead.
		byte[] bytes = new byte[]{};
		if (responseObject != null) {
			bytes = convert(responseObject);
		}
		
		// writeToResponse takes a ByteArrayOutputStream, so the converted bytes are copied into
		// one first.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bytes);
		writeToResponse(response, out);
	}
	
	
	protected abstract byte[] convert(Object value) throws Exception;

}
