/*
 * Turns validation outcomes into coded error entries with localized text. Each check method adds a
 * CodeMsg to the caller's list and returns true when it did, false otherwise. Each AsResponse
 * method wraps the same code and text in Response.ERROR instead. The text comes from the
 * MessageSource in the current request's locale, with the check's arguments filled in, and falls
 * back to the code itself.
 */
package com.alsazo.shared2.service.impl;

import com.alsazo.common2.dto.CodeMsg;
import com.alsazo.common2.dto.Response;
import com.alsazo.shared2.service.ValidatorService;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.LocaleResolver;

public class ValidatorServiceImpl implements ValidatorService {

	private MessageSource messageSource;
	
	private LocaleResolver localeResolver;

	/**
	 * Each string serves both as the error code stored in the result and as the message key looked
	 * up in the MessageSource, so one setter changes both at once.
	 */
	private String anyError			= "ANY_ERROR";
	private String required			= "REQUIRED";
	private String notFound 		= "NOT_FOUND";
	private String exist			= "EXIST";
	private String expired			= "EXPIRED";
	private String outOfRange		= "OUT_OF_RANGE";
	private String invalid			= "INVALID";
	private String notActive		= "NOT_ACTIVE";
	private String greaterThan		= "GREATER_THAN";
	private String lessThan			= "LESS_THAN";
	private String unknown			= "UNKNOWN";
	private String notComplete		= "NOT_COMPLETE";
	private String notAllowed		= "NOT_ALLOWED";
	private String unsupportedOperation = "UNSUPPORTED_OPERATION";
	private String unknownError		= "UNKNOWN_ERROR";
	private String systemError		= "SYSTEM_ERROR";

