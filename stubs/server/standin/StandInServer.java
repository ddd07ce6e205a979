// Stands in for the cloud photo service's server: HTTPS on localhost, the XML API, the settings files and the web pages.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stand-in server. Base URL https://localhost (port 443). Certificate: stubs/server/localhost.p12 (password changeit).
 *
 * <p>API (answers are HTTP 200, compact UTF-8 XML, cap:code first):
 * <pre>
 * GET  /capi/0000?area=N                      CAP-API0000: NBE and OPA list URLs below, cap:area N
 * GET  /nbe/apilist?area=N, /opa/apilist?area=N   API lists (cap:code, cap:area, cap:cap_api)
 * POST /api/&lt;KEY&gt;  (form field message=xml, or multipart for CAP-API0285/0290)
 *      KEY = CAP-API0100 0122 0125 0126 0270 0280 0285 0290 0330
 * GET  /mobile/config.xml, /mobile/hooks.xml;  POST /mobile/device/saveToken
 * POST /tsv/tsvLog/outputTsvLogFromMobileApp, /tsv/tsvLog/outputTsvLogFromMobileAppShare
 * </pre>
 *
 * <p>Pages (plain HTML; the h pages also answer under /a, the tablet prefix):
 * <pre>
 * /register?country=&amp;language=            sign-up page (CAP-API0122 open_url)
 * /nbe/reminder?country=&amp;language=        NBE-API0013: password reset page
 * /h/login/auth?uid=ID                    sets cookie SID, shows the library
 * /h/login/authForCloudSync?uid=ID        same, with a cloud-sync download link (type 2)
 * /h/upload/addToAlbum?eca_=ALBUM, /h/upload/createAlbum?eca_=ALBUM   album page
 * /s/SHARE_OR_ALBUM_ID?language=&amp;accessPlace=&amp;page=&amp;pass=, /s/upload/addToShareAlbum?alv__=SHARE   shared album page
 * /t/help/guide/LANG, /t/accountid?language=, /t/terms?language=, /t/privacy?language=, /t/guide/LANG/phone|tablet
 * </pre>
 *
 * <p>Links in pages that the app's WebActivity intercepts (in HTML they are written with &amp;amp;):
 * <pre>
 * upload:   https://localhost/app/upload?from=FROM&amp;albumid=ALBUM&amp;uniqueid=UNIQUE   (class="upload")
 *           FROM = Library | AlbumList | AlbumDetail | AlbumShare; albumid empty for the library;
 *           uniqueid = the owner's library id on owner pages, empty on shared pages (guest upload).
 *           The page's own URL is the UploadAlbumURL; shared pages add &amp;albumurl=https://localhost/s/SHARE
 *           (URL-encoded), which the app takes instead. On shared pages this link is hidden: the shown
 *           link is shareupload, whose callback startUpload() follows it.
 * shareupload: https://localhost/app/shareupload?tx1=&amp;tx2=&amp;tx3=&amp;url=&amp;check=&amp;callback=startUpload
 *           (class="shareupload"): the confirmation's texts (tx2 linked to url), checkbox text and JS callback.
 * download: https://localhost/app/download?type=T&amp;totalsize=BYTES&amp;urls=URLS   (class="download-all")
 *           T = 0 images, 2 cloud sync; URLS = URL-encoded, tab-separated file URLs (DownloadService extras).
 *           Cloud sync adds &amp;standardsize=BYTES&amp;standardurls=URLS: the standard-size renditions
 *           (a movie, or any file that is no decodable image, is listed with its original).
 * file:     https://localhost/content/ID/NAME   (class="download"): 200 with exact Content-Length,
 *           Content-Type (image/jpeg, video/mp4, ... by name) and Content-Disposition attachment; unknown ID 404.
 *           The last path segment is the URL-encoded file name. Inline bytes (covers): /content/ID/view
 *           Standard size: /content/ID/NAME?size=standard, the photo scaled to half its width and height.
 * </pre>
 */
