/*
 * Two constants that pick between a criteria build and a native-SQL build.
 */
package com.alsazo.shared2.repo.lib;

public enum DaoBuildType {

	CRITERIA,
	NATIVE_SQL;
	
}
