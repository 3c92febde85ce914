/*
 * Mapped superclass adding name and value string columns, a name-value pair, to a domain of any
 * Serializable id type; neither column sets a length, nullability or uniqueness, so provider
 * defaults apply.
 */
package com.alsazo.shared2.domain.support;

import com.alsazo.shared2.domain.base.BaseDomain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
abstract public class NameValueDomain<ID extends Serializable> extends BaseDomain<ID> {

	private String name;

	@Column(name="name")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	private String value;

	@Column(name="value")
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

}
