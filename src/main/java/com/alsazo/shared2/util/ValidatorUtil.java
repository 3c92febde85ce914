/*
 * Static helpers that check an entity change carried by an ActionEvent and merge it before a
 * CREATE or UPDATE is applied. On CREATE they check required fields on the new entity and, where
 * an owner field is named, find the owner by id through a DAO "get" method looked up by
 * reflection, then set it on the new entity. On UPDATE they check the new entity, copy its
 * non-null fields onto the old entity, and replace the owner only when its id differs. The
 * validate methods return a CodeMsg list on failure and null otherwise, while updateDomainById
 * appends to a caller's list and returns a boolean. All reflective access builds accessor names as
 * "get"/"set" plus the field name with its first letter upper-cased.
 */
package com.alsazo.shared2.util;

import com.alsazo.common2.dto.CodeMsg;
import com.alsazo.common2.util.ReflectionUtil;
import com.alsazo.shared2.domain.base.BaseDomain;
import com.alsazo.shared2.domain.support.NameDescDomain;
import com.alsazo.shared2.domain.support.NameValueDomain;
import com.alsazo.shared2.domain.support.ProcessorDomain;
import com.alsazo.shared2.event.ActionEvent;
import com.alsazo.shared2.service.ValidatorService;
import com.alsazo.shared2.type.ActionType;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Final with a private constructor, so the class is only used through its static methods.
 */
public final class ValidatorUtil {

	private ValidatorUtil() {}
	
	/**
	 * Overload that passes isOneToOne as false, so the found owner object itself is stored.
	 */
	public static <ET extends NameDescDomain<ID>, ID extends Serializable>
	List<CodeMsg> validateParam(ValidatorService validator, ActionEvent<ET, ID> event, Object ownerDao, String ownerField) {
		return validateParam(validator, event, ownerDao, ownerField, false);
	}
	
