// Stands in for the cloud photo service's server: decoding form, query and multipart/form-data bodies.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request body decoding, JDK only. */
final class Forms {

	/** One multipart part: its name, file name, content type and bytes. */
	static final class Part {
		String name, filename, type;
		byte[] data;

		/** The bytes as UTF-8 (the app writes XML parts in UTF-8 whatever their label says). */
		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private Forms() {
	}

	/** name=value pairs of a query string or an application/x-www-form-urlencoded body. */
	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(decode(k), decode(v));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Parts of a multipart/form-data body by name; null when the content type has no boundary. */
	static Map<String, Part> multipart(byte[] body, String contentType) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) return null;
		String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new LinkedHashMap<>();
		int pos = indexOf(body, delim, 0);
		if (pos < 0) return parts;
		pos += delim.length;
		while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			pos += 2; // CRLF after the delimiter
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			if (headEnd < 0) break;
			Part p = new Part();
			for (String line : new String(body, pos, headEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					p.name = param(line, "name");
					p.filename = param(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					p.type = line.substring(13).trim();
				}
			}
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0) break;
			p.data = Arrays.copyOfRange(body, headEnd + 4, end);
			if (p.name != null) parts.put(p.name, p);
			pos = end + next.length;
		}
		return parts;
	}

	/** Value of a quoted parameter such as name="x" in a header line. */
	private static String param(String line, String key) {
		for (String piece : line.split(";")) {
			String t = piece.trim();
			if (t.startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
}
