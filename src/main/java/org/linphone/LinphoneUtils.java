package org.linphone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.linphone.core.LinphoneAddress;

public final class LinphoneUtils {
	private LinphoneUtils() {
	}

	/**
	 * Looks the address's number up in the phone's contacts; when found, sets the
	 * address's display name and returns the contact's photo, else returns null.
	 */
	public static Uri findUriPictureOfContactAndSetDisplayName(LinphoneAddress address, ContentResolver resolver) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address.getUserName()));
		String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI};
		Cursor cursor = resolver.query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			address.setDisplayName(cursor.getString(0));
			String photo = cursor.getString(1);
			return photo == null ? null : Uri.parse(photo);
		} finally {
			cursor.close();
		}
	}
}