public final class StandInServer {
	private static final String[][] NBE_KEYS = {{"CAP-API0100", "post"}, {"CAP-API0122", "post"},
			{"CAP-API0125", "post"}, {"CAP-API0126", "post"}, {"NBE-API0013", "web"}};
	private static final String[][] OPA_KEYS = {{"CAP-API0100", "post"}, {"CAP-API0270", "post"},
			{"CAP-API0280", "post"}, {"CAP-API0285", "post"}, {"CAP-API0290", "post"}, {"CAP-API0330", "post"}};

	private final HttpsServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final State state;
	private final File dir;
	private final String base = "https://localhost";

	private StandInServer(int port) throws IOException {
		dir = Files.createTempDirectory("standin").toFile();
		state = new State(dir);
		try {
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get("stubs/server/localhost.p12"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			http = HttpsServer.create(new InetSocketAddress(port), 50);
			http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts the server on the port (443 in tests) with no accounts. */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	/** Stops serving and deletes the stored files. */
	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		File[] files = dir.listFiles();
		if (files != null) for (File f : files) f.delete();
		dir.delete();
	}

	/** The stored state, for tests to read (albums, contents, accounts, TSV log) and to set limits. */
	public State state() {
		return state;
	}

	/** Creates an account with the member type; returns the user id. */
	public String createAccount(String email, String password, String country, String language, int memberType) {
		State.Account a = state.register(email, password, country, language);
		a.memberType = memberType;
		return a.userId;
	}

	//============================================================
	//  routing
	//============================================================

	private void handle(HttpExchange ex) {
		try {
			route(ex, ex.getRequestURI().getPath(), "POST".equals(ex.getRequestMethod()));
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain; charset=UTF-8", e.toString());
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, boolean post) throws IOException {
		Map<String, String> q = Forms.form(ex.getRequestURI().getRawQuery());
		String[] seg = path.split("/");
		if (path.equals("/capi/0000")) {
			xml(ex, api0000(q.get("area")));
		} else if (path.equals("/nbe/apilist") || path.equals("/opa/apilist")) {
			xml(ex, apiList(path.startsWith("/nbe") ? "NBE" : "OPA", q.get("area")));
		} else if (path.matches("/api/CAP-API[0-9]{4}") && post) {
			xml(ex, capi(path.substring(5), ex));
		} else if (path.equals("/mobile/config.xml")) {
			send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><settings>"
					+ Xml.el("versionForAndroid", state.version) + "</settings>");
		} else if (path.equals("/mobile/hooks.xml")) {
			send(ex, 200, "text/xml; charset=UTF-8", hooks());
		} else if (path.equals("/mobile/device/saveToken") && post) {
			Map<String, String> f = Forms.form(body(ex));
			try {
				state.saveToken(f.get("user_id"), f.get("area_id"), f.get("device"), f.get("device_token"));
				send(ex, 200, "text/plain; charset=UTF-8", "OK");
			} catch (State.Fail e) {
				send(ex, 404, "text/plain; charset=UTF-8", "unknown user");
			}
		} else if (path.startsWith("/tsv/tsvLog/outputTsvLogFromMobileApp") && post) {
			Map<String, String> rec = new LinkedHashMap<>(Forms.form(body(ex)));
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			rec.put("path", path);
			rec.put("cookie", cookie == null ? "" : cookie);
			String uid = state.sessionUser(cookie);
			rec.put("user_id", uid == null ? "" : uid);
			state.logTsv(rec);
			send(ex, 200, "text/plain; charset=UTF-8", "OK");
		} else if (path.equals("/register")) {
			html(ex, 200, "Sign up", "<p>Create an account with your e-mail address, then sign in from the app.</p>");
		} else if (path.equals("/nbe/reminder")) {
			html(ex, 200, "Forgotten password", "<p>Enter your e-mail address to set a new password.</p>");
		} else if (seg.length == 4 && (seg[1].equals("h") || seg[1].equals("a")) && seg[2].equals("login")
				&& (seg[3].equals("auth") || seg[3].equals("authForCloudSync"))) {
			State.Account a = state.accountById(q.get("uid"));
			if (a == null) {
				html(ex, 403, "Not signed in", "<p>Unknown user.</p>");
			} else {
				ex.getResponseHeaders().add("Set-Cookie", cookie(a.userId));
				library(ex, a, seg[1], seg[3].equals("authForCloudSync"));
			}
		} else if (seg.length == 4 && (seg[1].equals("h") || seg[1].equals("a")) && seg[2].equals("upload")
				&& (seg[3].equals("addToAlbum") || seg[3].equals("createAlbum"))) {
			album(ex, state.album(q.get("eca_")), false, seg[1]);
		} else if (path.equals("/s/upload/addToShareAlbum")) {
			album(ex, state.album(q.get("alv__")), true, "s");
		} else if (seg.length == 3 && seg[1].equals("s")) {
			album(ex, state.album(seg[2]), true, "s");
		} else if (seg.length == 4 && seg[1].equals("content")) {
			content(ex, state.content(seg[2]), !seg[3].equals("view"), "standard".equals(q.get("size")));
		} else if (seg.length >= 3 && seg[1].equals("t")) {
			info(ex, seg, q.get("language"));
		} else {
			html(ex, 404, "Not found", "<p>No page at " + Xml.esc(path) + ".</p>");
		}
	}

	//============================================================
	//  API lists and CAPI calls
	//============================================================

	private String api0000(String area) {
		if (area == null || !area.matches("[0-9]{1,9}")) return Xml.answer("cap:res_0000", "CAPI_INVALID_QUERY", "");
		return Xml.answer("cap:res_0000", "CAPI_SUCCESS", Xml.el("cap:area", area)
				+ "<cap:cap_api key=\"NBE\">" + Xml.esc(base + "/nbe/apilist?area=" + area) + "</cap:cap_api>"
				+ "<cap:cap_api key=\"OPA\">" + Xml.esc(base + "/opa/apilist?area=" + area) + "</cap:cap_api>");
	}

	private String apiList(String which, String area) {
		if (area == null || !area.matches("[0-9]{1,9}")) return Xml.answer("cap:res_0001", "CAPI_INVALID_QUERY", "");
		StringBuilder sb = new StringBuilder(Xml.el("cap:area", area));
		for (String[] k : which.equals("NBE") ? NBE_KEYS : OPA_KEYS) {
			String url = k[0].equals("NBE-API0013") ? base + "/nbe/reminder" : base + "/api/" + k[0];
			sb.append("<cap:cap_api key=\"").append(k[0]).append("\" use_type=\"").append(k[1]).append("\" win_name=\"")
					.append("\" relation=\"").append(which).append("\">")
					.append(Xml.esc(url)).append("</cap:cap_api>");
		}
		return Xml.answer("cap:res_0001", "CAPI_SUCCESS", sb.toString());
	}

	/** One CAPI call: the root of the message must be req_NNNN of the key; errors become their code. */
	private String capi(String key, HttpExchange ex) throws IOException {
		String num = key.substring(key.length() - 4);
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, Forms.Part> parts = Forms.multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
		String message = parts != null ? (parts.containsKey("message") ? parts.get("message").text() : null)
				: Forms.form(new String(body, StandardCharsets.UTF_8)).get("message");
		Document d = message == null ? null : Xml.parse(message);
		String ns = d == null ? null : d.getDocumentElement().getNamespaceURI();
		String prefix = Xml.NBE.equals(ns) ? "nbe" : Xml.REG.equals(ns) ? "registration" : Xml.OPA.equals(ns) ? "opa" : "cap";
		String root = prefix + ":res_" + num;
		if (d == null || !("req_" + num).equals(d.getDocumentElement().getLocalName())) {
			return Xml.answer(root, "CAPI_INVALID_QUERY", "");
		}
		try {
			return Xml.answer(root, "CAPI_SUCCESS", call(num, d, parts));
		} catch (State.Fail f) {
			return Xml.answer(root, f.code, "");
		}
	}

	private String call(String num, Document d, Map<String, Forms.Part> parts) throws IOException {
		String userId = Xml.text(d, Xml.CAP, "user_id");
		switch (num) {
		case "0100": {
			State.Account a = state.login(Xml.text(d, Xml.NBE, "email"), Xml.text(d, Xml.NBE, "password"));
			return Xml.el("cap:user_id", a.userId) + Xml.el("nbe:member_type", a.memberType)
					+ Xml.el("nbe:country", a.country) + Xml.el("nbe:language", a.language);
		}
		case "0122": {
			if (!"1".equals(Xml.text(d, Xml.REG, "registration_type"))) throw new State.Fail("CAPI_INVALID_DATA");
			String c = Xml.text(d, Xml.NBE, "country"), l = Xml.text(d, Xml.NBE, "language");
			return Xml.el("registration:open_url", base + "/register?country=" + enc(c) + "&language=" + enc(l));
		}
		case "0125": {
			state.user(userId, "CAPI_AUTHORI_ERR");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < state.series.size(); i++) {
				sb.append("<registration:product_series_name display_order=\"").append(i + 1).append("\">")
						.append(Xml.esc(state.series.get(i))).append("</registration:product_series_name>");
			}
			return sb.toString();
		}
		case "0126":
			state.registerSerial(userId, Xml.text(d, Xml.REG, "product_series_name"), Xml.text(d, Xml.REG, "product_serial_number"));
			return "";
		case "0280":
			return Xml.el("cap:upload_id", userId != null ? state.newUpload(userId, null).id
					: state.newUpload(null, Xml.text(d, Xml.CAP, "album_id")).id);
		case "0270": {
			long[] s = state.space(state.upload(Xml.text(d, Xml.CAP, "upload_id")).owner);
			String decl = " xmlns:opa=\"" + Xml.OPA + "\" xmlns:cap=\"" + Xml.CAP + "\">";
			String[] blocks = {"album_disk_space", "album_contents_count", "print_disk_space", "print_contents_count"};
			StringBuilder sb = new StringBuilder("<opa:space_information>");
			for (int i = 0; i < 4; i++) {
				boolean disk = i % 2 == 0;
				sb.append("<opa:").append(blocks[i]).append(decl)
						.append(Xml.el(disk ? "cap:disk_space" : "opa:contents_count", s[2 * i]))
						.append(Xml.el(disk ? "opa:used_disk_space" : "opa:used_contents_count", s[2 * i + 1]))
						.append("</opa:").append(blocks[i]).append(">");
			}
			return sb.append("</opa:space_information>").toString();
		}
		case "0285":
			return upload0285(d, parts);
		case "0290":
			return upload0290(d, parts);
		case "0330":
			return albums0330(d, userId);
		default:
			throw new State.Fail("CAPI_INVALID_QUERY");
		}
	}

	private String upload0285(Document d, Map<String, Forms.Part> parts) throws IOException {
		if (parts == null) throw new State.Fail("CAPI_INVALID_QUERY");
		State.Upload u = state.upload(Xml.text(d, Xml.CAP, "upload_id"));
		String type = Xml.text(d, Xml.OPA, "data_type");
		String index = Xml.text(d, Xml.OPA, "upload_index");
		if ("fusion_1".equals(type)) {
			State.Meta m = meta(parts.get("xml_1"), "picture");
			Forms.Part image = parts.get("image_1");
			if (image == null) throw new State.Fail("CAPI_INVALID_QUERY");
			return Xml.el("cap:temporary_contents_id", state.addContent(u, m, image.data).id);
		} else if ("start".equals(type)) {
			return Xml.el("opa:upload_index", state.movieStart(u));
		} else if ("xml".equals(type)) {
			state.movieXml(u, index, meta(parts.get("xml_1"), "movie"));
			return "";
		} else if ("video".equals(type)) {
			Forms.Part video = parts.get("video_1");
			if (video == null) throw new State.Fail("CAPI_INVALID_QUERY");
			state.movieChunk(u, index, number(Xml.text(d, Xml.OPA, "index")), number(Xml.text(d, Xml.OPA, "total")), video.data);
			return "";
		} else if ("end".equals(type)) {
			return Xml.el("cap:temporary_contents_id", state.movieEnd(u, index).id);
		}
		throw new State.Fail("CAPI_INVALID_QUERY");
	}

	/** Reads upload_data_information (xml_1); the type must be the expected one. */
	private static State.Meta meta(Forms.Part part, String expectedType) {
		Document x = part == null ? null : Xml.parse(part.text());
		if (x == null || Xml.first(x, Xml.OPA, "upload_data_information") == null) throw new State.Fail("CAPI_INVALID_QUERY");
		State.Meta m = new State.Meta();
		m.type = Xml.text(x, Xml.OPA, "type");
		m.title = Xml.text(x, Xml.OPA, "contents_title");
		m.fileName = Xml.text(x, Xml.OPA, "file_name");
		if (!expectedType.equals(m.type) || m.fileName == null || m.fileName.isEmpty()) throw new State.Fail("CAPI_INVALID_DATA");
		m.fileName = m.fileName.substring(Math.max(m.fileName.lastIndexOf('/'), m.fileName.lastIndexOf('\\')) + 1);
		if (m.title == null || m.title.isEmpty()) m.title = m.fileName;
		try {
			m.uploadSize = Long.parseLong(Xml.text(x, Xml.OPA, "upload_size"));
		} catch (RuntimeException e) {
			throw new State.Fail("CAPI_INVALID_DATA");
		}
		return m;
	}

	private String upload0290(Document d, Map<String, Forms.Part> parts) {
		if (parts == null || parts.get("xml") == null) throw new State.Fail("CAPI_INVALID_QUERY");
		Document x = Xml.parse(parts.get("xml").text());
		if (x == null || Xml.first(x, Xml.OPA, "update_album_data") == null) throw new State.Fail("CAPI_INVALID_QUERY");
		State.Upload u = state.upload(Xml.text(d, Xml.CAP, "upload_id"));
		Map<String, String> data = new LinkedHashMap<>();
		for (String k : new String[] {"album_title", "album_comment", "album_is_cover", "cover_contents_id"}) {
			data.put(k, Xml.text(x, Xml.OPA, k));
		}
		List<String> items = new ArrayList<>();
		for (Element e : Xml.all(x, Xml.OPA, "item_list")) items.add(e.getTextContent().trim());
		State.Album al = state.placeUpload(u, Xml.text(d, Xml.OPA, "upload_album_classification"),
				Xml.text(d, Xml.CAP, "album_id"), data, items);
		return Xml.el("cap:album_id", al.id);
	}

	private String albums0330(Document d, String userId) {
		State.Account a = state.user(userId, "CAPI_AUTHORI_ERR");
		int from = number(Xml.text(d, Xml.OPA, "start_order")), to = number(Xml.text(d, Xml.OPA, "end_order"));
		if (from < 1 || to < from) throw new State.Fail("CAPI_INVALID_QUERY");
		List<State.Album> all = state.albums(a.userId);
		StringBuilder sb = new StringBuilder();
		for (int i = from - 1; i < Math.min(to, all.size()); i++) {
			State.Album al = all.get(i);
			sb.append("<opa:simplified_album_information album_id=\"").append(al.id).append("\" contents_count=\"")
					.append(al.contentIds.size()).append("\">").append(Xml.el("opa:album_title", al.title));
			if (al.coverId != null) sb.append(Xml.el("opa:album_cover_url", base + "/content/" + al.coverId + "/view"));
			sb.append("</opa:simplified_album_information>");
		}
		return sb.toString();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			throw new State.Fail("CAPI_INVALID_QUERY");
		}
	}

