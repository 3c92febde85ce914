/*
 * Mapped superclass for audit records: each subclass's table gets the generated Long id from
 * LongIdDomain plus columns for the action, the audit time, the auditor, the class name and the
 * content. Every getter carries its column mapping and an IdhFormatter named after its own
 * property.
 */
package com.alsazo.shared2.domain.base;

import com.alsazo.common2.annotation.IdhFormatter;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@MappedSuperclass
abstract public class BaseAudit extends LongIdDomain {
	
	private String action;
	private Date auditDate;
	private String auditor;
	private String className;
	private String content;
	
	@Column(name="action")
	@IdhFormatter("action")
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	
	/**
	 * TIMESTAMP keeps the time of day along with the date.
	 */
	@Column(name="audit_date")
	@Temporal(TemporalType.TIMESTAMP)
	@IdhFormatter("auditDate")
	public Date getAuditDate() {
		return auditDate;
	}
	public void setAuditDate(Date auditDate) {
		this.auditDate = auditDate;
	}
	
	@Column(name="auditor")
	@IdhFormatter("auditor")
	public String getAuditor() {
		return auditor;
	}
	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}
	
	@Column(name="class_name")
	@IdhFormatter("className")
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	
	@Lob
	@Column(name="content")
	@IdhFormatter("content")
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
}
