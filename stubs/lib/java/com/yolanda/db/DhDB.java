package com.yolanda.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the unavailable yolanda DB library, written from the app's calls: keeps objects in
 * Android SQLite. Each class has a table named by its simple name, with a column for each
 * non-static, non-transient field it declares of type String, int, long, boolean (primitive or
 * boxed) or an enum (kept by name); other fields are not stored. The
 * fields marked @Id key the table; a lone @Id field of type long, Long, int or Integer is an
 * autoincrement key, given to an object saved with 0 or null there. In a table keyed otherwise, a
 * field named id of type long or Long holds the row's SQLite rowid and is not a column. Where-clause
 * arguments are bound by type, so numbers compare as numbers.
 */
public class DhDB {

	private static final String DATABASE_NAME = "dhdb.db";
	private static final int DATABASE_VERSION = 1;

	private static DhDB instance;

	private final SQLiteOpenHelper helper;
	private final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();

	private DhDB(Context context) {
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Tables are made on first use.
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Opens the store in the database file "dhdb.db" of the context's application; a second call
	 * closes the store opened before and opens it anew for the given context.
	 */
	public static synchronized void initialize(Context context) {
		Context application = context.getApplicationContext();
		if (instance != null) {
			instance.close();
		}
		instance = new DhDB(application != null ? application : context);
	}

	public static synchronized DhDB getInstance() {
		if (instance == null) {
			throw new IllegalStateException("DhDB.initialize(Context) has not been called");
		}
		return instance;
	}

	/**
	 * Inserts the object, or replaces the row that has its key. An autoincrement key that is 0 or
	 * null gets a new value, which is written back into the object. A null object is ignored.
	 */
	public synchronized void save(Object o) {
		if (o == null) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		Table table = table(db, o.getClass());
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		boolean newKey = false;
		for (Column column : table.columns) {
			Object value = column.get(o);
			if (column == table.autoKey && (value == null || ((Number) value).longValue() == 0)) {
				newKey = true;
				continue;
			}
			if (column == table.rowId) {
				continue;
			}
			names.add(quote(column.name));
			values.add(value);
		}
		StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(quote(table.name));
		if (names.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			sql.append(" (").append(join(names, ", ")).append(") VALUES (");
			for (int i = 0; i < names.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
			}
			sql.append(')');
		}
		SQLiteStatement statement = db.compileStatement(sql.toString());
		try {
			bind(statement, values.toArray());
			long rowId = statement.executeInsert();
			if (newKey || table.rowId != null) {
				if (rowId == -1) {
					throw new IllegalStateException("No row was inserted into " + table.name);
				}
				(newKey ? table.autoKey : table.rowId).setKey(o, rowId);
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * Updates the row that has the object's key; nothing happens when there is none. A null object
	 * is ignored.
	 */
	public synchronized void update(Object o) {
		if (o == null) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		Table table = table(db, o.getClass());
		table.requireKeys();
		List<String> sets = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Column column : table.columns) {
			if (!column.key && column != table.rowId) {
				sets.add(quote(column.name) + " = ?");
				values.add(column.get(o));
			}
		}
		if (sets.isEmpty()) {
			return;
		}
		for (Column key : table.keys) {
			values.add(key.get(o));
		}
		execute(db, "UPDATE " + quote(table.name) + " SET " + join(sets, ", ") + " WHERE " + table.keyWhere(), values.toArray());
	}

	/**
	 * Deletes the row that has the object's key. A null object is ignored.
	 */
	public synchronized void delete(Object o) {
		if (o == null) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		Table table = table(db, o.getClass());
		table.requireKeys();
		Object[] values = new Object[table.keys.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = table.keys.get(i).get(o);
		}
		execute(db, "DELETE FROM " + quote(table.name) + " WHERE " + table.keyWhere(), values);
	}

	/**
	 * Deletes the rows of the class's table that match the where-clause, such as
	 * "userName=? and toChatUsername=?", with the arguments bound in order.
	 */
	public synchronized void delete(Class<?> c, String where, Object... args) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Table table = table(db, c);
		execute(db, "DELETE FROM " + quote(table.name) + whereClause(where), args);
	}

	public synchronized void deleteAll(Class<?> c) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Table table = table(db, c);
		db.execSQL("DELETE FROM " + quote(table.name));
	}

	/**
	 * @return every row of the class's table, in key order.
	 */
	public synchronized <T> List<T> queryAll(Class<T> c) {
		return query(c, null, false, null);
	}

	/**
	 * @return the rows that match the where-clause, in key order; an empty list when none does.
	 */
	public synchronized <T> List<T> queryList(Class<T> c, String where, Object... args) {
		return query(c, where, false, null, args);
	}

	/**
	 * @param page {offset, count}: skips offset rows and returns at most count.
	 * @return the rows that match the where-clause, newest (highest autoincrement key, else last
	 * saved) first.
	 */
	public synchronized <T> List<T> queryPage(Class<T> c, String where, int[] page, Object... args) {
		if (page == null || page.length < 2) {
			throw new IllegalArgumentException("page must be {offset, count}");
		}
		return query(c, where, true, " LIMIT " + page[1] + " OFFSET " + page[0], args);
	}

	private <T> List<T> query(Class<T> c, String where, boolean newestFirst, String limit, final Object... args) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Table table = table(db, c);
		List<String> names = new ArrayList<String>();
		for (Column column : table.columns) {
			names.add(column == table.rowId ? "rowid" : quote(column.name));
		}
		String order = table.autoKey != null ? quote(table.autoKey.name) : "rowid";
		String sql = "SELECT " + join(names, ", ") + " FROM " + quote(table.name) + whereClause(where)
				+ " ORDER BY " + order + (newestFirst ? " DESC" : " ASC") + (limit == null ? "" : limit);
		Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				bind(query, args);
				return new SQLiteCursor(driver, editTable, query);
			}
		}, sql, null, null);
		List<T> list = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				T object = newInstance(c);
				for (int i = 0; i < table.columns.size(); i++) {
					table.columns.get(i).read(cursor, i, object);
				}
				list.add(object);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private synchronized void close() {
		helper.close();
		tables.clear();
	}

	private static void execute(SQLiteDatabase db, String sql, Object[] args) {
		SQLiteStatement statement = db.compileStatement(sql);
		try {
			bind(statement, args);
			statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	/**
	 * Binds each argument by its type: whole numbers and booleans (1 or 0) as integers, enums by
	 * name, null as NULL, anything else as its string.
	 */
	private static void bind(SQLiteProgram program, Object[] args) {
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			Object value = args[i];
			int index = i + 1;
			if (value == null) {
				program.bindNull(index);
			} else if (value instanceof Number) {
				program.bindLong(index, ((Number) value).longValue());
			} else if (value instanceof Boolean) {
				program.bindLong(index, ((Boolean) value) ? 1 : 0);
			} else if (value instanceof Enum) {
				program.bindString(index, ((Enum<?>) value).name());
			} else {
				program.bindString(index, value.toString());
			}
		}
	}

	private static String whereClause(String where) {
		return where == null || where.trim().isEmpty() ? "" : " WHERE " + where;
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder joined = new StringBuilder();
		for (String part : parts) {
			if (joined.length() > 0) {
				joined.append(separator);
			}
			joined.append(part);
		}
		return joined.toString();
	}

	private static <T> T newInstance(Class<T> c) {
		try {
			Constructor<T> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + c.getName() + " with its no-arg constructor", e);
		}
	}

	/**
	 * Returns the class's table, describing the class and creating the table the first time.
	 */
	private Table table(SQLiteDatabase db, Class<?> c) {
		Table table = tables.get(c);
		if (table != null) {
			return table;
		}
		table = new Table(c);
		List<String> definitions = new ArrayList<String>();
		for (Column column : table.columns) {
			if (column == table.rowId) {
				continue;
			}
			definitions.add(quote(column.name) + " " + column.kind.sqlType + (column == table.autoKey ? " PRIMARY KEY AUTOINCREMENT" : ""));
		}
		if (table.autoKey == null && !table.keys.isEmpty()) {
			List<String> keyNames = new ArrayList<String>();
			for (Column key : table.keys) {
				keyNames.add(quote(key.name));
			}
			definitions.add("PRIMARY KEY (" + join(keyNames, ", ") + ")");
		}
		db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table.name) + " (" + join(definitions, ", ") + ")");
		tables.put(c, table);
		return table;
	}

	private enum Kind {
		TEXT("TEXT"),
		INT("INTEGER"),
		LONG("INTEGER"),
		BOOLEAN("INTEGER"),
		ENUM("TEXT");

		final String sqlType;

		Kind(String sqlType) {
			this.sqlType = sqlType;
		}

		/**
		 * @return the kind of column for a field type, or null for a type that is not stored.
		 */
		static Kind of(Class<?> type) {
			if (type == String.class) {
				return TEXT;
			} else if (type == int.class || type == Integer.class) {
				return INT;
			} else if (type == long.class || type == Long.class) {
				return LONG;
			} else if (type == boolean.class || type == Boolean.class) {
				return BOOLEAN;
			} else if (type.isEnum()) {
				return ENUM;
			}
			return null;
		}
	}

	private static final class Column {

		final Field field;
		final String name;
		final Kind kind;
		final boolean key;

		Column(Field field, Kind kind) {
			this.field = field;
			this.name = field.getName();
			this.kind = kind;
			this.key = field.isAnnotationPresent(Id.class);
			field.setAccessible(true);
		}

		Object get(Object object) {
			try {
				return field.get(object);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read " + field, e);
			}
		}

		void set(Object object, Object value) {
			try {
				field.set(object, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot write " + field, e);
			}
		}

		void setKey(Object object, long value) {
			if (kind == Kind.INT) {
				set(object, Integer.valueOf((int) value));
			} else {
				set(object, Long.valueOf(value));
			}
		}

		/**
		 * Sets the field from the cursor's column; NULL leaves a primitive field as it is.
		 */
		void read(Cursor cursor, int index, Object object) {
			if (cursor.isNull(index)) {
				if (!field.getType().isPrimitive()) {
					set(object, null);
				}
				return;
			}
			switch (kind) {
				case TEXT:
					set(object, cursor.getString(index));
					break;
				case INT:
					set(object, cursor.getInt(index));
					break;
				case LONG:
					set(object, cursor.getLong(index));
					break;
				case BOOLEAN:
					set(object, cursor.getLong(index) != 0);
					break;
				case ENUM:
					String constantName = cursor.getString(index);
					Object constant = null;
					for (Object candidate : field.getType().getEnumConstants()) {
						if (((Enum<?>) candidate).name().equals(constantName)) {
							constant = candidate;
							break;
						}
					}
					set(object, constant);
					break;
			}
		}
	}

	private static final class Table {

		final String name;
		final List<Column> columns = new ArrayList<Column>();
		final List<Column> keys = new ArrayList<Column>();
		final Column autoKey;
		final Column rowId;

		Table(Class<?> c) {
			name = c.getSimpleName();
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
					continue;
				}
				Kind kind = Kind.of(field.getType());
				if (kind == null) {
					if (field.isAnnotationPresent(Id.class)) {
						throw new IllegalArgumentException("@Id field " + field + " has a type that is not stored");
					}
					continue;
				}
				Column column = new Column(field, kind);
				columns.add(column);
				if (column.key) {
					keys.add(column);
				}
			}
			if (columns.isEmpty()) {
				throw new IllegalArgumentException(c.getName() + " has no field that can be stored");
			}
			if (keys.size() == 1 && (keys.get(0).kind == Kind.INT || keys.get(0).kind == Kind.LONG)) {
				autoKey = keys.get(0);
			} else {
				autoKey = null;
			}
			Column id = null;
			for (Column column : columns) {
				if (autoKey == null && !column.key && column.name.equals("id") && column.kind == Kind.LONG) {
					id = column;
				}
			}
			rowId = id;
		}

		void requireKeys() {
			if (keys.isEmpty()) {
				throw new IllegalArgumentException(name + " has no @Id field to find its row by");
			}
		}

		String keyWhere() {
			List<String> parts = new ArrayList<String>();
			for (Column key : keys) {
				parts.add(quote(key.name) + " IS ?");
			}
			return join(parts, " AND ");
		}
	}
}
