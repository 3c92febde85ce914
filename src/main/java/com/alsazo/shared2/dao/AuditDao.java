/*
 * Declares the persistence contract for Audit records, made of one save method tagged with the
 * alias save.
 */
package com.alsazo.shared2.dao;

import com.alsazo.common2.annotation.IdhAlias;
import com.alsazo.common2.annotation.IdhDao;
import com.alsazo.shared2.domain.Audit;

@IdhDao(domainClass = Audit.class)
public interface AuditDao {

	static final String AUDITOR = "IDH_AUDITOR";

	@IdhAlias("save")
	public Audit save(Audit audit);

}
