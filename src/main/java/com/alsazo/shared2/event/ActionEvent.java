/*
 * Carries the details of one action on an entity: its type, the target id, the incoming and
 * previous entity and, once set, a single result or a result page plus the raw call arguments. The
 * shorter constructors chain to the four-argument one and pass null for whatever they omit. Every
 * field has a setter, so the event can be filled in step by step.
 */
package com.alsazo.shared2.event;

import com.alsazo.common2.dto.Page;
import com.alsazo.shared2.type.ActionType;

public class ActionEvent<ET, ID> {

	private ActionType action;
	private ID id;
	private ET newEntity;
	private ET oldEntity;
	/**
	 * The result object, arguments and result page are only set through setters, and every
	 * constructor leaves them null.
	 */
	private ET resultObject;
	/**
	 * The array reference is stored as given, with no copy, so later changes to it show through
	 * the getter.
	 */
	private Object[] arguments;
	private Page<ET> resultPage;
	
	public ActionEvent(ActionType action, ID id, ET newEntity, ET oldEntity) {
		this.action = action;
		this.id = id;
		this.newEntity = newEntity;
		this.oldEntity = oldEntity;
	}
	
	public ActionEvent(ActionType action, ID id, ET newEntity) {
		this(action, id, newEntity, null);
	}
	
	public ActionEvent(ActionType action, ET newEntity) {
		this(action, null, newEntity, null);
	}
	
	public ActionEvent(ActionType action) {
		this(action, null, null, null);
	}
	
	public ActionType getAction() {
		return action;
	}
	public void setAction(ActionType action) {
		this.action = action;
	}
	public ID getId() {
		return id;
	}
	public void setId(ID id) {
		this.id = id;
	}
	public ET getNewEntity() {
		return newEntity;
	}
	public void setNewEntity(ET newEntity) {
		this.newEntity = newEntity;
	}
	public ET getOldEntity() {
		return oldEntity;
	}
	public void setOldEntity(ET oldEntity) {
		this.oldEntity = oldEntity;
	}	
	public ET getResultObject() {
		return resultObject;
	}
	public void setResultObject(ET resultObject) {
		this.resultObject = resultObject;
	}
	public Object[] getArguments() {
		return arguments;
	}
	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}
	public Page<ET> getResultPage() {
		return resultPage;
	}
	public void setResultPage(Page<ET> resultPage) {
		this.resultPage = resultPage;
	}

}
