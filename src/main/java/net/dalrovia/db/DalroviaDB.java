/*
 * Maps entity classes to tables of an Android SQLite database and reads and writes their rows by
 * reflection. The private constructor registers the single instance with InternalDalroviaDBAccess,
 * and the public static finders call the matching private instance method on that instance, so
 * init must run first. Tables for the scanned model classes, plus a fixtures bookkeeping table,
 * are created in onCreate. They are dropped and rebuilt in debug mode, and onUpgrade either
 * rebuilds them or extends them as the Evolution says. The relationBuffer field is shared by a
 * query and the entity loading it triggers, and it is emptied when each find finishes.
 */
package net.dalrovia.db;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dalrovia.db.entity.BaseEntity;
import net.dalrovia.db.entity.InternalDalroviaDBInfo_Fixtures;
import net.dalrovia.db.entity.finder.FindByCondition;
import net.dalrovia.db.entity.finder.OrderBy;
import net.dalrovia.db.evolution.Evolution;
import net.dalrovia.db.exceptions.InvalidSQLConditionException;
import net.dalrovia.db.exceptions.NoEntitiesFoundException;
import net.dalrovia.db.exceptions.NoPersitentRelationException;
import net.dalrovia.db.exceptions.NotYetSupportedFieldException;
import net.dalrovia.db.support.AnnotationScanner;
import net.dalrovia.db.support.InternalDalroviaDBAccess;

/**
 * SQLiteOpenHelper holding the one registered database; static finders reach it through
 * InternalDalroviaDBAccess, so init must run before any of them.
 */
public class DalroviaDB extends SQLiteOpenHelper {
	/**
	 * Attribute value that marks a relation field in getAttributes, and also a type name that
	 * getSQLiteTypeFor maps to INTEGER.
	 */
	public static final String RELATION_IDENTIFIER = "RELATION";
	/**
	 * fetchRelations splits an attribute key on this suffix to get the field name, so
	 * "owner_foreignKey" gives "owner".
	 */
	public static final String RELATION_SUFFIX = "_foreignKey";

	/**
	 * Holds pseudo-hashes of entities already seen during the current find; entityAlreadyFetched
	 * reads and fills it, and each find empties it when it ends.
	 */
	private ArrayList<String> relationBuffer = new ArrayList<String>();
	private DatabaseDescription descr;
	private Context ctx;

	private DalroviaDB(Context ctx, DatabaseDescription descr) {
		super(ctx, descr.getDatabaseName(), null, descr.getDatabaseVersion());
		this.descr = descr;
		this.ctx = ctx;
		// Registered first, so that the static finders reach this instance.
		InternalDalroviaDBAccess.setDb(this);
		// In debug mode every table is dropped and recreated each time an instance is built;
		// getWritableDatabase inside clearDB may first run onCreate or onUpgrade.
		if (this.descr.debugMode()) {
			clearDB();
		}
	}

	public static void init(Context ctx, DatabaseDescription descr) {
		// Only the first call builds an instance; later calls are ignored, even with a different
		// description.
		if (!InternalDalroviaDBAccess.isConnected()) {
			new DalroviaDB(ctx, descr);
		}
	}

	public static void resetTable(Class<?> entityClass) {
		resetTable(entityClass, InternalDalroviaDBAccess.getDB().getWritableDatabase());
	}

	// Takes the open database, as onUpgrade must not ask the helper for it again.
	private static void resetTable(Class<?> entityClass, SQLiteDatabase db) {
		BaseEntity tmp;
		try {
			// Needs an accessible no-argument constructor; if instantiation fails, the stack trace
			// is printed and the table is left as it was.
			tmp = (BaseEntity) entityClass.newInstance();
			db.execSQL(
					"DROP TABLE IF EXISTS " + tmp.getName());
			db.execSQL(tmp.getCreateStatement());
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InstantiationException ex) {
			ex.printStackTrace();
		}
	}

	private void clearDB() {
		clearDB(getWritableDatabase());
	}

	private void clearDB(SQLiteDatabase db) {
		List<Class<?>> classes = getEntityList();
		for (Class<?> entityClass : classes) {
			resetTable(entityClass, db);
		}
		// The fixtures table is rebuilt empty, so after a clear shouldAcceptFixtures returns true
		// for every id again.
		InternalDalroviaDBInfo_Fixtures infoFixtures = new InternalDalroviaDBInfo_Fixtures();
		db.execSQL("DROP TABLE IF EXISTS " + infoFixtures.getName());
		db.execSQL(infoFixtures.getCreateStatement());
	}

