package com.alsazo.shared2.repo;

import org.hibernate.SessionFactory;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * A mapped domain class with the session factory and transaction manager of its DAO. The id type
 * is read from Hibernate's metadata.
 */
public class DaoDomainClass {

	private final Class<?> domain;
	private final SessionFactory sessionFactory;
	private final PlatformTransactionManager transactionManager;
	private final Class<?> idType;
	
	DaoDomainClass(Class<?> domain, SessionFactory sessionFactory, PlatformTransactionManager transactionManager) {
		this.domain = domain;
		this.sessionFactory = sessionFactory;
		this.transactionManager = transactionManager;
		this.idType = sessionFactory.getClassMetadata(domain).getIdentifierType().getReturnedClass();
	}
	
	public Class<?> getDomain() {
		return domain;
	}
	
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}
	
	public Class<?> getIdType() {
		return idType;
	}
	
}
