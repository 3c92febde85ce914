/*
 * Records one reflected DAO method together with its transaction manager and the per-parameter
 * alias, required flag and default value read from parameter-level @IdhAlias. It also holds the
 * hook objects named by the method-level @IdhAlias. invoke calls the method reflectively and
 * strips nested reflection and proxy wrappers, so the caller sees the underlying exception. The
 * three parameter arrays are parallel: slot i describes parameter i.
 */
package com.alsazo.shared2.repo;

import com.alsazo.common2.annotation.IdhAlias;
import com.alsazo.shared2.hibernate.CriteriaVisitor;
import com.alsazo.shared2.repo.lib.DaoEventFinisher;
import com.alsazo.shared2.repo.lib.DaoEventStarter;
import com.alsazo.shared2.repo.lib.DaoEventValidator;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * One DAO interface method as DaoManager records it. The starter, validator, finisher and visitor
 * named by @IdhAlias on the method are instantiated once, here; void.class gives null.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DaoMethod {

	private final Method method;
	private final PlatformTransactionManager transactionManager;
	// Same length as the method's parameter list; parameterRequired and parameterDefaultValue
	// follow the same indexing.
	private final String[] parameterAlias;
	private final boolean[] parameterRequired;
	private final String[] parameterDefaultValue;
	private final DaoEventStarter eventStarter;
	private final DaoEventValidator eventValidator;
	private final DaoEventFinisher eventFinisher;
	private final CriteriaVisitor visitor;
	
	DaoMethod(Method method, PlatformTransactionManager transactionManager) throws Exception {
		this.method = method;
		this.transactionManager = transactionManager;
		// A parameter without @IdhAlias is "var_<i>", optional, with no default.
		Annotation[][] annotations = method.getParameterAnnotations();
		parameterAlias = new String[annotations.length];
		parameterRequired = new boolean[annotations.length];
		parameterDefaultValue = new String[annotations.length];
		for (int i = 0; i < annotations.length; i++) {
			// If a parameter's annotations hold more than one IdhAlias, the last one found is
			// used; other annotation types are ignored.
			IdhAlias alias = null;
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof IdhAlias) {
					alias = (IdhAlias)annotation;
				}
			}
			parameterAlias[i] = alias != null ? alias.value() : "var_" + i;
			parameterRequired[i] = alias != null && alias.required();
			// Every slot holds a non-null string, so callers never see null here.
			parameterDefaultValue[i] = alias != null ? alias.defaultValue() : "";
		}
		// Each hook is created once, here, and shared by every call of this method, so any state a
		// hook keeps is shared across calls.
		IdhAlias alias = method.getAnnotation(IdhAlias.class);
		eventStarter = newInstance(alias != null ? alias.starter() : void.class);
		eventValidator = newInstance(alias != null ? alias.validator() : void.class);
		eventFinisher = newInstance(alias != null ? alias.finisher() : void.class);
		visitor = newInstance(alias != null ? alias.visitor() : void.class);
	}
	
	private static <T> T newInstance(Class<?> type) throws Exception {
		// The class needs an accessible no-arg constructor; a failure here propagates out of the
		// DaoMethod constructor. The unchecked cast means a class of the wrong type fails at the
		// field assignment with ClassCastException.
		return type == void.class ? null : (T)type.newInstance();
	}
	
	/**
	 * Calls the method on the DAO proxy. The reflection and proxy wrappers are taken off, so the
	 * caller sees the executor's own exception.
	 */
	public Object invoke(Object daoObject, Object[] args) throws Exception {
		// Exceptions raised by the reflective call itself, such as IllegalAccessException, are not
		// caught here and pass out unchanged.
		try {
			return method.invoke(daoObject, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e;
			// Example: an InvocationTargetException wrapping an UndeclaredThrowableException that
			// wraps an SQLException yields the SQLException. A wrapper with a null cause stops the
			// loop and is thrown itself.
			while ((cause instanceof InvocationTargetException || cause instanceof UndeclaredThrowableException) && cause.getCause() != null) {
				cause = cause.getCause();
			}
			if (cause instanceof Error) {
				throw (Error)cause;
			}
			throw (Exception)cause;
		}
	}
	
	// Method hands back a fresh copy of its parameter types on each call.
	public Class[] getParameterTypes() {
		return method.getParameterTypes();
	}
	
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}
	
	// The stored array itself is returned, so anything a caller writes into it is seen by every
	// later caller.
	public String[] getParameterAlias() {
		return parameterAlias;
	}
	
	public boolean[] getParameterRequired() {
		return parameterRequired;
	}
	
	public String[] getParameterDefaultValue() {
		return parameterDefaultValue;
	}
	
	public DaoEventStarter getEventStarter() {
		return eventStarter;
	}
	
	public DaoEventValidator getEventValidator() {
		return eventValidator;
	}
	
	public DaoEventFinisher getEventFinisher() {
		return eventFinisher;
	}
	
	public CriteriaVisitor getVisitor() {
		return visitor;
	}
	
}
