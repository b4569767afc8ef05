/*
 * Checked exception whose fixed message says the entity has no primary key and points to apply()
 * for loading such data.
 */
package net.dalrovia.db.exceptions;

public class ApplyFixtureFromDumpException extends Exception {

	private static final long serialVersionUID = -8364881218009214785L;

	public ApplyFixtureFromDumpException(){
		super("Entity does not have a primary key, please use apply() method to load data without primary key!");
	}
}