	/**
	 * For NameDescDomain entities with an owner reference named by ownerField, resolved through
	 * ownerDao; actions other than CREATE and UPDATE fall through to a null result.
	 */
	@SuppressWarnings("unchecked") 
	public static <ET extends NameDescDomain<ID>, ID extends Serializable>
	List<CodeMsg> validateParam(ValidatorService validator, ActionEvent<ET, ID> event, Object ownerDao, String ownerField, boolean isOneToOne) {
		try {
			// With no validator there is nothing to report errors through, so validation is
			// skipped and the result reads as success.
			if (validator == null) {
				return null;
			}
			ActionType action = event.getAction();
			if (ActionType.CREATE.equals(action)) {
				List<CodeMsg> error = new ArrayList<CodeMsg>();
				ET newEntity = (ET)event.getNewEntity();
				// The owner's id is read through its "id" property; a missing owner object gives a
				// null id.
				Object newOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(newEntity, ownerField);
				Serializable newIdOwner = newOwner != null ? (Serializable)ReflectionUtil.invokeFieldForMethodGetOrIs(newOwner, "id") : null;
				// String ids are trimmed and passed to requiredEmpty, so "  " is checked as "";
				// ids of any other type, or a null id, go to requiredNull.
				if (newIdOwner != null && newIdOwner instanceof String) {
					String idOwner = ((String)newIdOwner).trim();
					validator.requiredEmpty(error, ownerField, idOwner);
				} else {
					validator.requiredNull(error, ownerField, newIdOwner);		
				}
				validator.requiredNullOrEmptyTrim(error, "name", newEntity.getName());
				// Owner and name checks both run before this return, so the caller gets every
				// field error at once.
				if (!error.isEmpty()) {
					return error;
				}
				// The DAO's "get" is matched on the id's exact runtime class, e.g. a Long id needs
				// get(Long); get(long) or get(Serializable) is not found and the
				// NoSuchMethodException is reported by the catch.
				Method mtd = ownerDao.getClass().getMethod("get", newIdOwner.getClass());
				newOwner = mtd.invoke(ownerDao, newIdOwner);
				if (validator.notFound(error, ownerField, newOwner)) {
					return error;
				}
				// In one-to-one mode the value stored is the found object's own ownerField
				// property, not the found object.
				if (isOneToOne) {
					newOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(newOwner, ownerField);
				}
				// For ownerField "company" this finds setCompany with the runtime class of the
				// value as parameter type; a setter declared with a supertype does not match and
				// ends in the catch.
				mtd = newEntity.getClass().getMethod("set" + ownerField.substring(0, 1).toUpperCase() + ownerField.substring(1), newOwner.getClass());
				mtd.invoke(newEntity, newOwner);
			} 
			else if (ActionType.UPDATE.equals(action)) {
				List<CodeMsg> error = new ArrayList<CodeMsg>();
				ET newEntity = (ET)event.getNewEntity();
				// On update the name uses requiredNotNullAndEmptyTrim, and a null name afterwards
				// just leaves the old name in place.
				validator.requiredNotNullAndEmptyTrim(error, "name", newEntity.getName());
				if (!error.isEmpty()) {
					return error;
				}
				ET oldEntity = (ET)event.getOldEntity();
				// Only non-null fields are copied, so a partial update keeps old values; an empty
				// string still overwrites.
				if (newEntity.getName() != null) {
					oldEntity.setName(newEntity.getName());
				}
				if (newEntity.getDescription() != null) {
					oldEntity.setDescription(newEntity.getDescription());
				}
				
				Object newOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(newEntity, ownerField);
				Serializable newIdOwner = newOwner != null ? (Serializable)ReflectionUtil.invokeFieldForMethodGetOrIs(newOwner, "id") : null;
				// The owner id is mandatory on update. Name and description have already been
				// copied onto oldEntity when this error is returned.
				if (newIdOwner == null) {
					return validator.getRequiredAsResponse(ownerField).getError();
				} else {
					if (newIdOwner instanceof String) {
						String strNewIdOwner = ((String)newIdOwner).trim();
						// Ids are compared after trimming, so a new " 42 " against an old "42"
						// counts as unchanged and no lookup or setter call happens.
						if (strNewIdOwner.length() != 0) {
							Object oldOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(oldEntity, ownerField);
							String oldIdOwner = (String)ReflectionUtil.invokeFieldForMethodGetOrIs(oldOwner, "id");
							if (!strNewIdOwner.equals(oldIdOwner)) {
								Method mtd = ownerDao.getClass().getMethod("get", String.class);
								Object owner = mtd.invoke(ownerDao, strNewIdOwner);
								if (validator.notFound(error, ownerField, owner)) {
									return error;
								}
								if (isOneToOne) {
									owner = ReflectionUtil.invokeFieldForMethodGetOrIs(owner, ownerField);
								}				
								mtd = oldEntity.getClass().getMethod("set" + ownerField.substring(0, 1).toUpperCase() + ownerField.substring(1), owner.getClass());
								mtd.invoke(oldEntity, owner);
							}
						} else {
							return validator.getRequiredAsResponse(ownerField).getError();
						}
					} 
					else {
						// Non-string ids compare with equals, e.g. Long 5 against Long 5 skips the
						// lookup.
						Object oldOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(oldEntity, ownerField);
						Serializable oldIdOwner = (Serializable)ReflectionUtil.invokeFieldForMethodGetOrIs(oldOwner, "id");
						if (!newIdOwner.equals(oldIdOwner)) {
							Method mtd = ownerDao.getClass().getMethod("get", newIdOwner.getClass());
							Object owner = mtd.invoke(ownerDao, newIdOwner);
							if (validator.notFound(error, ownerField, owner)) {
								return error;
							}
							if (isOneToOne) {
								owner = ReflectionUtil.invokeFieldForMethodGetOrIs(owner, ownerField);
							}				
							mtd = oldEntity.getClass().getMethod("set" + ownerField.substring(0, 1).toUpperCase() + ownerField.substring(1), owner.getClass());
							mtd.invoke(oldEntity, owner);						
						}
					}				
				}
			}
		} catch (Exception e) {
			// Any failure, including reflective lookups and exceptions thrown inside the DAO,
			// becomes one error built from the exception's toString.
			return validator.getAnyErrorAsResponse("" + e).getError();
		}
		return null;
	}

	/**
	 * Overload that passes isOneToOne as false.
	 */
	public static <ET extends NameValueDomain<ID>, ID extends Serializable>
	List<CodeMsg> validateConfig(ValidatorService validator, ActionEvent<ET, ID> event, Object ownerDao, String ownerField) {
		return validateConfig(validator, event, ownerDao, ownerField, false);
	}
	
