/*
 * Maps Java objects to SQLite table rows by reflection. Each plain public field of a subclass
 * becomes a column named after the field, and a public field whose type directly extends this
 * class becomes a foreign-key column named after the field plus "_foreignKey". getAttributes
 * builds that name-to-type map, and each other method rebuilds and walks it, switching on the type
 * strings it yields to read or write Cursor columns, SQL text, ContentValues or JSON. The
 * protected primaryKey lives outside the map and is handled separately; a key above zero marks a
 * stored row. A related entity must have a key before its owner can be written out, and loading
 * from a cursor fills the plain columns before the relations.
 */
package net.dalrovia.db.entity;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.db.exceptions.NoPersitentRelationException;
import net.dalrovia.db.exceptions.NotYetSupportedFieldException;
import net.dalrovia.db.support.InternalDalroviaDBAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must extend this class directly: the primary key is found through getSuperclass(),
 * and a field counts as a relation only when its type's direct superclass is this class.
 */
public class BaseEntity {
    /**
     * getAttributes skips this field because it is protected, so every reader and writer below
     * sets or emits it on its own; the default of zero means not yet stored.
     */
    protected long primaryKey;
    
    /**
     * Delegates to the database instance returned by InternalDalroviaDBAccess.getDB(); no SQL is
     * built here, and delete works the same way.
     */
    public void save() {
        InternalDalroviaDBAccess.getDB().save(this);
    }
    
    public void delete() {
    	InternalDalroviaDBAccess.getDB().delete(this);
    }
    
	/**
	 * A key of zero or below counts as absent; the relation code applies the same test to decide
	 * whether a referenced entity was stored.
	 */
	public boolean hasPrimaryKey() {
	    return this.primaryKey > 0;
	}

    public void setPrimaryKey(long key) {
        this.primaryKey = key;
    }

    public long getPrimaryKey() {
        return this.primaryKey;
    }

    /**
     * createFromCursor runs first, so the entity already carries its columns and primary key when
     * it is passed to entityAlreadyFetched; relations are loaded only when that call returns
     * false.
     */
    public void createFromCursorAndFetchRelations(Cursor c, DalroviaDB db) {
        createFromCursor(c);
        if (!db.entityAlreadyFetched(this)) {
            fetchRelations(c, db);
        }
    }

