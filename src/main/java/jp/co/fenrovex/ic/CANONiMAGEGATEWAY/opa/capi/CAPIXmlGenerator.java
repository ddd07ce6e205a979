/*
 * Builds the XML request bodies for the CAP-I exchanges as strings, using Android's XmlPullParser
 * serializer writing into a StringWriter. Each public builder follows one pattern: bind the
 * namespace prefixes, open a root element named after the request code, write the shared
 * communication block through serializeCAPCommunication, then add request-specific elements
 * through serializeTag before closing every tag and reading the writer. The single process-wide
 * instance holds the area code and user agent that each communication block carries, so
 * updateArea, updateUserAgent or restoreFrom must run before a builder for their values to appear
 * in it. A builder returns an empty string instead of throwing when any serializer call fails.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

import android.os.Bundle;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.LanguageSelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

import org.xmlpull.v1.XmlSerializer;

/**
 * CAPIXmlGeneratorクラス.
 *
 *
 */
public class CAPIXmlGenerator {

    //============================================================
    //  定数
    //============================================================
    /** エリア種別：非日本 */
    private static final int AREA_TYPE_OTHER_JAPAN = 0;
    /** デバッグログ用TAG */
    private static final String TAG = CAPIXmlGenerator.class.getSimpleName();
    /** 文字エンコード */
    private static final String encoding = "UTF-8";
    /** CAPIリクエストタイプ：ユーザーID */
    private static final String CAPI_REQ_TYPE_USERID = "user_id";
    /** CAPIリクエストタイプ：アルバムID */
    private static final String CAPI_REQ_TYPE_ALBUMID = "album_id";
    /** CAPIリクエストタイプ：アップロードID */
    private static final String CAPI_REQ_TYPE_UPLOADID = "upload_id";
    /** CAPIリクエストの登録情報タイプ：新規登録 */
    public static final int CAPI_0122_REGISTRATION_TYPE = 1;
    /** ユーザーエージェント情報の保存用キー */
    private static final String SAVE_KEY_USER_AGENT = "capi_userAgent";
    /** アップロード先情報の保存用キー */
    private static final String SAVE_KEY_AREA = "capi_area";
    /** アップロード画像のリサイズ:8M */
    private static final String RESIZE_8M = "8M";
    /** アップロード画像のリサイズ:制限無し */
    private static final String RESIZE_RESIZED = "resized";
    /** CAPIリクエスト用XML: namespace:opa */
    private static final String prefixOPA = "opa";
    /** CAPIリクエスト用XML: namespace:nbe */
    private static final String prefixNBE = "nbe";
    /** CAPIリクエスト用XML: namespace:xsd */
    private static final String prefixXSD = "xsd";
    /** CAPIリクエスト用XML: namespace:cap */
    private static final String prefixCAP = "cap";
    /** CAPIリクエスト用XML: namespace:registration（0122用） */
    private static final String prefixRegistration = "registration";

    //============================================================
    //  メンバ変数
    //============================================================
    /** ユーザーエージェント情報 */
    private String userAgent = "Evaluation CAP-I/1.00";
    /** アップロード先情報 */
    private int area = AREA_TYPE_OTHER_JAPAN;
    /** CAPIリクエスト用CAPIXmlGeneratorインスタンス */
    private static CAPIXmlGenerator instance = null;

    /**
     * Private so that getInstance is the only way to obtain an object; a new object starts with
     * the evaluation user agent string and area 0, the value of AREA_TYPE_OTHER_JAPAN.
     */
    private CAPIXmlGenerator(){
    }

    /**
     * FusionのCAPIリクエスト用CAPIXmlGeneratorインスタンス 取得
     * @return FusionのCAPIリクエスト用CAPIXmlGeneratorインスタンス
     */
    public synchronized static CAPIXmlGenerator getInstance() {
        // The method is synchronized on the class, so two threads calling it at once cannot each
        // create an object; the first call creates it and every later call returns that same one,
        // whose area and user agent are then shared by all callers.
        if (instance == null) {
            instance = new CAPIXmlGenerator();
        }
        return instance;
    }

    /**
     * 状態保存時の処理
     * Bundleにユーザーのエージェント情報とアップロード先情報を保存します。<br>
     * @param outState 保存先用のBundle
     */
    public void saveTo(Bundle outState){
        // エリア情報の保持
        outState.putInt(SAVE_KEY_AREA, this.area); // エリア種別
        // ユーザーエージェントの保持
        outState.putString(SAVE_KEY_USER_AGENT, this.userAgent);
    }

    /**
     * 状態復帰時の処理
     * Bundleからユーザーのエージェント情報とアップロード先情報を復帰します。<br>
     * @param savedInstanceState  保存先用のBundle
     */
    public void restoreFrom(Bundle savedInstanceState){
        // アップロード先の復帰
        updateArea(savedInstanceState.getInt(SAVE_KEY_AREA)); // エリア種別
        // ユーザーエージェントの復帰
        updateUserAgent(savedInstanceState.getString(SAVE_KEY_USER_AGENT));
    }

    /**
     * アップロード先を更新する
     * @param area エリアタイプ
     */
    public void updateArea(final int area){
        // Assigns the new area code with no range check; the value takes effect in the next
        // request built, because each builder passes this.area to serializeCAPCommunication at
        // build time.
        if (this.area != area) {
            this.area = area;
        }
    }