	/**
	 * Same flow as validateParam but for NameValueDomain: the value is copied instead of the
	 * description, and on CREATE a null value is stored as an empty string.
	 */
	@SuppressWarnings("unchecked") 
	public static <ET extends NameValueDomain<ID>, ID extends Serializable>
	List<CodeMsg> validateConfig(ValidatorService validator, ActionEvent<ET, ID> event, Object ownerDao, String ownerField, boolean isOneToOne) {
		try {
			if (validator == null) {
				return null;
			}
			ActionType action = event.getAction();
			if (ActionType.CREATE.equals(action)) {
				List<CodeMsg> error = new ArrayList<CodeMsg>();
				ET newEntity = (ET)event.getNewEntity();
				Object newOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(newEntity, ownerField);
				Serializable newIdOwner = newOwner != null ? (Serializable)ReflectionUtil.invokeFieldForMethodGetOrIs(newOwner, "id") : null;
				if (newIdOwner != null && newIdOwner instanceof String) {
					String idOwner = ((String)newIdOwner).trim();
					validator.requiredEmpty(error, ownerField, idOwner);
				} else {
					validator.requiredNull(error, ownerField, newIdOwner);		
				}				
				validator.requiredNullOrEmptyTrim(error, "name", newEntity.getName());
				if (!error.isEmpty()) {
					return error;
				}
				Method mtd = ownerDao.getClass().getMethod("get", newIdOwner.getClass());
				newOwner = mtd.invoke(ownerDao, newIdOwner);
				if (validator.notFound(error, ownerField, newOwner)) {
					return error;
				}
				if (isOneToOne) {
					newOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(newOwner, ownerField);
				}
				mtd = newEntity.getClass().getMethod("set" + ownerField.substring(0, 1).toUpperCase() + ownerField.substring(1), newOwner.getClass());
				mtd.invoke(newEntity, newOwner);
				// Reached only after every check passed and the owner was set, so a rejected
				// create leaves value untouched.
				if (newEntity.getValue() == null) {
					newEntity.setValue("");
				}
			} 
			else if (ActionType.UPDATE.equals(action)) {
				List<CodeMsg> error = new ArrayList<CodeMsg>();
				ET newEntity = (ET)event.getNewEntity();
				validator.requiredNotNullAndEmptyTrim(error, "name", newEntity.getName());
				if (!error.isEmpty()) {
					return error;
				}
				ET oldEntity = (ET)event.getOldEntity();
				if (newEntity.getName() != null) {
					oldEntity.setName(newEntity.getName());
				}
				// A null value keeps the old value; an empty string replaces it.
				if (newEntity.getValue() != null) {
					oldEntity.setValue(newEntity.getValue());
				}
				Object newOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(newEntity, ownerField);
				Serializable newIdOwner = newOwner != null ? (Serializable)ReflectionUtil.invokeFieldForMethodGetOrIs(newOwner, "id") : null;
				if (newIdOwner == null) {
					return validator.getRequiredAsResponse(ownerField).getError();
				} else {
					if (newIdOwner instanceof String) {
						String strNewIdOwner = ((String)newIdOwner).trim();
						if (strNewIdOwner.length() != 0) {
							Object oldOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(oldEntity, ownerField);
							String oldIdOwner = (String)ReflectionUtil.invokeFieldForMethodGetOrIs(oldOwner, "id");
							if (!strNewIdOwner.equals(oldIdOwner)) {
								Method mtd = ownerDao.getClass().getMethod("get", String.class);
								Object owner = mtd.invoke(ownerDao, strNewIdOwner);
								if (validator.notFound(error, ownerField, owner)) {
									return error;
								}
								if (isOneToOne) {
									owner = ReflectionUtil.invokeFieldForMethodGetOrIs(owner, ownerField);
								}				
								mtd = oldEntity.getClass().getMethod("set" + ownerField.substring(0, 1).toUpperCase() + ownerField.substring(1), owner.getClass());
								mtd.invoke(oldEntity, owner);
							}
						} else {
							return validator.getRequiredAsResponse(ownerField).getError();
						}
					} 
					else {
						Object oldOwner = ReflectionUtil.invokeFieldForMethodGetOrIs(oldEntity, ownerField);
						Serializable oldIdOwner = (Serializable)ReflectionUtil.invokeFieldForMethodGetOrIs(oldOwner, "id");
						if (!newIdOwner.equals(oldIdOwner)) {
							Method mtd = ownerDao.getClass().getMethod("get", newIdOwner.getClass());
							Object owner = mtd.invoke(ownerDao, newIdOwner);
							if (validator.notFound(error, ownerField, owner)) {
								return error;
							}
							if (isOneToOne) {
								owner = ReflectionUtil.invokeFieldForMethodGetOrIs(owner, ownerField);
							}				
							mtd = oldEntity.getClass().getMethod("set" + ownerField.substring(0, 1).toUpperCase() + ownerField.substring(1), owner.getClass());
							mtd.invoke(oldEntity, owner);						
						}
					}				
				}
			}
		} catch (Exception e) {
			return validator.getAnyErrorAsResponse("" + e).getError();
		}
		return null;
	}
	
