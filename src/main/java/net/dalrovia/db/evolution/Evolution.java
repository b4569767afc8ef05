/*
 * Contract for a schema change: whether to reset to update, which entity classes are new, and
 * which columns to add, each column given as EvolutionData holding the entity class, column name
 * and type string.
 */
package net.dalrovia.db.evolution;

import java.util.ArrayList;

public interface Evolution {
	public boolean resetToUpdate();
	
	public ArrayList<Class> getNewEntities();
	
	public ArrayList<EvolutionData> getNewColumns();
	
	public static class EvolutionData {
		private Class entity;
		private String newColumn;
		private String type;
		public EvolutionData(Class entity, String newColumn, String type){
			this.entity = entity;
			this.newColumn = newColumn;
			this.type = type;
		}
		public Class getEntity(){ return entity; }
		public String getNewColumn(){ return newColumn; }
		public String getType(){ return type; }
	}
}
