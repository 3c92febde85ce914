package com.alsazo.shared2.hibernate;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Transient;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Query by example: each non-null, non-empty simple property of the example becomes an "eq"
 * restriction. The properties of a domain class are read once and cached.
 */
public final class ExampleHelper {

	private static final Map<Class<?>, List<PropertyDescriptor>> domainFields = new ConcurrentHashMap<Class<?>, List<PropertyDescriptor>>();
	
	private ExampleHelper() {}
	
	/**
	 * The simple-typed properties (strings, numbers, dates, enums...) having both a getter and a
	 * setter, without @Transient on the getter.
	 */
	public static List<PropertyDescriptor> initializeDomainField(Class<?> domainClass) {
		List<PropertyDescriptor> fields = domainFields.get(domainClass);
		if (fields != null) {
			return fields;
		}
		fields = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor descriptor : BeanUtils.getPropertyDescriptors(domainClass)) {
			if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null
				&& BeanUtils.isSimpleValueType(descriptor.getPropertyType())
				&& descriptor.getReadMethod().getAnnotation(Transient.class) == null
			) {
				fields.add(descriptor);
			}
		}
		domainFields.put(domainClass, fields);
		return fields;
	}
	
	public static Criteria addExample(Criteria criteria, Object example, String... excludedProperties) {
		List<String> excluded = Arrays.asList(excludedProperties);
		for (PropertyDescriptor descriptor : initializeDomainField(example.getClass())) {
			Object value = ReflectionUtils.invokeMethod(descriptor.getReadMethod(), example);
			// An empty string is what a blank form field gives, so it does not filter.
			if (value != null && !"".equals(value) && !excluded.contains(descriptor.getName())) {
				criteria.add(Restrictions.eq(descriptor.getName(), value));
			}
		}
		return criteria;
	}
	
}
