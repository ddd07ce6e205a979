/*
 * Static helpers shared across the app, covering URL file names and hosts, query-string building,
 * image-header and video-extension checks, text trimming and comment detection, mail-address
 * matching, size formatting and display metrics. The class is abstract and holds no instance
 * state, so every member is called statically. The video checks and getFilename(String) build on
 * the private getFilename(URL). getHost and the string overload of isNullOrEmpty are combined in
 * the same way.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Util {

    /**
     * Log tag passed to DebugLog by getFilename(String) and validateMailAddress.
     */
    private static final String TAG = "Util";

    public final static String EncodingUTF8 = "UTF-8";

    /**
     * UTF-8形式の文字エンコーディングで記録されたBOMを定義します.
     */
    public static final String UTF8_BOM = "\uFEFF";

    /** セパレータ(/)  */
    public static final String PATH_SEP = "/";

    /** セパレータ(&amp;)  */
    public static final String PATH_AND = "&";

    /** セパレータ(=)  */
    public static final String PATH_EQUAL = "=";

    public static final char SPACE_CHAR_HALF = ' ';// 半角スペース( )
    public static final char SPACE_CHAR_WIDE = '　';// 全角スペース(　)
    /**
     * Platform line separator read once at class load; it is not used by the methods here.
     */
    public static final String LF = System.getProperty("line.separator");

    /**
     * get a file name from the url.
     *
     * @param url
     *            the url
     * @return a file name included in the url(without a query)
     */
    private static String getFilename(final URL url) {
        final String[] pathSegments = url.getFile().split(File.separator);
        String fileName = pathSegments.length > 0 ? pathSegments[pathSegments.length - 1] : "";

        // The query is cut off here, turning "img.jpg?x=1" into "img.jpg".
        final int start = fileName.indexOf('?');
        if (start > -1) {
            fileName = fileName.substring(0, start);
        }
        return fileName;
    }

    /**
     * get a file name from url string. MalformedURLException is caught in this method.
     *
     * @param urlString
     *            the target url string.
     * @return the file name included in the url(without a query).if url string is not valid, then
     *         return empty.
     */
    public static String getFilename(final String urlString) {
        URL url = null;
        try {
            // Needs a scheme: "a.mov" alone throws, so callers such as isMov get "" for bare file
            // names.
            url = new URL(urlString);
        } catch (final MalformedURLException e) {
            DebugLog.d(TAG, e.getMessage());
            return "";
        }

        return getFilename(url);
    }

    /**
     * Remove the part after the last dot (the extension) from a string.
     *
     * @param str
     *            source
     * @return changed string.
     */
    public static String removeExtension(final String str) {
        if (str == null) {
            return "";
        }
        // Only the last dot counts: "a.tar.gz" gives "a.tar", ".bashrc" gives "", and a name
        // without a dot is returned unchanged.
        final int separatorIndex = str.lastIndexOf(".");
        if (separatorIndex > -1) {
            return str.substring(0, separatorIndex);
        }
        return str;
    }

    /**
     * Getting string from inputStream.
     *
     * @param inputStream
     *            source
     * @return output String.
     * @throws IOException
     */
    public static String inputStreamToString(final InputStream inputStream) throws IOException {
        final StringBuffer outputBuffer = new StringBuffer();
        String input;
        BufferedReader bufReader = new BufferedReader(
                new InputStreamReader(inputStream, EncodingUTF8));
        // readLine strips line terminators, so "a\nb" comes back as "ab". The reader is not closed
        // here, so the stream stays with the caller.
        while ((input = bufReader.readLine()) != null) {
            outputBuffer.append(input);
        }
        return outputBuffer.toString();
    }

    /**
     * DIP→PX.
     *
     * @param resources
     *            resourcesオブジェクト.
     * @param dp
     *            dpの値.
     * @return pxの値.
     */
    public static float getPixel(final Resources resources, final int dp) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales dp by the display density, e.g. 16 dp at density 2.0 returns 32.0f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * ファイル先頭のバイト列から画像形式を判定します.
     *
     * @param path
     *            ファイルパス
     * @return "JFIF", "GIF", "PNG" のいずれか、判定できない場合は空文字
     */
    public static String getImageFileFormat(String path) {
        byte[] headBuf = new byte[10];
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(path));
            // A file shorter than 10 bytes leaves the remaining buffer bytes zero, so the checks
            // below still run on the partial header.
            if (inputStream.read(headBuf, 0, 10) == -1) {
                return "";
            }
        } catch (IOException e) {
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }
        String headString = new String(headBuf);
        // JFIF JPEGs carry "JFIF" at bytes 6 to 9, exactly the end of the 10-byte buffer. GIF
        // starts with "GIF", and PNG has "PNG" at bytes 1 to 3 after a non-ASCII lead byte.
        if (headString.endsWith("JFIF")) {
            return "JFIF";
        } else if (headString.startsWith("GIF")) {
            return "GIF";
        } else if (headString.length() >= 4 && headString.substring(1, 4).equals("PNG")) {
            return "PNG";
        } else {
            return "";
        }
    }

    /**
     * check the mail address against an RFC 822 based pattern.
     *
     * @param authMailAddress
     *            mailaddress
     */

    public static boolean validateMailAddress(String authMailAddress) {
        if (authMailAddress == null || authMailAddress.equals("")) {
            return false;
        }
        String rfc822_atext = "a-zA-Z0-9_!#\\$\\%&'*+/=?\\^`{}~|\\-";
        // A word is either dot-separated runs of atext characters, with no empty run so "a..b"
        // fails, or a double-quoted string allowing backslash escapes.
        String rfc822_word = "(?:[" + rfc822_atext + "]+(?:\\.[" + rfc822_atext + "]+)*|"
                + "\"(?:\\\\[^\\r\\n]|[^\\\\\"])*\")";
        String rfc822_dtext = "\\x21-\\x5a\\x5e-\\x7e";
        // Bracketed domain literal of dtext characters or backslash-escaped non-space characters.
        String rfc822_domain_literal = "\\[(?:\\\\\\S|[" + rfc822_dtext + "])*\\]";
        String rfc822_domain = "(?:[" + rfc822_atext + "]+(?:\\." + "[" + rfc822_atext + "]+)*|"
                + rfc822_domain_literal + ")";
        String mailPattern = "^" + rfc822_word + "\\@" + rfc822_domain;
        boolean isValid = authMailAddress.matches(mailPattern);
        DebugLog.d(TAG, authMailAddress + " RFC-matching " + isValid);
        return isValid;
    }

    /**
     * get whether there is a comment in this line.
     *
     * @param s
     *            source the source String
     * @return true if there is a comment<br/>
     *         false if there is no comment.
     */
    public static boolean isComment(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        if (s.length() < 1) {
            return false;
        }
        if (s.startsWith(UTF8_BOM)) {
            if (s.startsWith(UTF8_BOM + "#")) {
                return true;
            } else {
                return false;
            }
        } else if (s.startsWith("#")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param s
     *            文字列
     * @return null か　空文字の場合にtrue
     */
    public static boolean isNullOrEmpty(String s) {
        if (s == null) {
            return true;
        } else {
            return s.equals("");
        }
    }

    /**
     * コレクション系の存在チェック.
     *
     * @param src
     *            ソース
     * @return 存在しているかの判定
     */
    public static boolean isNullOrEmpty(Collection<?> src) {
        if (src == null) {
            return true;
        } else {
            return src.isEmpty();
        }
    }

    /**
     * ファイル削除.
     *
     * @param file
     *            削除するファイル
     */
    public static void deleteFile(File file) {
        // When deletion fails the file is queued for removal at VM exit instead of reporting an
        // error.
        if (file != null && file.exists()) {
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    public static String extract(String src, String pattern) {
        // The pattern is compiled before the empty check, so a malformed pattern throws even when
        // src is empty.
        Pattern p = Pattern.compile(pattern);
        if (isNullOrEmpty(src)) {
            return "";
        }
        Matcher m = p.matcher(src);
        if (m.find()) {
            // Returns only the first match of the whole pattern, ignoring groups.
            return m.group(0);
        } else {
            return "";
        }
    }

    public static boolean isMov(String url) {
        // URLのクエリパラメータを除去する
        final String[] pathSegments = url.split("\\?");
        if (pathSegments == null || pathSegments.length < 1) {
            return false;
        }
        url = pathSegments[0];
        final String temp = getFilename(url);
        if (temp.endsWith(".mov")) {
            return true;
        } else if (temp.endsWith(".MOV")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMp4(String url) {
        // URLのクエリパラメータを除去する
        final String[] pathSegments = url.split("\\?");
        if (pathSegments == null || pathSegments.length < 1) {
            return false;
        }
        // Same query removal and URL requirement as isMov, accepting only ".mp4" or ".MP4".
        url = pathSegments[0];
        final String temp = getFilename(url);
        if (temp.endsWith(".mp4")) {
            return true;
        } else if (temp.endsWith(".MP4")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isM4v(String url) {
        // URLのクエリパラメータを除去する
        final String[] pathSegments = url.split("\\?");
        if (pathSegments == null || pathSegments.length < 1) {
            return false;
        }
        // Same query removal and URL requirement as isMov, accepting only ".m4v" or ".M4V".
        url = pathSegments[0];
        final String temp = getFilename(url);
        if (temp.endsWith(".m4v")) {
            return true;
        } else if (temp.endsWith(".M4V")) {
            return true;
        } else {
            return false;
        }
    }

    public static String convertCSV(Collection<?> src) {
        StringBuilder sb = new StringBuilder();

        Iterator<?> it = src.iterator();
        while (it.hasNext()) {
            // Elements are joined as their toString() without quoting, so an element containing a
            // comma cannot be told apart. An empty collection gives "".
            sb.append(it.next().toString());

            if (it.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static String addSuffix(String src, String key, String value) {
        String result = src;
        if (src.contains("?")) {
            result += "&";
        } else {
            result += "?";
        }
        result += key + "=" + value;
        return result;
    }

    public static String addHtmlEscapedSuffix(String src, String key, String value) {
        String result = src;
        if (src.contains("?")) {
            // Separator is written as the HTML entity so the URL can be embedded in HTML text.
            // Otherwise this behaves like addSuffix.
            result += "&amp;";
        } else {
            result += "?";
        }
        result += key + "=" + value;
        return result;
    }

    /**
     * 含まれるBOMをすべて除いた文字列を取得します.
     *
     * @param source
     *            テキスト
     * @return BOMが取り除かれた文字列
     */
    public static String removeBOM(String source) {
        // Removes every U+FEFF, not just a leading one.
        return source.replace(UTF8_BOM, "");
    }

    /**
     * 文字列からホストを取得します.
     *
     * @param url
     *            the target.
     * @return result
     */
    public static String getHost(final String url) {
        if (Util.isNullOrEmpty(url)) {
            return "";
        }

        URL temp = null;
        try {
            temp = new URL(url);
        } catch (MalformedURLException e) {
            return "";
        }
        String result = temp.getHost();
        if (Util.isNullOrEmpty(result)) {
            return "";
        }
        return result;
    }

    /**
     * バイト数をKB/MBとして取得します.
     *
     * @param size
     *            the target.
     * @return result
     */
    public static String formatSize(final Long size) {
        int kiroByte = 1024;
        int megaByte = kiroByte * kiroByte;
        // Anything under 1024, including zero, is shown as "1 KB".
        if (size < kiroByte) {
            return "1 KB";
        } else if (size < megaByte) {
            // Long division truncates, so 1536 gives "1 KB".
            return ((int) (Math.floor(size / kiroByte))) + " KB";
        } else {
            // Floors to one decimal: 1572864 gives "1.5 MB", and exactly 5 MB prints "5.0 MB"
            // through double formatting.
            return (Math.floor((double) size / megaByte * 10) / 10) + " MB";
        }
    }

    /**
     * 表示領域のサイズを取得します.
     *
     * @param display
     *            the target.
     * @return result
     */
    public static Point getWindowSize(final Display display) {
        Point size = new Point();
        try {
            // Looks up getSize(Point) by reflection. Any failure, including a missing method,
            // falls to the catch block, which reads width and height separately.
            final Method method = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
            method.invoke(display, size);
        } catch (final Exception e) {
            // getSizeが使えない場合は旧APIで取得する
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * 両端の半角スペース以下の文字と全角スペースを取り除きます.
     *
     * @param str
     * @return
     */
    public static String trim(String str) {
        // nullをはじく
        if (str == null) {
            return str;
        }

        if (str.length() == 0) {
            return str;
        }

        int length = str.length();
        /** 左トリム対象文字数 **/
        int whiteLeftPad = 0;
        /** 右トリム対象文字数 **/
        int whiteRightPad = 0;
        char[] orig = str.toCharArray();

        for (whiteLeftPad = 0; whiteLeftPad < length; whiteLeftPad++) {
            if (orig[whiteLeftPad] > SPACE_CHAR_HALF && orig[whiteLeftPad] != SPACE_CHAR_WIDE) {
                break;
            }
        }
        // The bound whiteLeftPad < whiteRightPad stops the right scan at the left edge. An
        // all-blank string ends with both at length and returns "".
        for (whiteRightPad = length; whiteLeftPad < whiteRightPad; whiteRightPad--) {
            if (orig[whiteRightPad - 1] > SPACE_CHAR_HALF && orig[whiteRightPad - 1] != SPACE_CHAR_WIDE) {
                break;
            }
        }

        // The original instance is returned when nothing was trimmed.
        if (whiteLeftPad > 0 || whiteRightPad < str.length()) {
            return str.substring(whiteLeftPad, whiteRightPad);
        }
        return str;
    }

    public static String generateQueryFromContentValues(final ContentValues params) throws UnsupportedEncodingException {
        List<String> splitQueryParam = new ArrayList<>();
        String queryString = "";

        // Empty params give "" with no leading '?'.
        if (params.size() <= 0) {

            return queryString;
        }

        for (Map.Entry<String, Object> _p : params.valueSet()) {
            // Key and value are each URL-encoded as UTF-8, so a space becomes "+" and "&" becomes
            // "%26". Pair order follows valueSet iteration.
            splitQueryParam.add(URLEncoder.encode(_p.getKey(), "UTF-8") + "=" + URLEncoder.encode(_p.getValue().toString(), "UTF-8"));
        }

        return TextUtils.join("&", splitQueryParam);
    }
}
