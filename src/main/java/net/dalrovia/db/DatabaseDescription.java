package net.dalrovia.db;

import net.dalrovia.db.evolution.Evolution;

/**
 * Supplies the name, schema version, debug flag and upgrade plan that DalroviaDB is built from.
 */
public interface DatabaseDescription {
	String getDatabaseName();

	int getDatabaseVersion();

	boolean debugMode();

	Evolution getDatabaseEvolution(int oldVersion, int newVersion);
}
