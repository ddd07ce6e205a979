/*
 * Holds shared string keys and values for Intent extras, plus screen density factors and density
 * folder names. The class is abstract and has only static constants, so it is used without
 * instances.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

/*
* 	このクラスでは、共通する定義値を定義する。
*/
public abstract class Constants {
	/*
	 * ＜共通処理＞
	 */
	
	//intentで使用するkey
	public static final String INTENT_KEY_USERID = "UserId";
	/**
	 * Keys are matched as exact, case-sensitive strings between the code that puts an extra and
	 * the code that reads it. Changing a value breaks any side still using the old string.
	 */
	public static final String INTENT_KEY_ALBUMID = "Albumid";
	public static final String INTENT_KEY_ALBUM_THUMB_ID = "AlbumThumbId";
	public static final String INTENT_KEY_ALBUM_TITLE = "AlbumTitle";
	public static final String INTENT_KEY_ALBUM_COMMENT = "AlbumCommnet";
	public static final String INTENT_KEY_TIMESTAMP = "TimeStamp";
	public static final String INTENT_KEY_SELECTED_ITEM = "SelectedItem";
	public static final String INTENT_KEY_SELECTED_ITEM_ALL_MOVIE = "SelectedItemAllMovie";
	public static final String INTENT_KEY_LIBRARY_SELECTED = "LibrarySelected";

	public static final String INTENT_KEY_FROM = "From";
	public static final String INTENT_KEY_FOLDER = "Folder";

	
	// intentのキーFromに渡す値
	public static final String INTENT_VALUE_FROM_CW = "CW";
	
	// 		 intentで使用するkey
	public static final String INTENT_KEY_FROMCW = "FromCW";
	/**
	 * The INTENT_VALUE_FROM_* constants are values rather than keys, and each is a distinct string
	 * so a reader can tell them apart with equals.
	 */
	public static final String INTENT_VALUE_FROM_AUTO_LOGIN = "AutoLogin";
	public static final String INTENT_VALUE_FROM_LOGOUT = "Logout";
	public static final String INTENT_VALUE_FROM_GCM = "PUSHGCM";
	public static final String INTENT_VALUE_FROM_GCM_NOPOPUP = "GCM_NOPOPUP";
	public static final String INTENT_VALUE_FROM_BROWSER = "BROWSER";
	public static final String INTENT_VALUE_FROM_APP_START = "APP_START";
	public static final String KEY_START_FROM = "StartFrom";
	public static final String KEY_START_FROM_SHARE = "Share";
	public static final String KEY_START_FROM_GCM = "Gcm";
	// Intentから、該当の写真をアップロードしている最中かを確認するためのキー
	public static final String INTENT_KEY_UPLOAD_FROM = "UploadFrom";		//送信元（ライブラリ or アルバム詳細）
	/**
	 * These four strings share the INTENT_KEY_UPLOAD_FROM_ prefix but are values, not keys.
	 */
	public static final String INTENT_KEY_UPLOAD_FROM_LIBRARY = "Library";
	public static final String INTENT_KEY_UPLOAD_FROM_ALBUM_DETAIL = "AlbumDetail";
	public static final String INTENT_KEY_UPLOAD_FROM_ALBUM_LIST = "AlbumList";
	public static final String INTENT_KEY_UPLOAD_FROM_ALBUM_SHARE = "AlbumShare";
	/**
	 * Upload keys carry an Upload prefix, so they stay distinct from the plain album keys above.
	 */
	public static final String INTENT_KEY_UPLOAD_ALBUMID = "UploadAlbumid";
	public static final String INTENT_KEY_UPLOAD_ALBUM_URL = "UploadAlbumURL";
	public static final String INTENT_KEY_UPLOAD_UNIQUEID = "UploadUniqueid";
	
	/**
	 * These share-album keys are short lowercase strings unlike the other keys, so lookups must
	 * use these exact spellings, including ac__ with its trailing underscores.
	 */
	public static final String INTENT_KEY_SHAREALBUM_COUNTRY = "country";
	public static final String INTENT_KEY_SHAREALBUM_LANGUAGE = "language";
	public static final String INTENT_KEY_SHAREALBUM_PAGE = "page";
	public static final String INTENT_KEY_SHAREALBUM_ALBUMID = "album";
	public static final String INTENT_KEY_SHAREALBUM_PASSWORD = "pass";
	public static final String INTENT_KEY_SHAREALBUM_ACCESS_PLACE = "ac__";
	public static final String INTENT_KEY_SHAREALBUM_AREA = "area";
	
	//シリアル登録結果のキー
    public static final String INTENT_KEY_SERIAL_REGISTER_RESULT = "SerialRegisterResult";
	
	//画面密度
	public static final float DENSITY_MDPI = (float)1.0;
	/**
	 * Scale factors relative to mdpi, following Android's density buckets: 1.5 for hdpi, 2.0 for
	 * xhdpi and 3.0 for xxhdpi.
	 */
	public static final float DENSITY_HDPI = (float)1.5;
	public static final float DENSITY_XHDPI = (float)2.0;
	public static final float DENSITY_XXHDPI = (float)3.0;
	
	//解像度
	public static final String RESOLUTION_LDPI = "ldpi";
	/**
	 * Lowercase names matching Android's density resource qualifiers; ldpi has a name here but no
	 * float factor.
	 */
	public static final String RESOLUTION_MDPI = "mdpi";
	public static final String RESOLUTION_HDPI = "hdpi";
	public static final String RESOLUTION_XHDPI = "xhdpi";
	public static final String RESOLUTION_XXHDPI = "xxhdpi";
}
