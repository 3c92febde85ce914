/*
 * Serializable bean for one listed API: its pattern, ApiAgentType, method names, parameters,
 * description, class name and annotation flag, each read and written only through its accessors.
 * No field is checked or defaulted, so every field starts null until its setter runs.
 */
package com.alsazo.shared2.api.agent;

import java.io.Serializable;
import java.util.List;

/**
 * One API of the application, as ApiAgentServiceImpl lists it.
 */
public class ApiAgentMapping implements Serializable {

	/**
	 * Java serialization compares this value when reading; a stream written with a different value
	 * is rejected.
	 */
	private static final long serialVersionUID = 1L;

	private String pattern;
	private ApiAgentType type;
	private List<String> method;
	private List<ApiAgentParameter> parameter;
	private String description;
	private String classname;
	private Boolean annotation;

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public ApiAgentType getType() {
		return type;
	}

	public void setType(ApiAgentType type) {
		this.type = type;
	}

	public List<String> getMethod() {
		return method;
	}

	/**
	 * The caller's list itself is stored, not a copy, so later changes to that list show through
	 * getMethod.
	 */
	public void setMethod(List<String> method) {
		this.method = method;
	}

	public List<ApiAgentParameter> getParameter() {
		return parameter;
	}

	public void setParameter(List<ApiAgentParameter> parameter) {
		this.parameter = parameter;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public Boolean getAnnotation() {
		return annotation;
	}

	public void setAnnotation(Boolean annotation) {
		this.annotation = annotation;
	}

}
