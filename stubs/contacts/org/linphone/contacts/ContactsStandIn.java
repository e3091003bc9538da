/*
 * Stand-in for the phone's contacts (the device's contacts provider): answers
 * ContactsContract.PhoneLookup queries from a few fixed contacts. The start class
 * and the tests register it with Robolectric.setupContentProvider.
 */
package org.linphone.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class ContactsStandIn extends ContentProvider {
	private static final String[][] CONTACTS = {
		{"447700900123", "Alice Smith"},
		{"33611223344", "Bernard Martin"},
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		String number = uri.getLastPathSegment();
		for (String[] contact : CONTACTS) {
			if (contact[0].equals(number)) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Only the display name is filled and the photo column is always null, and a
					// number matches only when it equals a stored one exactly, unlike the contacts
					// provider, which returns photos and matches numbers loosely.
					row[i] = projection[i].equals(PhoneLookup.DISPLAY_NAME) ? contact[1] : null;
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
