// Stand-in for the phone's SMS store (the device's own content provider for content://sms), for
// runs and tests under Robolectric, which has none. The start and the tests register it; the
// manifest does not, since a device has its own. Inbox rows are _id, address, date and body.
package com.melrotor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsStore extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "address", "date", "body" };
	private final List<Object[]> inbox = new ArrayList<Object[]>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * content://sms/inbox lists the inbox with the asked columns, newest first, as a device does.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		List<Object[]> rows = new ArrayList<Object[]>(inbox);
		rows.sort((a, b) -> Long.compare((Long) b[2], (Long) a[2]));
		for (Object[] row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
			cursor.addRow(values);
		}
		return cursor;
	}

	/**
	 * Adds a received message (address, date, body) to the inbox.
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = nextId++;
		inbox.add(new Object[] { id, values.getAsString("address"), values.getAsLong("date"), values.getAsString("body") });
		return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	/**
	 * content://sms/<id> deletes that message.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		long id = ContentUris.parseId(uri);
		for (int i = 0; i < inbox.size(); i++)
			if ((Long) inbox.get(i)[0] == id) {
				inbox.remove(i);
				return 1;
			}
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
