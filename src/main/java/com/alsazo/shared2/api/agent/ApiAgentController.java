/*
 * Exposes two HTTP endpoints under /_/api that let a client inspect the application's own API. One
 * pages through the discovered request mappings and remote exporters, and the other lists the
 * bindable property paths of a named class. Both delegate to ApiAgentService and never let an
 * exception escape. A failure is logged through LogService when one is configured, and it is
 * returned as an error Response with code "99" and the exception's text.
 */
package com.alsazo.shared2.api.agent;

import com.alsazo.common2.annotation.IdhApi;
import com.alsazo.common2.dto.Page;
import com.alsazo.common2.dto.Response;
import com.alsazo.shared2.service.LogService;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/_/api")
public class ApiAgentController {
	
	/**
	 * Source name passed with each error log entry, giving "ApiAgentController".
	 */
	private static final String LOG_NAME = ApiAgentController.class.getSimpleName();
	
	@Autowired
	private ApiAgentService apiAgentService;
	
	/**
	 * Optional: when no LogService bean exists this stays null, and errors are only returned, not
	 * logged.
	 */
	@Autowired(required = false)
	private LogService logService;
	
	@IdhApi("List all available API (REST, HTTPInvoker, Burlap, Hessian, etc). \n"
		+ "Parameter 'annotation' (optional), to search any API using @IdhApi, value: 1 or 0. \n"
		+ "Parameter 'pattern' (optional), to search any API based on pattern or url, logic: %[PATTERN]% \n"
		+ "Parameter 'type' (optional), to search any API based on type, value: REST, INVOKER, BURLAP, HESSIAN, etc. \n"
		+ "For @ModelAttribute maximum search deep to get its parameter, example: name1.name2.name3. \n" 
		+ "For more detail parameter, you can use API '/IdhApi/parameter'"
	)
	@RequestMapping(
		value = "/list", 
		method = {RequestMethod.GET, RequestMethod.POST}
	)
	public Response list(
		@RequestParam(value = "index", required = false, defaultValue = "1")
		Integer index,
		
		@RequestParam(value = "size", required = false, defaultValue = "20")
		Integer size,
		
		@RequestParam(value = "annotation", required = false)
		Boolean annotation,
		
		@RequestParam(value = "pattern", required = false, defaultValue = "")
		String pattern,
		
		@RequestParam(value = "type", required = false)
		ApiAgentType type
	) {
		try {
			// The Page carries the 1-based index and the size in, and page() fills in the total
			// record count and the rows for that slice. With the defaults, index 1 and size 20
			// return rows 0 to 19.
			Page<ApiAgentMapping> page = new Page<ApiAgentMapping>(index, size);
			page = apiAgentService.page(page, annotation, pattern, type);
			return Response.SUCCESS(page);
		} catch (Exception e) {
			if (logService != null) {
				logService.log(LOG_NAME, LogService.Level.ERROR, e);
			}
			// Concatenating with "" gives the exception's toString, which is its class name plus
			// message.
			return Response.ERROR("99", e + "");			
		}
	}
	
	@IdhApi(
		"To get any available parameter from an object. For @ModelAttribute in RequestMapping method. \n"
		+ "Parameter 'class' (required), class name for @ModelAttribute object. \n"
		+ "Parameter 'deep' (optional), maximum object deep."
	)
	@RequestMapping(
		value = "/parameter", 
		method = {RequestMethod.GET, RequestMethod.POST}
	)	
	public Response parameter(
		@RequestParam(value = "class", required = true)
		String clazz, 
		
		@RequestParam(value = "deep", required = false)		
		Integer deep
	) {
		try {
			List<ApiAgentParameter> parameter = apiAgentService.parameter(clazz, deep);
			// The cast is needed because Response.SUCCESS takes a Serializable, and the service
			// builds an ArrayList, which is one.
			return Response.SUCCESS((Serializable)parameter);
		} catch (Exception e) {
			if (logService != null) {
				logService.log(LOG_NAME, LogService.Level.ERROR, e);
			}
			return Response.ERROR("99", e + "");
		}
	}
	
}
