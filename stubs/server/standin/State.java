// Stands in for the cloud photo service's server: its stored state (accounts, uploads, contents, albums, logs).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Everything the stand-in server knows, in memory; uploaded bytes live in files under a folder.
 * Every operation is synchronized on this object. A CAPI error is thrown as {@link Fail}.
 */
public final class State {

	/** A CAPI result code other than CAPI_SUCCESS. */
	public static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final String code;

		Fail(String code) {
			super(code);
			this.code = code;
		}
	}

	/** An account. userId is the bearer the app sends; uniqueId names the library in page links. */
	public static final class Account {
		public final String userId = token("U");
		public final String uniqueId = token("L");
		public final String email;
		public final String password;
		public final String country;
		public final String language;
		public int memberType;
		/** Registered products, each {series, serial}. */
		public final List<String[]> serials = new ArrayList<>();
		/** Device tokens from saveToken, each {area_id, device, device_token}. */
		public final List<String[]> deviceTokens = new ArrayList<>();

		Account(String email, String password, String country, String language) {
			this.email = email;
			this.password = password;
			this.country = country;
			this.language = language;
		}
	}

	/** One stored photo or movie. */
	public static final class Content {
		public final String id = token("C");
		public final String owner;
		public final String name;
		public final String title;
		/** "picture" or "movie". */
		public final String type;
		public final long size;
		public final File file;
		/** Album holding it, or null while it is only in the library. */
		public String albumId;

		Content(String owner, Meta m, File dir, byte[] data) throws IOException {
			this.owner = owner;
			this.name = m.fileName;
			this.title = m.title;
			this.type = m.type;
			this.size = data.length;
			this.file = new File(dir, id);
			Files.write(file.toPath(), data);
		}

		/** MIME type from the stored name. */
		public String mime() {
			String n = name.toLowerCase();
			if (n.endsWith(".png")) return "image/png";
			if (n.endsWith(".gif")) return "image/gif";
			if (n.endsWith(".3gp")) return "video/3gpp";
			if (n.endsWith(".mov")) return "video/quicktime";
			if (n.endsWith(".mp4") || "movie".equals(type)) return "video/mp4";
			return "image/jpeg";
		}

		/** The stored bytes. */
		public byte[] bytes() throws IOException {
			return Files.readAllBytes(file.toPath());
		}
	}

	/** An album; shareId is the id of its shared page. */
	public static final class Album {
		public final String id = token("A");
		public final String shareId = token("S");
		public final String owner;
		public String title;
		public String comment;
		public String coverId;
		public final List<String> contentIds = new ArrayList<>();

		Album(String owner) {
			this.owner = owner;
		}
	}

	/** What upload_data_information (xml_1) says about one file. */
	static final class Meta {
		String type, title, fileName;
		long uploadSize;
	}

	/** An upload session from CAP-API0280. */
	public static final class Upload {
		public final String id = token("P");
		public final String owner;
		/** Album named in 0280 (upload to someone's album), or null. */
		public final String albumId;
		/** Contents sent with 0285 and not yet placed by 0290. */
		public final List<String> pending = new ArrayList<>();
		final Map<String, Movie> movies = new HashMap<>();
		int nextIndex = 1;

		Upload(String owner, String albumId) {
			this.owner = owner;
			this.albumId = albumId;
		}
	}

	/** A movie being assembled from numbered chunks. */
	static final class Movie {
		Meta meta;
		int total;
		final Map<Integer, byte[]> chunks = new TreeMap<>();
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Quotas: album bytes and count, print bytes and count, largest single file. */
	public long albumBytes = 2L << 30, albumCount = 5000, printBytes = 1L << 30, printCount = 1000,
			maxFileBytes = 200L << 20;
	/** Value of versionForAndroid in config.xml. */
	public String version = "19.0";
	/** Languages given an upload guide in hooks.xml, besides the accounts' languages. */
	public final List<String> languages = new ArrayList<>(Arrays.asList("en", "ja"));
	/** Product series of CAP-API0125; display_order is the 1-based position. */
	public final List<String> series = new ArrayList<>(Arrays.asList("Photo Printer P", "Compact Camera C", "Mirrorless Camera M"));
	/** Chunk count of each movie that 0285 assembled, in order. */
	public final List<Integer> movieChunks = new ArrayList<>();
	/** Records of the TSV log: form fields plus "path", "cookie" and "user_id". */
	private final List<Map<String, String>> tsvLog = new ArrayList<>();

	private final File dir;
	private final Map<String, Account> byEmail = new LinkedHashMap<>();
	private final Map<String, Account> byUserId = new HashMap<>();
	private final Map<String, Content> contents = new LinkedHashMap<>();
	private final Map<String, Album> albums = new LinkedHashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();

	State(File dir) {
		this.dir = dir;
	}

	static String token(String prefix) {
		byte[] b = new byte[12];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder(prefix);
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** Creates an account with member type 0. */
	public synchronized Account register(String email, String password, String country, String language) {
		Account a = new Account(email, password, country, language);
		byEmail.put(email.toLowerCase(), a);
		byUserId.put(a.userId, a);
		return a;
	}

	public synchronized Account account(String email) {
		return byEmail.get(email.toLowerCase());
	}

	public synchronized Account accountById(String userId) {
		return userId == null ? null : byUserId.get(userId);
	}

	public synchronized List<Account> accounts() {
		return new ArrayList<>(byEmail.values());
	}

	/** CAP-API0100. */
	synchronized Account login(String email, String password) {
		Account a = email == null ? null : byEmail.get(email.toLowerCase());
		if (a == null || !a.password.equals(password)) throw new Fail("CAPI_AUTHORI_ERR");
		return a;
	}

	/** The account behind a user id: unknown gives unknownCode. */
	synchronized Account user(String userId, String unknownCode) {
		Account a = accountById(userId);
		if (a == null) throw new Fail(unknownCode);
		return a;
	}

	/** CAP-API0126: series must be listed, serial 10-12 digits; raises member type 0 to 1 and 2 to 3. */
	synchronized void registerSerial(String userId, String seriesName, String serial) {
		Account a = user(userId, "CAPI_AUTHORI_ERR");
		if (seriesName == null || !series.contains(seriesName) || serial == null || !serial.matches("[0-9]{10,12}")) {
			throw new Fail("CAPI_INVALID_DATA");
		}
		a.serials.add(new String[] {seriesName, serial});
		if (a.memberType == 0) a.memberType = 1;
		else if (a.memberType == 2) a.memberType = 3;
	}

	synchronized void saveToken(String userId, String area, String device, String token) {
		Account a = accountById(userId);
		if (a == null) throw new Fail("CAPI_AUTHORI_ERR");
		a.deviceTokens.add(new String[] {area, device, token});
	}

	/** CAP-API0280: by user id, or by album id (upload into that album for its owner). */
	synchronized Upload newUpload(String userId, String albumId) {
		Upload u;
		if (userId != null) {
			u = new Upload(user(userId, "CAPI_AUTHORI_ERR").userId, null);
		} else {
			Album al = albumId == null ? null : albums.get(albumId);
			if (al == null) throw new Fail("CAPI_DELETED_DATA");
			u = new Upload(al.owner, al.id);
		}
		uploads.put(u.id, u);
		return u;
	}

	synchronized Upload upload(String uploadId) {
		Upload u = uploadId == null ? null : uploads.get(uploadId);
		if (u == null) throw new Fail("CAPI_TIME_OUT");
		return u;
	}

	/** CAP-API0270 numbers: album bytes, used; album count, used; print bytes, used; print count, used. */
	synchronized long[] space(String owner) {
		long[] s = {albumBytes, 0, albumCount, 0, printBytes, 0, printCount, 0};
		for (Content c : contents.values()) {
			if (!c.owner.equals(owner)) continue;
			s[1] += c.size;
			s[3]++;
			if ("picture".equals(c.type)) {
				s[5] += c.size;
				s[7]++;
			}
		}
		return s;
	}

	/** Stores a file for the upload's owner and adds it to the upload's pending list. */
	synchronized Content addContent(Upload u, Meta m, byte[] data) throws IOException {
		if (m.uploadSize != data.length) throw new Fail("CAPI_INVALID_DATA");
		if (data.length > maxFileBytes) throw new Fail("CAPI_SIZE_ERR");
		long[] s = space(u.owner);
		if (s[1] + data.length > s[0]) throw new Fail("CAPI_DISK_OVERFLOW");
		if (s[3] + 1 > s[2]) throw new Fail("CAPI_COUNT_OVERFLOW");
		Content c = new Content(u.owner, m, dir, data);
		contents.put(c.id, c);
		u.pending.add(c.id);
		return c;
	}

	/** 0285 start: a new upload_index. */
	synchronized String movieStart(Upload u) {
		String index = String.valueOf(u.nextIndex++);
		u.movies.put(index, new Movie());
		return index;
	}

	private Movie movie(Upload u, String index) {
		Movie mv = index == null ? null : u.movies.get(index);
		if (mv == null) throw new Fail("CAPI_INVALID_DATA");
		return mv;
	}

	synchronized void movieXml(Upload u, String index, Meta m) {
		movie(u, index).meta = m;
	}

	synchronized void movieChunk(Upload u, String index, int i, int total, byte[] data) {
		Movie mv = movie(u, index);
		if (total < 1 || i < 1 || i > total || mv.total != 0 && mv.total != total) throw new Fail("CAPI_INVALID_DATA");
		mv.total = total;
		mv.chunks.put(i, data);
	}

	/** 0285 end: every chunk 1..total must be there; the joined bytes become a content. */
	synchronized Content movieEnd(Upload u, String index) throws IOException {
		Movie mv = movie(u, index);
		if (mv.meta == null || mv.total == 0 || mv.chunks.size() != mv.total) throw new Fail("CAPI_INVALID_DATA");
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] b : mv.chunks.values()) out.write(b);
		u.movies.remove(index);
		movieChunks.add(mv.total);
		return addContent(u, mv.meta, out.toByteArray());
	}

	/**
	 * CAP-API0290: makes or finds the album, moves the upload's pending contents into it and
	 * applies the listed items (title, comment, is_cover, cover_contents) from data.
	 */
	synchronized Album placeUpload(Upload u, String classification, String albumId, Map<String, String> data, List<String> items) {
		Album al;
		if ("new_album".equals(classification) || "new_my_album".equals(classification)) {
			al = new Album(u.owner);
			al.title = "Untitled album";
			al.comment = "";
			albums.put(al.id, al);
		} else if ("album".equals(classification)) {
			al = albumId == null ? null : albums.get(albumId);
			if (al == null) throw new Fail("CAPI_DELETED_DATA");
			if (!al.owner.equals(u.owner)) throw new Fail("CAPI_AUTHORI_ERR");
		} else {
			throw new Fail("CAPI_INVALID_QUERY");
		}
		for (String id : u.pending) {
			Content c = contents.get(id);
			if (c.albumId != null) albums.get(c.albumId).contentIds.remove(id);
			c.albumId = al.id;
			al.contentIds.add(id);
		}
		u.pending.clear();
		String title = data.get("album_title");
		if (items.contains("title") && title != null && !title.isEmpty()) al.title = title;
		if (items.contains("comment") && data.get("album_comment") != null) al.comment = data.get("album_comment");
		if (items.contains("is_cover") && !"true".equals(data.get("album_is_cover"))) al.coverId = null;
		if (items.contains("cover_contents") && "true".equals(data.get("album_is_cover"))) {
			String cover = data.get("cover_contents_id");
			if (cover == null || !al.contentIds.contains(cover)) throw new Fail("CAPI_INVALID_DATA");
			al.coverId = cover;
		}
		return al;
	}

	/** Seeds an empty album for the user, as one made earlier on the service's pages; returns it. */
	public synchronized Album createAlbum(String userId, String title) {
		Album al = new Album(user(userId, "CAPI_AUTHORI_ERR").userId);
		al.title = title;
		al.comment = "";
		albums.put(al.id, al);
		return al;
	}

	/** Seeds a file in the user's library, as one uploaded earlier; returns it. */
	public synchronized Content seed(String userId, String name, byte[] data) throws IOException {
		Meta m = new Meta();
		m.type = name.endsWith(".mp4") ? "movie" : "picture";
		m.title = m.fileName = name;
		m.uploadSize = data.length;
		return addContent(new Upload(userId, null), m, data);
	}

	public synchronized Content content(String id) {
		return contents.get(id);
	}

	/** The user's contents, oldest first. */
	public synchronized List<Content> library(String userId) {
		List<Content> l = new ArrayList<>();
		for (Content c : contents.values()) if (c.owner.equals(userId)) l.add(c);
		return l;
	}

	public synchronized Album album(String idOrShareId) {
		Album al = albums.get(idOrShareId);
		if (al == null) for (Album x : albums.values()) if (x.shareId.equals(idOrShareId)) al = x;
		return al;
	}

	/** The user's albums, newest first. */
	public synchronized List<Album> albums(String userId) {
		List<Album> l = new ArrayList<>();
		for (Album al : albums.values()) if (al.owner.equals(userId)) l.add(al);
		Collections.reverse(l);
		return l;
	}

	public synchronized List<Content> albumContents(Album al) {
		List<Content> l = new ArrayList<>();
		for (String id : al.contentIds) l.add(contents.get(id));
		return l;
	}

	/** Starts a web session for the user; the value goes into the SID cookie. */
	synchronized String newSession(String userId) {
		String sid = token("W");
		sessions.put(sid, userId);
		return sid;
	}

	/** The user of the SID cookie in a Cookie header, or null. */
	public synchronized String sessionUser(String cookieHeader) {
		if (cookieHeader == null) return null;
		for (String c : cookieHeader.split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("SID") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
		}
		return null;
	}

	synchronized void logTsv(Map<String, String> record) {
		tsvLog.add(record);
	}

	public synchronized List<Map<String, String>> tsvLog() {
		return new ArrayList<>(tsvLog);
	}
}
