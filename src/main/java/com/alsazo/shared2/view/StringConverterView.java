/*
 * Package-private contract for turning an object into a String; BaseView holds one as a settable
 * property.
 */
package com.alsazo.shared2.view;

interface StringConverterView {
	
	String convertToString(Object value);

}
