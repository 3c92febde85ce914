/*
 * JPA entity for one system parameter in t_sys_param, holding a text value and a description under
 * a system code and parameter code. The mapping annotations sit on the getters, each also tagged
 * with a formatter key equal to its property name.
 */
package com.alsazo.shared2.domain;

import com.alsazo.common2.annotation.IdhFormatter;
import com.alsazo.shared2.domain.base.StringIdEntryVersionDomain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(
	name = "t_sys_param",
	uniqueConstraints={
		@UniqueConstraint(columnNames={"system_code", "param_code"})
	}
)
@IdhFormatter
public class SysParam extends StringIdEntryVersionDomain {

	private Integer systemCode;
	private Integer paramCode;
	private String value;
	private String description;
	
	// Both codes are non-null columns, so leaving either one unset fails on insert.
	@Column(name="system_code", nullable = false)
	@IdhFormatter("systemCode")
	public Integer getSystemCode() {
		return systemCode;
	}
	public void setSystemCode(Integer systemCode) {
		this.systemCode = systemCode;
	}
	
	@Column(name="param_code", nullable = false)
	@IdhFormatter("paramCode")
	public Integer getParamCode() {
		return paramCode;
	}
	public void setParamCode(Integer paramCode) {
		this.paramCode = paramCode;
	}
	
	// Marked as a large object so the value can hold text longer than an ordinary string column
	// allows.
	@Lob
	@Column(name="value")
	@IdhFormatter("value")
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	@Column(name="description")
	@IdhFormatter("description")
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
}