    /**
     * For each relation attribute, e.g. key owner_foreignKey, the suffix is cut off to get the
     * field owner. The long in column owner_foreignKey is read, DalroviaDB.findById loads an
     * entity of the field's declared type with that key, and the result is stored in the field.
     */
    private void fetchRelations(Cursor c, DalroviaDB db) {

        HashMap<String, String> attrs = getAttributes();
        Iterator<String> it = attrs.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            try {
                if ("RELATION".equals(attrs.get(key))) {
                    String relationName = key.split("_foreignKey")[0];
                    // getField finds only public fields; it is used here just to get the declared
                    // type passed to findById.
                    Field relation = getClass().getField(relationName);
                    // A cursor without this column yields -1, and the relation is then left
                    // untouched instead of being read from an invalid index.
                    int columnIndex = c.getColumnIndex(key);
                    if (columnIndex < 0) {
                        continue;
                    }
                    long primaryKeyRelation = c.getLong(columnIndex);
                    BaseEntity relationEntity = DalroviaDB.findById(relation.getType(), primaryKeyRelation);
                    Field f = getClass().getDeclaredField(relationName);
                    f.set(this, relationEntity);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                continue;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    
	/**
	 * Copies each mapped column whose name equals a field name into that field, choosing the
	 * Cursor getter by the type string from getAttributes. Relation keys and unknown types match
	 * no branch and are skipped. The try encloses the whole loop, so one reflection failure ends
	 * the loop and also skips the primary key.
	 */
	private void createFromCursor(Cursor c) {

    	HashMap<String, String> attrs = getAttributes();
    	try {
    		Iterator<String> it = attrs.keySet().iterator();
    		while (it.hasNext()) {
    			String key = it.next();
    			if ("int".equals(attrs.get(key))) {
    				Field f = getClass().getDeclaredField(key);
    				f.setInt(this, c.getInt(c.getColumnIndex(key)));
    			} else if ("float".equals(attrs.get(key))) {
    				Field f = getClass().getDeclaredField(key);
    				f.setFloat(this, c.getFloat(c.getColumnIndex(key)));
    			} else if ("double".equals(attrs.get(key))) {
    			    Field f = getClass().getDeclaredField(key);
                    f.setDouble(this, c.getDouble(c.getColumnIndex(key)));
    			} else if ("boolean".equals(attrs.get(key))) {
    			    Field f = getClass().getDeclaredField(key);
                    // Booleans are stored as integers, and only 1 reads as true, so both 0 and 2
                    // give false.
                    f.setBoolean(this, (c.getInt(c.getColumnIndex(key)) == 1) ? true : false);
    			} else if ("class java.lang.String".equals(attrs.get(key))) {
    				Field f = getClass().getDeclaredField(key);
    				f.set(this, c.getString(c.getColumnIndex(key)));
    			} else if ("class java.util.Date".equals(attrs.get(key))) {
    				// A stored value of zero or below leaves the field as it was instead of
    				// setting a date at or before the epoch.
    				if (c.getLong(c.getColumnIndex(key)) > 0) {
    				    Date d = new Date(c.getLong(c.getColumnIndex(key)));
    				    Field f = getClass().getDeclaredField(key);
    				    f.set(this, d);
    				}
    			}
    		}
    		
        	// primaryKey is declared on this class, so it is reached through the direct superclass
        	// of the runtime class.
        	Field f = getClass().getSuperclass().getDeclaredField("primaryKey");
        	f.setLong(this, c.getLong(c.getColumnIndex("primaryKey")));
    	} catch (IllegalArgumentException e1) {
    		e1.printStackTrace();
    	} catch (IllegalAccessException e1) {
    		e1.printStackTrace();
    	} catch (NoSuchFieldException e1) {
    		e1.printStackTrace();
    	}
    }
    
    /**
     * Returns the statement for updating this entity
     * 
     * @return UPDATE-statement
     * @throws NotYetSupportedFieldException 
     * @throws NoPersitentRelationException
     */
    protected String getRawUpdateStatement() throws NoPersitentRelationException, NotYetSupportedFieldException {
        String update = "UPDATE " + this.getName() + " SET ";
        int count = 0;
        HashMap<String, String> attrs = getAttributes();
        Iterator<String> it = attrs.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String conjunction;
            // count tracks how many entries have been written, so only the last entry gets no
            // trailing comma; with three attributes, entries 0 and 1 end in ", " and entry 2 in
            // nothing.
            if (attrs.keySet().size() == count + 1) {
                conjunction = "";
            } else {
                conjunction = ", ";
            }
            String value = null;
            
            try {
                // Relation keys such as owner_foreignKey name no real field, so this lookup throws
                // NoSuchFieldException and control reaches the relation branch in the catch below.
                Field f = getClass().getDeclaredField(key);
                if ("int".equals(attrs.get(key))) {
                    value = "" + f.getInt(this);
                } else if ("float".equals(attrs.get(key))) {
                    value = "" + f.getFloat(this);
                 } else if ("double".equals(attrs.get(key))) {
                     value = "" + f.getDouble(this);
                 } else if ("boolean".equals(attrs.get(key))) {
                     // Booleans are written as 1 or 0, the form createFromCursor reads back.
                     value = f.getBoolean(this) ? "1" : "0";
                } else if ("class java.lang.String".equals(attrs.get(key))) {
                    // Single quotes are doubled to escape them inside the SQL literal, e.g.
                    // O'Brien becomes 'O''Brien'; a null field becomes NULL.
                    String s = "'";
                    s += String.valueOf(f.get(this)).replace("'", "''");
                    s += "'";
                    value = (f.get(this) == null) ? "NULL" : s;
                } else if ("class java.util.Date".equals(attrs.get(key))) {
                    Date d = (Date) f.get(this);
                    // Dates are written as epoch milliseconds, e.g. 1000 for one second after the
                    // epoch.
                    value = (d == null) ? "NULL" : "" + d.getTime();
                } else {
                    // Any other type ends the whole statement with this declared exception, e.g. a
                    // long or Integer field.
                    throw new NotYetSupportedFieldException();
                }
            } catch (NoSuchFieldException e) {
                if (attrs.get(key).equals("RELATION")) {
                    String[] relationName = key.split("_foreignKey");
                    try { 
                        Field f = getClass().getDeclaredField(relationName[0]);
                        BaseEntity tmp = (BaseEntity) f.get(this);
                        // A related entity must already have a key, so relations have to be saved
                        // before the entity that points at them; a null relation is stored as key 0.
                        if (tmp == null) {
                            value = "0";
                        } else if (tmp.primaryKey > 0) {
                            value = "" + tmp.primaryKey;
                        } else {
                            // None of the handlers below catch this exception, so it leaves the
                            // method and no statement is returned.
                            throw new NoPersitentRelationException();
                        }

                    } catch (NoSuchFieldException e1) {
                        e1.printStackTrace();
                    } catch (SecurityException e1) {
                        e1.printStackTrace();
                    } catch (IllegalArgumentException | IllegalAccessException e1) {
                        e.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            
            update += key + " = " + value + conjunction;
            count++;
        }
        
        // The row is picked by this entity's current primaryKey, so the text reads like UPDATE
        // Person SET age = 3, name = 'Ann' WHERE primaryKey = 7, with columns in the map's
        // iteration order.
        update += " WHERE primaryKey = " + this.primaryKey;
        return update;
    }
    
    /**
     * Returns the INSERT statement for this entity
     * 
     * @return INSERT-statement
     */
    public String getRawInsertStatement() throws NoPersitentRelationException, NotYetSupportedFieldException {

        // Table and column names are backquoted here but not in the UPDATE text, giving e.g.
        // INSERT INTO `Person` ( `age`, `name` ) VALUES ( 3, 'Ann' );.
        String insert = "INSERT INTO `" + this.getName() + "` ( ";
        String columns = "";
        String values = "VALUES ( ";
        
        int count = 0;
        HashMap<String, String> attrs = getAttributes();
        Iterator<String> it = attrs.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String conjunction;
            if (attrs.keySet().size() == count + 1) {
                conjunction = "";
            } else {
                conjunction = ", ";
            }
            // The column list is built in the same pass and with the same conjunction as the
            // values, so the two lists stay aligned position by position.
            columns += "`" + key + "`" + conjunction;

            try {
                Field f = getClass().getDeclaredField(key);
                if ("int".equals(attrs.get(key))) {
                    values += f.getInt(this) + conjunction;
                } else if ("float".equals(attrs.get(key))) {
                    values += f.getFloat(this) + conjunction;
                } else if ("double".equals(attrs.get(key))) {
                    values += f.getDouble(this) + conjunction;
                } else if ("boolean".equals(attrs.get(key))) {
                    values += ((f.getBoolean(this)) ? 1 : 0) + conjunction;
                } else if ("class java.lang.String".equals(attrs.get(key))) {
                    values += ((f.get(this) == null) ? "NULL" : "'" + ((String) f.get(this)).replace("'", "''") + "'") + conjunction;
                } else if ("class java.util.Date".equals(attrs.get(key))) {
                    Date d = (Date) f.get(this);
                    // A null date is written as an empty string literal here, whereas the UPDATE
                    // text writes NULL.
                    values += ((d == null) ? "''" : d.getTime()) + conjunction;
                } else {
                    throw new NotYetSupportedFieldException();
                }
            } catch (NoSuchFieldException e) {
                if (attrs.get(key).equals("RELATION")) {
                    String[] relationName = key.split("_foreignKey");
                    try {
                        Field f = getClass().getDeclaredField(relationName[0]);
                        BaseEntity tmp = (BaseEntity) f.get(this);
                        // A missing relation is stored as key 0. count is raised here because
                        // continue skips the increment at the end of the loop, and the last-comma
                        // test depends on that increment.
                        if (tmp == null) {
                            values += 0 + conjunction;
                            count++;
                            continue;
                        } else if (tmp.primaryKey > 0) {
                           values += tmp.primaryKey + conjunction;
                        } else {
                            throw new NoPersitentRelationException();
                        }
                    } catch (NoSuchFieldException e1) {
                        e1.printStackTrace();
                    } catch (SecurityException e1) {
                        e1.printStackTrace();
                    } catch (IllegalArgumentException | IllegalAccessException e1) {
                        e.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            count++;
        }
        
        // A stored key is written out explicitly: key 5 appends , `primaryKey` to the columns and
        // , 5 to the values. With key 0 the column is left out, and SQLite assigns a key because
        // the column is declared INTEGER PRIMARY KEY.
        if (primaryKey > 0) {
            columns += ", `primaryKey`";
            values += ", " + primaryKey;
        }
        
        columns += " ) ";
        values += " );";
        
        insert += columns;
        insert += values;

        return insert;
    }

    /**
     * Returns content values
     * 
     * @return ContentValues
     * @throws NotYetSupportedFieldException
     * @throws NoPersitentRelationException
     */
    public ContentValues getContentValues() throws NoPersitentRelationException, NotYetSupportedFieldException {

        // Column names are put backquoted for fields but plain for relation keys, and a null date
        // is stored as NULL.
        ContentValues values = new ContentValues();
        HashMap<String, String> attrs = getAttributes();
        Iterator<String> it = attrs.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            
            try {
                Field f = getClass().getDeclaredField(key);
                if ("int".equals(attrs.get(key))) {
                    values.put("`" + key + "`", f.getInt(this));
                } else if ("float".equals(attrs.get(key))) {
                    values.put("`" + key + "`", f.getFloat(this));
                } else if ("double".equals(attrs.get(key))) {
                    values.put("`" + key + "`", f.getDouble(this));
                } else if ("boolean".equals(attrs.get(key))) {
                    values.put("`" + key + "`", f.getBoolean(this) ? 1 : 0);
                } else if ("class java.lang.String".equals(attrs.get(key))) {
                    // A null String is put as a null value, which the database stores as NULL.
                    values.put("`" + key + "`", (String) f.get(this));
                } else if ("class java.util.Date".equals(attrs.get(key))) {
                    Date d = (Date) f.get(this);
                    if (d != null) {
                        values.put("`" + key + "`", d.getTime());
                    } else {
                        values.putNull("`" + key + "`");
                    }
                } else {
                    throw new NotYetSupportedFieldException();
                }
            } catch (NoSuchFieldException e) {
                if (attrs.get(key).equals("RELATION")) {
                    String[] relationName = key.split("_foreignKey");
                    try {
                        Field f = getClass().getDeclaredField(relationName[0]);
                        BaseEntity tmp = (BaseEntity) f.get(this);

                        // A null relation is put as 0 and the loop moves on; an unsaved relation
                        // raises NoPersitentRelationException, which none of these handlers catch.
                        if (tmp == null) {
                            values.put(key, 0);
                            continue;
                        } else if (tmp.primaryKey > 0) {
                            values.put(key, tmp.primaryKey);
                        } else {
                            throw new NoPersitentRelationException();
                        }
                    } catch (NoSuchFieldException e1) {
                        e1.printStackTrace();
                    } catch (SecurityException e1) {
                        e1.printStackTrace();
                    } catch (IllegalArgumentException | IllegalAccessException e1) {
                        e.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }
                // Each path through this handler ends the entry here, so nothing more is put for a
                // failed field lookup.
                continue;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return values;
    }

    /**
     * Get the CREATE-statement for this entity
     * 
     * @return String()
     */
    public String getCreateStatement() {

        // Each mapped attribute becomes a column typed by DalroviaDB.getSQLiteTypeFor, followed by
        // the primary key column that all entities share.
        String create = "CREATE TABLE `" + this.getName() + "` ( ";
        HashMap<String, String> attrs = getAttributes();
        Iterator<String> it = attrs.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // A relation field owner becomes a column owner_foreignKey, typed from the "RELATION"
            // marker.
            create += " `" + key + "` " + DalroviaDB.getSQLiteTypeFor(attrs.get(key)) + ", ";
        }
        // Each attribute ends in ", ", so this key column always closes the list; with no
        // attributes, the table holds only this column.
        create += "primaryKey INTEGER PRIMARY KEY ASC );";
        return create;
    }

    /**
     * Returns the name for the passed entity
     * 
     * @return String
     */
    public String getName() {
        // The simple class name is the table name in every statement built here, so renaming an
        // entity class changes its table.
        return this.getClass().getSimpleName();
    }

    /**
     * Only fields whose modifiers equal exactly Modifier.PUBLIC are mapped, so public static,
     * public final and protected fields are left out. Inherited fields are ignored because only
     * the runtime class's getDeclaredFields is read.
     */
    public HashMap<String, String> getAttributes() {
        HashMap<String, String> data = new HashMap<>();
        for (Field f: this.getClass().getDeclaredFields()) {
            if (f.getModifiers() == Modifier.PUBLIC) {
                // A type two levels below BaseEntity fails this test and is mapped as an ordinary
                // field, with its class name as the type string.
                if (f.getType().getSuperclass() == BaseEntity.class) {
                    String relation = f.getName();
                    data.put(relation + "_foreignKey", "RELATION");
                } else {
                    // getGenericType().toString() yields strings such as int or class
                    // java.lang.String, which are the exact values the other methods compare
                    // against.
                    data.put(f.getName(), f.getGenericType().toString());
                }
            }
        }
        
        return data;
    }

    /**
     * Combines table name and key, e.g. Person_7; every unsaved Person gives Person_0.
     */
    public String getPseudoHash() {
        return this.getName() + "_" + this.primaryKey;
    }
    
    /**
     * Writes scalar fields under their own names. Each relation goes under its field name without
     * the _foreignKey suffix and holds the related key or 0, the shape setTemporaryRelations reads
     * back.
     */
    public JSONObject toJSON() {
        HashMap<String, String> attrs = getAttributes();
        JSONObject jsonObj = new JSONObject();
        try {
            Iterator<String> it = attrs.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();

                try {
                    Field f = getClass().getDeclaredField(key);
                    if ("int".equals(attrs.get(key))) {
                       jsonObj.put(key, f.getInt(this));
                    } else if ("float".equals(attrs.get(key))) {
                       jsonObj.put(key, f.getFloat(this));
                    } else if ("double".equals(attrs.get(key))) {
                       jsonObj.put(key, f.getDouble(this));
                    } else if ("boolean".equals(attrs.get(key))) {
                       jsonObj.put(key, f.getBoolean(this));
                    } else if ("class java.lang.String".equals(attrs.get(key))) {
                       jsonObj.put(key, f.get(this));
                    } else if ("class java.util.Date".equals(attrs.get(key))) {
                       Date d = (Date) f.get(this);
                       // Dates go out as epoch milliseconds; a null date is left out.
                       if (d != null) {
                           jsonObj.put(key, d.getTime());
                       }
                    } else {
                        // This is caught further down, so a field of an unsupported type is simply
                        // left out of the JSON.
                        throw new NotYetSupportedFieldException();
                    }
                } catch (NoSuchFieldException e) {
                    if (attrs.get(key).equals("RELATION")) {
                        String[] relationName = key.split("_foreignKey");
                        try { 
                            Field f = getClass().getDeclaredField(relationName[0]);
                            BaseEntity tmp = (BaseEntity) f.get(this);
                            
                            if (tmp == null) {
                                jsonObj.put(relationName[0], 0);
                                continue;
                            } else if (tmp.primaryKey > 0) {
                                jsonObj.put(relationName[0], tmp.primaryKey);
                            } else {
                                // Unlike in the SQL builders, this exception is caught and printed
                                // here, so an unsaved relation is just left out of the JSON.
                                throw new NoPersitentRelationException();
                            }
                        } catch (NoSuchFieldException e1) {
                            e1.printStackTrace();
                        } catch (SecurityException e1) {
                            e1.printStackTrace();
                        } catch (IllegalArgumentException | IllegalAccessException | NoPersitentRelationException e1) {
                            e.printStackTrace();
                        }

                        continue;
                    } else {
                        e.printStackTrace();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NotYetSupportedFieldException e) {
                    e.printStackTrace();
                }
            }
            
            // The key is written only once stored, so an unsaved entity's JSON has no primaryKey
            // entry and createFromJSON then leaves the key unchanged.
            if (this.primaryKey > 0) {
                jsonObj.put("primaryKey", this.primaryKey);
            }
        } catch (JSONException e) {
            // A JSONException, such as org.json rejecting a NaN float or double, stops the
            // remaining fields and returns what was added so far.
            e.printStackTrace();
        }
        
        return jsonObj;
    }
    

    /**
     * Fills fields from a JSONObject keyed by field name; relation keys match no branch here and
     * are handled by setTemporaryRelations at the end.
     */
    public void createFromJSON(JSONObject jsonObj) {
        HashMap<String, String> attrs = getAttributes();
        
        Iterator<String> it = attrs.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            try {
                if ("int".equals(attrs.get(key))) {
                    Field f = getClass().getDeclaredField(key);
                    f.setInt(this, jsonObj.getInt(key));
                } else if ("float".equals(attrs.get(key))) {
                    Field f = getClass().getDeclaredField(key);
                    // org.json has no float getter, so the double is narrowed.
                    f.setFloat(this, (float) jsonObj.getDouble(key));
                } else if ("double".equals(attrs.get(key))) {
                    Field f = getClass().getDeclaredField(key);
                    f.setDouble(this, jsonObj.getDouble(key));
                } else if ("boolean".equals(attrs.get(key))) {
                    Field f = getClass().getDeclaredField(key);
                    f.setBoolean(this, jsonObj.getBoolean(key));
                } else if ("class java.lang.String".equals(attrs.get(key))) {
                    Field f = getClass().getDeclaredField(key);
                    f.set(this, jsonObj.getString(key));
                } else if ("class java.util.Date".equals(attrs.get(key))) {
                	// Dates are read as epoch milliseconds, as toJSON writes them, or as text in the
                	// given pattern, precise to the minute.
                	SimpleDateFormat f = new SimpleDateFormat("yyy-MM-dd HH:mm");
                	// A string that does not fit the pattern raises ParseException, and the field
                	// keeps its value.
                	Date d = (jsonObj.get(key) instanceof Number) ? new Date(jsonObj.getLong(key)) : f.parse(jsonObj.getString(key));
                    Field f2 = getClass().getDeclaredField(key);
                    f2.set(this, d);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // A missing or mistyped entry leaves only that field unchanged, so partial JSON
                // updates just the fields it contains.
                continue;
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }
        
        try {
        	// Found on the direct superclass, as in createFromCursor.
        	Field f2 = getClass().getSuperclass().getDeclaredField("primaryKey");
        	f2.setLong(this, jsonObj.getLong("primaryKey"));
        } catch (JSONException e) {
            // no primary key given
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        //Append temporary relations, for the case some relations have not yet been stored in the database
        setTemporaryRelations(jsonObj);
    }
    
    /**
     * For each relation in the JSON with a key above zero, a new empty instance of the field's
     * type is made and given only that key, without loading it from the database. newInstance
     * needs a public no-argument constructor on that type.
     */
    private void setTemporaryRelations(JSONObject jsonObj) {

        HashMap<String, String> attrs = getAttributes();
        Iterator<String> it = attrs.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            try {
                if ("RELATION".equals(attrs.get(key))) {
                    String relationName = key.split("_foreignKey")[0];
                    // getField finds only public fields and supplies the type to instantiate.
                    Field relation = getClass().getField(relationName);
                    if (!jsonObj.has(relationName)) {
                        continue;
                    }
                    long primaryKeyRelation = jsonObj.getLong(relationName);
                    // A key of 0, which toJSON writes for a missing relation, leaves the field as
                    // it was.
                    if (primaryKeyRelation > 0) {
                        BaseEntity relationEntity = (BaseEntity) relation.getType().newInstance();
                        relationEntity.primaryKey = primaryKeyRelation;
                        Field f = getClass().getDeclaredField(relationName);
                        f.set(this, relationEntity);
                    }
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }
}
