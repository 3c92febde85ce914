/*
 * Lists seven kinds of action: search, view, create, update, delete, map, invoke.
 */
package com.alsazo.shared2.type;

public enum ActionType {
	SEARCH,
    VIEW, 
    CREATE, 
    UPDATE, 
    DELETE,
    MAP,
    INVOKE
}
