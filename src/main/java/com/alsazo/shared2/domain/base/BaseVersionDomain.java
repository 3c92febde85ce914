/*
 * Mapped superclass adding an optimistic-lock version, column VERSION_, to a domain with any
 * Serializable id; the persistence provider raises it on each update and rejects an update made
 * with a stale version.
 */
package com.alsazo.shared2.domain.base;

import com.alsazo.common2.annotation.IdhFormatter;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

@MappedSuperclass
abstract public class BaseVersionDomain<ID extends Serializable> extends BaseDomain<ID> {
	
	public static final String VERSION = "version";

	private Long version;
	
	@Version
	@Column(name="VERSION_")
	@IdhFormatter(VERSION)
	public Long getVersion() {
		return version;
	}
	public void setVersion(Long version) {
		this.version = version;
	}
	
}