    /**
     * ユーザーエージェントを更新する
     * @param userAgent ユーザーエージェントタイプ
     */
    public void updateUserAgent(final String userAgent){
        // The comparison is by reference, and either way the field ends up holding the given
        // value; a null coming from restoreFrom, which Bundle.getString returns when the key is
        // absent, is stored as is and later handed to the serializer as the agent text.
        if (this.userAgent != userAgent) {
            this.userAgent = userAgent;
        }
    }

    /**
     * ユーザーエージェントを取得する
     * @return userAgent
     */
    public String getUserAgent(){
        // Returns the same value that serializeCAPCommunication writes into the agent element of
        // every request.
        return this.userAgent;
    }

    /**
     * エリアを取得する
     * @return area
     */
    public int getArea(){
        // Returns the area code each builder passes to serializeCAPCommunication; restoreFrom
        // falls back to 0 here when the Bundle has no area key, since Bundle.getInt defaults to 0.
        return this.area;
    }

    /**
     * CAPIリクエストタグ(string)の追加処理
     * @param serializer シリアライズ処理機能
     * @param prefix ネームスペース
     * @param tagName タグ名
     * @param tagValue タグ値
     * @exception IllegalArgumentException, IllegalStateExceptionをスロー<br>(caught in : getXML, catch : Exception e)
     * @exception IOException                 　　                    ↑
     */
    private void serializeTag(XmlSerializer serializer, String prefix, String tagName, String tagValue)
        throws IllegalArgumentException, IllegalStateException, IOException {
        // Writes one element that holds only text, as start tag, text, end tag, and the three
        // calls must stay in this order for the serializer to accept them; callers pass a
        // namespace URI as the prefix argument, which the serializer maps to the prefix bound by
        // setPrefix, so the cap URI with name area is written as cap:area.
        serializer.startTag(prefix, tagName);
        serializer.text(tagValue);
        serializer.endTag(prefix, tagName);
    }

    /**
     * CAP-Iリクエスト用XMLのCAP-Iリクエスト情報部分作成
     * @param serializer シリアライザーオブジェクト
     * @param area エリア種別
     * @param requestTime "YYYY-MM-DDTHH:MM:SSZ"形式のリクエスト日時
     * @exception IllegalArgumentException, IllegalStateExceptionをスロー<br>(caught in : getXML, catch : Exception e)
     * @exception IOException                 　　                    ↑
     */
    private void serializeCAPCommunication(XmlSerializer serializer, int area, String requestTime)
        throws IllegalArgumentException, IllegalStateException, IOException {
        // Emits the communication block that every builder except get0285Info and
        // get0290AlbumUpdateXml writes straight after its root start tag and attributes: protocol
        // fixed at 1.00, the area, the stored user agent and the request time, all in the cap
        // namespace.
        serializer.startTag("http://www.imagegateway.net/cap", "communication");
        serializeTag(serializer, "http://www.imagegateway.net/cap", "protocol", "1.00");
        // The area goes out as a decimal string, e.g. the default 0 is written as cap:area with
        // text 0.
        serializeTag(serializer, "http://www.imagegateway.net/cap", "area", String.valueOf(area));               // エリア種別
        // Reads the field directly rather than taking a parameter, so the agent is whatever was
        // last stored when the builder runs.
        serializeTag(serializer, "http://www.imagegateway.net/cap", "agent", this.userAgent);
        serializeTag(serializer, "http://www.imagegateway.net/cap", "reqtime", requestTime);
        serializer.endTag("http://www.imagegateway.net/cap", "communication");
    }

    /**
     * 現在時刻をYYYY-MM-DDTHH:MM:SSZ形式＋UTCで取得する
     * @return YYYY-MM-DDTHH:MM:SSZ形式の現在時刻文字列
     */
    private String getRequestTimeByNow(){
        // A new formatter is made on each call, so concurrent builders never share one
        // SimpleDateFormat, which is not thread-safe; the quoted T and Z in the pattern are
        // literal characters.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Setting the formatter to GMT keeps the trailing Z accurate; without it the device's
        // local clock time would be written under a UTC marker.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Formats the current instant, so every request built carries the time of its own build.
        return format.format(new Date());
    }

    /**
     * EASY ID認証・利用規約同意リクエストXML作成
     * @param id 入力されたユーザーID
     * @param pass 入力されたパスワード
     * @return EASY ID認証・利用規約同意リクエストXML
     */
    public String getXML0100(final String id, final String pass){

        // 現在時刻をYYYY-MM-DDTHH:MM:SSZ形式＋UTCで取得する
        String requestTime = getRequestTimeByNow();
        // Remains the empty string when serialization fails, and that empty string is what the
        // method then returns.
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        // The StringWriter collects the whole document in memory and is read only once the
        // document has been ended.
        StringWriter oWriter = new StringWriter();
        try{
            // setOutput must come before any other serializer call; the setPrefix bindings that
            // follow apply to the next start tag, so the nbe, cap and xsd prefixes are all
            // declared on the req_0100 root and inherited by its children.
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixNBE, "http://www.imagegateway.net/nbe");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            // Writes the XML declaration with UTF-8 and standalone set to no; it has to precede
            // the root start tag.
            serializer.startDocument(encoding, false);

            // req_0100
            serializer.startTag("http://www.imagegateway.net/nbe", "req_0100");
            // An attribute is accepted only right after its start tag and before any child, which
            // is why res_details is set before the communication block is written.
            serializer.attribute("", "res_details", "extension");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);

