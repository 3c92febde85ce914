/*
 * Spring service that builds a JDK proxy over an @IdhService interface and runs each call either
 * through the method's ServiceInvoker or by calling a method reflectively on a DAO bean. When the
 * method names a DAO class, the call runs in a transaction taken from that DAO's handler. The
 * result may then be converted between domain and DTO forms by a DomainMapper. setServiceClass
 * must run before afterPropertiesSet.
 */
package com.alsazo.shared2.repo;

import com.alsazo.common2.annotation.IdhService;
import com.alsazo.common2.dto.Page;
import com.alsazo.common2.util.ReflectionUtil;
import com.alsazo.shared2.bean.ContextBean;
import com.alsazo.shared2.domain.base.BaseDomain;
import com.alsazo.shared2.repo.lib.DomainMapper;
import com.alsazo.shared2.repo.lib.ServiceInvoker;
import com.alsazo.shared2.service.LogService;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
public class ServiceHandler implements InitializingBean {

	private static final String LOG_NAME = ServiceHandler.class.getSimpleName();
	
	private ContextBean contextBean;
	private Object proxy;
	private Class<?> serviceClass;
	private LogService logService;
	
	/**
	 * Returned by the proxy for calls named $$.
	 */
	private ServiceHandler instance = this;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (!serviceClass.isInterface()) {
			throw new Exception(new StringBuilder("Service is not an interface, for: ").append(serviceClass.getName()).toString());
		}
		IdhService idhService = serviceClass.getAnnotation(IdhService.class);
		if (idhService == null) {
			throw new Exception(new StringBuilder("@IdhService is not found, for: ").append(serviceClass.getName()).toString());
		}
		proxy = Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[] { serviceClass, ProxyHandler.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if ("$$".equals(method.getName())) {
					return instance;
				}
				// hashCode, equals and toString answer for the proxy itself, not as service methods.
				if (method.getDeclaringClass() == Object.class) {
					// equals is identity on the proxy; hashCode and toString run on this anonymous
					// handler.
					return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
				}
				return handle(method, args);
			}		
		});
		// The method map is requested at startup; its return value is not kept here.
		ServiceManager.getMapServiceMethod(serviceClass);
	}
	
	public void setContextBean(ContextBean contextBean) {
		this.contextBean = contextBean;
	}
	
	public void setServiceClass(Class<?> serviceClass) {
		this.serviceClass = serviceClass;
	}
	
	public void setLogService(LogService logService) {
		this.logService = logService;
	}
	
	public Object getObject() {
		return this.proxy;
	}
	
	public <T> T getContextBean(Class<T> type) {
		return contextBean.getBean(type);
	}
	
	public <T> T getContextBean(String name) {
		return contextBean.getBean(name);
	}
	
	public String getContextProperty(String key) {
		return contextBean.getProperty(key);
	}
	
	public String getContextProperty(String key, String defaultValue) {
		return contextBean.getProperty(key, defaultValue);
	}
	
	
	private <T> T handle(Method method, Object... args) throws Throwable {
		// Method metadata is looked up by name alone, so overloads of one name share one
		// ServiceMethod.
		ServiceMethod serviceMethod 				= ServiceManager.getServiceMethod(serviceClass, method.getName());
		PlatformTransactionManager transactionManager = null;
		TransactionStatus status 					= null;
		Session session								= null;
		Object daoObject							= null;
		// A transaction is opened only when the method names a DAO class; REQUIRED joins one
		// already active on this thread. Without a DAO class, session and daoObject stay null, and
		// the invoker receives a null session.
		if (serviceMethod.getDaoClass() != null) {
			daoObject							= getContextBean(serviceMethod.getDaoClass());
			DaoHandler daoHandler 				= (DaoHandler)ReflectionUtil.invokeMethod(daoObject, null, "$$");
			transactionManager 					= daoHandler.getTransactionManager();
			DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
			defaultTransactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
			status 								= transactionManager.getTransaction(defaultTransactionDefinition);
			session								= daoHandler.getSessionFactory().getCurrentSession();
		}
		try {
			Object result;
			ServiceInvoker serviceInvoker = serviceMethod.getServiceInvoker();
			// A ServiceInvoker takes precedence; otherwise the DAO method named in the metadata is
			// called with the proxy's arguments.
			if (serviceInvoker != null) {
				result = serviceInvoker.invoke(this, session, args);
			} else {
				result = ReflectionUtil.invokeMethod(
						daoObject,
						null,
						serviceMethod.getDaoMethod(),
						serviceMethod.getParameterTypes(), 
						args
				);
			}
			// Commit happens before mapping, so a mapper failure reaches the catch with a
			// completed transaction and is rethrown without rollback.
			if (transactionManager != null && !status.isCompleted()) {
				transactionManager.commit(status);
			}
			DomainMapper mapper = serviceMethod.getDomainMapper();
			if (mapper == null) {
				return (T)result;
			}
			boolean isToDomain = serviceMethod.isMapperForDomain();
			// The runtime type picks the mapping: Page is tested before List and Map, and anything
			// else is mapped as one value, cast to Serializable toward domain or to BaseDomain
			// toward DTO.
			if (result instanceof Page<?>) {
				return isToDomain ? (T)mapper.toPageDomain((Page<?>)result) : (T)mapper.toPageDto((Page<?>)result);
			}
			if (result instanceof List<?>) {
				return isToDomain ? (T)mapper.toListDomain((List<?>)result) : (T)mapper.toListDto((List<?>)result);
			}
			if (result instanceof Map<?, ?>) {
				return isToDomain ? (T)mapper.toMapDomain((Map<?, ?>)result) : (T)mapper.toMapDto((Map<?, ?>)result);
			}
			return isToDomain ? (T)mapper.toDomain((Serializable)result) : (T)mapper.toDto((BaseDomain)result);
		} catch (Exception e) {
			if (transactionManager != null && !status.isCompleted()) {
				transactionManager.rollback(status);
			}
			if (logService != null) {
				logService.log(LOG_NAME, LogService.Level.ERROR, e);
			}
			// Exceptions whose class lies in java.lang.reflect are unwrapped to their cause before
			// rethrowing.
			throw getThrowable(e);
		}
	}
	
	/**
	 * Follows causes while the exception's class is in java.lang.reflect: an
	 * InvocationTargetException wrapping an UndeclaredThrowableException wrapping an
	 * IllegalStateException yields the IllegalStateException. A reflect exception with no cause is
	 * returned as it is.
	 */
	private Throwable getThrowable(Throwable e) {
		if (e == null) {
			return e;
		}
		if (e.getClass().getName().startsWith("java.lang.reflect.")) {
			Throwable cause = e.getCause();
			if (cause == null) {
				return e;
			}
			return getThrowable(cause);
		}
		return e;
	}
	
}
