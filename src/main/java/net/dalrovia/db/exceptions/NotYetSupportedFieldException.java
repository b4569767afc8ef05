/*
 * Checked exception whose fixed message lists the supported field types: BaseEntity, String, int,
 * boolean and float.
 */
package net.dalrovia.db.exceptions;

public class NotYetSupportedFieldException extends Exception {
	public NotYetSupportedFieldException(){
		super("Supported fields: BaseEntity, String, int, boolean and float");
	}

	private static final long serialVersionUID = 8139435337023523663L;
}
