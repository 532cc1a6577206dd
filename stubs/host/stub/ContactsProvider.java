// Stand-in for the phone's contacts (authority "com.android.contacts"): content://com.android.contacts/contacts
// and .../<id> with _id, display_name and custom_ringtone, kept in an in-memory SQLite database.
package stub;

import android.net.Uri;

public class ContactsProvider extends MediaProvider {

	@Override
	protected String[] tables() {
		return new String[] { "contacts" };
	}

	@Override
	protected String columns() {
		return "_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, custom_ringtone TEXT";
	}

	@Override
	public String getType(Uri uri) {
		return isEntry(uri) ? "vnd.android.cursor.item/contact" : "vnd.android.cursor.dir/contact";
	}
}
