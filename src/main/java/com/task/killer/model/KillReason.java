/*
 * Kill causes; stored by name, so renaming breaks saved rows.
 */
package com.task.killer.model;

public enum KillReason {
	
	REASON_CONTENT_NONE,
    
    
    REASON_CONTENT_CPU_LIMIT,
    
    REASON_CONTENT_MEM_LIMIT,
    
    REASON_CONTENT_USR_CLICK,
    
}
