/*
 * Adds the same required ENTRY_ timestamp as BaseEntryDomain, but on top of BaseVersionDomain, so
 * subclasses get that mapping plus an entry time.
 */
package com.alsazo.shared2.domain.base;

import com.alsazo.common2.annotation.IdhFormatter;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@MappedSuperclass
abstract public class BaseEntryVersionDomain<ID extends Serializable> extends BaseVersionDomain<ID> {
	
	/**
	 * The property name constant is repeated here because this class does not extend
	 * BaseEntryDomain.
	 */
	public static final String ENTRY = "entryTime";

	private Date entryTime;
	
	@Column(name="ENTRY_", nullable=false)
	@Temporal(TemporalType.TIMESTAMP)
	@IdhFormatter(ENTRY)
	public Date getEntryTime() {
		return entryTime;
	}
	public void setEntryTime(Date entryTime) {
		this.entryTime = entryTime;
	}
	
}
