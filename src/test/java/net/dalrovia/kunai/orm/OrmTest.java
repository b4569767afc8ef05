/*
 * Exercises the DalroviaDB ORM on a Robolectric SQLite database: table creation and debug
 * recreation, a version 1 upgrade, saving, finding, deleting, JSON, fixtures and evolution. The
 * three entities declared here lie under the app package, so the @Entity scan picks them up both
 * for the app's description and for the ormDB one that describe builds. Each test passes null to
 * setDb and then calls init itself.
 */
package net.dalrovia.kunai.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.db.DatabaseDescription;
import net.dalrovia.db.entity.BaseEntity;
import net.dalrovia.db.entity.finder.FindByCondition;
import net.dalrovia.db.entity.finder.OrderBy;
import net.dalrovia.db.evolution.Evolution;
import net.dalrovia.db.exceptions.ApplyFixtureFromDumpException;
import net.dalrovia.db.exceptions.NoPersitentRelationException;
import net.dalrovia.db.exceptions.NotYetSupportedFieldException;
import net.dalrovia.db.fixtures.Fixtures;
import net.dalrovia.db.support.Entity;
import net.dalrovia.db.support.InternalDalroviaDBAccess;
import net.dalrovia.kunai.R;
import net.dalrovia.kunai.config.Config;
import net.dalrovia.kunai.models.AppConfig;
import net.dalrovia.kunai.models.LocalHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ORM's public calls, with entities as a caller of it writes them. */
@RunWith(RobolectricTestRunner.class)
public class OrmTest {

	@Entity
	public static class Owner extends BaseEntity {
		public String name;
	}

	@Entity
	public static class Item extends BaseEntity {
		public String title;
		public int count;
		public boolean done;
		public float weight;
		public double price;
		public Date made;
		public Owner owner;

		/**
		 * Exposes the SQL the entity would use for an update, so the test can run it by hand.
		 */
		String rawUpdate() throws Exception {
			return getRawUpdateStatement();
		}
	}

	@Entity
	public static class Stamp extends BaseEntity {
		/**
		 * A long field, which applying a fixture dump rejects with NotYetSupportedFieldException.
		 */
		public long at;
	}

	private Application app;

	@Before
	public void setUp() {
		InternalDalroviaDBAccess.setDb(null);
		app = RuntimeEnvironment.getApplication();
	}

	private static DatabaseDescription describe(final int version, final boolean debug, final Evolution evolution) {
		return new DatabaseDescription() {
			// Every description built here uses the same database name, so a later init with
			// another version or debug flag opens the same file.
			public String getDatabaseName() { return "ormDB"; }
			public int getDatabaseVersion() { return version; }
			public boolean debugMode() { return debug; }
			public Evolution getDatabaseEvolution(int oldVersion, int newVersion) { return evolution; }
		};
	}

	private static DalroviaDB db() {
		return InternalDalroviaDBAccess.getDB();
	}

	private static Owner owner(String name) {
		Owner o = new Owner();
		o.name = name;
		o.save();
		return o;
	}

	/**
	 * Saves at once, so the row exists and has a key before the helper returns; made is given in
	 * milliseconds.
	 */
	private static Item item(String title, int count, boolean done, float weight, double price, long made, Owner owner) {
		Item i = new Item();
		i.title = title;
		i.count = count;
		i.done = done;
		i.weight = weight;
		i.price = price;
		i.made = new Date(made);
		i.owner = owner;
		i.save();
		return i;
	}

	private static List<String> titles(List<Item> items) {
		List<String> titles = new ArrayList<String>();
		for (Item i : items) {
			titles.add(i.title);
		}
		return titles;
	}

	private static List<String> found(FindByCondition f) {
		return titles(DalroviaDB.findBy(Item.class, f));
	}

