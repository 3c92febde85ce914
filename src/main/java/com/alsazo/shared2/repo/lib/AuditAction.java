/*
 * Holds per-call audit settings: the action name, an off flag that starts as false, and the
 * auditor name. Each setter returns this, so settings chain, e.g. new
 * AuditAction("x").setOff(true).
 */
package com.alsazo.shared2.repo.lib;

public class AuditAction {

	private String action;				// Nama parameter action
	private boolean off				= false;	// True : tidak menggunakan audit
	private String auditor;				// Nama parameter yang berisi auditor
	
	public AuditAction() {}
	
	public AuditAction(String action) {
		this.action = action;
	}
	
	public String getAction() {
		return action;
	}
	
	public AuditAction setAction(String action) {
		this.action = action;
		return this;
	}

	public boolean isOff() {
		return off;
	}

	public AuditAction setOff(boolean off) {
		this.off = off;
		return this;
	}

	public String getAuditor() {
		return auditor;
	}

	public AuditAction setAuditor(String auditor) {
		this.auditor = auditor;
		return this;
	}
	
}