	/**
	 * Both the MessageSource and the LocaleResolver must be set for localized text; if either is
	 * missing, getMessage falls back to the code.
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}	
	
	public void setLocaleResolver(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}

	/**
	 * A configured value replaces the default upper-case string for that error.
	 */
	public void setAnyError(String anyError) {
		this.anyError = anyError;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public void setNotFound(String notFound) {
		this.notFound = notFound;
	}

	public void setExist(String exist) {
		this.exist = exist;
	}

	public void setExpired(String expired) {
		this.expired = expired;
	}

	public void setOutOfRange(String outOfRange) {
		this.outOfRange = outOfRange;
	}

	public void setInvalid(String invalid) {
		this.invalid = invalid;
	}

	public void setNotActive(String notActive) {
		this.notActive = notActive;
	}
	
	public void setGreaterThan(String greaterThan) {
		this.greaterThan = greaterThan;
	}

	public void setLessThan(String lessThan) {
		this.lessThan = lessThan;
	}

	public void setUnknown(String unknown) {
		this.unknown = unknown;
	}

	public void setNotComplete(String notComplete) {
		this.notComplete = notComplete;
	}

	public void setNotAllowed(String notAllowed) {
		this.notAllowed = notAllowed;
	}

	public void setUnsupportedOperation(String unsupportedOperation) {
		this.unsupportedOperation = unsupportedOperation;
	}

	public void setUnknownError(String unknownError) {
		this.unknownError = unknownError;
	}

	public void setSystemError(String systemError) {
		this.systemError = systemError;
	}
	
	/**
	 * The args fill the message's placeholders in order. Any failure returns the code: no request
	 * bound to the thread, a missing resolver or message source, or a key with no message, for
	 * which Spring's getMessage throws. For example, an unresolvable REQUIRED gives the text
	 * REQUIRED.
	 */
	private String getMessage(String code, String... args) {
		try {
			ServletRequestAttributes attr = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
			HttpServletRequest request = attr.getRequest();
			Locale locale = localeResolver.resolveLocale(request);
			return messageSource.getMessage(code, args, locale);
		} catch (Exception e) {
			return code;
		}
	}

	/**
	 * Only null fails here; an empty or blank string passes.
	 */
	@Override
	public boolean requiredNull(List<CodeMsg> error, String name, Object obj) {
		if (obj == null) {
			error.add(new CodeMsg(required, getMessage(required, name)));
			return true;
		}
		return false;
	}

	/**
	 * Only the exact empty string fails; null and whitespace such as " " pass.
	 */
	@Override
	public boolean requiredEmpty(List<CodeMsg> error, String name, String text) {
		if ("".equals(text)) {
			error.add(new CodeMsg(required, getMessage(required, name)));
			return true;
		}
		return false;
	}
	
	/**
	 * Null fails, and so does any text that trims to empty, such as " " or a tab.
	 */
	@Override
	public boolean requiredNullOrEmptyTrim(List<CodeMsg> error, String name, String text) {
		if (text == null || "".equals(text.trim())) {
			error.add(new CodeMsg(required, getMessage(required, name)));
			return true;
		}
		return false;
	}
	
	/**
	 * Null passes, treating the value as optional, but text that is present and blank after
	 * trimming fails.
	 */
	@Override
	public boolean requiredNotNullAndEmptyTrim(List<CodeMsg> error, String name, String text) {
		if (text != null && "".equals(text.trim())) {
			error.add(new CodeMsg(required, getMessage(required, name)));
			return true;
		}
		return false;
	}
	
	/**
	 * Unconditional: the caller's msg becomes the message argument, and true is always returned.
	 */
	@Override
	public boolean anyError(List<CodeMsg> error, String msg) {
		error.add(new CodeMsg(anyError, getMessage(anyError, msg)));
		return true;
	}

	/**
	 * Fails only on null; any non-null object, even an empty collection, passes.
	 */
	@Override
	public boolean notFound(List<CodeMsg> error, String name, Object obj) {
		if (obj == null) {
			error.add(new CodeMsg(notFound, getMessage(notFound, name)));
			return true;
		}
		return false;
	}

	/**
	 * The reverse of notFound: here a non-null object is the error.
	 */
	@Override
	public boolean exist(List<CodeMsg> error, String name, Object obj) {
		if (obj != null) {
			error.add(new CodeMsg(exist, getMessage(exist, name)));
			return true;
		}
		return false;
	}

	/**
	 * This and the other checks without a condition always add their entry and return true.
	 */
	@Override
	public boolean expired(List<CodeMsg> error, String name) {
		error.add(new CodeMsg(expired, getMessage(expired, name)));
		return true;
	}

	@Override
	public boolean outOfRange(List<CodeMsg> error, String name) {
		error.add(new CodeMsg(outOfRange, getMessage(outOfRange, name)));
		return true;
	}

	@Override
	public boolean invalid(List<CodeMsg> error, String name) {
		error.add(new CodeMsg(invalid, getMessage(invalid, name)));
		return true;
	}

	/**
	 * Null counts as inactive; only a Boolean holding true passes.
	 */
	@Override
	public boolean notActive(List<CodeMsg> error, String name, Boolean active) {
		if (active == null || !active) {
			error.add(new CodeMsg(notActive, getMessage(notActive, name)));
			return true;
		}
		return false;
	}
	
	/**
	 * Both strings are passed as message arguments in order, str1 first, and lessThan does the
	 * same.
	 */
	@Override
	public boolean greaterThan(List<CodeMsg> error, String str1, String str2) {
		error.add(new CodeMsg(greaterThan, getMessage(greaterThan, str1, str2)));
		return true;
	}

	@Override
	public boolean lessThan(List<CodeMsg> error, String str1, String str2) {
		error.add(new CodeMsg(lessThan, getMessage(lessThan, str1, str2)));
		return true;
	}

	@Override
	public boolean unknown(List<CodeMsg> error, String name) {
		error.add(new CodeMsg(unknown, getMessage(unknown, name)));
		return true;
	}

	@Override
	public boolean notComplete(List<CodeMsg> error, String name) {
		error.add(new CodeMsg(notComplete, getMessage(notComplete, name)));
		return true;
	}

	@Override
	public boolean notAllowed(List<CodeMsg> error, String name) {
		error.add(new CodeMsg(notAllowed, getMessage(notAllowed, name)));
		return true;
	}

	/**
	 * This method and the two below it pass no message arguments.
	 */
	@Override
	public boolean unsupportedOperation(List<CodeMsg> error) {
		error.add(new CodeMsg(unsupportedOperation, getMessage(unsupportedOperation)));
		return true;
	}

	@Override
	public boolean unknownError(List<CodeMsg> error) {
		error.add(new CodeMsg(unknownError, getMessage(unknownError)));
		return true;
	}

	@Override
	public boolean systemError(List<CodeMsg> error) {
		error.add(new CodeMsg(systemError, getMessage(systemError)));
		return true;
	}

	/**
	 * The AsResponse methods build no list; each returns Response.ERROR with the same code and
	 * localized text that its check method would add.
	 */
	@Override
	public Response getAnyErrorAsResponse(String msg) {
		return Response.ERROR(anyError, getMessage(anyError, msg));
	}

	@Override
	public Response getRequiredAsResponse(String name) {
		return Response.ERROR(required, getMessage(required, name));
	}

	@Override
	public Response getNotFoundAsResponse(String name) {
		return Response.ERROR(notFound, getMessage(notFound, name));
	}

	@Override
	public Response getExistAsResponse(String name) {
		return Response.ERROR(exist, getMessage(exist, name));
	}

	@Override
	public Response getExpiredAsResponse(String name) {
		return Response.ERROR(expired, getMessage(expired, name));
	}

	@Override
	public Response getOutOfRangeAsResponse(String name) {
		return Response.ERROR(outOfRange, getMessage(outOfRange, name));
	}

	@Override
	public Response getInvalidAsResponse(String name) {
		return Response.ERROR(invalid, getMessage(invalid, name));
	}

	@Override
	public Response getNotActiveAsResponse(String name) {
		return Response.ERROR(notActive, getMessage(notActive, name));
	}
	
	@Override
	public Response getGreaterThanAsResponse(String str1, String str2) {
		return Response.ERROR(greaterThan, getMessage(greaterThan, str1, str2));
	}
	
	@Override
	public Response getLessThanAsResponse(String str1, String str2) {
		return Response.ERROR(lessThan, getMessage(lessThan, str1, str2));
	}

	@Override
	public Response getUnknownAsResponse(String name) {
		return Response.ERROR(unknown, getMessage(unknown, name));
	}

	@Override
	public Response getNotCompleteAsResponse(String name) {
		return Response.ERROR(notComplete, getMessage(notComplete, name));
	}

	@Override
	public Response getNotAllowedAsResponse(String name) {
		return Response.ERROR(notAllowed, getMessage(notAllowed, name));
	}

	@Override
	public Response getUnsupportedOperationAsResponse() {
		return Response.ERROR(unsupportedOperation, getMessage(unsupportedOperation));
	}

	@Override
	public Response getUnknownErrorAsResponse() {
		return Response.ERROR(unknownError, getMessage(unknownError));
	}

	@Override
	public Response getSystemErrorAsResponse() {
		return Response.ERROR(systemError, getMessage(systemError));
	}
	
}
