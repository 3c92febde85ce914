/*
 * Callback that receives a Hibernate Criteria plus a filter object and returns the Criteria to
 * use.
 */
package com.alsazo.shared2.hibernate;

import org.hibernate.Criteria;

public interface CriteriaVisitor<ET> {

	public Criteria visit(Criteria criteria, ET filter, String ...options);
	
}
