/*
 * Maps the BaseAudit mapping onto the t_audit table as a JPA entity and adds no fields.
 */
package com.alsazo.shared2.domain;

import com.alsazo.shared2.domain.base.BaseAudit;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="t_audit")
public class Audit extends BaseAudit {
	
	private static final long serialVersionUID = 5706006949628636916L;

}
