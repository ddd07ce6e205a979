/*
 * Keeps one process-wide CWManager that records an image list parsed from XML, along with app
 * state shared across activities. parse fills ifVersion and the ordered path-to-resize map, which
 * getIFVersion, getIntentPaths, isResize and hasResize then read; each parse call discards the
 * previous result first. The same instance also holds an error code, a running flag, an activity
 * counter, a dialog parameter and a map of registered Contexts that isModal scans.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.BaseActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CWManager {
	
	/**
	 * Result codes stored through setErrorType; CW_OK (0) means no error, and clearErrorType
	 * restores it.
	 */
	public static final int CW_OK = 0;
	public static final int CW_ERROR_IFVERSION = 101;
	public static final int CW_ERROR_XMLPARSE = 102;
	public static final int CW_ERROR_SHARE_ALBUM_PARAM = 103;
	public static final int CW_OPEN_SHARE_ALBUM = 104;
	
	//ログ用タグ
	private static final String TAG = CWManager.class.getSimpleName();

	//インスタンス
	private static CWManager instance = null;
	private final String TAG_NAME_IMAGES = "Images";			// ルート要素
	private final String ATTR_NAME_IFVERSION = "IFVersion"; 	// バージョン
	private final String TAG_NAME_IMAGE = "Image";				// 画像
	private final String ATTR_NAME_URL = "Url"; 				// 画像のファイルパス
	private final String ATTR_NAME_RESIZABLE = "Resizable"; 	// リサイズの有無
	
	private int errorType = CW_OK;
	
	private boolean isAppRunning = false;
	private int countRunningActivity = 0;
	private String ifVersion = "";
	/**
	 * Path to resize flag in insertion order, so getIntentPaths returns paths in the order their
	 * Image elements appeared.
	 */
	private Map<String, Boolean> mapResize = new LinkedHashMap<String, Boolean>();
	/**
	 * Keyed by caller-chosen strings; adding a Context under an existing key replaces the earlier
	 * one.
	 */
	private Map<String, Context> mapActivity = new ConcurrentHashMap<String, Context>();
	private String dialogParam = "";
	
	private CWManager(){
	}
	
	/**
	 * Creates the single instance on first use; synchronized so two threads calling at once cannot
	 * each create one.
	 */
	public synchronized static CWManager getInstance(){
		if(instance == null){
			instance = new CWManager();
		}
		return instance;
	}

	/**
	 * イメージ拡張のXMLパーサー
	 * @param xmlString
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void parse(String xmlString) throws XmlPullParserException, IOException{
		
		// Reset before parsing, so if the parser throws part way, the fields hold only what was
		// read up to that point.
		ifVersion = "";
		mapResize.clear();

		StringReader input = new StringReader(xmlString);
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input);
				
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// 処理なし
				break;
			case XmlPullParser.END_DOCUMENT:
				// 処理なし
				break;
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if(tagName.equals(TAG_NAME_IMAGES)){
					// Only the first attribute of Images is checked: an IFVersion attribute in any
					// other position is ignored and ifVersion stays empty.
					if(0 < parser.getAttributeCount()){
						String attrName = parser.getAttributeName(0);
						String attrValue = parser.getAttributeValue(0);
						if(attrName.equals(ATTR_NAME_IFVERSION)){
							ifVersion = attrValue;
							DebugLog.d(TAG,"IFVersion : " + ifVersion);
						}
					}
				}
				else if(tagName.equals(TAG_NAME_IMAGE)){
					String imagePath = "";
					// Resize defaults to true when Resizable is absent; when it is present, only
					// the exact value "TRUE" keeps it true, so "true" or "FALSE" yields false.
					boolean resize = true;
					for(int i =0;i<parser.getAttributeCount();i++){
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						if(attrName.equals(ATTR_NAME_URL)){
							imagePath = attrValue;
						}
						else if(attrName.equals(ATTR_NAME_RESIZABLE)){
							resize = attrValue.equals("TRUE");
						}
					}
					if(!imagePath.equals("")){
						imagePath = imagePath.replaceAll("file://", "");
						mapResize.put(imagePath, resize);
						DebugLog.d(TAG,imagePath + " : " + String.valueOf(resize));
					}
				}
				break;
			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				if(tagName.equals(TAG_NAME_IMAGE)){
					//	処理なし
				}
				break;
			case XmlPullParser.TEXT:
				//	処理なし
				break;
			}
			// Advances to the next parser event; reaching END_DOCUMENT ends the loop.
			eventType = parser.next();
		}
	}
	
	/**
	 * IFのバージョンを返却する
	 */
	public String getIFVersion(){
		return ifVersion;
	}
	
	/**
	 * Intentで渡されたパスを返却
	 */
	public List<String> getIntentPaths(){
		// Returns a new list built from the keys, so callers changing it do not alter the map.
		return new ArrayList<String>(mapResize.keySet());
	}
	
	/**
	 * リサイズの有無
	 */
	public boolean isResize(String path){
		if(!mapResize.containsKey(path)){
			return false;
		}
		return mapResize.get(path);
	}
	
	/**
	 * リサイズの有無
	 */
	public boolean hasResize(String path){
		return mapResize.containsKey(path);
	}
	
	public void setErrorType(int _err){
		if(errorType != _err){
			errorType = _err;
		}
	}
	
	public int getErrorType(){
		return errorType;
	}
	
	public void clearErrorType(){
		setErrorType(CW_OK);
	}
	
	public void startApp(){
		isAppRunning = true;
	}
	
	public void stopApp(){
		isAppRunning = false;
	}
	
	public boolean isAppRunning(){
		return isAppRunning;
	}
	
	/**
	 * The counter has no bounds check; clearCount sets it back to 0.
	 */
	public void countUp(){
		countRunningActivity++;
	}
	public void countDown(){
		countRunningActivity--;
	}
	public int getCount(){
		return countRunningActivity;
	}
	public void clearCount(){
		countRunningActivity = 0;
	}
	
	/*
	 * Contextを追加
	 */
	public synchronized void addContext(String key, Context context){
		mapActivity.put(key, context);
	}
	
	/*
	 * Contextを削除
	 */
	public synchronized void removeContext(String key){
		mapActivity.remove(key);
	}
	
	/*
	 * ダイアログ表示が必要か
	 */
	public synchronized boolean isModal(){
		// Returns true as soon as any registered BaseActivity reports isModalByNow; Contexts of
		// other types are skipped, and an empty map gives false.
		Collection<Context> collect = mapActivity.values();
		for(Context context : collect){
			if(context instanceof BaseActivity){
				BaseActivity baseActivity = (BaseActivity)context;
				if(baseActivity.isModalByNow()){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Starts as an empty string and is only changed by setDialogParam; parse does not reset it.
	 */
	public String getDialogParam(){
		return dialogParam;
	}
	
	public void setDialogParam(String dialogParam){
		this.dialogParam = dialogParam;
	}
}