	/**
	 * For ProcessorDomain entities: no owner lookup and no try/catch, so any exception from the
	 * entity or validator reaches the caller.
	 */
	@SuppressWarnings("unchecked") 
	public static <ET extends ProcessorDomain<ID>, ID extends Serializable>
	List<CodeMsg> validateProcessor(ValidatorService validator, ActionEvent<ET, ID> event) {
		if (validator == null) {
			return null;
		}
		ActionType action = event.getAction();
		if (ActionType.CREATE.equals(action)) {
			List<CodeMsg> error = new ArrayList<CodeMsg>();
			ET newEntity = (ET)event.getNewEntity();
			validator.requiredNullOrEmptyTrim(error, "name", newEntity.getName());
			// The error key is "classname" while the accessor is getClassName.
			validator.requiredNullOrEmptyTrim(error, "classname", newEntity.getClassName());
			if (!error.isEmpty()) {
				return error;
			}
		}
		else if (ActionType.UPDATE.equals(action)) {
			List<CodeMsg> error = new ArrayList<CodeMsg>();
			ET newEntity = (ET)event.getNewEntity();
			ET oldEntity = (ET)event.getOldEntity();
			validator.requiredNotNullAndEmptyTrim(error, "name", newEntity.getName());
			validator.requiredNotNullAndEmptyTrim(error, "classname", newEntity.getClassName());
			if (!error.isEmpty()) {
				return error;
			}
			// Description has no validation check but is merged the same way, only when non-null.
			if (newEntity.getName() != null) {
				oldEntity.setName(newEntity.getName());
			}
			if (newEntity.getClassName() != null) {
				oldEntity.setClassName(newEntity.getClassName());
			}
			if (newEntity.getDescription() != null) {
				oldEntity.setDescription(newEntity.getDescription());
			}
		}
		return null;
	}
	
	/**
	 * Name check and name/description merge without owner handling; the type bound makes the casts
	 * used elsewhere unnecessary here.
	 */
	public static <ET extends NameDescDomain<ID>, ID extends Serializable>
	List<CodeMsg> validateNameDesc(ValidatorService validator, ActionEvent<ET, ID> event) {
		if (validator == null) {
			return null;
		}
		ActionType action = event.getAction();
		if (ActionType.CREATE.equals(action)) {
			List<CodeMsg> error = new ArrayList<CodeMsg>();
			NameDescDomain<ID> newEntity = event.getNewEntity();
			validator.requiredNullOrEmptyTrim(error, "name", newEntity.getName());
			if (!error.isEmpty()) {
				return error;
			}
		}
		else if (ActionType.UPDATE.equals(action)) {
			List<CodeMsg> error = new ArrayList<CodeMsg>();
			NameDescDomain<ID> newEntity = event.getNewEntity();
			NameDescDomain<ID> oldEntity = event.getOldEntity();
			validator.requiredNotNullAndEmptyTrim(error, "name", newEntity.getName());
			if (!error.isEmpty()) {
				return error;
			}
			if (newEntity.getName() != null) {
				oldEntity.setName(newEntity.getName());
			}
			if (newEntity.getDescription() != null) {
				oldEntity.setDescription(newEntity.getDescription());
			}
		}
		return null;
	}
	
	/**
	 * Overload with required and isOneToOne both false.
	 */
	@SuppressWarnings("unchecked") 
	public static <ET extends BaseDomain<ID>, ID extends Serializable>
	boolean updateDomainById(List<CodeMsg> error, ValidatorService validator, ActionEvent<ET, ID> event, Object dao, String fieldName) {
		return updateDomainById(error, validator, event, dao, fieldName, false, false);
	}	
	
