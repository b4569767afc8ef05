/*
 * Exposes one permission name string, C2D_MESSAGE, as a constant in a nested permission class.
 */
package net.dalrovia.kunai;

public final class Manifest {
	
	public final static class permission {
		
		public static final String C2D_MESSAGE = "net.dalrovia.kunai.permission.C2D_MESSAGE";
		
	}
	
}
