/*
 * Holds an ORDER BY column and direction and renders them as "column direction". Both constructors
 * default to DESC, and ASC() and DESC() return this so calls can be chained.
 */
package net.dalrovia.db.entity.finder;

public class OrderBy {

	private String column;
	private String order;
	
	public OrderBy(){
		this.column = "`primaryKey`";
		this.order = "DESC";
	}
	
	public OrderBy(String column){
		this.column = "`"+column+"`";
		this.order = "DESC";
	}
	
	public OrderBy DESC(){
		this.order = "DESC";
		return this;
	}
	
	public OrderBy ASC(){
		this.order = "ASC";
		return this;
	}
	
	/**
	 * Stores the name exactly as given, with no backticks added.
	 */
	public void setColumn(String column){
		this.column = column;
	}
	
	public String getColumn(){
		return column;
	}
	
	public String toString(){
		String ret = column+" "+order;
		return ret;
	}
	
}
