/*
 * Maps one plain int column, fixtureId, beside the inherited primary key.
 */
package net.dalrovia.db.entity;

public class InternalDalroviaDBInfo_Fixtures extends BaseEntity {

	public int fixtureId;
	
}
