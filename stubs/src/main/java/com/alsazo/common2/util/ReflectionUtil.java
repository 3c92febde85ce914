/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ReflectionUtil {

	private static final Class<?>[] NO_TYPES = new Class<?>[0];
	private static final Object[] NO_ARGS = new Object[0];

	private ReflectionUtil() {
	}

	/**
	 * Calls the public getName() or isName() when present, else reads the field of that name
	 * found in the class hierarchy. Failures are wrapped in a RuntimeException.
	 */
	public static Object invokeFieldForMethodGetOrIs(Object obj, String name) {
		String capital = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			if (isMethodExist(obj.getClass(), prefix + capital, NO_TYPES)) {
				return invokeMethodForRuntime(obj, null, prefix + capital);
			}
		}
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException(new NoSuchFieldException(obj.getClass().getName() + "." + name));
	}

	public static Object invokeMethod(Object obj, Class<?> clazz, String name) throws Exception {
		return invokeMethod(obj, clazz, name, NO_TYPES, NO_ARGS);
	}

	/**
	 * Calls the public method name(types) looked up in clazz (null = the class of obj). An
	 * InvocationTargetException propagates as it is.
	 */
	public static Object invokeMethod(Object obj, Class<?> clazz, String name, Class<?>[] types, Object[] args) throws Exception {
		return invoke(obj, clazz != null ? clazz : obj.getClass(), name, types != null ? types : NO_TYPES, args != null ? args : NO_ARGS);
	}

	/** Like invokeMethod with no arguments, with checked failures wrapped in a RuntimeException. */
	public static Object invokeMethodForRuntime(Object obj, Class<?> clazz, String name) {
		try {
			return invokeMethod(obj, clazz, name);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** True when clazz has a public method name with exactly these parameter types. */
	public static boolean isMethodExist(Class<?> clazz, String name, Class<?>[] types) {
		try {
			clazz.getMethod(name, types != null ? types : NO_TYPES);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Tries the method as declared by clazz, then as declared by its public superclasses and
	 * interfaces (a proxy or a non-public class is not invokable from here on newer JDKs), and
	 * last the first one made accessible.
	 */
	private static Object invoke(Object obj, Class<?> clazz, String name, Class<?>[] types, Object[] args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		List<Method> candidates = new ArrayList<Method>();
		for (Class<?> type : hierarchy(clazz)) {
			if (Modifier.isPublic(type.getModifiers()) && !Proxy.isProxyClass(type)) {
				try {
					Method method = type.getMethod(name, types);
					if (!candidates.contains(method)) {
						candidates.add(method);
					}
				} catch (NoSuchMethodException e) {
					// not here
				}
			}
		}
		IllegalAccessException denied = null;
		for (Method method : candidates) {
			try {
				return method.invoke(obj, args);
			} catch (IllegalAccessException e) {
				denied = e;
			}
		}
		Method method = clazz.getMethod(name, types);
		try {
			method.setAccessible(true);
		} catch (RuntimeException e) {
			if (denied != null) {
				throw denied;
			}
		}
		return method.invoke(obj, args);
	}

	private static Set<Class<?>> hierarchy(Class<?> clazz) {
		Set<Class<?>> types = new LinkedHashSet<Class<?>>();
		Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
		queue.add(clazz);
		while (!queue.isEmpty()) {
			Class<?> type = queue.poll();
			if (types.add(type)) {
				if (type.getSuperclass() != null) {
					queue.add(type.getSuperclass());
				}
				for (Class<?> i : type.getInterfaces()) {
					queue.add(i);
				}
			}
		}
		return types;
	}

}