	private String hooks() {
		TreeSet<String> langs = new TreeSet<>(state.languages);
		for (State.Account a : state.accounts()) langs.add(a.language);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><hooks>");
		for (String l : langs) {
			sb.append("<upload_guide language=\"").append(Xml.esc(l)).append("\">")
					.append(Xml.el("phone", base + "/t/guide/" + l + "/phone"))
					.append(Xml.el("tablet", base + "/t/guide/" + l + "/tablet")).append("</upload_guide>");
		}
		return sb.append("</hooks>").toString();
	}

	//============================================================
	//  pages
	//============================================================

	private String cookie(String userId) {
		return "SID=" + state.newSession(userId) + "; Path=/; Secure";
	}

	private void library(HttpExchange ex, State.Account a, String device, boolean cloudSync) throws IOException {
		List<State.Content> all = state.library(a.userId);
		StringBuilder sb = new StringBuilder("<p>Signed in as " + Xml.esc(a.email) + ".</p>");
		sb.append(link("upload", appUpload("Library", "", a.uniqueId), "Upload to the library"));
		sb.append(downloadAll(all, cloudSync ? 2 : 0, cloudSync ? "Sync to this device" : "Download all"));
		sb.append(contentList(all));
		sb.append("<h2>Albums</h2><ul>");
		for (State.Album al : state.albums(a.userId)) {
			sb.append("<li>").append(link("album", base + "/" + device + "/upload/addToAlbum?eca_=" + al.id,
					al.title + " (" + al.contentIds.size() + ")"))
					.append(link("upload", appUpload("AlbumList", al.id, a.uniqueId), "Upload to this album")).append("</li>");
		}
		html(ex, 200, cloudSync ? "Cloud sync" : "Library", sb.append("</ul>").toString());
	}

