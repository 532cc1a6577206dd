// Stand-in for the phone's media store (authority "media"): MediaStore.Audio.Media on the external and internal
// volumes, content://media/<volume>/audio/media and .../<id>, kept in an in-memory SQLite database.
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {

	private SQLiteDatabase db;

	/** The tables, each named as the first path segment of its URIs. */
	protected String[] tables() {
		return new String[] { "external", "internal" };
	}

	protected String columns() {
		return "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, "
				+ "is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, "
				+ "duration INTEGER, artist TEXT";
	}

	@Override
	public boolean onCreate() {
		// The database lives in memory, so entries last only as long as this provider object,
		// unlike the phone's media store, which keeps them on disk.
		db = SQLiteDatabase.create(null);
		for (String table : tables())
			db.execSQL("CREATE TABLE " + table + " (" + columns() + ")");
		return true;
	}

	private String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!Arrays.asList(tables()).contains(table))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return table;
	}

	/** A URI that ends in a number names one entry. */
	protected static boolean isEntry(Uri uri) {
		return TextUtils.isDigitsOnly(uri.getLastPathSegment());
	}

	private static String where(Uri uri, String selection) {
		if (!isEntry(uri))
			return selection;
		return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (!isEntry(uri))
			return selectionArgs;
		List<String> args = new ArrayList<String>();
		args.add(uri.getLastPathSegment());
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[args.size()]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// No change is announced to content observers here or in update and delete, unlike the
		// phone's media store, which notifies them.
		long id = db.insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return isEntry(uri) ? "audio/mpeg" : "vnd.android.cursor.dir/audio";
	}
}
