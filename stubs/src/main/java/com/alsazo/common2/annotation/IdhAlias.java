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
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface IdhAlias {
	String value();

	/** Parameter: must be given (DaoController.invoke). */
	boolean required() default false;

	/** Parameter: value used when none is given; "" = none. */
	String defaultValue() default "";

	/** Method: DaoEventStarter class; void.class = none. */
	Class<?> starter() default void.class;

	/** Method: DaoEventValidator class; void.class = none. */
	Class<?> validator() default void.class;

	/** Method: DaoEventFinisher class; void.class = none. */
	Class<?> finisher() default void.class;

	/** Method: CriteriaVisitor class; void.class = none. */
	Class<?> visitor() default void.class;
}
