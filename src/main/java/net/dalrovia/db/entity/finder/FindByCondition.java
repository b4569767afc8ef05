/*
 * Builds the WHERE part of a parameterized SQL query and its ordering. Each comparison call adds a
 * backtick-quoted column, an operator and a value turned into a string, and all three land at the
 * same index in three parallel lists. The and() and or() calls add connectors to a fourth list.
 * getSelection joins these into text with ? placeholders, getSelectionArgs returns the values in
 * the same order, and getOrderBy renders the held OrderBy. Connectors pair with conditions by
 * position, not by when they were called, so there must be exactly one connector fewer than
 * conditions.
 */
package net.dalrovia.db.entity.finder;

import java.util.ArrayList;
import java.util.Date;

import net.dalrovia.db.entity.BaseEntity;
import net.dalrovia.db.exceptions.InvalidSQLConditionException;

public class FindByCondition {
	/**
	 * Index i of selection, operator and selectionArgs together describe the i-th condition; every
	 * condition method adds to all three, so their sizes stay equal.
	 */
	private ArrayList<String> selection = new ArrayList<String>();
	private ArrayList<String> operator = new ArrayList<String>();
	private ArrayList<String> selectionArgs = new ArrayList<String>();
	/**
	 * Connector i joins condition i to condition i+1 when getSelection builds the text.
	 */
	private ArrayList<String> link = new ArrayList<String>();
	private OrderBy orderBy;
	
	public FindByCondition(){
		// With this default, the ordering renders as `primaryKey` DESC.
		this.orderBy = new OrderBy();
	}
	
	/**
	 * Changes and returns the shared OrderBy, so a chained ASC() or DESC() sets this finder's
	 * direction; the column is stored as given, without the backticks that the OrderBy(String)
	 * constructor adds.
	 */
	public OrderBy orderBy(String column){
		orderBy.setColumn(column);
		return orderBy;
	}
	
	public FindByCondition and(){
		link.add("AND");
		return this;
	}
	
	public void setOrderBy(OrderBy orderBy){
		this.orderBy = orderBy;
	}
	
	public FindByCondition or(){
		link.add("OR");
		return this;
	}
	
	/**
	 * Equals statment
	 */
	public void equalsCondition(String column, String value){
		// The value goes only into selectionArgs; the selection text later holds a ? placeholder
		// in its place.
		selection.add("`"+column+"`");
		selectionArgs.add(value);
		operator.add("=");
	}
	public void equalsCondition(String column, boolean value){
		selection.add("`"+column+"`");
		// Booleans are stored as 1 or 0.
		selectionArgs.add((value ? 1 : 0) + "");
		operator.add("=");
	}
	public void equalsCondition(String column, int value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("=");
	}
	public void equalsCondition(String column, float value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("=");
	}
	public void equalsCondition(String column, double value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("=");
	}
	public void equalsCondition(String column, BaseEntity value){
		// Entity comparisons target the column name with _foreignKey appended and compare against
		// the entity's primary key.
		selection.add("`"+column+"_foreignKey`");
		selectionArgs.add(value.getPrimaryKey()+"");
		operator.add("=");
	}
	public void equalsCondition(String column, Date value){
		selection.add("`"+column+"`");
		// Dates compare as milliseconds from getTime(), so the epoch itself becomes "0".
		selectionArgs.add(value.getTime()+"");
		operator.add("=");
	}

	
	/**
	 * NOT Equals statment
	 */
	public void notEqualsCondition(String column, String value){
		selection.add("`"+column+"`");
		selectionArgs.add(value);
		operator.add("!=");
	}
	public void notEqualsCondition(String column, boolean value){
		selection.add("`"+column+"`");
		selectionArgs.add((value ? 1 : 0) + "");
		operator.add("!=");
	}
	public void notEqualsCondition(String column, int value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("!=");
	}	
	public void notEqualsCondition(String column, float value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("!=");
	}	
	public void notEqualsCondition(String column, double value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("!=");
	}
	public void notEqualsCondition(String column, BaseEntity value){
		selection.add("`"+column+"_foreignKey`");
		selectionArgs.add(value.getPrimaryKey()+"");
		operator.add("!=");
	}	
	public void notEqualsCondition(String column, Date value){
		selection.add("`"+column+"`");
		selectionArgs.add(value.getTime()+"");
		operator.add("!=");
	}
	
