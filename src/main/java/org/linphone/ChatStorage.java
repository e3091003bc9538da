package org.linphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The app's chat store: messages and drafts per SIP address. */
public class ChatStorage {
	private static final String TABLE = "chat";
	private final SQLiteDatabase db;

	public ChatStorage(Context context) {
		// Schema version 1. Raising it runs onUpgrade, which changes nothing, so the table keeps
		// this layout unless onUpgrade alters it.
		db = new SQLiteOpenHelper(context, "linphone-history.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, remoteContact TEXT NOT NULL,"
						+ " message TEXT, incoming INTEGER, time INTEGER, read INTEGER, draft INTEGER);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	public int saveMessage(String remoteContact, String message, boolean incoming, boolean draft) {
		ContentValues values = new ContentValues();
		values.put("remoteContact", remoteContact);
		values.put("message", message);
		values.put("incoming", incoming ? 1 : 0);
		values.put("time", System.currentTimeMillis());
		// Outgoing messages are stored as already read, so only incoming ones can count as unread.
		values.put("read", incoming ? 0 : 1);
		values.put("draft", draft ? 1 : 0);
		// insert gives -1 when the row cannot be written; otherwise the new row id, narrowed to
		// int.
		return (int) db.insert(TABLE, null, values);
	}

	private List<String> contacts(int draft) {
		List<String> list = new ArrayList<String>();
		// One row per contact, newest first by largest id, not by time. The draft filter runs
		// before grouping, so a contact with only drafts shows in the drafts list and not in the
		// chat list.
		Cursor c = db.rawQuery("SELECT remoteContact FROM " + TABLE + " WHERE draft = ? GROUP BY remoteContact ORDER BY MAX(id) DESC",
				new String[] {String.valueOf(draft)});
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	public List<String> getChatList() {
		return contacts(0);
	}

	public List<String> getDrafts() {
		return contacts(1);
	}

	public List<ChatMessage> getMessages(String remoteContact) {
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		// Formats in the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		Cursor c = db.rawQuery("SELECT id, message, incoming, time FROM " + TABLE + " WHERE remoteContact = ? AND draft = 0 ORDER BY id",
				new String[] {remoteContact});
		while (c.moveToNext()) {
			list.add(new ChatMessage(c.getInt(0), c.getString(1), c.getInt(2) == 1, format.format(new Date(c.getLong(3)))));
		}
		c.close();
		return list;
	}

	public void removeDiscussion(String remoteContact, boolean draft) {
		db.delete(TABLE, "remoteContact = ? AND draft = ?", new String[] {remoteContact, draft ? "1" : "0"});
	}

	public void markAsRead(String remoteContact) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Marks every row of the contact, drafts and outgoing ones included.
		db.update(TABLE, values, "remoteContact = ?", new String[] {remoteContact});
	}

	public int getUnreadMessageCount() {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE incoming = 1 AND read = 0 AND draft = 0", null);
		// COUNT(*) always yields one row, so this succeeds and gives 0 on an empty table.
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}
}
