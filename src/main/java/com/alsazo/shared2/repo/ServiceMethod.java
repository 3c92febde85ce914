package com.alsazo.shared2.repo;

import com.alsazo.shared2.repo.lib.DomainMapper;
import com.alsazo.shared2.repo.lib.ServiceInvoker;

/**
 * What one method of an @IdhService interface runs: its ServiceInvoker, or the DAO method of the
 * DAO class, and the mapper applied to the result.
 */
public class ServiceMethod {

	private final Class<?> daoClass;
	private final String daoMethod;
	private final Class<?>[] parameterTypes;
	private final ServiceInvoker serviceInvoker;
	private final DomainMapper<?, ?, ?> domainMapper;
	private final boolean mapperForDomain;
	
	ServiceMethod(Class<?> daoClass, String daoMethod, Class<?>[] parameterTypes, ServiceInvoker serviceInvoker, DomainMapper<?, ?, ?> domainMapper, boolean mapperForDomain) {
		this.daoClass = daoClass;
		this.daoMethod = daoMethod;
		this.parameterTypes = parameterTypes;
		this.serviceInvoker = serviceInvoker;
		this.domainMapper = domainMapper;
		this.mapperForDomain = mapperForDomain;
	}
	
	/**
	 * Null when the service names no DAO: the method then runs without a transaction.
	 */
	public Class<?> getDaoClass() {
		return daoClass;
	}
	
	public String getDaoMethod() {
		return daoMethod;
	}
	
	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}
	
	public ServiceInvoker getServiceInvoker() {
		return serviceInvoker;
	}
	
	public DomainMapper getDomainMapper() {
		return domainMapper;
	}
	
	public boolean isMapperForDomain() {
		return mapperForDomain;
	}
	
}
