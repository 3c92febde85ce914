/*
 * One generic call taking a handler, a Hibernate Session and arguments; it may throw any
 * Throwable.
 */
package com.alsazo.shared2.repo.lib;

import com.alsazo.shared2.repo.ServiceHandler;

import org.hibernate.Session;

public interface ServiceInvoker {

	public <T> T invoke(ServiceHandler handler, Session session, Object... args) throws Throwable;
	
}
