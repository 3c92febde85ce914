/*
 * Mapped superclass adding name, class_name and description string columns to a domain of any
 * Serializable id type. The class name is stored as plain text: nothing here loads or checks it,
 * so a name that names no class is not rejected.
 */
package com.alsazo.shared2.domain.support;

import com.alsazo.shared2.domain.base.BaseDomain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
abstract public class ProcessorDomain<ID extends Serializable> extends BaseDomain<ID> {

	private String name;

	@Column(name="name")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	private String className;

	@Column(name="class_name")
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}

	private String description;

	@Column(name="description")
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

}
