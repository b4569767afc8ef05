/*
 * Checked exception whose fixed message says no entities were found and points to the Entity
 * annotation.
 */
package net.dalrovia.db.exceptions;

public class NoEntitiesFoundException extends Exception {
	private static final long serialVersionUID = 7359837950311138076L;

	public NoEntitiesFoundException(){
		super("No Entities found. Have you annotated with net.dalrovia.db.support.Entity annotation?");
	}
}