	private void album(HttpExchange ex, State.Album al, boolean shared, String device) throws IOException {
		if (al == null) {
			html(ex, 404, "Album not found", "<p>This album does not exist.</p>");
			return;
		}
		List<State.Content> list = state.albumContents(al);
		String owner = state.accountById(al.owner).uniqueId;
		StringBuilder sb = new StringBuilder("<p id=\"comment\">" + Xml.esc(al.comment) + "</p>");
		String upload = link("upload", shared ? appUpload("AlbumShare", al.id, "") + "&albumurl=" + enc(base + "/s/" + al.shareId)
				: appUpload("AlbumDetail", al.id, owner), "Upload to this album");
		if (shared) {
			sb.append(link("shareupload", base + "/app/shareupload?tx1=" + enc("Everyone with this album's link sees what you upload. Read the ")
					+ "&tx2=" + enc("terms of use") + "&tx3=" + enc(" first.") + "&url=" + enc(base + "/t/terms")
					+ "&check=" + enc("Do not show this again") + "&callback=startUpload", "Upload to this album"))
					.append("<div hidden>").append(upload).append("</div><script>function startUpload() {")
					.append(" location.href = document.querySelector('a.upload').href; }</script>");
		} else {
			sb.append(upload).append(link("share", base + "/s/" + al.shareId, "Shared page"));
		}
		sb.append(downloadAll(list, 0, "Download all")).append(contentList(list));
		html(ex, 200, al.title, sb.toString());
	}

