/*
 * Stand-in for the Android contacts provider (authority com.android.contacts),
 * which Robolectric does not have: raw contacts, their data rows and groups
 * in SQLite. A raw contact makes a contact of the same id; the data and
 * contacts queries read views that join in the contact id and the display
 * name built from the structured name.
 */
package org.sysavex.stubs;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProviderStub extends SQLiteProviderStub {

	/** text columns, as in Android, so that a number and its text compare equal */
	private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, "
			+ "data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, "
			+ "data15 TEXT";

	private static final String DISPLAY_NAME = "(SELECT trim(coalesce(n.data2, '') || ' ' || coalesce(n.data3, '')) "
			+ "FROM data n WHERE n.raw_contact_id = raw_contacts._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
			+ "')";

	protected String[] schema() {
		return new String[] {
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name, "
						+ "account_type, deleted INTEGER DEFAULT 0)",
				"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype, "
						+ DATA_COLUMNS + ", is_primary INTEGER DEFAULT 0)",
				"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type, title, notes, "
						+ "group_visible INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
				"CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id, " + DISPLAY_NAME
						+ " AS display_name FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id",
				"CREATE VIEW contacts AS SELECT contact_id AS _id, " + DISPLAY_NAME
						+ " AS display_name FROM raw_contacts WHERE deleted = 0" };
	}

	protected String readTable(Uri uri) {
		String table = uri.getPathSegments().get(0);
		return table.equals("data") ? "data_view" : table;
	}

	protected String uriSelection(Uri uri) {
		if (uri.getPathSegments().size() > 1 && uri.getPathSegments().get(0).equals("data")) {
			String kind = uri.getPathSegments().get(1);
			if (kind.equals("phones"))
				return "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
			if (kind.equals("emails"))
				return "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
		}
		return super.uriSelection(uri);
	}

	public Uri insert(Uri uri, ContentValues values) {
		Uri res = super.insert(uri, values);
		if (uri.getPathSegments().get(0).equals("raw_contacts"))
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + res.getLastPathSegment());
		return res;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("contacts") || table.equals("raw_contacts")) {
			// a contact goes with its raw contacts, and they with their data
			String rawContacts = table.equals("contacts") ? and(uri.getPathSegments().size() > 1
					? "contact_id = " + uri.getLastPathSegment() : null, selection) : and(uriSelection(uri), selection);
			String where = rawContacts == null ? "" : " WHERE " + rawContacts;
			db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")",
					selectionArgs == null ? new Object[0] : selectionArgs);
			return db.delete("raw_contacts", rawContacts, selectionArgs);
		}
		return super.delete(uri, selection, selectionArgs);
	}
}