            // authority
            serializer.startTag("http://www.imagegateway.net/nbe", "authority");

            // 入力されたuser,passを設定
            String email = id;
            // The id and password are written as the text content of email and password under
            // authority; the serializer escapes markup characters such as < and & in them.
            String password = pass;
            serializeTag(serializer, "http://www.imagegateway.net/nbe", "email", email);
            serializeTag(serializer, "http://www.imagegateway.net/nbe", "password", password);
            serializer.endTag("http://www.imagegateway.net/nbe", "authority");
            // Tags close in the reverse order of opening, authority then req_0100; an endTag whose
            // name or namespace does not match the innermost open element throws, which the catch
            // turns into an empty result.
            serializer.endTag("http://www.imagegateway.net/nbe", "req_0100");
            serializer.endDocument();
            // The writer is read after endDocument, which closes any still-open elements and
            // flushes the serializer's buffered output into it.
            result = oWriter.toString();

        }catch (Exception e) {
            // Every exception, including the declared IllegalArgumentException,
            // IllegalStateException and IOException from the serializer, ends here, so the caller
            // receives only an empty string and never the cause.
            result = "";
        }
        return result;
    }

    /**
     * 利用規約情報取得リクエストXML作成
     * @param userId ユーザーID
     * @return 利用規約情報取得リクエストXML
     */
    public String getXML0105(String userId){
        // 現在時刻をYYYY-MM-DDTHH:MM:SSZ形式＋UTCで取得する
        String requestTime = getRequestTimeByNow();
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixNBE, "http://www.imagegateway.net/nbe");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // req_0105
            serializer.startTag("http://www.imagegateway.net/nbe", "req_0105");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);

            // user_id is placed in the cap namespace although the root is nbe, so the body reads
            // as nbe:req_0105 containing cap:communication and cap:user_id.
            serializeTag(serializer, "http://www.imagegateway.net/cap", "user_id", userId);

            serializer.endTag("http://www.imagegateway.net/nbe", "req_0105");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * ユーザー登録リクエストXML作成
     * @param registrationKind ユーザー登録種別
     * @param country 画面から取得する国情報
     * @param Language 画面から取得する言語情報
     * @return ユーザー登録リクエストXML
     */
    public String getXML0122(int registrationKind, String country, String Language){
        // 現在時刻をYYYY-MM-DDTHH:MM:SSZ形式＋UTCで取得する
        String requestTime = getRequestTimeByNow();
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            // The registration prefix is bound in addition to nbe, cap and xsd because the root
            // and its user and profile elements use that namespace while the country and language
            // children use nbe.
            serializer.setPrefix(prefixRegistration, "http://www.imagegateway.net/registration" );
            serializer.setPrefix(prefixNBE, "http://www.imagegateway.net/nbe");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // req_0122
            serializer.startTag("http://www.imagegateway.net/registration", "req_0122");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);

            // user
            serializer.startTag("http://www.imagegateway.net/registration", "user");
            // registrationKind is written as its decimal string, e.g. 1 becomes the text 1 of
            // registration:registration_type.
            serializeTag(serializer, "http://www.imagegateway.net/registration", "registration_type", String.valueOf(registrationKind));                            // 登録情報
            serializer.startTag("http://www.imagegateway.net/registration", "profile");
            // The country picks which regional profile element wraps the rest: LanguageSelector
            // maps it to a CIG type and getCigTagName turns that type into the element name.
            int cigType = LanguageSelector.getInstance().getCiGType(country);
            String startTag = getCigTagName(cigType);
            // The chosen name is held in startTag so the closing call below ends the same element;
            // changing one without the other would make the serializer throw.
            serializer.startTag("http://www.imagegateway.net/registration", startTag);
            // JCIG以外は国と言語を設定
            if (cigType != LanguageSelector.CIG_JAPAN) {
                // Only non-Japan profiles carry country and language; a jcig_profile element is
                // written with no children.
                serializeTag(serializer, "http://www.imagegateway.net/nbe", "country", country);
                // The language sent depends on the device: only when the default locale's language
                // is zh is the Language argument used, otherwise the device language code, e.g.
                // en, is written and the argument is ignored.
                if("zh".equals(Locale.getDefault().getLanguage())) {
                    serializeTag(serializer, "http://www.imagegateway.net/nbe", "language", Language);
                } else {
                        serializeTag(serializer, "http://www.imagegateway.net/nbe", "language",
                                Locale.getDefault().getLanguage());
                }
            }
            // Closes the profile element, then profile, user and the root, in exact reverse order
            // of opening.
            serializer.endTag("http://www.imagegateway.net/registration", startTag);
            serializer.endTag("http://www.imagegateway.net/registration", "profile");
            serializer.endTag("http://www.imagegateway.net/registration", "user");
            serializer.endTag("http://www.imagegateway.net/registration", "req_0122");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * ユーザー設定登録状態確認リクエストXML作成
     * @param userID ユーザーID
     * @return ユーザー設定登録状態確認リクエストXML
     */
    public String getXML0125(String userID){
        // 現在時刻をYYYY-MM-DDTHH:MM:SSZ形式＋UTCで取得する
        String requestTime = getRequestTimeByNow();
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            // The registration namespace is bound even though this root holds only the
            // communication block and a cap:user_id element.
            serializer.setPrefix(prefixRegistration, "http://www.imagegateway.net/registration" );
            serializer.setPrefix(prefixNBE, "http://www.imagegateway.net/nbe");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // req_0125
            serializer.startTag("http://www.imagegateway.net/registration", "req_0125");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);
            // CAPI_REQ_TYPE_USERID supplies the element name user_id, so the output matches the
            // literal name used in getXML0105.
            serializeTag(serializer, "http://www.imagegateway.net/cap", CAPI_REQ_TYPE_USERID, userID);
            serializer.endTag("http://www.imagegateway.net/registration", "req_0125");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * プリント設定情報登録リクエストXML作成
     * @param user_id
     * @param seriesName
     * @param serialNumber
     * @param f_value_order
     * @return プリント設定情報登録リクエストXML
     */
    public String getXML0126(String user_id, String seriesName, String serialNumber, int f_value_order){
        // 現在時刻をYYYY-MM-DDTHH:MM:SSZ形式＋UTCで取得する
        String requestTime = getRequestTimeByNow();
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();

        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixRegistration, "http://www.imagegateway.net/registration" );
            serializer.setPrefix(prefixNBE, "http://www.imagegateway.net/nbe");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // req_0126
            serializer.startTag("http://www.imagegateway.net/registration", "req_0126");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);
            serializeTag(serializer, "http://www.imagegateway.net/cap", CAPI_REQ_TYPE_USERID, user_id);
            // product_series_name is written by hand instead of through serializeTag because it
            // carries a display_order attribute, which must be set before the text; e.g.
            // f_value_order 3 and series name X give display_order 3 with X as content.
            serializer.startTag("http://www.imagegateway.net/registration", "product_series_name");
            serializer.attribute("", "display_order", String.valueOf(f_value_order));
            serializer.text(seriesName);
            serializer.endTag("http://www.imagegateway.net/registration", "product_series_name");
            // The serial number follows the series name as a sibling inside req_0126, both in the
            // registration namespace.
            serializeTag(serializer, "http://www.imagegateway.net/registration", "product_serial_number", serialNumber);
            serializer.endTag("http://www.imagegateway.net/registration", "req_0126");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * OPAUploadID情報取得リクエストXML作成(UploadID検索時)
     */
    public String getXML0270(String upload_id){
        // Delegates to queryOPAInfo with root req_0270 and a cap:upload_id element holding the
        // given id.
        return queryOPAInfo("req_0270", "upload_id", upload_id);
    }

    /**
     * OPAUserID情報取得リクエストXML作成(ユーザーID検索時)
     */
    public String get0280ByUserid(String user_id){
        // Both 0280 builders share the req_0280 root; only the id element differs, user_id here
        // and album_id in get0280ByAlbumid.
        return queryOPAInfo("req_0280", CAPI_REQ_TYPE_USERID, user_id);
    }
    /**
     * OPAAlbumID情報取得リクエストXML作成(アルバムID検索時)
     */
    public String get0280ByAlbumid(String album_id){
        // CAPI_REQ_TYPE_ALBUMID supplies the element name album_id, written in the cap namespace
        // like the other ids.
        return queryOPAInfo("req_0280", CAPI_REQ_TYPE_ALBUMID, album_id);
    }

    /**
     * 0270、0280共通のOPA情報取得リクエストXML作成.
     */
    private String queryOPAInfo(String requestTag, String capi_request_type, String IDValue){

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        // Stays empty on any serializer failure, which is what both the 0270 and 0280 builders
        // then return.
        String result = "";

        try{
            serializer.setOutput(oWriter);
            // The opa namespace is bound instead of nbe or registration, because the root element
            // whose name is passed in is placed under it.
            serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // 0270もしくは0280
            serializer.startTag("http://www.imagegateway.net/opa", requestTag);

            // communication
            serializeCAPCommunication(serializer, this.area, getRequestTimeByNow());

            // リクエストタイプの違いを吸収
            serializeTag(serializer, "http://www.imagegateway.net/cap", capi_request_type, IDValue);

            // requestTag names both the start and end tag, so 0270 and 0280 share one body. They
            // differ only in root name and id element.
            serializer.endTag("http://www.imagegateway.net/opa", requestTag);
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * CAP-Iリクエスト用XMLのOPA Fusion商品込のメッセージ作成
     * @param uploadId アップロードID
     * @return リクエスト用XML
     */
    public String get0285Message(String uploadId){

        // The request time is taken once, before the serializer is created, and is passed to the
        // communication block.
        String requestTime = getRequestTimeByNow();
        // data_type fusion_1 together with checksum_type non identifies this 0285 variant; the
        // other 0285 builders send start, xml, video or end, each with its own set of children.
        String dataType = "fusion_1";
        String checksum = "non";
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // req_0285
            serializer.startTag("http://www.imagegateway.net/opa", "req_0285");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);

            // upload_contents
            serializer.startTag("http://www.imagegateway.net/opa", "upload_contents");
            serializeTag(serializer, "http://www.imagegateway.net/opa", "data_type", dataType);
            // upload_id is in the cap namespace inside the opa upload_contents element, the same
            // placement used by every 0285 builder.
            serializeTag(serializer, "http://www.imagegateway.net/cap", "upload_id", uploadId);
            serializeTag(serializer, "http://www.imagegateway.net/opa", "checksum_type", checksum);
            serializer.endTag("http://www.imagegateway.net/opa", "upload_contents");

            serializer.endTag("http://www.imagegateway.net/opa", "req_0285");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * CAP-Iリクエスト用XMLのOPA メッセージ通信生成(start)
     * @param uploadId アップロードID
     * @return リクエスト用XML
     */
    public String get0285MessageStart(String uploadId){

        String requestTime = getRequestTimeByNow();
        // The start variant sends only data_type and upload_id inside upload_contents, with no
        // checksum_type or index.
        String dataType = "start";
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();

            try{
                serializer.setOutput(oWriter);
                serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
                serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
                serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
                serializer.startDocument(encoding, false);

                // upload
                serializer.startTag("http://www.imagegateway.net/opa", "req_0285");

                // communication
                serializeCAPCommunication(serializer, this.area, requestTime);

                // upload_contents
                serializer.startTag("http://www.imagegateway.net/opa", "upload_contents");
                serializeTag(serializer, "http://www.imagegateway.net/opa", "data_type", dataType);
                serializeTag(serializer, "http://www.imagegateway.net/cap", "upload_id", uploadId);
                serializer.endTag("http://www.imagegateway.net/opa", "upload_contents");

                serializer.endTag("http://www.imagegateway.net/opa", "req_0285");
                serializer.endDocument();
                result = oWriter.toString();

            }catch (Exception e) {
                result = "";
            }
            return result;
    }

    /**
     * 画像/動画XMLの0285リクエストXML作成
     * @param uploadId アップロードID
     * @param index アップロードインデックス
     * @return リクエスト用XML
     */
    public String get0285MessageXml(String uploadId, String index){

        String requestTime = getRequestTimeByNow();
        // The xml variant adds upload_index after upload_id; the index string is passed through as
        // given, with no parsing or check.
        String dataType = "xml";
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();

        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // req_0285
            serializer.startTag("http://www.imagegateway.net/opa", "req_0285");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);

            // upload_contents
            serializer.startTag("http://www.imagegateway.net/opa", "upload_contents");
            serializeTag(serializer, "http://www.imagegateway.net/opa", "data_type", dataType);
            serializeTag(serializer, "http://www.imagegateway.net/cap", "upload_id", uploadId);
            serializeTag(serializer, "http://www.imagegateway.net/opa", "upload_index", index);
            serializer.endTag("http://www.imagegateway.net/opa", "upload_contents");

            serializer.endTag("http://www.imagegateway.net/opa", "req_0285");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }

        return result;
    }

    /**
     * 動画用0285リクエストXML作成
     * @param uploadId アップロードID
     * @param nItemIndex 画面に表示されているアイテム番号が付与されたファイル名
     * @param nNowIndex 現在のIndex
     * @param nMaxIndex 最大Index
     * @return リクエスト用XML
     */
    public String get0285MessageVideo(String uploadId, String nItemIndex, int nNowIndex, int nMaxIndex){
        String requestTime = getRequestTimeByNow();
        // Video uploads are sent in divided form: div_mode is always true and div_info carries the
        // current part and the total, e.g. nNowIndex 2 and nMaxIndex 5 give index 2 and total 5.
        String dataType = "video";
        String divMode = "true";
        String checksum = "non";
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // upload
            serializer.startTag("http://www.imagegateway.net/opa", "req_0285");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);

            // upload_contents
            serializer.startTag("http://www.imagegateway.net/opa", "upload_contents");     // upload_contents

            // 各種パラメータ
            serializeTag(serializer, "http://www.imagegateway.net/opa", "data_type", dataType);
            serializeTag(serializer, "http://www.imagegateway.net/cap", "upload_id", uploadId);
            serializeTag(serializer, "http://www.imagegateway.net/opa", "upload_index", nItemIndex);
            serializeTag(serializer, "http://www.imagegateway.net/opa", "div_mode", divMode);
            // div_info has to be closed before checksum_type is written, so that checksum_type is
            // a sibling of div_info inside upload_contents rather than a child of it.
            serializer.startTag("http://www.imagegateway.net/opa", "div_info");          // div_info
            serializeTag(serializer, "http://www.imagegateway.net/opa", "index", String.valueOf(nNowIndex));
            serializeTag(serializer, "http://www.imagegateway.net/opa", "total", String.valueOf(nMaxIndex));
            serializer.endTag("http://www.imagegateway.net/opa", "div_info");             // div_info
            serializeTag(serializer, "http://www.imagegateway.net/opa", "checksum_type", checksum);

            serializer.endTag("http://www.imagegateway.net/opa", "upload_contents");
            serializer.endTag("http://www.imagegateway.net/opa", "req_0285");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * start/end/xml/video各通信終了時の0285リクエストXML作成(end)
     * @return リクエスト用XML
     */
    public String get0285MessageEnd(String uploadId, String index){

        // The end message always reports the fixed values div_level_size 100, send_result_type ok
        // and total_retry 1, whatever the arguments; only upload_id and upload_index come from the
        // caller.
        String requestTime = getRequestTimeByNow();
        String dataType = "end";
        String div_level_size = "100";
        String send_result_type = "ok";
        String total_retry = "1";
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // upload
            serializer.startTag("http://www.imagegateway.net/opa", "req_0285");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);

            // upload_contents
            serializer.startTag("http://www.imagegateway.net/opa", "upload_contents");     // upload_contents
            serializeTag(serializer, "http://www.imagegateway.net/opa", "data_type", dataType);
            serializeTag(serializer, "http://www.imagegateway.net/cap", "upload_id", uploadId);
            serializeTag(serializer, "http://www.imagegateway.net/opa", "upload_index", index);
            serializeTag(serializer, "http://www.imagegateway.net/opa", "div_level_size", div_level_size);
            serializeTag(serializer, "http://www.imagegateway.net/opa", "send_result_type", send_result_type);
            serializeTag(serializer, "http://www.imagegateway.net/opa", "total_retry", total_retry);
            serializer.endTag("http://www.imagegateway.net/opa", "upload_contents");       // upload_contents

            serializer.endTag("http://www.imagegateway.net/opa", "req_0285");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }


    /**
     * 0285アップロード情報通信用XMLデータ作成
     * @param path
     * @param picHighQuality
     * @param picIsLimit
     * @param m_isOver
     * @param isPhoto 動画or画像判定
     * @param m_isSelfDelete
     * @return リクエスト用XML
     */
    public String get0285Info(final String path, boolean picHighQuality, final boolean picIsLimit,
            final boolean m_isOver, final boolean isPhoto, final boolean m_isSelfDelete) {

        // 画像/動画の種別判定
        String picType = "picture";

        // picType defaults to picture and becomes movie only when isPhoto is false; isPhoto also
        // selects the image_information or movie_information branch below, so the type and the
        // branch always agree.
        if (!isPhoto) {
            picType = "movie";
        }

        // file.length() returns 0 for a path that does not exist, so upload_size is then "0"
        // rather than an error. fileName is the last path segment, and title is that name passed
        // through Util.removeExtension.
        File file = new File(path);
        // The file name is the last path segment, e.g. a path ending in /DCIM/IMG_0001.JPG gives
        // IMG_0001.JPG for file_name.
        String fileName = file.getName();
        String fileSize = String.valueOf(file.length());
        String title = Util.removeExtension(fileName);
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // upload_data_information
            serializer.startTag("http://www.imagegateway.net/opa", "upload_data_information");
            // type comes first under the root, ahead of description and delete_pm.
            serializeTag(serializer, "http://www.imagegateway.net/opa", "type", picType);

            // description
            serializer.startTag("http://www.imagegateway.net/opa", "description");
            serializeTag(serializer, "http://www.imagegateway.net/opa", "contents_title", title);
            // contents_comment is always written with empty text.
            serializeTag(serializer, "http://www.imagegateway.net/opa", "contents_comment", "");
            serializer.endTag("http://www.imagegateway.net/opa", "description");

            // m_isSelfDeleteがtrueの時は、"true"
            if (m_isSelfDelete) {
                // delete_pm carries m_isSelfDelete as the literal text true or false.
                serializeTag(serializer, "http://www.imagegateway.net/opa", "delete_pm", "true");
            } else {
                serializeTag(serializer, "http://www.imagegateway.net/opa", "delete_pm", "false");
            }

            // upload_data_information
            if (isPhoto) {

                // image_information
                serializer.startTag("http://www.imagegateway.net/opa", "image_information");

                // resize（8M or resized or 指定なし）
                String resizePref = getResizeAttr(picHighQuality, picIsLimit, m_isOver);
                // When getResizeAttr returns an empty string the resize attribute is left off
                // entirely; otherwise it must be set here, before the image child starts, because
                // the serializer accepts attributes only immediately after a start tag.
                if (!resizePref.equals("")) {
                    serializer.attribute("", "resize", resizePref);
                }

                // image
                serializer.startTag("http://www.imagegateway.net/opa", "image");       // image
                serializeTag(serializer, "http://www.imagegateway.net/opa", "file_name", fileName);
                serializeTag(serializer, "http://www.imagegateway.net/opa", "upload_size", fileSize);
                // format is fixed at JFIF for every image, whatever the file's extension.
                serializeTag(serializer, "http://www.imagegateway.net/opa", "format", "JFIF");
                serializer.endTag("http://www.imagegateway.net/opa", "image");          // image

                // edit
                serializer.startTag("http://www.imagegateway.net/opa", "edit");         // edit
                // exif_rotate is always true for images; the movie branch has no edit element.
                serializeTag(serializer, "http://www.imagegateway.net/opa", "exif_rotate",String.valueOf(true));
                serializer.endTag("http://www.imagegateway.net/opa", "edit");           // edit

                serializer.endTag("http://www.imagegateway.net/opa", "image_information");          // image_information

            } else {
                serializer.startTag("http://www.imagegateway.net/opa", "movie_information");        // movie_information

                // movie
                serializer.startTag("http://www.imagegateway.net/opa", "movie");                    // movie
                serializeTag(serializer, "http://www.imagegateway.net/opa", "file_name", fileName);
                serializeTag(serializer, "http://www.imagegateway.net/opa", "upload_size", fileSize);
                // format is fixed at MP4 for every movie.
                serializeTag(serializer, "http://www.imagegateway.net/opa", "format", "MP4");
                serializer.endTag("http://www.imagegateway.net/opa", "movie");                      // movie

                serializer.endTag("http://www.imagegateway.net/opa", "movie_information");               // movie_information
            }

            // No communication block or request code wraps this document: upload_data_information
            // itself is the root.
            serializer.endTag("http://www.imagegateway.net/opa", "upload_data_information");    // upload_data_information

            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * 0330コンテンツ情報取得XML作成
     * @param user_id ユーザーID
     * @param startPage 開始位置
     * @param endPage 終了位置
     * @return リクエスト用XML
     */
    public String getXML0330(String user_id, int startPage, int endPage) {

        // 現在時刻をYYYY-MM-DDTHH:MM:SSZ形式＋UTCで取得する
        String requestTime = getRequestTimeByNow();
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // req_0330
            serializer.startTag("http://www.imagegateway.net/opa", "req_0330");
            // Both root attributes are fixed and are set before the communication block, since
            // attributes are accepted only before the first child.
            serializer.attribute("", "display_order", "false");
            serializer.attribute("", "contents_size", "middle");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);

            serializeTag(serializer, "http://www.imagegateway.net/cap", CAPI_REQ_TYPE_USERID, user_id);

            // order_range
            serializer.startTag("http://www.imagegateway.net/opa", "order_range");
            // startPage and endPage are written unchanged as decimal strings, e.g. 1 and 20 give
            // start_order 1 and end_order 20; nothing here checks that start does not exceed end.
            serializeTag(serializer, "http://www.imagegateway.net/opa", "start_order", String.valueOf(startPage));
            serializeTag(serializer, "http://www.imagegateway.net/opa", "end_order", String.valueOf(endPage));
            serializer.endTag("http://www.imagegateway.net/opa", "order_range");

            serializer.endTag("http://www.imagegateway.net/opa", "req_0330");
            serializer.endDocument();
            result = oWriter.toString();
            // Logging runs inside the try after result is assigned; an exception thrown from it
            // would reach the catch and reset result to an empty string.
            DebugLog.d(TAG, "request xml=" + oWriter.toString());

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * 0290アルバム選択(新規作成)リクエストXML作成
     * @param ulpoadId アップロードID
     * @param albumId アップロード時のアルバムID
     * @param version OSバージョン
     * @return 0290リクエストXML
     */
    public String get0290MessageXml(String  ulpoadId,String albumId, double version) {

        // The classification is settled before serialization: a non-empty albumId gives album;
        // otherwise version decides, e.g. 19.0 or 21.0 gives new_my_album and 18.5 gives
        // new_album.
        String uploadAlbumClassification = "";

        if (!Util.isNullOrEmpty(albumId)) {
            uploadAlbumClassification = "album";
        } else {
            if (version >= 19.0) {
                uploadAlbumClassification = "new_my_album";
            } else {
                uploadAlbumClassification = "new_album";
            }
        }

        // 現在時刻をYYYY-MM-DDTHH:MM:SSZ形式＋UTCで取得する
        String requestTime = getRequestTimeByNow();
        String result = "";

        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // req_0290
            serializer.startTag("http://www.imagegateway.net/opa", "req_0290");

            // communication
            serializeCAPCommunication(serializer, this.area, requestTime);
            // The upload id comes from the ulpoadId parameter and is placed in the cap namespace.
            serializeTag(serializer, "http://www.imagegateway.net/cap", "upload_id", ulpoadId);
            // アルバム選択状態
            serializeTag(serializer, "http://www.imagegateway.net/opa", "upload_album_classification", uploadAlbumClassification);

            // Repeats the albumId test from above, so cap:album_id is written exactly when the
            // classification is album.
            if (!Util.isNullOrEmpty(albumId)) {
                serializeTag(serializer, "http://www.imagegateway.net/cap", CAPI_REQ_TYPE_ALBUMID, albumId);
            }

            serializer.endTag("http://www.imagegateway.net/opa", "req_0290");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Builds an update_album_data document with no communication block or request time, in one of
     * four shapes: title and comment when albumId is empty and albumTitle is not; otherwise a
     * cover update when coverId is set; otherwise a cover-off update when isFixedModel is true;
     * otherwise a single empty item_list. Each shape lists the changed fields as repeated
     * opa:item_list elements after album_data.
     */
    public String get0290AlbumUpdateXml(String  albumId,String albumTitle, String albumComment, String coverId, boolean isFixedModel) {

        String result = "";
        // Xmlシリアライザ生成
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter oWriter = new StringWriter();
        try{
            serializer.setOutput(oWriter);
            serializer.setPrefix(prefixOPA, "http://www.imagegateway.net/opa");
            serializer.setPrefix(prefixCAP, "http://www.imagegateway.net/cap");
            serializer.setPrefix(prefixXSD, "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startDocument(encoding, false);

            // update_album_data
            serializer.startTag("http://www.imagegateway.net/opa", "update_album_data");

            // アルバムIDが無く、アルバムタイトルがある場合は基本タグセット
            if (Util.isNullOrEmpty(albumId) && !Util.isNullOrEmpty(albumTitle)) {

                // album_data
                serializer.startTag("http://www.imagegateway.net/opa", "album_data");
                serializeTag(serializer, "http://www.imagegateway.net/opa", "album_title", albumTitle);
                // album_comment is written even when the comment is empty, as an element with no
                // text.
                serializeTag(serializer, "http://www.imagegateway.net/opa", "album_comment",albumComment);

                // アルバムカバーコンテンツIDがあるときは入れる
                if (!Util.isNullOrEmpty(coverId)) {
                    // With a coverId, album_cover holds the id and album_is_cover true; only in
                    // this case are the cover_contents and is_cover item_list entries added
                    // further down.
                    serializer.startTag("http://www.imagegateway.net/opa", "album_cover");
                    serializeTag(serializer, "http://www.imagegateway.net/opa", "cover_contents_id",coverId);
                    serializeTag(serializer, "http://www.imagegateway.net/opa", "album_is_cover","true");
                    serializer.endTag("http://www.imagegateway.net/opa", "album_cover");
                } else {
                    // ない時には、カバー情報を無効に設定する
                    serializer.startTag("http://www.imagegateway.net/opa", "album_cover");
                    // Without a coverId the cover is switched off explicitly inside album_data,
                    // while the item list below then names only title and comment.
                    serializeTag(serializer, "http://www.imagegateway.net/opa", "album_is_cover","false");
                    serializer.endTag("http://www.imagegateway.net/opa", "album_cover");
                }
                serializer.endTag("http://www.imagegateway.net/opa", "album_data");

                // 共通部分セット
                serializeTag(serializer, "http://www.imagegateway.net/opa", "item_list", "title");
                serializeTag(serializer, "http://www.imagegateway.net/opa", "item_list", "comment");
                if (!Util.isNullOrEmpty(coverId)) {
                    serializeTag(serializer, "http://www.imagegateway.net/opa", "item_list", "cover_contents");
                    serializeTag(serializer, "http://www.imagegateway.net/opa", "item_list", "is_cover");
                }

            }
            // それ以外でアルバムカバーIDがある場合
            else if (!Util.isNullOrEmpty(coverId)) {
                // album_data
                serializer.startTag("http://www.imagegateway.net/opa", "album_data");

                // アルバムカバーコンテンツIDがあるときは入れる
                serializer.startTag("http://www.imagegateway.net/opa", "album_cover");
                // This branch is reached when albumId is set, or when albumTitle is empty; title
                // and comment are then not sent, even if albumTitle has a value.
                serializeTag(serializer, "http://www.imagegateway.net/opa", "cover_contents_id",coverId);
                serializeTag(serializer, "http://www.imagegateway.net/opa", "album_is_cover","true");
                serializer.endTag("http://www.imagegateway.net/opa", "album_cover");
                serializer.endTag("http://www.imagegateway.net/opa", "album_data");

                serializeTag(serializer, "http://www.imagegateway.net/opa", "item_list", "cover_contents");
                serializeTag(serializer, "http://www.imagegateway.net/opa", "item_list", "is_cover");

            // アルバムカバーを無効にする場合、カバーコンテンツIDの送信なし
            } else if (isFixedModel){
                // isFixedModel matters only when neither branch above applied; it turns the cover
                // off and lists is_cover as the only item.
                serializer.startTag("http://www.imagegateway.net/opa", "album_data");

                // ない時には、カバー情報を無効に設定する
                serializer.startTag("http://www.imagegateway.net/opa", "album_cover");
                serializeTag(serializer, "http://www.imagegateway.net/opa", "album_is_cover","false");
                serializer.endTag("http://www.imagegateway.net/opa", "album_cover");
                serializer.endTag("http://www.imagegateway.net/opa", "album_data");

                serializeTag(serializer, "http://www.imagegateway.net/opa", "item_list", "is_cover");
            } else {
                // Fallback shape: no album_data at all and one item_list element with empty text.
                serializeTag(serializer, "http://www.imagegateway.net/opa", "item_list", "");
            }

            serializer.endTag("http://www.imagegateway.net/opa", "update_album_data");
            serializer.endDocument();
            result = oWriter.toString();

        }catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * CAPI XMLタグ名を返す
     * @param cigType CIGタイプ
     * @return タグ名
     */
    private String getCigTagName(int cigType) {
        // Maps each LanguageSelector CIG constant to a profile element name; CIG_GRA and any
        // unrecognised value both give gcig_profile, so getXML0122 always receives a name.
        switch (cigType) {
        case LanguageSelector.CIG_JAPAN:
            return "jcig_profile";
        case LanguageSelector.CIG_EUROPE:
            return "ecig_profile";
        case LanguageSelector.CIG_USA:
            return "ucig_profile";
        case LanguageSelector.CIG_GRA:
            return "gcig_profile";
        default:
            return "gcig_profile";
        }
    }

    /**
     * リサイズフラグによりリサイズ用の文字列を返す
     * @param isBigPreference 画像リサイズフラグ
     * @param isLimit 画像制限フラグ
     * @param isCheckSerial シリアルチェックフラグ
     * @return リサイズ属性値（指定なしの場合は空文字）
     */
    private String getResizeAttr(boolean isBigPreference, boolean isLimit, boolean isCheckSerial) {
        // Decision table, called with picHighQuality, picIsLimit and m_isOver in that order:
        // isBigPreference false gives an empty string; true with isLimit false gives 8M; true with
        // isLimit true gives 8M when isCheckSerial is true and resized otherwise, e.g. (true,
        // true, false) returns resized.
        if (isBigPreference) {
            if (isLimit) {
                if (isCheckSerial) {
                    return RESIZE_8M;
                } else {
                    return RESIZE_RESIZED;
                }
            } else {
                return RESIZE_8M;
            }
        }

        // The empty string means no resize attribute; get0285Info tests for it with equals and
        // then omits the attribute.
        return "";
    }
}