	private String appUpload(String from, String albumId, String uniqueId) {
		return base + "/app/upload?from=" + from + "&albumid=" + albumId + "&uniqueid=" + uniqueId;
	}

	private String fileUrl(State.Content c) {
		return base + "/content/" + c.id + "/" + enc(c.name);
	}

	private String downloadAll(List<State.Content> list, int type, String label) throws IOException {
		long total = 0, standardTotal = 0;
		StringBuilder urls = new StringBuilder(), standardUrls = new StringBuilder();
		for (State.Content c : list) {
			total += c.size;
			urls.append(urls.length() == 0 ? "" : "\t").append(fileUrl(c));
			if (type == 2) {
				byte[] standard = standard(c);
				standardTotal += standard == null ? c.size : standard.length;
				standardUrls.append(standardUrls.length() == 0 ? "" : "\t").append(fileUrl(c)).append(standard == null ? "" : "?size=standard");
			}
		}
		return list.isEmpty() ? "" : link("download-all", base + "/app/download?type=" + type + "&totalsize=" + total
				+ "&urls=" + enc(urls.toString()) + (type == 2 ? "&standardsize=" + standardTotal
				+ "&standardurls=" + enc(standardUrls.toString()) : ""), label);
	}

	/** The standard-size rendition: the photo at half its width and height, or null when the file is no image. */
	private static byte[] standard(State.Content c) throws IOException {
		BufferedImage photo = ImageIO.read(c.file);
		if (photo == null) return null;
		int w = Math.max(1, photo.getWidth() / 2), h = Math.max(1, photo.getHeight() / 2);
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		small.createGraphics().drawImage(photo, 0, 0, w, h, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, c.mime().substring("image/".length()), out);
		return out.toByteArray();
	}

