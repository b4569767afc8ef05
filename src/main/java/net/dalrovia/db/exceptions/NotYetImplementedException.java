/*
 * Checked exception with a fixed message saying the feature is not implemented.
 */
package net.dalrovia.db.exceptions;

public class NotYetImplementedException extends Exception {
	
	private static final long serialVersionUID = 5002150849582234199L;

	public NotYetImplementedException(){
		super("Not yet implemeted. Im really sorry!");
	}
}