	/**
	 * Overload with isOneToOne false.
	 */
	public static <ET extends BaseDomain<ID>, ID extends Serializable>
	boolean updateDomainById(List<CodeMsg> error, ValidatorService validator, ActionEvent<ET, ID> event, Object dao, String fieldName, boolean required) {
		return updateDomainById(error, validator, event, dao, fieldName, required, false);
	}	
	
	/**
	 * Applies a change to one reference field from the new entity onto the old one. Returns true
	 * when there was nothing to do or the change was applied, false after adding an error to the
	 * caller's list. It reads the old entity whatever the action type and does not check validator
	 * for null.
	 */
	@SuppressWarnings("unchecked") 
	public static <ET extends BaseDomain<ID>, ID extends Serializable>
	boolean updateDomainById(List<CodeMsg> error, ValidatorService validator, ActionEvent<ET, ID> event, Object dao, String fieldName, boolean required, boolean isOneToOne) {
		try {
			BaseDomain<ID> newEntity = event.getNewEntity();
			BaseDomain<ID> oldEntity = event.getOldEntity();
			Object newObject = ReflectionUtil.invokeFieldForMethodGetOrIs(newEntity, fieldName);
			if (newObject == null) {
				// No value given: use an empty instance of the field's type so its id getter can be resolved
				Method mtd = newEntity.getClass().getMethod("get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1));
				// Class.newInstance needs an accessible no-argument constructor on the getter's
				// declared return type; otherwise the failure is reported through anyError.
				newObject = mtd.getReturnType().newInstance();
			}
			String fieldNameId = "id";
			// The getId method is looked up only to read its declared return type; the id value
			// itself is read through ReflectionUtil.
			Method mtdGetId = newObject.getClass().getMethod("get" + fieldNameId.substring(0, 1).toUpperCase() + fieldNameId.substring(1));
			Serializable newIdObject = (Serializable)ReflectionUtil.invokeFieldForMethodGetOrIs(newObject, fieldNameId);
			boolean isString = String.class.equals(mtdGetId.getReturnType());
			boolean invoked = false;
			// No id means no change requested: an optional field returns true leaving the old
			// reference as it was, a required one records requiredNull and fails.
			if (newIdObject == null) {
				if (required) {
					validator.requiredNull(error, fieldName, newIdObject);
					return false;
				} else {
					return true;
				}
			} else {
				// The setter is resolved before the id is inspected, so a missing setter fails
				// even for a blank id.
				Method mtdSetObject = oldEntity.getClass().getMethod("set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1), newObject.getClass());
				if (isString) {
					String strNewIdObject = ((String)newIdObject).trim();
					// A blank string id on an optional field clears the old reference by setting
					// it to null; invoked then skips the comparison and the method ends at the
					// final return true.
					if (strNewIdObject.length() != 0) {
						newIdObject = strNewIdObject;
					} else {
						if (required) {
							validator.requiredEmpty(error, fieldName, strNewIdObject);
							return false;
						}
						mtdSetObject.invoke(oldEntity, (Object)null);
						invoked = true;
					}
				}
				if (!invoked) {
					Object oldObject = ReflectionUtil.invokeFieldForMethodGetOrIs(oldEntity, fieldName); 
					Serializable oldIdObject = oldObject != null ? (Serializable)ReflectionUtil.invokeFieldForMethodGetOrIs(oldObject, fieldNameId) : null;
					// Both branches treat a null old object as a null old id, so a non-null new id
					// counts as a change. New id 7 against old id 7 gives false and returns true
					// without a lookup; 7 against 3 triggers the lookup.
					invoked = required ? !newIdObject.equals(oldIdObject) : (oldObject == null || !newIdObject.equals(oldIdObject));
					if (invoked) {
						// For string ids this uses the trimmed value stored above, so get(String)
						// receives "42" rather than " 42 ".
						Method mtd = dao.getClass().getMethod("get", newIdObject.getClass());
						newObject = mtd.invoke(dao, newIdObject);
						if (validator.notFound(error, fieldName, newObject)) {
							return false;
						}
						if (isOneToOne) {
							// In one-to-one mode the found object's own fieldName property is
							// stored instead of the found object.
							newObject = ReflectionUtil.invokeFieldForMethodGetOrIs(newObject, fieldName);
						}
						mtdSetObject.invoke(oldEntity, newObject);
						return true;
					}
				}				
			}
			return true;
		} catch (Exception e) {
			// The exception text goes into the caller's list and the method falls through to
			// return false.
			validator.anyError(error, "" + e);
		}
		return false;
	}
	
}
