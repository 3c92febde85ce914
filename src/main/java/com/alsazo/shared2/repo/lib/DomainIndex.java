/*
 * Immutable wrapper for an int index; ZERO is a shared instance holding 0.
 */
package com.alsazo.shared2.repo.lib;

public class DomainIndex {
	
	public static DomainIndex ZERO = new DomainIndex(0);
	
	private final int value;
	public DomainIndex(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	
}
