/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface IdhService {
	String name() default "";

	/** The DAO whose method (same name, or the method's @IdhAlias) a service method runs. */
	Class<?> daoClass() default void.class;

	/** A DomainMapper applied to the result; void.class = none. */
	Class<?> mapper() default void.class;

	/** True: the mapper turns the result into domains instead of DTOs. */
	boolean toDomain() default false;
}