	/**
	 * Greater than statement
	 */
	public void greaterThanCondition(String column, int value){
		// The ordering comparisons, this family and the less-than ones, have overloads only for
		// int, float, double, BaseEntity and Date, none for String or boolean.
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add(">");
	}
	public void greaterThanCondition(String column, float value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add(">");
	}
	public void greaterThanCondition(String column, double value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add(">");
	}
	public void greaterThanCondition(String column, BaseEntity value){
		selection.add("`"+column+"_foreignKey`");
		selectionArgs.add(value.getPrimaryKey()+"");
		operator.add(">");
	}
	public void greaterThanCondition(String column, Date value){
		selection.add("`"+column+"`");
		selectionArgs.add(value.getTime()+"");
		operator.add(">");
	}
	
	/**
	 * Greater than or equals statement
	 */
	public void greaterThanEqualCondition(String column, int value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add(">=");
	}
	public void greaterThanEqualCondition(String column, float value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add(">=");
	}
	public void greaterThanEqualCondition(String column, double value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add(">=");
	}
	public void greaterThanEqualCondition(String column, BaseEntity value){
		selection.add("`"+column+"_foreignKey`");
		selectionArgs.add(value.getPrimaryKey()+"");
		operator.add(">=");
	}
	public void greaterThanEqualCondition(String column, Date value){
		selection.add("`"+column+"`");
		selectionArgs.add(value.getTime()+"");
		operator.add(">=");
	}
	
	/**
	 * Less than statement
	 */
	public void lessThanCondition(String column, int value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("<");
	}
	public void lessThanCondition(String column, float value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("<");
	}
	public void lessThanCondition(String column, double value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("<");
	}
	public void lessThanCondition(String column, BaseEntity value){
		selection.add("`"+column+"_foreignKey`");
		selectionArgs.add(value.getPrimaryKey()+"");
		operator.add("<");
	}
	public void lessThanCondition(String column, Date value){
		selection.add("`"+column+"`");
		selectionArgs.add(value.getTime()+"");
		operator.add("<");
	}
	
	
	/**
	 * Less than or equals statement
	 */
	public void lessThanEqualCondition(String column, int value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("<=");
	}
	public void lessThanEqualCondition(String column, float value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("<=");
	}
	public void lessThanEqualCondition(String column, double value){
		selection.add("`"+column+"`");
		selectionArgs.add(value+"");
		operator.add("<=");
	}
	public void lessThanEqualCondition(String column, BaseEntity value){
		selection.add("`"+column+"_foreignKey`");
		selectionArgs.add(value.getPrimaryKey()+"");
		operator.add("<=");
	}
	public void lessThanEqualCondition(String column, Date value){
		selection.add("`"+column+"`");
		selectionArgs.add(value.getTime()+"");
		operator.add("<=");
	}
	
	
	/**
	 * Returns null when no conditions were added, even if connectors were. Otherwise it throws
	 * InvalidSQLConditionException unless there is exactly one connector fewer than conditions.
	 * For example, equalsCondition("a","x"), then and(), then greaterThanCondition("b",3) gives
	 * `a` = ? AND `b` > ?.
	 */
	public String getSelection() throws InvalidSQLConditionException{
		String sel = "";
		if(!selection.isEmpty()){
			if((selection.size()-link.size())!=1){
				throw new InvalidSQLConditionException();
			}else{
				for(int i = 0; i < selection.size(); i++){
					sel += selection.get(i) + " " + operator.get(i) + " ?";
					// A connector is written only between two conditions, never after the last
					// one.
					if(i<selection.size()-1){
						sel+= " "+link.get(i)+" ";
					}
				}
				return sel;
			}
		}else{
			return null;
		}
		
	}
	
	/**
	 * Copies the values into an array in the order they bind to the placeholders; returns null
	 * instead of an empty array when there are none.
	 */
	public String[] getSelectionArgs(){
		String[] ret;
		if(selectionArgs.isEmpty()){
			ret = null;
		}else{
			ret = new String[selectionArgs.size()];
			for(int i = 0; i < selectionArgs.size(); i++){
				ret[i] = selectionArgs.get(i);
			}
		}
		return ret;
	}
	
	public String getOrderBy(){
		return orderBy.toString();
	}

}