	private List<Class<?>> getEntityList() {
		List<Class<?>> entities = new ArrayList<Class<?>>();
		try {
			entities.addAll(AnnotationScanner.getModels(ctx));
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (URISyntaxException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		// An empty model list raises an exception that is caught at once, so callers still receive
		// the empty list; onCreate would then create only the fixtures table.
		try {
			if (entities.isEmpty()) {
				throw new NoEntitiesFoundException();
			}
		} catch (NoEntitiesFoundException ex) {
			ex.printStackTrace();
		}
		return entities;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		BaseEntity tmp;
		List<Class<?>> entities = getEntityList();
		for (Class<?> entityClass : entities) {
			try {
				tmp = (BaseEntity) entityClass.newInstance();
				db.execSQL(tmp.getCreateStatement());
			} catch (InstantiationException ex) {
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			}
		}
		InternalDalroviaDBInfo_Fixtures infoFixtures = new InternalDalroviaDBInfo_Fixtures();
		db.execSQL(infoFixtures.getCreateStatement());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Evolution evolution = descr.getDatabaseEvolution(oldVersion,
				newVersion);
		// A null evolution leaves the schema untouched even though the version number changes.
		if (evolution != null) {
			if (evolution.resetToUpdate()) {
				clearDB(db);
			} else {
				for (Evolution.EvolutionData data : evolution.getNewColumns()) {
					// The table is named by simple class name; for entity Person, new column age
					// and type INTEGER this runs ALTER TABLE `Person` ADD `age` INTEGER.
					db.execSQL("ALTER TABLE `"
							+ data.getEntity().getSimpleName() + "` ADD `"
							+ data.getNewColumn() + "` " + data.getType());
				}
				BaseEntity tmp;
				for (Class<?> entity : evolution.getNewEntities()) {
					try {
						tmp = (BaseEntity) entity.newInstance();
						db.execSQL(tmp.getCreateStatement());
					} catch (InstantiationException ex) {
						ex.printStackTrace();
					} catch (IllegalAccessException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns true only when no fixtures row has this id yet.
	 */
	public boolean shouldAcceptFixtures(int fixtureId) {
		FindByCondition finder = new FindByCondition();
		finder.equalsCondition("fixtureId", fixtureId);

		List<InternalDalroviaDBInfo_Fixtures> fixtures = _findBy(
				InternalDalroviaDBInfo_Fixtures.class, finder);
		return (fixtures.size() > 0) ? false : true;
	}

	public void fixtureDone(int fixtureId) {
		FindByCondition finder = new FindByCondition();
		finder.equalsCondition("fixtureId", fixtureId);

		List<InternalDalroviaDBInfo_Fixtures> fixtures = _findBy(
				InternalDalroviaDBInfo_Fixtures.class, finder);
		// Inserts only when no row exists, so marking the same id twice still leaves one row.
		if (fixtures.size() == 0) {
			InternalDalroviaDBInfo_Fixtures fixture = new InternalDalroviaDBInfo_Fixtures();
			fixture.fixtureId = fixtureId;
			save(fixture);
		}
	}

	private <E> List<E> _findAll(Class<E> entity) {
		return findQuery(entity, null);
	}

	public static <E> List<E> findAll(Class<E> entity) {
		return InternalDalroviaDBAccess.getDB()._findAll(entity);
	}

	private <E> List<E> _findAll(Class<E> entity, OrderBy order) {
		FindByCondition finder = new FindByCondition();
		finder.setOrderBy(order);

		return findQuery(entity, finder);
	}

	public static <E> List<E> findAll(Class<E> entity, OrderBy order) {
		return InternalDalroviaDBAccess.getDB()._findAll(entity, order);
	}

	private <E> List<E> findQuery(Class<E> entity, FindByCondition finder) {
		// A null finder means no selection and no ordering, so every row is returned in table
		// order.
		if (finder == null) {
			finder = new FindByCondition();
		}
		ArrayList<E> result = new ArrayList<E>();
		BaseEntity o;
		try {
			Cursor cursor = getReadableDatabase().query(
					entity.getSimpleName(), null, finder.getSelection(),
					finder.getSelectionArgs(), null, null, finder.getOrderBy());
			cursor.moveToFirst();
			// Loops over the row count and advances the cursor after each row; a row whose entity
			// cannot be instantiated is skipped but still advanced past.
			for (int i = 0; i < cursor.getCount(); i++) {
				try {
					o = (BaseEntity) entity.newInstance();
					o.createFromCursorAndFetchRelations(cursor, this);
					result.add((E) o);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}

				cursor.moveToNext();
			}
			cursor.close();
		} catch (InvalidSQLConditionException ex) {
			ex.printStackTrace();
		}
		// Emptied after every query, so the next find does not treat entities from this one as
		// already fetched.
		relationBuffer.clear();
		return result;
	}

	private <E> BaseEntity _findById(Class<E> entity, long id) {
		BaseEntity o = null;

		// An id of 0 counts as unsaved, as delete sets it, so null is returned without a query.
		if (id != 0) {
			String[] selectionArgs = { id + "" };
			Cursor cursor = getReadableDatabase().query(
					entity.getSimpleName(), null, "primaryKey = ?",
					selectionArgs, null, null, null);
			if (cursor.moveToFirst()) {
				try {
					o = (BaseEntity) entity.newInstance();
					o.createFromCursorAndFetchRelations(cursor, this);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		relationBuffer.clear();
		return o;
	}

	public static <E> BaseEntity findById(Class<E> entity, long id) {
		return InternalDalroviaDBAccess.getDB()._findById(entity, id);
	}

	private <E> List<E> _findBy(Class<E> entity, FindByCondition finder) {
		return findQuery(entity, finder);
	}

	public static <E> List<E> findBy(Class<E> entity, FindByCondition finder) {
		return InternalDalroviaDBAccess.getDB()._findBy(entity, finder);
	}

	private <E> BaseEntity _findOneBy(Class<E> entity, FindByCondition finder) {
		List<E> result = findQuery(entity, finder);
		// Returns the first row in the finder's order, or null when nothing matches.
		return (result.size() > 0) ? (BaseEntity) result.get(0) : null;
	}

	public static <E> BaseEntity findOneBy(Class<E> entity,
			FindByCondition finder) {
		return InternalDalroviaDBAccess.getDB()._findOneBy(entity, finder);
	}

	/**
	 * count entities in table
	 */
	public int count(Class<?> entity) {
		// Counts rows in the table named by the simple class name; if no row comes back, 0 is
		// returned.
		String query = "SELECT COUNT(*) FROM " + entity.getSimpleName();
		Cursor cursor = getReadableDatabase().rawQuery(query, null);

		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				return 0;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * The first sighting of a pseudo-hash records it and returns false. A repeat returns true and
	 * empties the buffer.
	 */
	public boolean entityAlreadyFetched(BaseEntity e) {
		if (relationBuffer.contains(e.getPseudoHash())) {
			relationBuffer.clear();
			return true;
		} else {
			relationBuffer.add(e.getPseudoHash());
			return false;
		}
	}

	/**
	 * Fills the entity's relation fields with the related entities of its stored row.
	 */
	public void fetchRelations(BaseEntity entity) {
		// Reloads the stored row by primary key; if the entity has no stored row, its fields stay
		// unchanged. This lookup also empties relationBuffer.
		BaseEntity stored = _findById(entity.getClass(), entity.getPrimaryKey());
		if (stored == null) {
			return;
		}
		HashMap<String, String> attrs = entity.getAttributes();
		for (String key : attrs.keySet()) {
			if (RELATION_IDENTIFIER.equals(attrs.get(key))) {
				try {
					// getField only finds public fields, so a non-public relation field ends in a
					// printed NoSuchFieldException.
					Field f = entity.getClass().getField(key.split(RELATION_SUFFIX)[0]);
					f.set(entity, f.get(stored));
				} catch (NoSuchFieldException ex) {
					ex.printStackTrace();
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void save(BaseEntity e) {
		try {
			// Entities with a key update their row by primaryKey; others are inserted, and the new
			// row id becomes their key.
			if (e.hasPrimaryKey()) {
				String[] whereArgs = { e.getPrimaryKey() + "" };
				getWritableDatabase().update(e.getName(), e.getContentValues(),
						"primaryKey = ?", whereArgs);
			} else {
				long newId = getWritableDatabase().insert(e.getName(), null,
						e.getContentValues());
				e.setPrimaryKey(newId);
			}

		} catch (NoPersitentRelationException ex) {
			ex.printStackTrace();
		} catch (NotYetSupportedFieldException ex) {
			ex.printStackTrace();
		}
	}

	public void delete(BaseEntity e) {
		String[] whereArgs = { e.getPrimaryKey() + "" };
		getWritableDatabase().delete(e.getName(), "primaryKey = ?", whereArgs);
		// The key is reset to 0, so a later save inserts a fresh row, and findById with this key
		// returns null.
		e.setPrimaryKey(0);
	}

	/**
	 * get SQLite column type for a Java type name
	 */
	public static String getSQLiteTypeFor(String type) {
		// Matches the strings Class.toString gives for classes and the bare names of primitives;
		// "long" and "class java.util.Date" give INTEGER, and any unlisted type gives "NULL".
		if ("class java.lang.String".equals(type)) {
			return "TEXT";
		} else if ("int".equals(type) || "long".equals(type)
				|| "boolean".equals(type) || "class java.util.Date".equals(type)) {
			return "INTEGER";
		} else if ("float".equals(type) || "double".equals(type)) {
			return "REAL";
		} else if (RELATION_IDENTIFIER.equals(type)) {
			return "INTEGER";
		} else {
			return "NULL";
		}
	}
}
