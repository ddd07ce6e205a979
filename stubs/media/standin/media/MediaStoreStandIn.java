// Stands in for the Android host's media store (authority "media"), which Robolectric does not provide.
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The media store as the app reads it: MediaStore.Images and MediaStore.Video
 * (content://media/external/images/media[/ID], content://media/external/video/media[/ID]).
 * Every query first indexes the image and movie files under the shared storage
 * (Environment.getExternalStorageDirectory()) into an in-memory SQLite table, so any projection,
 * selection and sort order the callers pass is answered by SQLite. An id stays with its path for
 * the provider's life. Columns: _id, _data, title, mime_type, _size, datetaken,
 * bucket_display_name, duration (ms, from a movie's mvhd box). Thumbnails: an
 * image's file is opened as its own thumbnail; movies have none.
 * Register in a test with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
public class MediaStoreStandIn extends ContentProvider {

	private static final String[][] TYPES = {{".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".png", "image/png"},
			{".gif", "image/gif"}, {".mp4", "video/mp4"}, {".3gp", "video/3gpp"}, {".mov", "video/quicktime"}};

	private final Map<String, Long> ids = new HashMap<>();
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
				+ " mime_type TEXT, _size INTEGER, datetaken INTEGER,"
				+ " bucket_display_name TEXT, duration INTEGER, kind TEXT)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		index();
		List<String> args = new ArrayList<>();
		String where = "kind = ?";
		args.add(kind(uri));
		if (uri.getPathSegments().size() > 3) {
			where += " AND _id = ?";
			args.add(String.valueOf(ContentUris.parseId(uri)));
		}
		if (selection != null && !selection.isEmpty()) {
			where += " AND (" + selection + ")";
		}
		if (selectionArgs != null) {
			for (String a : selectionArgs) args.add(a);
		}
		Cursor c = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
		// Read the rows now, before another caller's query re-indexes the table.
		c.getCount();
		return c;
	}

	@Override
	public String getType(Uri uri) {
		if (uri.getPathSegments().size() <= 3) {
			return "vnd.android.cursor.dir/" + ("images".equals(kind(uri)) ? "image" : "video");
		}
		try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The item's file, read-only (also serves as the image's thumbnail). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
			if (uri.getPathSegments().size() <= 3 || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the media store stand-in is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media store stand-in is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media store stand-in is read-only");
	}

	/** "images" or "video", from external/KIND/media. */
	private static String kind(Uri uri) {
		List<String> seg = uri.getPathSegments();
		if (seg.size() < 3 || !"media".equals(seg.get(2)) || !("images".equals(seg.get(1)) || "video".equals(seg.get(1)))) {
			throw new IllegalArgumentException("not a media store uri: " + uri);
		}
		return seg.get(1);
	}

	/** Rebuilds the table from the files now under the shared storage. */
	private void index() {
		db.delete("files", null, null);
		walk(Environment.getExternalStorageDirectory());
	}

	private void walk(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				walk(f);
				continue;
			}
			String name = f.getName();
			String mime = null;
			for (String[] t : TYPES) {
				if (name.toLowerCase(Locale.ROOT).endsWith(t[0])) mime = t[1];
			}
			if (mime == null) continue;
			String path = f.getAbsolutePath();
			Long id = ids.get(path);
			if (id == null) {
				id = (long) ids.size() + 1;
				ids.put(path, id);
			}
			boolean movie = mime.startsWith("video/");
			ContentValues v = new ContentValues();
			v.put("_id", id);
			v.put("_data", path);
			v.put("title", name.substring(0, name.lastIndexOf('.')));
			v.put("mime_type", mime);
			v.put("_size", f.length());
			v.put("datetaken", f.lastModified());
			v.put("bucket_display_name", dir.getName());
			v.put("duration", movie ? duration(f) : 0);
			v.put("kind", movie ? "video" : "images");
			db.insert("files", null, v);
		}
	}

	/** Length in ms from the first mvhd box (version 0 or 1); 0 when there is none. */
	private static long duration(File f) {
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] b = new byte[(int) Math.min(in.length(), 1 << 16)];
			in.readFully(b);
			String s = new String(b, StandardCharsets.ISO_8859_1);
			int i = s.indexOf("mvhd");
			if (i < 0) return 0;
			in.seek(i + 4);
			int version = in.readUnsignedByte();
			in.seek(i + 8 + (version == 1 ? 16 : 8));
			long scale = in.readInt() & 0xffffffffL;
			long length = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
			return scale == 0 ? 0 : length * 1000 / scale;
		} catch (IOException e) {
			return 0;
		}
	}
}
