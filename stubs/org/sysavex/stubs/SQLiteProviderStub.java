/*
 * Base of the content provider stand-ins (the Android contacts and calendar
 * providers, which Robolectric does not have): tables in an in-memory SQLite
 * database, one per first path segment of the URIs, a trailing numeric
 * segment selecting the row of that _id. Columns a caller writes that a
 * table lacks are added to it.
 */
package org.sysavex.stubs;

import java.util.HashSet;
import java.util.Set;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class SQLiteProviderStub extends ContentProvider {

	protected SQLiteDatabase db;

	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String statement : schema())
			db.execSQL(statement);
		return true;
	}

	/** @return the statements that create the tables and views */
	protected abstract String[] schema();

	/** @return the table or view a query of this URI reads */
	protected String readTable(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** @return the selection that restricts a URI to its rows, or null */
	protected String uriSelection(Uri uri) {
		String last = uri.getLastPathSegment();
		return uri.getPathSegments().size() > 1 && last.matches("\\d+") ? "_id = " + last : null;
	}

	protected static String and(String a, String b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return "(" + a + ") AND (" + b + ")";
	}

	/** Adds to the table the columns of values it lacks */
	private void addColumns(String table, ContentValues values) {
		Set<String> columns = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext())
			columns.add(c.getString(1));
		c.close();
		for (String key : values.keySet())
			if (!columns.contains(key))
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (projection != null && projection.length == 0)
			projection = null;
		return db.query(readTable(uri), projection, and(uriSelection(uri), selection), selectionArgs, null, null,
				sortOrder);
	}

	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		addColumns(table, values);
		long id = db.insertOrThrow(table, null, values);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = uri.getPathSegments().get(0);
		addColumns(table, values);
		return db.update(table, values, and(uriSelection(uri), selection), selectionArgs);
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(uri.getPathSegments().get(0), and(uriSelection(uri), selection), selectionArgs);
	}

	public String getType(Uri uri) {
		return null;
	}
}