	private String contentList(List<State.Content> list) {
		StringBuilder sb = new StringBuilder("<ul id=\"contents\">");
		for (State.Content c : list) {
			sb.append("<li>").append(link("download", fileUrl(c), c.title + " (" + c.name + ", " + c.size + " bytes)")).append("</li>");
		}
		return sb.append(list.isEmpty() ? "<li>Nothing uploaded yet.</li>" : "").append("</ul>").toString();
	}

	private static String link(String cls, String href, String text) {
		return "<p><a class=\"" + cls + "\" href=\"" + Xml.esc(href) + "\">" + Xml.esc(text) + "</a></p>";
	}

	private void content(HttpExchange ex, State.Content c, boolean attachment, boolean standard) throws IOException {
		byte[] body = c == null ? null : standard ? standard(c) : c.bytes();
		if (body == null) {
			html(ex, 404, "Not found", "<p>No such file.</p>");
			return;
		}
		if (attachment) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + enc(c.name) + "\"");
		send(ex, 200, c.mime(), body);
	}

	/** The /t pages: help, account ID, terms, privacy and upload guides. */
	private void info(HttpExchange ex, String[] seg, String language) throws IOException {
		String lang = language == null ? "" : " (" + Xml.esc(language) + ")";
		String kind = seg[2];
		if (kind.equals("help") && seg.length == 5 && seg[3].equals("guide")) {
			html(ex, 200, "Help" + " (" + Xml.esc(seg[4]) + ")", "<h2 id=\"aboutHowToVisit\">How to visit your library</h2>"
					+ "<p>Sign in with your e-mail and password, then open the library.</p>");
		} else if (seg.length == 3 && kind.equals("accountid")) {
			html(ex, 200, "Account ID" + lang, "<p>Your account ID is the e-mail address you signed up with.</p>");
		} else if (seg.length == 3 && kind.equals("terms")) {
			html(ex, 200, "Terms of use" + lang, "<p>Photos you upload stay yours.</p>");
		} else if (seg.length == 3 && kind.equals("privacy")) {
			html(ex, 200, "Privacy statement" + lang, "<p>Your photos are shown only to you and to people you share them with.</p>");
		} else if (kind.equals("guide") && seg.length == 5 && (seg[4].equals("phone") || seg[4].equals("tablet"))) {
			html(ex, 200, "Upload guide for " + seg[4] + " (" + Xml.esc(seg[3]) + ")",
					"<p>Choose photos, tap Upload, and pick an album or the library.</p>");
		} else {
			html(ex, 404, "Not found", "<p>No such page.</p>");
		}
	}

	//============================================================
	//  I/O helpers
	//============================================================

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String enc(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static void xml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", xml);
	}

	private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
		send(ex, status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
				+ Xml.esc(title) + "</title></head><body><h1>" + Xml.esc(title) + "</h1>" + body + "</body></html>");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
