/*
 * Holds one process-wide DalroviaDB reference behind a lazily created singleton; setDb closes any
 * database already stored before replacing it, and isConnected reports whether one is stored.
 */
package net.dalrovia.db.support;

import net.dalrovia.db.DalroviaDB;

public class InternalDalroviaDBAccess {
	
	private static InternalDalroviaDBAccess instance;
	private DalroviaDB db;
	
	
	private InternalDalroviaDBAccess(){}
	
	public static DalroviaDB getDB(){
		if(instance == null){
			instance = new InternalDalroviaDBAccess();
		}
		return instance.db;
	}
	
	public static void setDb(DalroviaDB db){
		if(instance == null){
			instance = new InternalDalroviaDBAccess();
		}
		if(instance.db != null){
			instance.db.close();
		}
		instance.db = db;
	}
	
	public static boolean isConnected(){
		return getDB() != null;
	}
}
