package cz.obmerio.iaip.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import cz.obmerio.iaip.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Base of database helpers. Contains functionality which are used commonly; resolving objects
 * with setting of all available fields etc.
 */
public class DatabaseSQLite extends SQLiteOpenHelper {
    protected static final String TAG = DatabaseSQLite.class.getName();
    private static final String DB_NAME = "iaip";
    private static final int DATABASE_VERSION = 4;
    protected Context context = null;
    private SQLiteDatabase database;

    protected DatabaseSQLite(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    public void openDataBase(File file_database) throws SQLException {
        // This connection is separate from the one getReadableDatabase and getWritableDatabase
        // return. The query and insert methods use only the helper's connection.
        database = SQLiteDatabase.openDatabase(file_database.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        Log.d(TAG, "current_version: " + database.getVersion());
    }

    @Override
    public synchronized void close() {
        // Both connections are closed only after openDataBase has set database.
        if (database != null) {
            database.close();
            super.close();
        }
    }

    protected void deployDatabase(File database, Context context) {
        // The bundled copy is written only when the file is missing or its user_version is below
        // DATABASE_VERSION. Raising DATABASE_VERSION therefore replaces an existing file with the
        // bundled one.
        boolean dbExist = checkDataBase(database);
        if (!dbExist) {
            try {
                // The parent directory may not exist yet, and createNewFile would throw without
                // it.
                database.getParentFile().mkdirs();
                database.createNewFile();
                InputStream is = context.getResources().openRawResource(R.raw.iaip);
                FileOutputStream os = new FileOutputStream(database);
                byte[] buffer = new byte[1024];
                int length = 0;
                // read returns -1 at end of stream, which ends the copy.
                while ((length = is.read(buffer)) > 0)
                {
                    os.write(buffer, 0, length);
                }
                os.flush();
                os.close();
                is.close();
            } catch (IOException e) {
                // On an IOException the stack trace is printed and the partly written file is
                // removed, so the next start copies it again.
                e.printStackTrace();
                database.delete();
            }
        }
    }

    private boolean checkDataBase(File database) {
        SQLiteDatabase checkDB = null;
        try {
            // A file that cannot be opened throws SQLiteCantOpenDatabaseException, which leaves
            // checkDB null and makes the method return false.
            checkDB = SQLiteDatabase.openDatabase(database.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            int version = checkDB.getVersion();
            Log.d(TAG, "old version: "+version);
            // An older schema counts as absent, so deployDatabase overwrites it.
            if(version<DATABASE_VERSION){
                checkDB.close();
                checkDB=null;
            }

        } catch (SQLiteCantOpenDatabaseException e) {
        }

        if (checkDB != null) {
            checkDB.close();
        }

        // True only when the file opened and its version is at least DATABASE_VERSION.
        return checkDB != null;
    }

    /**
     * Does nothing: schema and data come only from the copied file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVerion) {

    }

    /**
     * Returns obejct with SQLite primary key "id" which is integer type.
     *
     * @param cls type to return
     * @param id  id of object in database
     * @return created object or null;
     */
    public synchronized Object getWithId(Class<?> cls, int id) {
        Object o = null;
        // Returns null when cls has no int field named id.
        if (!hasObjectIntegerId(cls)) return o;
        SQLiteDatabase db = getReadableDatabase();
        // Table name is the class's simple name, so renaming the class breaks the lookup.
        Cursor cursor = db.rawQuery("SELECT * FROM " + cls.getSimpleName() + " WHERE id = ?",
                new String[]{String.valueOf(id)});
        try {
            if (cursor.moveToFirst()) {
                o = makeObjectFromSQLiteCursor(cls, cursor);
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
                InvocationTargetException e) {
            e.printStackTrace();
        }
        cursor.close();
        // Each call closes the helper connection it opened.
        db.close();
        return o;
    }

    /**
     * Returns obejct with SQLite primary key "id" which is string type.
     *
     * @param cls type to return
     * @param id  id of object in database
     * @return created object or null;
     */
    public synchronized Object getWithId(Class<?> cls, String id) {
        Object o = null;
        // Returns null when cls has no String field named id.
        if (!hasObjectStringId(cls)) return o;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + cls.getSimpleName() + " WHERE id = ?",
                new String[]{id});
        try {
            if (cursor.moveToFirst()) {
                o = makeObjectFromSQLiteCursor(cls, cursor);
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
                InvocationTargetException e) {
            e.printStackTrace();
        }
        cursor.close();
        db.close();
        return o;
    }

    /**
     * @return true if has field "id" defined as String
     */
    protected synchronized boolean hasObjectStringId(Class<?> cls) {
        boolean has = false;
        Class<?> type;
        try {
            // getDeclaredField ignores inherited fields, so id must be declared in cls itself.
            Field f = cls.getDeclaredField("id");
            type = f.getType();
        } catch (NoSuchFieldException e) {
            return has;
        }
        if (type == String.class) {
            has = true;
        }
        return has;
    }

    /**
     * @return true if has field "id" defined as int
     */
    protected synchronized boolean hasObjectIntegerId(Class<?> cls) {
        boolean has = false;
        Class<?> type;
        try {
            Field f = cls.getDeclaredField("id");
            type = f.getType();
            // Only primitive int counts; an Integer id field returns false.
            if (type == int.class) {
                has = true;
            }
        } catch (NoSuchFieldException e) {
        }
        return has;
    }

    /**
     * Get all objets of type in database
     *
     * @param cls type to return
     * @return generated objects or empty array list.
     */
    public synchronized ArrayList<Object> getAll(Class<?> cls) {
        ArrayList<Object> to_return = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + cls.getSimpleName(), null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    // A row that fails reflection is skipped, and the remaining rows are still
                    // returned.
                    to_return.add(makeObjectFromSQLiteCursor(cls, cursor));
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return to_return;
    }

    /**
     * Get all objects sorted by their natural ID (requires integer ID key).
     *
     * @param cls object type to return
     * @return a tree map sorted by objects ID
     */
    public synchronized TreeMap<Integer, Object> getAllTree(Class<?> cls) {
        TreeMap<Integer, Object> to_return = new TreeMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + cls.getSimpleName(), null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    Object obj = makeObjectFromSQLiteCursor(cls, cursor);
                    // Rows sharing an id keep only the last one read. A class without an int id
                    // field has every row skipped via the caught exceptions.
                    to_return.put(getIdOfObject(obj), obj);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return to_return;
    }

    /**
     * Method which automatically generates any type of object via reflection from SQLite cursor.
     * This methods uses default empty constructor and attach all values using name of field.
     * If returning object contains other types or calculating types like arrays, they must be
     * implemented or overloaded.
     *
     * @param cls    type to return
     * @param cursor cursor with values to set and return
     * @return object with set values
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    protected synchronized Object makeObjectFromSQLiteCursor(Class<?> cls, Cursor cursor) throws
            InstantiationException,
            IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException {
        // Relies on the first declared constructor taking no arguments; any other signature makes
        // newInstance throw IllegalArgumentException.
        Constructor<?> construct = cls.getDeclaredConstructors()[0];
        Object o = construct.newInstance();

        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            f.setAccessible(true);
            // Fields are matched to columns by exact name; a field with no matching column keeps
            // its constructor default.
            int column_index = cursor.getColumnIndex(f.getName());
            if (column_index == -1) continue;
            if (f.getType() == String.class) {
                f.set(o, cursor.getString(column_index));
            } else if (f.getType() == int.class) {
                f.set(o, cursor.getInt(column_index));
            } else if (f.getType() == long.class) {
                f.set(o, cursor.getLong(column_index));
            } else if (f.getType() == int[].class) {
                String to_parse = cursor.getString(column_index);
                // A NULL or empty column leaves the array field untouched instead of storing an
                // empty array.
                if (to_parse != null && to_parse.length() > 0) {
                    int[] nums = resolveStringToIntArray(to_parse);
                    f.set(o, nums);
                }
            } else if (f.getType() == String[].class) {
                String to_parse = cursor.getString(column_index);
                if (to_parse != null && to_parse.length() > 0) {
                    String[] parts = resolveStringToStringArray(to_parse);
                    f.set(o, parts);
                }
            } else if (f.getType() == byte[].class) {
                f.set(o, cursor.getBlob(column_index));
            } else if (f.getType() == double.class) {
                f.set(o, cursor.getDouble(column_index));
            } else if (f.getType() == float.class) {
                f.set(o, cursor.getFloat(column_index));
            } else if (f.getType() == boolean.class) {
                // Booleans are read as integers, so only the stored value 1 gives true.
                f.set(o, cursor.getInt(column_index) == 1);
            }
        }
        return o;
    }

    /**
     * Method for resolving array of integers saved in one field of database
     *
     * @param to_parse string with parse
     * @return int[] array
     */
    public synchronized int[] resolveStringToIntArray(String to_parse) {
        if (to_parse != null && to_parse.length() > 0) {
            // Inverse of bindIntArray: "3¤14¤7" gives {3, 14, 7}. A part that is not a number
            // makes Integer.valueOf throw NumberFormatException, which callers do not catch.
            String[] parts = to_parse.split("¤");
            int[] ints = new int[parts.length];
            for (int j = 0; j < ints.length; j++) {
                ints[j] = Integer.valueOf(parts[j]);
            }
            return ints;
        }
        return null;
    }

    /**
     * Method for resolving array of strings saved in one field of database
     *
     * @param to_parse string with parse
     * @return string[] array
     */
    public synchronized String[] resolveStringToStringArray(String to_parse) {
        if (to_parse != null && to_parse.length() > 0) {
            // String.split drops trailing empty parts, so "a¤¤" yields {"a"}. An element that
            // contained "¤" when written comes back as several elements.
            String[] parts = to_parse.split("¤");
            return parts;
        }
        return null;
    }

    /**
     * All old table data are flushed (DELETE) and new data are inserted.
     *
     * @param objects Array of objects to inset
     * @return error number
     */
    public synchronized long putAll(ArrayList<?> objects) {
        long error = -1;
        if (objects != null && objects.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            // The table is chosen from the first element's class, so every element must share that
            // class. A null or empty list returns -1 without deleting anything.
            error = performInsert(db, objects, error, true);
        }
        return error;
    }

    private synchronized long performInsert(SQLiteDatabase db, ArrayList<?> objects, long error, boolean flush) {
        SQLiteStatement insert_new = null;
        String statement = "";
        try {
            // All rows go in one transaction, with the flush of old rows when asked, so a rolled
            // back batch keeps the old rows. A failing row only logs and the loop continues. The
            // commit in finally depends only on the value left in error.
            db.beginTransaction();
            if (flush) db.delete(objects.get(0).getClass().getSimpleName(), null, null);
            statement = createInsertStatement(objects.get(0).getClass());
            insert_new = db.compileStatement(statement);
            for (int i = 0; i < objects.size(); i++) {
                Object obj = objects.get(i);
                insert_new = makeBindForInsertObject(insert_new, obj);
                try {
                    // error ends up holding the row id returned for the last successful insert. A
                    // caught SQLException leaves the previous value in place.
                    error = insert_new.executeInsert();
                } catch (SQLException e) {
                    Log.e(TAG, "insert failed " + statement);
                }
            }
        } catch (Exception e) {
            Log.e(DatabaseSQLite.class.getSimpleName(), objects.get(0).toString());
            e.printStackTrace();
            // Any other failure forces error to -1, so the finally block rolls the whole batch
            // back.
            if (error > 0) error = -1;
        } finally {
            if (error > -1) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            // The connection is closed after every batch, and the next call opens a fresh one.
            db.close();
        }
        return error;
    }

    /**
     * Same as putAll but keeps existing rows. Returns -1 for a null or empty list.
     */
    public synchronized long appendAll(ArrayList<?> objects) {
        long error = -1;
        if (objects != null && objects.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            error = performInsert(db, objects, error, false);
        }
        return error;
    }

    /***
     * Inserts single object
     * @param object object to insert, null is ignored
     * @return row id of the inserted object or -1
     */
    public synchronized long putOne(Object object) {
        long error = -1;
        if (object == null) {
            return error;
        }
        SQLiteDatabase db = getWritableDatabase();
        try {
            // A single insert in its own transaction, committed only when executeInsert returned a
            // row id of 0 or more.
            db.beginTransaction();
            String statement = createInsertStatement(object.getClass());
            SQLiteStatement insert_new = db.compileStatement(statement);
            insert_new = makeBindForInsertObject(insert_new, object);
            error = insert_new.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after a successful insert still resets error to -1, so the insert is
            // rolled back.
            if (error > 0) error = -1;
        } finally {
            if (error > -1) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            db.close();
        }
        return error;
    }

    private synchronized int getIdOfObject(Object obj) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        // Reads id with getInt, so it needs an int or narrower numeric field, otherwise
        // IllegalArgumentException.
        Field id_field = obj.getClass().getDeclaredField("id");
        id_field.setAccessible(true);
        int id = id_field.getInt(obj);
        return id;
    }

    /**
     * Binds field values of the object to the insert statement.
     *
     * @param statement insert statement for specific object
     * @param obj       specific object
     * @return statement with binding values
     */
    protected synchronized SQLiteStatement makeBindForInsertObject(SQLiteStatement statement, Object obj) {
        // The statement is reused for every object, so bindings are cleared first; otherwise a
        // null field would keep the previous object's value.
        statement.clearBindings();

        Field[] fields = obj.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            // SQLite parameters are 1-based. This position only matches a column because
            // createInsertStatement walks getDeclaredFields of the same class in the same order.
            int position = i + 1;
            Field f = fields[i];
            f.setAccessible(true);
            try {
                Object value = f.get(obj);
                // Null values stay unbound, so the column is written as NULL.
                if (value == null) continue;
                if (f.getType() == String.class) {
                    statement.bindString(position, (String) value);
                } else if (f.getType() == int.class) {
                    statement.bindLong(position, (int) value);
                } else if (f.getType() == double.class) {
                    statement.bindDouble(position, (double) value);
                } else if (f.getType() == byte[].class) {
                    statement.bindBlob(position, (byte[]) value);
                } else if (f.getType() == long.class) {
                    statement.bindLong(position, (long) value);
                } else if (f.getType() == float.class) {
                    statement.bindDouble(position, (float) value);
                } else if (f.getType() == boolean.class) {
                    statement.bindLong(position, (boolean) value ? 1 : 0);
                } else if (f.getType() == int[].class) {
                    int[] values = (int[]) value;
                    String to_bind = bindIntArray(values);
                    statement.bindString(position, to_bind);
                } else if (f.getType() == String[].class) {
                    String[] values = (String[]) value;
                    String to_bind = bindStringArray(values);
                    statement.bindString(position, to_bind);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return statement;
    }

    protected synchronized String bindIntArray(int[] values) {
        String to_bind = "";
        if (values != null && values.length > 0) {
            StringBuilder b = new StringBuilder();
            for (int j = 0; j < values.length; j++) {
                if (j != values.length - 1) {
                    // {3, 14, 7} becomes "3¤14¤7". A null or empty array gives "", which reads
                    // back as an unset field.
                    b.append(String.valueOf(values[j]) + "¤");
                } else {
                    b.append(String.valueOf(values[j]));
                }
            }
            to_bind = b.toString();
        }
        return to_bind;
    }

    protected synchronized String bindStringArray(String[] values) {
        String to_bind = "";
        if (values != null && values.length > 0) {
            StringBuilder b = new StringBuilder();
            for (int j = 0; j < values.length; j++) {
                if (j != values.length - 1) {
                    b.append(values[j] + "¤");
                } else {
                    b.append(values[j]);
                }
            }
            to_bind = b.toString();
        }
        return to_bind;
    }

    /**
     * Create SQLite statement for object
     *
     * @param cls specific object type
     * @return statement with binding keys
     */
    public synchronized String createInsertStatement(Class<?> cls) {
        // Columns are every declared field of the class, so the table must have a column for each
        // one, in any order. "or replace" lets a row with an existing key overwrite the stored
        // row. A class with fields id and name gives "insert or replace into X (id,name) values
        // (?,?)".
        String statement = "insert or replace into " + cls.getSimpleName() + " (";
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            statement += f.getName();
            if (i != fields.length - 1) {
                statement += ",";
            }
        }
        statement += ") values (";
        for (int i = 0; i < fields.length; i++) {
            statement += "?";
            if (i != fields.length - 1) {
                statement += ",";
            }
        }
        statement += ")";
        return statement;
    }

    public synchronized String createUpdateStatement(Class<?> cls, int id) {
        // A class with fields id and name gives "update X set id=?,name=? where id=5".
        String statement = "update " + cls.getSimpleName() + " set ";
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            statement += f.getName() + "=?";
            if (i != fields.length - 1) {
                statement += ",";
            }
        }
        statement += " where id=" + id;
        return statement;
    }

    @SuppressWarnings("unused")
    private String resolveJavaTypeToSqlite(Class<?> type) {
        String s_type;
        if (type == int.class) {
            s_type = "INTEGER";
        } else if (type == String.class) {
            s_type = "TEXT";
        } else if (type == byte[].class) {
            s_type = "BLOB";
        } else if (type == double.class) {
            s_type = "DOUBLE";
        } else if (type == long.class) {
            s_type = "LONG";
        } else {
            s_type = "TEXT";
        }
        return s_type;
    }
}
