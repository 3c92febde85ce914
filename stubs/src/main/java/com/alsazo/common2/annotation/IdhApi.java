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
public @interface IdhApi {
	String value();
}
