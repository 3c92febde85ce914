/*
 * Lists three kinds of change: create, update and delete.
 */
package com.alsazo.shared2.type;

public enum AuditType {
    CREATE, 
    UPDATE,
    DELETE
}
