/*
 * Merges a partial Contact into an existing one. Each non-null field of the new object overwrites
 * the same field of the old one. Null fields leave the old value in place. The old object is
 * changed in place and returned.
 */
package com.alsazo.shared2.util;

import com.alsazo.shared2.domain.Contact;

public final class MapperUtil {
	private MapperUtil() {}
	
	/**
	 * A field can never be cleared through this merge, since null means keep. objNew must not be
	 * null, or the first getter throws.
	 */
	public static Contact contact(Contact objNew, Contact objOld) {
    	if (objNew.getAddress() != null) {
    		objOld.setAddress(objNew.getAddress());
    	}
    	if (objNew.getCity() != null) {
    		objOld.setCity(objNew.getCity());
    	}
    	if (objNew.getCountry() != null) {
    		objOld.setCountry(objNew.getCountry());
    	}
    	if (objNew.getEmail() != null) {
    		objOld.setEmail(objNew.getEmail());
    	}
    	if (objNew.getPerson() != null) {
    		objOld.setPerson(objNew.getPerson());
    	}
    	if (objNew.getPhone() != null) {
    		objOld.setPhone(objNew.getPhone());
    	}
    	if (objNew.getProvince() != null) {
    		objOld.setProvince(objNew.getProvince());
    	}
    	if (objNew.getRegion() != null) {
    		objOld.setRegion(objNew.getRegion());
    	}
    	if (objNew.getZipCode() != null) {
    		objOld.setZipCode(objNew.getZipCode());
    	}
    	return objOld;
    }
}
