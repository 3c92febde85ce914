/*
 * Validation contract with two families of methods. The boolean family takes a CodeMsg list plus a
 * field name, and sometimes a value or a second field. The Response family returns a Response for
 * the same kinds of check and takes no list. The families pair by kind, e.g. invalid with
 * getInvalidAsResponse.
 */
package com.alsazo.shared2.service;

import com.alsazo.common2.dto.CodeMsg;
import com.alsazo.common2.dto.Response;

import java.util.List;

public interface ValidatorService {
	
	/**
	 * Four required-style checks exist only in the list family; the Response family has the single
	 * getRequiredAsResponse.
	 */
	public boolean requiredNull(List<CodeMsg> errors, String field, Object object);
	
	public boolean requiredEmpty(List<CodeMsg> errors, String field, String text);
	
	public boolean requiredNullOrEmptyTrim(List<CodeMsg> errors, String field, String text);
	
	public boolean requiredNotNullAndEmptyTrim(List<CodeMsg> errors, String field, String text);
	
	public boolean anyError(List<CodeMsg> errors, String field);
	
	public boolean notFound(List<CodeMsg> errors, String field, Object object);
	
	public boolean exist(List<CodeMsg> errors, String field, Object object);
	
	public boolean expired(List<CodeMsg> errors, String field);
	
	public boolean outOfRange(List<CodeMsg> errors, String field);
	
	public boolean invalid(List<CodeMsg> errors, String field);
	
	public boolean notActive(List<CodeMsg> errors, String field, Boolean status);
	
	/**
	 * Both comparison checks take a second field name, as their Response counterparts do.
	 */
	public boolean greaterThan(List<CodeMsg> errors, String field, String subField);
	
	public boolean lessThan(List<CodeMsg> errors, String field, String subField);
	
	public boolean unknown(List<CodeMsg> errors, String field);
	
	public boolean notComplete(List<CodeMsg> errors, String field);
	
	public boolean notAllowed(List<CodeMsg> errors, String field);
	
	/**
	 * The last three list methods take no field name, matching the parameterless Response methods
	 * at the end.
	 */
	public boolean unsupportedOperation(List<CodeMsg> errors);
	
	public boolean unknownError(List<CodeMsg> errors);
	
	public boolean systemError(List<CodeMsg> errors);
	
	
	
	/**
	 * Each Response method takes the same field arguments as its list counterpart, without the
	 * list.
	 */
	public Response getAnyErrorAsResponse(String field);
	
	public Response getRequiredAsResponse(String field);
	
	public Response getNotFoundAsResponse(String field);
	
	public Response getExistAsResponse(String field);
	
	public Response getExpiredAsResponse(String field);
	
	public Response getOutOfRangeAsResponse(String field);
	
	public Response getInvalidAsResponse(String field);
	
	public Response getNotActiveAsResponse(String field);
	
	public Response getGreaterThanAsResponse(String field, String subField);
	
	public Response getLessThanAsResponse(String field, String subField);
	
	public Response getUnknownAsResponse(String field);
	
	public Response getNotCompleteAsResponse(String field);
	
	public Response getNotAllowedAsResponse(String field);
	
	public Response getUnsupportedOperationAsResponse();
	
	public Response getUnknownErrorAsResponse();
	
	public Response getSystemErrorAsResponse();
	
	
}
