/*
 * One generic call taking a handler, a domain index and arguments; it may throw any Throwable.
 */
package com.alsazo.shared2.repo.lib;

import com.alsazo.shared2.repo.DaoHandler;

public interface DaoInvoker {

	public <T> T invoke(DaoHandler handler, DomainIndex domainIndex, Object... args) throws Throwable;
}
