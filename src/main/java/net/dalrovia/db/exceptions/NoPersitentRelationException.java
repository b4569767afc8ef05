/*
 * Checked exception whose fixed message says the related object needs a primary key and points to
 * DB.save.
 */
package net.dalrovia.db.exceptions;

public class NoPersitentRelationException extends Exception {

	private static final long serialVersionUID = 3589402596330900822L;

	public NoPersitentRelationException(){
		super("Your relation-object needs a primary key to act as a relation, call DB.save(BaseEntity e)!");
	}
	
}
