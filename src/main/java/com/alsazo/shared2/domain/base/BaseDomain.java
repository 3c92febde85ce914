/*
 * Root mapped superclass for entities, generic over the identifier type, that contributes no
 * columns itself.
 */
package com.alsazo.shared2.domain.base;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

@MappedSuperclass
abstract public class BaseDomain<ID extends Serializable> implements Serializable {
	
	private static final long serialVersionUID = 4149923854319066357L;

	public static final String ID = "id";
	
}
