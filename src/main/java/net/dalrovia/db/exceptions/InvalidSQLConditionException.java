/*
 * Checked exception whose fixed message says the generated condition is invalid and asks whether
 * every statement was linked with and() or or().
 */
package net.dalrovia.db.exceptions;

public class InvalidSQLConditionException extends Exception {
	private static final long serialVersionUID = -5642334764834362555L;

	public InvalidSQLConditionException(){
		super("Generated SQL condition is not valid. Please check if all Statements are linked with and / or methods!");
	}
}
