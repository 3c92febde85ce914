/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.formatter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alsazo.common2.annotation.IdhFormatter;

/**
 * Describes what a class writes, and the value walk that JSONFormatter and XMLFormatter share.
 * A class annotated with @IdhFormatter (itself or a superclass) writes only its getters carrying @IdhFormatter, named by
 * its value ("" = the property name); any other class writes all its public getX/isX getters.
 * Properties come in the order of their fields (superclass first), then the others by name.
 */
public class FormatterUtil {

	static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final Map<Class<?>, ClassFormatter> CACHE = new ConcurrentHashMap<Class<?>, ClassFormatter>();

	private FormatterUtil() {
	}

	public static ClassFormatter getClassFormatter(Class<?> clazz) {
		ClassFormatter formatter = CACHE.get(clazz);
		if (formatter == null) {
			formatter = describe(clazz);
			CACHE.put(clazz, formatter);
		}
		return formatter;
	}

	private static ClassFormatter describe(Class<?> clazz) {
		Class<?> type = clazz;
		while (type.getSuperclass() != null && (type.getName().contains("$$") || type.isSynthetic())) {
			type = type.getSuperclass();
		}
		boolean annotated = false;
		for (Class<?> c = type; c != null && !annotated; c = c.getSuperclass()) {
			annotated = c.isAnnotationPresent(IdhFormatter.class);
		}
		Map<String, Method> byProperty = new TreeMap<String, Method>();
		for (Method method : type.getMethods()) {
			String property = property(method);
			if (property != null) {
				Method known = byProperty.get(property);
				if (known == null || (known.isBridge() && !method.isBridge())) {
					byProperty.put(property, method);
				}
			}
		}
		List<String> order = new ArrayList<String>();
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		for (Class<?> c : chain) {
			for (Field field : c.getDeclaredFields()) {
				if (byProperty.containsKey(field.getName()) && !order.contains(field.getName())) {
					order.add(field.getName());
				}
			}
		}
		for (String property : byProperty.keySet()) {
			if (!order.contains(property)) {
				order.add(property);
			}
		}
		Map<String, Method> getters = new LinkedHashMap<String, Method>();
		for (String property : order) {
			Method method = byProperty.get(property);
			String name = property;
			if (annotated) {
				IdhFormatter annotation = annotation(type, method);
				if (annotation == null) {
					continue;
				}
				if (!annotation.value().isEmpty()) {
					name = annotation.value();
				}
			}
			try {
				method.setAccessible(true);
			} catch (RuntimeException e) {
				// invoked as it is
			}
			getters.put(name, method);
		}
		return new ClassFormatter(getters);
	}

	/** The property a public getter reads, or null when the method is no getter. */
	private static String property(Method method) {
		if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0) {
			return null;
		}
		String name = method.getName();
		Class<?> returnType = method.getReturnType();
		String rest;
		if (name.startsWith("get") && name.length() > 3 && returnType != void.class) {
			rest = name.substring(3);
		} else if (name.startsWith("is") && name.length() > 2 && (returnType == boolean.class || returnType == Boolean.class)) {
			rest = name.substring(2);
		} else {
			return null;
		}
		if (name.equals("getClass") || name.equals("getHibernateLazyInitializer") || name.equals("getHandler")) {
			return null;
		}
		if (rest.length() > 1 && Character.isUpperCase(rest.charAt(0)) && Character.isUpperCase(rest.charAt(1))) {
			return rest;
		}
		return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
	}

	/** @IdhFormatter on the getter or on the method it overrides in a superclass. */
	private static IdhFormatter annotation(Class<?> type, Method method) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				IdhFormatter annotation = c.getDeclaredMethod(method.getName()).getAnnotation(IdhFormatter.class);
				if (annotation != null) {
					return annotation;
				}
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return method.getAnnotation(IdhFormatter.class);
	}

	/**
	 * The text of a value written as a string (CharSequence, Character, Enum name, Date, byte[]
	 * as Base64, Class name), or null when it is none of those.
	 */
	static String text(Object value) {
		if (value instanceof CharSequence || value instanceof Character) {
			return value.toString();
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_PATTERN).format((Date) value);
		}
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		if (value instanceof Class) {
			return ((Class<?>) value).getName();
		}
		return null;
	}

	/** True for a Collection or an array other than byte[]. */
	static boolean isList(Object value) {
		return value instanceof Collection || (value != null && value.getClass().isArray() && !(value instanceof byte[]));
	}

	/** The elements of a list value (see isList). */
	static List<Object> items(Object value) {
		List<Object> items = new ArrayList<Object>();
		if (value instanceof Collection) {
			items.addAll((Collection<?>) value);
		} else {
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				items.add(Array.get(value, i));
			}
		}
		return items;
	}

	/**
	 * The entries of a Map (keys through String.valueOf) or the getter values of any other object;
	 * a getter that throws gives null.
	 */
	static Map<String, Object> fields(Object value) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				fields.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			return fields;
		}
		for (Map.Entry<String, Method> getter : getClassFormatter(value.getClass()).getGetters().entrySet()) {
			Object result;
			try {
				result = getter.getValue().invoke(value);
			} catch (Exception e) {
				result = null;
			} catch (LinkageError e) {
				result = null;
			}
			fields.put(getter.getKey(), result);
		}
		return fields;
	}

}