	private static List<String> tables() {
		List<String> names = new ArrayList<String>();
		Cursor c = db().getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] { "table" });
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	@Test
	public void initCreatesEntityTablesAndDebugModeRecreatesThem() {
		DalroviaDB.init(app, Config.DATABASE_DESCRIPTION);
		// The app's description also creates Owner and Item, because the scan walks the
		// sub-packages of the app package, along with InternalDalroviaDBInfo_Fixtures.
		assertTrue(tables().containsAll(Arrays.asList("AppConfig", "LocalHost", "Owner", "Item", "InternalDalroviaDBInfo_Fixtures")));

		InternalDalroviaDBAccess.setDb(null);
		DalroviaDB.init(app, describe(1, true, null));
		owner("Ann");
		InternalDalroviaDBAccess.setDb(null);
		// In debug mode, a second init with the same version drops the saved owner while the
		// tables exist again.
		DalroviaDB.init(app, describe(1, true, null));
		assertEquals(0, db().count(Owner.class));
		assertTrue(tables().containsAll(Arrays.asList("Owner", "Item", "InternalDalroviaDBInfo_Fixtures")));
	}

	@Test
	public void versionOneDatabaseIsUpgradedAndLegacyHostsMove() {
		SQLiteDatabase v1 = app.openOrCreateDatabase(Config.DATABASE_DESCRIPTION.getDatabaseName(), 0, null);
		// Builds a version 1 file by hand, with an AppConfig table lacking adState, one row and
		// user version 1, then closes it so that init opens it fresh.
		v1.execSQL("CREATE TABLE `AppConfig` ( `host` TEXT, `port` INTEGER, `room` TEXT, primaryKey INTEGER PRIMARY KEY ASC );");
		v1.execSQL("INSERT INTO AppConfig (host, port, room) VALUES (?, ?, ?)", new Object[] { "http://legacy-one.example", 80, "abcde" });
		v1.setVersion(1);
		v1.close();

		DalroviaDB.init(app, Config.DATABASE_DESCRIPTION);
		AppConfig config = AppConfig.getAppConfig();
		assertEquals("abcde", config.room);
		// The upgrade keeps the room but replaces the stored host with AppConfig.HOST at port 443.
		assertEquals(AppConfig.HOST + ":443", config.getHost());
		config.adState = 333;
		config.host = "http://legacy-two.example";
		config.save();
		// A host set on the config and saved still reads back as AppConfig.HOST at port 443, while
		// adState is stored; after the upgrade LocalHost has a table.
		assertEquals(AppConfig.HOST + ":443", AppConfig.getAppConfig().getHost());
		assertEquals(333, AppConfig.getAppConfig().adState);
		new LocalHost().save();
		assertEquals(1, db().count(LocalHost.class));
	}

	@Test
	public void saveFindDeleteCountAndReset() {
		DalroviaDB.init(app, describe(1, false, null));
		Owner ann = owner("Ann");
		Item apple = item("apple", 3, true, 1.5f, 2.25, 1000L, ann);
		item("pear", 5, false, 2.5f, 4.5, 2000L, null);
		apple.count = 4;
		apple.save();
		assertEquals(2, db().count(Item.class));
		// Saving an entity that already has a key updates its row, so the count stays at 2 and the
		// new count of 4 is read back.
		assertEquals(4, ((Item) DalroviaDB.findById(Item.class, apple.getPrimaryKey())).count);

		// With no order, findAll lists the later row first; OrderBy on title sorts either way.
		assertEquals(Arrays.asList("pear", "apple"), titles(DalroviaDB.findAll(Item.class)));
		assertEquals(Arrays.asList("apple", "pear"), titles(DalroviaDB.findAll(Item.class, new OrderBy("title").ASC())));
		assertEquals(Arrays.asList("pear", "apple"), titles(DalroviaDB.findAll(Item.class, new OrderBy("title").DESC())));

		FindByCondition f = new FindByCondition();
		f.equalsCondition("title", "apple");
		assertEquals(Arrays.asList("apple"), found(f));
		f = new FindByCondition();
		f.notEqualsCondition("title", "apple");
		assertEquals(Arrays.asList("pear"), found(f));
		f = new FindByCondition();
		f.equalsCondition("done", true);
		// A relation is matched by the related entity, here the saved owner.
		f.and().equalsCondition("owner", ann);
		assertEquals(Arrays.asList("apple"), found(f));
		f = new FindByCondition();
		f.equalsCondition("count", 5);
		// "pear" matches on its count and "apple" on a date before 1500 ms, so or() returns both,
		// in the same order as an unordered findAll.
		f.or().lessThanCondition("made", new Date(1500L));
		assertEquals(Arrays.asList("pear", "apple"), found(f));
		f = new FindByCondition();
		f.equalsCondition("weight", 2.5f);
		f.and().greaterThanCondition("price", 3.0);
		assertEquals("pear", ((Item) DalroviaDB.findOneBy(Item.class, f)).title);
		f = new FindByCondition();
		f.equalsCondition("title", "apple");
		f.equalsCondition("count", 4);
		// Two conditions added with neither and() nor or() between them are expected to match no
		// row.
		assertEquals(0, found(f).size());

		apple.delete();
		assertEquals(1, db().count(Item.class));
		// A deleted entity that is saved again gets a row again.
		apple.save();
		assertEquals(2, db().count(Item.class));
		DalroviaDB.resetTable(Item.class);
		assertEquals(0, db().count(Item.class));
	}

	@Test
	public void updatesStoreNullValues() throws Exception {
		DalroviaDB.init(app, describe(1, false, null));
		Item apple = item("apple", 3, true, 1.5f, 2.25, 1000L, owner("Ann"));
		apple.made = null;
		apple.save();
		// A date set to null is stored as null on the ordinary save path.
		assertNull(((Item) DalroviaDB.findById(Item.class, apple.getPrimaryKey())).made);

		apple.title = null;
		apple.owner = null;
		// Running the raw update SQL directly checks that it writes null for the text and relation
		// fields as well.
		db().getWritableDatabase().execSQL(apple.rawUpdate());
		Item back = (Item) DalroviaDB.findById(Item.class, apple.getPrimaryKey());
		assertNull(back.title);
		assertNull(back.owner);
		assertNull(back.made);
	}

	@Test
	public void relationsAreStoredAsKeysAndLoadedBack() {
		DalroviaDB.init(app, describe(1, false, null));
		Item apple = item("apple", 3, true, 1.5f, 2.25, 1000L, owner("Ann"));
		for (int i = 0; i < 2; i++) {
			assertEquals("Ann", ((Item) DalroviaDB.findById(Item.class, apple.getPrimaryKey())).owner.name);
		}
		// An owner that was never saved keeps the item out: the item ends with key 0 and no row is
		// added.
		Item orphan = item("plum", 1, false, 0f, 0, 1000L, new Owner());
		assertEquals(0, orphan.getPrimaryKey());
		assertEquals(1, db().count(Item.class));
	}

	@Test
	public void jsonRoundTripKeepsValuesDatesAndRelationKeys() throws Exception {
		DalroviaDB.init(app, describe(1, false, null));
		Item apple = item("apple", 3, true, 1.5f, 2.25, 123456789L, owner("Ann"));
		Item copy = new Item();
		copy.createFromJSON(apple.toJSON());
		assertEquals(apple.toJSON().toString(), copy.toJSON().toString());
		// The date comes back from JSON as the same milliseconds; the relation travels only as a
		// key, so fetchRelations is needed to fill it in.
		assertEquals(123456789L, copy.made.getTime());
		db().fetchRelations(copy);
		assertEquals("Ann", copy.owner.name);

		Item undated = new Item();
		undated.owner = new Owner();
		// 5000000000 is above the largest int, 2147483647, so the key has to survive JSON as a
		// long; an item with no date gives back a null date.
		undated.owner.setPrimaryKey(5000000000L);
		copy = new Item();
		copy.createFromJSON(undated.toJSON());
		assertNull(copy.made);
		assertEquals(5000000000L, copy.owner.getPrimaryKey());
	}

	@Test
	public void fixturesApplyOnceAndDumpsNeedKeys() throws Exception {
		DalroviaDB.init(app, describe(1, false, null));
		for (String name : new String[] { "Ann", "Bob" }) {
			Fixtures once = new Fixtures(1);
			Owner o = new Owner();
			o.name = name;
			once.add(o);
			// Both fixture sets share version 1, so only the first is applied and a single owner
			// exists.
			once.apply();
		}
		assertEquals(1, db().count(Owner.class));

		// Dump rows carry their own primaryKey, and a row without a name stores a null name.
		new Fixtures(2, Owner.class, new JSONArray("[{\"name\": \"Cy\", \"primaryKey\": 7}, {\"primaryKey\": 8}]")).applyFromDump();
		assertEquals("Cy", ((Owner) DalroviaDB.findById(Owner.class, 7)).name);
		assertNull(((Owner) DalroviaDB.findById(Owner.class, 8)).name);
		assertThrows(ApplyFixtureFromDumpException.class,
				() -> new Fixtures(3, Owner.class, new JSONArray("[{\"name\": \"Dee\"}]")).applyFromDump());
		Item unsavedOwner = new Item();
		unsavedOwner.setPrimaryKey(9);
		unsavedOwner.owner = new Owner();
		Fixtures broken = new Fixtures(5);
		broken.add(unsavedOwner);
		// A related owner that was never saved makes the dump fail with
		// NoPersitentRelationException.
		assertThrows(NoPersitentRelationException.class, broken::applyFromDump);
		Stamp stamp = new Stamp();
		stamp.setPrimaryKey(1);
		broken = new Fixtures(6);
		broken.add(stamp);
		assertThrows(NotYetSupportedFieldException.class, broken::applyFromDump);

		Fixtures full = new Fixtures(4);
		full.addFullDump(new JSONObject("{\"LocalHost\": [{\"host\": \"http://skipped\"}]}"), "net.dalrovia.kunai.models");
		// apply, with only a full dump added, stores no LocalHost row.
		full.apply();
		assertEquals(0, db().count(LocalHost.class));
		full = new Fixtures(4);
		full.addFullDumpFromRawFile(app, R.raw.kunai_dump, "net.dalrovia.kunai.models");
		// The same version 4, applied from the raw file with applyFromDump, stores LocalHost with
		// key 3.
		full.applyFromDump();
		assertEquals("http://dumped", ((LocalHost) DalroviaDB.findById(LocalHost.class, 3)).host);
	}

	@Test
	public void evolutionWithResetRecreatesEveryTable() {
		DalroviaDB.init(app, describe(1, false, null));
		owner("Ann");
		InternalDalroviaDBAccess.setDb(null);
		// Moving from version 1 to 2 with an evolution that asks for a reset empties Owner but
		// leaves its table usable.
		DalroviaDB.init(app, describe(2, false, new Evolution() {
			public boolean resetToUpdate() { return true; }
			public ArrayList<Class> getNewEntities() { return new ArrayList<Class>(); }
			public ArrayList<EvolutionData> getNewColumns() { return new ArrayList<EvolutionData>(); }
		}));
		assertEquals(0, db().count(Owner.class));
		owner("Bob");
		assertEquals(1, db().count(Owner.class));
	}
}
