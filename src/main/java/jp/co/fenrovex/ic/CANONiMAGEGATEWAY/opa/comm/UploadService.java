/*
 * Runs a foreground Android service that uploads a queue of photo and movie items to a server as
 * multipart HTTP POST requests on a worker thread, then optionally sends album information for
 * each item. onStartCommand either starts that work or, for the stop action, sets a volatile
 * cancel flag that the worker checks before each item and after an exception. Each request is
 * built by createSettingHttpUrlConnection, createSettingMultipartEntityBuilder and getMessageFile,
 * and its body is written by httpUrlConnectionSetEntity; every response is read as text and parsed
 * for a result code. Progress, per-item success, cancellation and errors go out as broadcasts
 * whose extras carry the shared fields successItemsList, processStatus, albumId, albumTitle and
 * albumComment. A movie is sent as a start request, an info request, one request per chunk and an
 * end request, in that order.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIApiListManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlGenerator;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlParserException;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * サーバーへファイルを転送するサービス
 * 
 */
public class UploadService extends Service {

    /**
     * そのクラスのTAG
     */
    private static final String TAG = UploadService.class.getSimpleName();

    /**
     * フォアグラウンド通知のID
     */
    private static final int ID = 10001;

    /**
     * 状態通知時に渡すフラグのKEY
     */
    public static final String INTENT_KEY_FLAG = "flag";

    /**
     * 処理の段階を渡すKEY
     */
    public static final String INTENT_KEY_PROCESS_STATUS = "ProcessStatus";

    /**
     * アップロード対象のキューを受け取るKEY
     */
    public static final String INTENT_KEY_QUEUE = "queue";

    /**
     * アップロード成功したアイテムのリストを渡すKEY
     */
    public static final String INTENT_KEY_SUCCESS_ITEMLIST = "SuccessItemList";

    /**
     * 前回までにアップロード成功したアイテムのリストを受け取るKEY
     */
    public static final String INTENT_KEY_PRE_SUCCESS_ITEMSLIST = "PreSuccessItemslist";

    /**
     * アルバムIDのKEY
     */
    public static final String INTENT_KEY_ALBUMID = "AlbumId";

    /**
     * アルバムタイトルのKEY
     */
    public static final String INTENT_KEY_ALBUM_TITLE = "AlbumTitle";

    /**
     * アルバムコメントのKEY
     */
    public static final String INTENT_KEY_ALBUM_COMMENT = "AlbumCommnet";

    /**
     * 動画アップロードがタイムアウトしたかどうかを受け取るKEY
     */
    public static final String INTENT_KEY_MOVIE_UPLOAD_TIMEOUT = "MovieUploadTimeout";

    /**
     * 前回までの転送済みサイズを受け取るKEY
     */
    public static final String INTENT_KEY_PRE_TRANSFERRED_SIZE = "PreTransferredSize";

    /**
     * 転送するファイルの合計サイズを受け取るKEY
     */
    public static final String INTENT_KEY_TOTAL_FILESIZE = "TotalFilesize";
    
    /**
     * 進捗表示を更新するかどうかを渡すKEY
     */
    public static final String INTENT_KEY_DO_UPDATE = "DoUpdate";    

    /**
     * 進捗更新時に渡すKEY
     */
    public static final String INTENT_KEY_PROCESSED = "processed";

    /**
     * 進捗更新時に渡すKEY
     */
    public static final String INTENT_KEY_TOTAL = "total";

    /**
     * http通信結果コード
     */
    public static final String INTENT_KEY_HTTP = "httpStatusCode";

    /**
     * CAPIの結果コード
     */
    public static final String INTENT_KEY_CAPI = "capiCode";

    /**
     * 処理の段階：開始
     */
    public static final int PROCESS_STATUS_START = 0;

    /**
     * 処理の段階：データのアップロード
     */
    public static final int PROCESS_STATUS_UPLOAD = 1;

    /**
     * 処理の段階：アルバム情報の送信
     */
    public static final int PROCESS_STATUS_ALBUM = 2;

    /**
     * 進捗更新時に渡すフラグ
     */
    public static final int UPDATE_PROGRESS = 0;

    /**
     * アップロード進捗のスケール
     */
    public static final int UPLOAD_PROGRESS_SCALE = 10000;

    /**
     * パラメータエラー
     */
    public static final int PARAMETER_ERROR = -100;

    /**
     * タイムアウトエラー
     */
    public static final int TIMEOUT_ERROR = -200;

    /**
     * 例外発生時のエラー
     */
    public static final int EXCEPTION_ERROR = -202;

    /**
     * ファイルが存在しないとき
     */
    public static final int NOTEXIST_ERROR = -201;

    /**
     * InputStream To XMLの失敗
     */
    public static final int XMLPARSE_ERROR = -300;

    /**
     * HTTP通信エラー
     */
    public static final int HTTP_ERROR = -400;

    /**
     * CAPIエラー
     */
    public static final int CAPI_ERROR = -500;

    /**
     * 全ての転送が完了したことを知らせるフラグ
     */
    public static final int SUCCESS_TOTAL = -1;

    /**
     * キャンセルされたことを知らせるフラグ
     */
    public static final int CANCELED = -2;

    /**
     * アイテムがアップロードしたことを知らせるフラグ
     */
    public static final int UPLOADED = -3;

    /**
     * アップロード状態を通知するブロードキャストのアクション
     */
    public static final String ACTION_SEND_STATUS = "Send_UploadStatus";

    /**
     * アップロードを停止させるアクション
     */
    public static final String ACTION_STOP = "StopUpload";

    /**
     * Multipart field name of the request message XML part; every request in run adds this part
     * first and also uses the name as the part's file name.
     */
    private final String keyMessage = "message";

    /**
     * Field name of the data information XML part, sent with a photo and with the movie info
     * request.
     */
    private final String keyInfo = "xml_1";

    /**
     * Field name of the photo's binary part.
     */
    private final String keyImage = "image_1";

    /**
     * Field name of the binary part holding one movie chunk.
     */
    private final String keyVideo = "video_1";

    private final String mimeType = "application/octet-stream";

    /**
     * Field name of the album update XML part in album requests.
     */
    private final String keyAlbum = "xml";

    /**
     * Name joined onto the files directory path to give the temporary file for the message XML;
     * each request rewrites the same file before attaching it.
     */
    private final String FileNameMessage = "message.xml";

    /**
     * Name of the temporary file for the data information XML, rewritten for each photo and for
     * each movie info request.
     */
    private final String FileNameData = "dataxml.xml";

    /**
     * Name of the temporary file that holds the current movie chunk; each chunk overwrites it, and
     * it is deleted after the last chunk is sent.
     */
    private final String MovieData = "data.mp4";

    /**
     * Temporary file for the album message XML, kept apart from the upload message file.
     */
    private final String FileNameMessageAlbum = "album_message.xml";

    /**
     * Temporary file for the album update XML.
     */
    private final String FileNameDataAlbum = "album_dataxml.xml";

    /**
     * サーバーへのHTTP接続
     */
    private HttpURLConnection httpURLConnection = null;

    /**
     * ONにするとキャンセルされる
     */
    private volatile boolean isCancelled = false;

    /**
     * アップロード成功したアイテムのリスト
     */
    private List<Long> successItemsList;

    /**
     * 処理の状態(PROCESS_STATUS_*参照)
     */
    private int processStatus;

    /**
     * アルバムID
     */
    private String albumId = "";

    /**
     * アルバムタイトル
     */
    private String albumTitle = "";

    /**
     * アルバムコメント
     */
    private String albumComment = "";

    /**
     * 転送した量をカウントしサイズを入れる変数
     */
    private long transferredSize = 0;

    /**
     * 転送するファイルの合計のサイズ
     */
    private long totalSize = 0;

    /**
     * 転送途中の場合ファイルの転送ずみサイズ
     */
    private long preTransferredSize = 0;

    /**
     * 動画を転送する際の転送サイズ
     */
    private long movieSplitSize;

    /**
     * 動画の分割数
     */
    private int movieSplitNum;

    /**
     * 動画の1回目のアップロードから現在分割何枚目を処理中か
     */
    private int curMovieSplitNum;

    /**
     * 進捗表示を更新するかどうか
     */
    private boolean doUpdate = true;

    /**
     * オーバーライド
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        //ACTION_STOP判定
        String action = intent.getAction();
        // Any intent whose action is not exactly the stop action starts a run. The cancel flag is
        // cleared first so that a stop from an earlier run does not cancel this one.
        if(Util.isNullOrEmpty(action) || !action.equals(ACTION_STOP)){
           isCancelled = false;
           // Goes to the foreground before the upload starts, so the service keeps running for the
           // length of the transfer.
           this.startForeground(ID, buildNotification());
           // Returns right away; the upload itself runs on a new thread.
           run(intent);
        }
        else {
        	// Stop branch: the service asks to stop and sets the flag. The worker thread keeps
        	// going until it next checks the flag, either at the start of an item or in the
        	// general exception handler.
        	stopSelf();
            cancel();
            DebugLog.d(TAG, "stop called");
        }

       // START_NOT_STICKY: if the process is killed, the system does not restart the service with
       // a null intent, so onStartCommand only sees intents that were actually sent.
       return START_NOT_STICKY;
    }

    /**
     * onBindのOverride
     * @return
     * @param intent
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start intents and the
        // status broadcasts.
        return null;
    }

    /**
     * バックグランド処理で表示するNotificationの生成メソッド
     * @return
     */
    private Notification buildNotification(){
        // Notification used by startForeground, tied to a fixed channel id string. Its title and
        // text come from string resources.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "uploadChannelId");
        builder.setSmallIcon(R.drawable.ic_stat_notify_msg);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
       
       builder.setContentTitle(getString(R.string.MNA02_026));
       builder.setContentText(getString(R.string.MNA02_010));

        return builder.build();
    }

    /**
     * サーバーにファイルを転送する実処理
     */
    private void run(final Intent intent){

        // A new thread is started for each start command. All run state lives in service fields,
        // which every thread started here reads and writes.
        new Thread(new Runnable() {
            public void run() {
                //ACTION_STOP判定
                String action = intent.getAction();
                // A stop intent ends the thread at once without sending any broadcast.
                if(!Util.isNullOrEmpty(action) && action.equals(ACTION_STOP)){
                    return;
                }

                Queue<UploadInfo> queue = new LinkedList<UploadInfo>();
                queue.clear();

                Bundle extras = intent.getExtras();

                // Only UploadInfo elements of a List extra are queued; other elements are skipped.
                // A missing extra leaves the queue empty, so the loop ends at once and
                // SUCCESS_TOTAL is broadcast.
                Serializable obj = extras.getSerializable(INTENT_KEY_QUEUE);
                if (null != obj && obj instanceof List<?>) {
                    for (Object o : (List<?>) obj) {
                        if (o instanceof UploadInfo) {
                            queue.add((UploadInfo) o);
                        }
                    }
                }

                // A missing flag reads as false, which selects the big chunk size.
                boolean timeout = extras.getBoolean(INTENT_KEY_MOVIE_UPLOAD_TIMEOUT);
                // Bytes already sent in an earlier attempt. Until this run's transferredSize
                // passes this value, progress broadcasts carry doUpdate false.
                preTransferredSize = extras.getLong(INTENT_KEY_PRE_TRANSFERRED_SIZE, 0);
                List<Long> preSuccessItemsList = new ArrayList<Long>();
                // Item ids already uploaded in an earlier attempt; only Long elements are kept.
                obj = extras.getSerializable(INTENT_KEY_PRE_SUCCESS_ITEMSLIST);
                if (null != obj && obj instanceof List<?>) {
                    for (Object o : (List<?>) obj) {
                        if (o instanceof Long) {
                            preSuccessItemsList.add((Long) o);
                        }
                    }
                }
                // Total byte count supplied by the caller. Each request later adds its multipart
                // overhead to it, so that it matches the bytes actually written.
                totalSize = extras.getLong(INTENT_KEY_TOTAL_FILESIZE);
                
                SharedPreferences prefs = getSharedPreferences("0", MODE_PRIVATE);
                // The stored server version string is parsed as a double, and a missing value
                // gives 0.0. This runs outside the item try block, so a value that does not parse
                // throws NumberFormatException and ends the thread without a broadcast.
                double serverVersion = Double.parseDouble(prefs.getString("600", "0"));

                //動画のアップロード分割サイズ
                int bigSplitSize = getResources().getInteger(R.integer.movie_split_size_big); 
                int smallSplitSize = getResources().getInteger(R.integer.movie_split_size_small);
                // A previous movie timeout selects the smaller chunk size, so the next attempt
                // sends smaller requests.
                if (timeout){
                    movieSplitSize = smallSplitSize;
                    DebugLog.d(TAG, "movie split size is small.");
                }
                else{
                    movieSplitSize = bigSplitSize;
                    DebugLog.d(TAG, "movie split size is big.");
                }
                DebugLog.d(TAG, "movieSplitSize=" + movieSplitSize);
                // Per-run state is reset here so that broadcasts from this run never carry album
                // data, sizes or success ids left over from a previous run.
                albumId = "";
                albumTitle = "";
                albumComment = "";
                transferredSize = 0;
                successItemsList = new ArrayList<Long>();
                // Broadcasts from the START stage mean nothing was sent for the current item yet.
                processStatus = PROCESS_STATUS_START;
                // The channels are declared outside the loop so that the finally block can close
                // them on every exit path.
                FileChannel source = null;
                FileChannel destination = null;
                while (true) {
                    // The loop ends when poll returns null on an empty queue, and then the final
                    // status is sent.
                    UploadInfo info = queue.poll();
                    if (info == null) {
                        break;
                    }
                    else{
                        // An item that succeeded in an earlier attempt is added to
                        // successItemsList without any request and without an UPLOADED broadcast,
                        // so the list reported back still includes it.
                        if (preSuccessItemsList.contains(info.getItemId())){
                            successItemsList.add(info.getItemId());
                            continue;
                        }
                    }
                    // Logs the local path of the item about to be sent.
                    DebugLog.d(TAG, info.getFilePath());

                    //キャンセル判定
                    if (isCancelled()) {
                        // Cancellation is seen here only at the start of an item, so a stop during
                        // a request takes effect through the exception path or at the next item.
                        // CANCELED is broadcast without stopSelf, because the stop branch already
                        // called it.
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        pushStatus(CANCELED);
                        return;
                    }
                    
                    // albumId comes from the first item that has one and is then kept. After an
                    // album request it is replaced by the id the server returns, so later items
                    // use that id. Title and comment are taken from each item in turn.
                    albumId = Util.isNullOrEmpty(albumId) ? info.getAlbumid() : albumId;
                    albumTitle = info.getAlbumTitle();
                    albumComment = info.getAlbumComment();

                    // Any failure inside this block ends the whole run; the remaining items stay
                    // unsent.
                    try {
                        //1.アップロード画像・映像データ送信
                        URL url = null;
                        // A new random boundary is made for each request and passed both to the
                        // Content-Type header and to the multipart builder, which must use the
                        // same value.
                        String httpUrlConnectionBoudary = UUID.randomUUID().toString();
                        url = new URL(info.getServer());
                        // The connection is kept in a field so that the cancel path and the
                        // finally block can disconnect it.
                        httpURLConnection = createSettingHttpUrlConnection(url, httpUrlConnectionBoudary);
                        // processStatus tells the broadcast receiver which stage an item reached
                        // when an error is reported.
                        processStatus = PROCESS_STATUS_UPLOAD;
                        String temporaryContentsId;
                        if (info.getIsPhoto()){
                            DebugLog.d(TAG, "transferredSize="+transferredSize);
                            // Worked example: with preTransferredSize 5,000,000 and
                            // transferredSize 3,000,000 before this item, doUpdate is false.
                            // Progress is still broadcast, but flagged so the display is not
                            // advanced past what an earlier attempt already showed.
                            if (preTransferredSize > 0 && preTransferredSize >= transferredSize){
                                doUpdate = false;
                            }
                            else {
                                doUpdate = true;
                            }
                            HttpEntity reqEntity = null;
                            // The message XML names the upload; the info XML describes the file
                            // and its resize and privacy options. Both are written to temporary
                            // files and attached as parts.
                            String xmlMessage = CAPIXmlGenerator.getInstance().get0285Message(info.getUploadId());
                            DebugLog.d(TAG, "image xmlMessage=" + xmlMessage);
                            String xmlInfo = CAPIXmlGenerator.getInstance().get0285Info(info.getFilePath(), info.getResizeSetting(), info.hasResizeCW(), info.getResizeCW(), info.getIsPhoto(), info.getDeletePrivacy());
                            DebugLog.d(TAG, "image xmlInfo=" + xmlInfo);
                            File imageFile = new File(info.getFilePath());
                            MultipartEntityBuilder builder = createSettingMultipartEntityBuilder(httpUrlConnectionBoudary);
                            // Parts are added in this order: message, data info, then the image.
                            builder.addBinaryBody(keyMessage, getMessageFile(FileNameMessage, xmlMessage), ContentType.TEXT_XML, keyMessage);
                            builder.addBinaryBody(keyInfo, getMessageFile(FileNameData, xmlInfo), ContentType.TEXT_XML, keyInfo);
                            builder.addBinaryBody(keyImage, imageFile, ContentType.APPLICATION_OCTET_STREAM, keyImage);
                            reqEntity = builder.build();
                            // Adds only the multipart overhead. For example, an entity of
                            // 1,002,400 bytes around a 1,000,000-byte image adds 2,400 to
                            // totalSize, since the image bytes are assumed to be in the caller's
                            // total already.
                            totalSize += (reqEntity.getContentLength() - imageFile.length());
                            // The body is written through getOutputStream, which opens the
                            // connection, so the connect() that follows has no further effect.
                            httpUrlConnectionSetEntity(httpURLConnection, reqEntity);
                            //写真ファイル送信
                            httpURLConnection.connect();

                            //実際にサーバーと通信してレスポンスが返ってくる判定
                            int responseCode = httpURLConnection.getResponseCode();
                            //HTTPステータスが200以外ならエラー
                            if(responseCode != HttpURLConnection.HTTP_OK){
                                // Any status other than 200 reports the code with HTTP_ERROR,
                                // stops the service and ends the thread; the finally block still
                                // disconnects.
                                pushHttpError(responseCode);
                                stopSelf();
                                return;
                            }

                            //HttpUrlConnectionから結果を受け取る（InputStream → String）
                            CAPIXmlManager manager = CAPIXmlManager.getInstance();
                            // Namespace and element-name pairs to extract from the response.
                            // Results are read back by list index, so the order here must match
                            // the get(0) and get(1) calls below.
                            List<Pair<String, String>> pairList = new LinkedList<Pair<String, String>>();
                            pairList.add(new Pair("http://www.imagegateway.net/cap", "code"));
                            pairList.add(new Pair("http://www.imagegateway.net/cap", "temporary_contents_id"));
                            String xmlResponse = "";
                            try {
                                // The response is read as UTF-8 line by line and joined without
                                // line breaks into one string before it is parsed.
                                BufferedReader r = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                                String sLine = "";
                                while ((sLine = r.readLine()) != null) {
                                    xmlResponse += sLine;
                                }
                                r.close();

                                // A parse failure gives XMLPARSE_ERROR; an IOException while
                                // reading goes to the outer handlers instead.
                                manager.parse(xmlResponse, pairList);
                            }
                            catch (CAPIXmlParserException e) {
                                pushStatus(XMLPARSE_ERROR);
                                stopSelf();
                                return;
                            }

                            //CAPIのステータスとテンポラリコンテンツIDを取得する
                            String capiCode = manager.getFirstMatchedString(pairList.get(0));
                            // The temporary contents id is kept for the album thumbnail request
                            // further down.
                            temporaryContentsId = manager.getFirstMatchedString(pairList.get(1));

                            //StatusがOKじゃないならば終了
                            if(!"CAPI_SUCCESS".equals(capiCode)){
                                // Any code other than CAPI_SUCCESS, including null when the
                                // element is absent, is reported with CAPI_ERROR; equals on the
                                // literal keeps a null code from throwing.
                                pushCapiError(capiCode);
                                stopSelf();
                                return;
                            }
                            //ここまで来ればアップロードは成功しているはず
                            transferredSize = transferredSize + reqEntity.getContentLength();
                            // transferredSize has now grown by the whole entity length, overhead
                            // included, matching what was added to totalSize.
                            DebugLog.d(TAG, "transferredSize="+transferredSize);
                            DebugLog.d(TAG, "totalSize="+totalSize);
                        }
                        else{
                            //動画アップロードの開始要求
                            String startBoundary = UUID.randomUUID().toString();
                            // Movie path: each of its requests uses a new connection and a new
                            // boundary to the same item server.
                            url = new URL(info.getServer());
                            httpURLConnection = createSettingHttpUrlConnection(url, startBoundary);
                            // The start request carries only the message part, with the upload id.
                            String startXml = CAPIXmlGenerator.getInstance().get0285MessageStart(info.getUploadId());
                            DebugLog.i(TAG, "Start request xml=" + startXml);
                            MultipartEntityBuilder startBuilder = createSettingMultipartEntityBuilder(startBoundary);
                            startBuilder.addBinaryBody(keyMessage, getMessageFile(FileNameMessage, startXml), ContentType.TEXT_XML, keyMessage);
                            HttpEntity startEntity = startBuilder.build();
                            httpUrlConnectionSetEntity(httpURLConnection, startEntity);
                            httpURLConnection.connect();

                            int startResponseCode = httpURLConnection.getResponseCode();
                            // Same failure handling as for the photo: report, stop the service and
                            // end the thread.
                            if(startResponseCode != HttpURLConnection.HTTP_OK){
                                pushHttpError(startResponseCode);
                                stopSelf();
                                return;
                            }

                            // The code is read under one namespace and the upload index under
                            // another.
                            CAPIXmlManager startManager = CAPIXmlManager.getInstance();
                            List<Pair<String, String>> startPairList = new LinkedList<Pair<String, String>>();
                            startPairList.add(new Pair("http://www.imagegateway.net/cap", "code"));
                            startPairList.add(new Pair("http://www.imagegateway.net/opa", "upload_index"));
                            String startResponse = "";
                            try {
                                BufferedReader r = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                                String sLine = "";
                                while ((sLine = r.readLine()) != null) {
                                    startResponse += sLine;
                                }
                                r.close();

                                // Parses the start response for the result code and the upload
                                // index.
                                startManager.parse(startResponse, startPairList);
                            }
                            catch (CAPIXmlParserException e) {
                                pushStatus(XMLPARSE_ERROR);
                                stopSelf();
                                return;
                            }
                            String startCapiCode = startManager.getFirstMatchedString(startPairList.get(0));
                            // The upload index is used only after the start code is confirmed as
                            // CAPI_SUCCESS.
                            if(!"CAPI_SUCCESS".equals(startCapiCode)){
                                pushCapiError(startCapiCode);
                                stopSelf();
                                return;
                            }
                            //以降の要求で使うアップロードインデックス
                            String uploadIndex = startManager.getFirstMatchedString(startPairList.get(1));
                            DebugLog.i(TAG, "uploadId=" + info.getUploadId());
                            DebugLog.i(TAG, "uploadIndex=" + uploadIndex);

                            //動画のデータ情報XMLを送信
                            String xmlBoundary = UUID.randomUUID().toString();
                            // The info request sends the message and data info XML with the upload
                            // index and no media bytes.
                            url = new URL(info.getServer());
                            httpURLConnection = createSettingHttpUrlConnection(url, xmlBoundary);
                            String xmlRequest = CAPIXmlGenerator.getInstance().get0285MessageXml(info.getUploadId(), uploadIndex);
                            DebugLog.i(TAG, "Xml request xml=" + xmlRequest);
                            String xmlInfo = CAPIXmlGenerator.getInstance().get0285Info(info.getFilePath(), info.getResizeSetting(), info.hasResizeCW(), info.getResizeCW(), info.getIsPhoto(), info.getDeletePrivacy());
                            DebugLog.i(TAG, "Xml upload_data_information xml=" + xmlInfo);
                            MultipartEntityBuilder xmlBuilder = createSettingMultipartEntityBuilder(xmlBoundary);
                            xmlBuilder.addBinaryBody(keyMessage, getMessageFile(FileNameMessage, xmlRequest), ContentType.TEXT_XML, keyMessage);
                            xmlBuilder.addBinaryBody(keyInfo, getMessageFile(FileNameData, xmlInfo), ContentType.TEXT_XML, keyInfo);
                            HttpEntity xmlEntity = xmlBuilder.build();
                            httpUrlConnectionSetEntity(httpURLConnection, xmlEntity);
                            // The info request is sent once per movie, before any chunk.
                            httpURLConnection.connect();

                            int xmlResponseCode = httpURLConnection.getResponseCode();
                            if(xmlResponseCode != HttpURLConnection.HTTP_OK){
                                pushHttpError(xmlResponseCode);
                                stopSelf();
                                return;
                            }

                            CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
                            List<Pair<String, String>> xmlPairList = new LinkedList<Pair<String, String>>();
                            xmlPairList.add(new Pair("http://www.imagegateway.net/cap", "code"));
                            String xmlRequestResponse = "";
                            try {
                                BufferedReader r = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                                String sLine = "";
                                while ((sLine = r.readLine()) != null) {
                                    xmlRequestResponse += sLine;
                                }
                                r.close();

                                xmlManager.parse(xmlRequestResponse, xmlPairList);
                            }
                            catch (CAPIXmlParserException e) {
                                pushStatus(XMLPARSE_ERROR);
                                stopSelf();
                                return;
                            }
                            String xmlCapiCode = xmlManager.getFirstMatchedString(xmlPairList.get(0));
                            // A failed info request ends the run before any movie bytes are sent.
                            if(!"CAPI_SUCCESS".equals(xmlCapiCode)){
                                pushCapiError(xmlCapiCode);
                                stopSelf();
                                return;
                            }

                            long size = 0;
                            // The whole movie file is opened as a channel; its size in bytes
                            // decides the chunk count.
                            source = new FileInputStream(info.getFilePath()).getChannel();
                            size = source.size();
                            // Each movie starts from the run's chunk size, which a single-chunk
                            // movie before it set to its own size.
                            movieSplitSize = timeout ? smallSplitSize : bigSplitSize;
                            // Chunk count is a ceiling division. For example, 25,000,000 bytes
                            // with a 10,000,000-byte chunk size gives a remainder of 5,000,000 and
                            // so 3 chunks; 20,000,000 bytes gives exactly 2.
                            movieSplitNum = 1;
                            if (size>movieSplitSize){
                                if (size%movieSplitSize>0){
                                    movieSplitNum = (int)((size/movieSplitSize)+1);
                                }
                                else{
                                    movieSplitNum = (int)(size/movieSplitSize);
                                }
                            }
                            // A file no bigger than one chunk, including an empty file, is sent as
                            // one chunk whose size is the whole file.
                            if (movieSplitNum==1)
                                movieSplitSize = size;
                            DebugLog.d(TAG, "movie split count=" + movieSplitNum);
                            long offset = 0;
                            long dataSize = 0;
                            // Chunks are numbered from 1. Every chunk but the last is
                            // movieSplitSize bytes long; the last takes what remains after offset,
                            // for example 5,000,000 bytes in the 25,000,000-byte case.
                            for (int i=1; i<=movieSplitNum; i++){
                                if (i<movieSplitNum)
                                    dataSize = movieSplitSize;
                                else
                                    dataSize = size-offset;
                                //分割したデータを一時ファイルに書き出す
                                destination = new FileOutputStream(getApplicationContext().getFilesDir() + MovieData).getChannel();
                                // The FileOutputStream opened above truncates the temporary file,
                                // so it holds only this chunk's bytes, copied from offset; offset
                                // then moves on by dataSize.
                                source.transferTo(offset, dataSize, destination);
                                offset=offset+dataSize;
                                // The temporary file is closed before it is attached and read back
                                // as the video part.
                                if (destination != null) {
                                    destination.close();
                                }
                                // Records which chunk is in progress, counting from the first
                                // chunk of this movie.
                                curMovieSplitNum = i;
                                DebugLog.d(TAG, "curMovieBlockNum=" + curMovieSplitNum);
                                DebugLog.d(TAG, "transferredSize="+transferredSize);
                                // Same doUpdate rule as for photos, checked again before each
                                // chunk against the running transferredSize.
                                if (preTransferredSize > 0 && preTransferredSize >= transferredSize){
                                    doUpdate = false;
                                }
                                else {
                                    doUpdate = true;
                                }
                                String httpUploadIdBoudary = UUID.randomUUID().toString();
                                url = new URL(info.getServer());
                                httpURLConnection = createSettingHttpUrlConnection(url, httpUploadIdBoudary);
                                // Each chunk request names the upload id, the upload index, the
                                // chunk number i and the chunk count.
                                String uploadXml = CAPIXmlGenerator.getInstance().get0285MessageVideo(info.getUploadId(), uploadIndex, i, movieSplitNum);
                                DebugLog.i(TAG, "Video request xml=" + uploadXml);
                                MultipartEntityBuilder builder = createSettingMultipartEntityBuilder(httpUploadIdBoudary);
                                builder.addBinaryBody(keyMessage, getMessageFile(FileNameMessage, uploadXml), ContentType.TEXT_XML, keyMessage);
                                // The video part is the temporary file that now holds only this
                                // chunk.
                                builder.addBinaryBody(keyVideo, new File(getApplicationContext().getFilesDir() + MovieData), ContentType.APPLICATION_OCTET_STREAM, keyVideo);
                                HttpEntity reqEntity = builder.build();
                                // Per-chunk overhead is the entity length minus the chunk bytes,
                                // added in the same way as for a photo.
                                totalSize += (reqEntity.getContentLength() - dataSize);
                                httpUrlConnectionSetEntity(httpURLConnection, reqEntity);
                                httpURLConnection.connect();

                                //実際にサーバーと通信してレスポンスが返ってくる判定
                                int responseCode = httpURLConnection.getResponseCode();
                                //HTTPステータスが200以外ならエラー
                                if(responseCode != HttpURLConnection.HTTP_OK){
                                    // A failed chunk ends the run; chunks already accepted are not
                                    // sent again within this run.
                                    pushHttpError(responseCode);
                                    stopSelf();
                                    return;
                                }

                                //HttpUrlConnectionから結果を受け取る（InputStream → String）
                                CAPIXmlManager manager = CAPIXmlManager.getInstance();
                                List<Pair<String, String>> pairList = new LinkedList<Pair<String, String>>();
                                pairList.add(new Pair("http://www.imagegateway.net/cap", "code"));
                                String xmlResponse = "";
                                try {
                                    BufferedReader r = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                                    String sLine = "";
                                    while ((sLine = r.readLine()) != null) {
                                        xmlResponse += sLine;
                                    }
                                    r.close();

                                    manager.parse(xmlResponse, pairList);
                                }
                                catch (CAPIXmlParserException e) {
                                    pushStatus(XMLPARSE_ERROR);
                                    stopSelf();
                                    return;
                                }
                                String capiCode = manager.getFirstMatchedString(pairList.get(0));

                                if(!"CAPI_SUCCESS".equals(capiCode)){
                                    pushCapiError(capiCode);
                                    stopSelf();
                                    return;
                                }
                                // Counts the whole entity just sent, so the next chunk's progress
                                // starts from this point.
                                transferredSize = transferredSize + reqEntity.getContentLength();
                                DebugLog.d(TAG, "curMovieBlockNum" + curMovieSplitNum + " upload completed.");
                                DebugLog.d(TAG, "transferredSize="+transferredSize);
                                DebugLog.d(TAG, "totalSize="+totalSize);
                            }
                            // The source is closed once all chunks are sent. The finally block may
                            // close it again, and closing an already closed channel has no effect.
                            if (source != null) {
                                source.close();
                            }

                            //分割データの送信が終わったので一時ファイルを削除する
                            File f = new File(getApplicationContext().getFilesDir() + MovieData);
                            // The chunk file is deleted only on this success path; on an early
                            // return it stays until the next chunk overwrites it.
                            if(f.exists()){
                                f.delete();
                            }                             
                            // last upload command.
                            String httpUploadIdBoudary = UUID.randomUUID().toString();
                            // The end request closes the chunked upload; its response carries the
                            // code and the temporary contents id, as the photo response does.
                            url = new URL(info.getServer());
                            httpURLConnection = createSettingHttpUrlConnection(url, httpUploadIdBoudary);
                            String uploadXml = CAPIXmlGenerator.getInstance().get0285MessageEnd(info.getUploadId(), uploadIndex);
                            DebugLog.i(TAG, "End request xml=" + uploadXml);
                            MultipartEntityBuilder builder = createSettingMultipartEntityBuilder(httpUploadIdBoudary);
                            builder.addBinaryBody(keyMessage, getMessageFile(FileNameMessage, uploadXml), ContentType.TEXT_XML, keyMessage);
                            HttpEntity reqEntity = builder.build();
                            httpUrlConnectionSetEntity(httpURLConnection, reqEntity);
                            httpURLConnection.connect();

                            //実際にサーバーと通信してレスポンスが返ってくる判定
                            int responseCode = httpURLConnection.getResponseCode();
                            //HTTPステータスが200以外ならエラー
                            if(responseCode != HttpURLConnection.HTTP_OK){
                                pushHttpError(responseCode);
                                stopSelf();
                                return;
                            }

                            //HttpUrlConnectionから結果を受け取る（InputStream → String）
                            CAPIXmlManager manager = CAPIXmlManager.getInstance();
                            List<Pair<String, String>> pairList = new LinkedList<Pair<String, String>>();
                            pairList.add(new Pair("http://www.imagegateway.net/cap", "code"));
                            pairList.add(new Pair("http://www.imagegateway.net/cap", "temporary_contents_id"));
                            String xmlResponse = "";
                            try {
                                BufferedReader r = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                                String sLine = "";
                                while ((sLine = r.readLine()) != null) {
                                    xmlResponse += sLine;
                                }
                                r.close();
                                manager.parse(xmlResponse, pairList);
                            }
                            catch (CAPIXmlParserException e) {
                                pushStatus(XMLPARSE_ERROR);
                                stopSelf();
                                return;
                            }

                            //CAPIのステータスとテンポラリコンテンツIDを取得する
                            String capiCode = manager.getFirstMatchedString(pairList.get(0));
                            // Assigned here for movies, as at the photo step, so the thumbnail
                            // request below has a value on both paths.
                            temporaryContentsId = manager.getFirstMatchedString(pairList.get(1));

                            //StatusがOKじゃないならば終了
                            if(!"CAPI_SUCCESS".equals(capiCode)){
                                pushCapiError(capiCode);
                                stopSelf();
                                return;
                            }
                        }
                        //2.アルバム情報を送信(CAP-API0290)
                        if (!Util.isNullOrEmpty(info.getAlbumid()) || !Util.isNullOrEmpty(info.getAlbumTitle())){
                            // Album requests are sent only when the item has an album id or a
                            // title; otherwise the item is done after its upload.
                            processStatus = PROCESS_STATUS_ALBUM;
                            String xmlAlbumMessage = "";
                            httpUrlConnectionBoudary = UUID.randomUUID().toString();
                            // The album endpoint URL comes from the API list by key, not from the
                            // item's server.
                            url = new URL(CAPIApiListManager.getInstance().getServer("CAP-API0290"));
                            httpURLConnection = createSettingHttpUrlConnection(url, httpUrlConnectionBoudary);
                            // Uses the albumId field, which may already hold the id returned for
                            // an earlier item, together with the stored server version.
                            xmlAlbumMessage = CAPIXmlGenerator.getInstance().get0290MessageXml(info.getUploadId(), albumId, serverVersion);
                            DebugLog.i(TAG, "AlbumId=" + info.getAlbumid());
                            DebugLog.i(TAG, "UploadId=" + info.getUploadId());
                            DebugLog.i(TAG, "album Message Xml=" + xmlAlbumMessage);
                            // An empty string is passed where the thumbnail request below passes
                            // the temporary contents id.
                            String xmlAlbumData = CAPIXmlGenerator.getInstance().get0290AlbumUpdateXml(albumId, info.getAlbumTitle(), info.getAlbumComment(), "", info.getNoThumb());
                            DebugLog.i(TAG, "Album Update Xml=" + xmlAlbumData);
                            HttpEntity reqEntityAlbum = null;
                            MultipartEntityBuilder builder = createSettingMultipartEntityBuilder(httpUrlConnectionBoudary);
                            // Album parts use their own temporary file names, apart from the
                            // upload message files.
                            builder.addBinaryBody(keyMessage, getMessageFile(FileNameMessageAlbum, xmlAlbumMessage), ContentType.TEXT_XML, keyMessage);
                            builder.addBinaryBody(keyAlbum, getMessageFile(FileNameDataAlbum, xmlAlbumData), ContentType.TEXT_XML, keyAlbum);
                            reqEntityAlbum = builder.build();
                            httpUrlConnectionSetEntity(httpURLConnection, reqEntityAlbum);
                            //アルバム追加情報ファイル送信
                            httpURLConnection.connect();

                            //実際にサーバーと通信してレスポンスが返ってくる判定
                            int responseCode = httpURLConnection.getResponseCode();
                            //HTTPステータスが200以外ならエラー
                            if(responseCode != HttpURLConnection.HTTP_OK){
                                // Failures in the album stage are reported with processStatus set
                                // to ALBUM, so the receiver can tell that the upload itself
                                // succeeded.
                                pushHttpError(responseCode);
                                stopSelf();
                                return;
                            }

                            //HttpUrlConnectionから結果を受け取る（InputStream → String）
                            CAPIXmlManager manager = CAPIXmlManager.getInstance();
                            List<Pair<String, String>> pairList = new LinkedList<Pair<String, String>>();
                            pairList.add(new Pair("http://www.imagegateway.net/cap", "code"));
                            // The album id in the response replaces the albumId field once the
                            // code is confirmed.
                            pairList.add(new Pair("http://www.imagegateway.net/cap", "album_id"));
                            String xmlResponse = "";
                            try {
                                BufferedReader r = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                                String sLine = "";
                                while ((sLine = r.readLine()) != null) {
                                    xmlResponse += sLine;
                                }
                                r.close();

                                manager.parse(xmlResponse, pairList);
                            }
                            catch (CAPIXmlParserException e) {
                                pushStatus(XMLPARSE_ERROR);
                                stopSelf();
                                return;
                            }

                            //CAPIのステータスを取得する
                            String capiCode = manager.getFirstMatchedString(pairList.get(0));

                            //StatusがOKじゃないならば終了
                            if(!"CAPI_SUCCESS".equals(capiCode)){
                                // On failure the broadcast still carries the albumId chosen before
                                // this request.
                                pushCapiError(capiCode);
                                stopSelf();
                                return;
                            }

                            //アルバムIDを取得する
                            albumId = manager.getFirstMatchedString(pairList.get(1));

                            // アルバムサムネールをアップロードする
                            if(info.getIsAlbumThumb()){
                                // albumId now holds the id from the response above. The thumbnail
                                // request repeats the album update with temporaryContentsId from the
                                // upload step, so the item just uploaded is named as the album
                                // thumbnail.
                                httpUrlConnectionBoudary = UUID.randomUUID().toString();
                                // Second request to the same album endpoint, on a new connection
                                // with a new boundary.
                                url = new URL(CAPIApiListManager.getInstance().getServer("CAP-API0290"));
                                httpURLConnection = createSettingHttpUrlConnection(url, httpUrlConnectionBoudary);
                                builder = createSettingMultipartEntityBuilder(httpUrlConnectionBoudary);
                                // The message is rebuilt with the albumId returned by the first
                                // album request.
                                xmlAlbumMessage = CAPIXmlGenerator.getInstance().get0290MessageXml(info.getUploadId(), albumId, serverVersion);
                                // temporaryContentsId is assigned on both the photo and the movie
                                // path before this point, or the item has already returned with an
                                // error.
                                String xmlAlbumThumb = CAPIXmlGenerator.getInstance().get0290AlbumUpdateXml(albumId, info.getAlbumTitle(), info.getAlbumComment(), temporaryContentsId, info.getNoThumb());
                                DebugLog.i(TAG, "AlbumId=" + info.getAlbumid());
                                DebugLog.i(TAG, "UploadId=" + info.getUploadId());
                                DebugLog.i(TAG, "album Thumb Message Xml=" + xmlAlbumMessage);
                                DebugLog.i(TAG, "Album Thumb Update Xml=" + xmlAlbumThumb);
                                builder.addBinaryBody(keyMessage, getMessageFile(FileNameMessageAlbum, xmlAlbumMessage), ContentType.TEXT_XML, keyMessage);
                                builder.addBinaryBody(keyAlbum, getMessageFile(FileNameDataAlbum, xmlAlbumThumb), ContentType.TEXT_XML, keyAlbum);
                                reqEntityAlbum = builder.build();
                                httpUrlConnectionSetEntity(httpURLConnection, reqEntityAlbum);
                                //アルバム追加情報ファイル送信
                                httpURLConnection.connect();

                                //実際にサーバーと通信してレスポンスが返ってくる判定
                                responseCode = httpURLConnection.getResponseCode();
                                //HTTPステータスが200以外ならエラー
                                if(responseCode != HttpURLConnection.HTTP_OK){
                                    // Same HTTP failure handling as the other requests.
                                    pushHttpError(responseCode);
                                    stopSelf();
                                    return;
                                }

                                //HttpUrlConnectionから結果を受け取る（InputStream → String）
                                manager = CAPIXmlManager.getInstance();
                                // A new pair list is made for this response; only the result code
                                // is checked.
                                pairList = new LinkedList<Pair<String, String>>();
                                pairList.add(new Pair("http://www.imagegateway.net/cap", "code"));
                                xmlResponse = "";
                                try {
                                    BufferedReader r = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                                    String sLine = "";
                                    while ((sLine = r.readLine()) != null) {
                                        xmlResponse += sLine;
                                    }
                                    r.close();

                                    manager.parse(xmlResponse, pairList);
                                }
                                catch (CAPIXmlParserException e) {
                                    pushStatus(XMLPARSE_ERROR);
                                    stopSelf();
                                    return;
                                }

                                //CAPIのステータスを取得する
                                capiCode = manager.getFirstMatchedString(pairList.get(0));

                                //StatusがOKじゃないならば終了
                                if(!"CAPI_SUCCESS".equals(capiCode)){
                                    // A failed thumbnail update ends the run; the item is not
                                    // added to the success list.
                                    pushCapiError(capiCode);
                                    stopSelf();
                                    return;
                                }
                            }
                        }
                        //ここまで来ればアイテムのアップロードは完了している
                        successItemsList.add(info.getItemId());
                        // The id is added before the broadcast, so the UPLOADED message already
                        // lists this item.
                        pushStatus(UPLOADED);
                    }
                    catch (InterruptedIOException e){
                        // Connect and read timeouts raise SocketTimeoutException, a subclass of
                        // InterruptedIOException, and are reported as TIMEOUT_ERROR.
                        DebugLog.d(TAG, "timeout", e);
                        pushStatus(TIMEOUT_ERROR);
                        stopSelf();
                        return;
                    }
                    catch (FileNotFoundException e) {
                        // Raised when a file cannot be opened, such as a missing item file when
                        // the movie source is opened or a temporary file is written.
                        DebugLog.d(TAG, "exception", e);
                        pushStatus(NOTEXIST_ERROR);
                        stopSelf();
                        return;
                    }
                    catch (Exception e){
                        // Any other exception counts as a cancellation if the flag is set by then;
                        // otherwise it is reported as EXCEPTION_ERROR.
                        if(isCancelled()) {
                            if (httpURLConnection != null) {
                                httpURLConnection.disconnect();
                            }
                            pushStatus(CANCELED);
                        }
                        else {
                            DebugLog.d(TAG, "exception", e);
                            pushStatus(EXCEPTION_ERROR);
                        }
                        stopSelf();
                        return;
                    }
                    finally{
                        //最後にcloseする
                        if(httpURLConnection != null){
                            // Runs after each item and on every return from the try block, so the
                            // current connection is always disconnected.
                            httpURLConnection.disconnect();
                        }
                        try {
                            // The channel fields are not reset to null, so channels from an
                            // earlier item may be closed again here; errors from closing are
                            // ignored.
                            if (source != null)
                                source.close();
                            if (destination != null)
                                destination.close();
                        }
                        catch (Exception e) {
                        }
                    }
                }
                // Reached only when every queued item was either sent or skipped.
                queue.clear();
                // A stop that came after the last item's check still yields CANCELED; otherwise
                // SUCCESS_TOTAL is broadcast and the service stops itself.
                if(isCancelled()) {
                    pushStatus(CANCELED);
                }
                else {
                    pushStatus(SUCCESS_TOTAL);
                    stopSelf();
                }
            }
        }).start();
    }

    /**
     * HttpUrlConnectionを生成・設定するメソッド
     * @return
     * @param url 
     * @throws IOException
     */
    private HttpURLConnection createSettingHttpUrlConnection(URL url, String boundary) throws IOException {

        HttpURLConnection connection = null;
        // openConnection only creates the object; nothing is sent until the body is written.
        connection = (HttpURLConnection) url.openConnection();
        //タイムアウト設定
        connection.setConnectTimeout(getResources().getInteger(R.integer.connection_timeout));
        // Connect and read timeouts are integer resources, in milliseconds; hitting either one
        // leads to TIMEOUT_ERROR in run.
        connection.setReadTimeout(getResources().getInteger(R.integer.socket_timeout));

        //multipart/form-dataとして送信し、boundaryに指定した値を設定する
        connection.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));

        //POSTで送受信する
        connection.setDoOutput(true);
        // Output is enabled for the multipart body and input for reading the XML response.
        connection.setDoInput(true);
        connection.setRequestMethod("POST");

        return connection;
    }

    /**
     * HttpUrlConnectionにリクエストボディを書き込むメソッド
     * 書き込んだ量に応じて進捗を通知する
     * @param httpUrlConnection 書き込み先の接続
     * @param reqEntity 書き込むリクエストボディ
     */
    private void httpUrlConnectionSetEntity(HttpURLConnection httpUrlConnection, HttpEntity reqEntity) throws IOException {
        // Getting the output stream sends the request headers, so all request properties must be
        // set before this call.
        OutputStream out = httpUrlConnection.getOutputStream();

        // Each count the stream reports is added to transferredSize, the bytes of earlier
        // requests, and broadcast against the current totalSize.
        CountingOutputStream cos = new CountingOutputStream(out, new CountingOutputStream.ProgressListener() {
            public void transferred(long num) {
                pushProgress(transferredSize + num, totalSize);
            }
        });
        // Writes the whole multipart body, including file parts read from disk, through the
        // counting stream.
        reqEntity.writeTo(cos);

        out.flush();
        // Closing the request stream finishes the body; the same connection is then used to read
        // the response.
        out.close();
    }

    /**
     * MultipartEntityBuilderを生成・設定するメソッド
     * @return
     */
    private MultipartEntityBuilder createSettingMultipartEntityBuilder(String boundary){
        //マルチパートとしてのリクエストボディの組み立てはMultipartEntity(Builder)を使う
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        //自分で設定したboundaryを使う
        multipartEntityBuilder.setBoundary(boundary);

        //組み立てる時に使う文字コードはUTF_8
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);

        // BROWSER_COMPATIBLE mode writes part headers in the simpler style that browsers use.
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        return multipartEntityBuilder;
    }

    /**
     * オーバーライド ServiceのDestroy
     */
    @Override
    public void onDestroy() {
        // Does not set the cancel flag or disconnect anything; a running worker thread is left as
        // it is.
        super.onDestroy();
    }

    /**
     * 転送の完了・キャンセル・失敗を伝えるメソッド
     * @param flag 転送のキャンセルまたはエラーの種類を教えるフラグ(PARAMETER_ERROR,TIMEOUT_ERROR,SUCCESS_TOTAL...)
     */
    private void pushStatus(int flag){
        // The action is the package name followed by ACTION_SEND_STATUS, so a receiver must build
        // the same string.
        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_FLAG, flag);
        // The cast holds because run always assigns an ArrayList before it sends any status.
        intent.putExtra(INTENT_KEY_SUCCESS_ITEMLIST, (ArrayList<Long>)successItemsList);
        intent.putExtra(INTENT_KEY_PROCESS_STATUS, processStatus);
        intent.putExtra(INTENT_KEY_ALBUMID, albumId);
        intent.putExtra(INTENT_KEY_ALBUM_TITLE, albumTitle);
        intent.putExtra(INTENT_KEY_ALBUM_COMMENT, albumComment);
        intent.setAction(this.getPackageName() + ACTION_SEND_STATUS);

        sendBroadcast(intent);
    }

    /**
     * エラーの種類を伝えるメソッド
     * @param httpErrorCode HTTPステータスコード
     */
    private void pushHttpError(int httpErrorCode){
        // Same extras as pushStatus, with HTTP_ERROR as the flag and the actual status code added.
        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_FLAG, HTTP_ERROR);
        intent.putExtra(INTENT_KEY_HTTP, httpErrorCode);
        intent.putExtra(INTENT_KEY_SUCCESS_ITEMLIST, (ArrayList<Long>)successItemsList);
        intent.putExtra(INTENT_KEY_PROCESS_STATUS, processStatus);
        intent.putExtra(INTENT_KEY_ALBUMID, albumId);
        intent.putExtra(INTENT_KEY_ALBUM_TITLE, albumTitle);
        intent.putExtra(INTENT_KEY_ALBUM_COMMENT, albumComment);
        intent.setAction(this.getPackageName() + ACTION_SEND_STATUS);

        sendBroadcast(intent);
    }
    
    /**
     * エラーの種類を伝えるメソッド
     * @param capiErrorCode CAPIからの返り値
     */
    private void pushCapiError(String capiErrorCode){
        // The code may be null when the response had no code element.
        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_FLAG, CAPI_ERROR);
        intent.putExtra(INTENT_KEY_CAPI, capiErrorCode);
        intent.putExtra(INTENT_KEY_SUCCESS_ITEMLIST, (ArrayList<Long>)successItemsList);
        intent.putExtra(INTENT_KEY_PROCESS_STATUS, processStatus);
        intent.putExtra(INTENT_KEY_ALBUMID, albumId);
        intent.putExtra(INTENT_KEY_ALBUM_TITLE, albumTitle);
        intent.putExtra(INTENT_KEY_ALBUM_COMMENT, albumComment);
        intent.setAction(this.getPackageName() + ACTION_SEND_STATUS);

        sendBroadcast(intent);
    }

    /**
     * FragmentへHttpConnectionの読み込み状態を渡すメソッド
     * @param processed 転送完了したサイズ
     * @param total 全体のサイズ
     */
    private void pushProgress(long processed, long total){
        // Progress broadcasts carry only counts and doUpdate, not the success list or album
        // fields.
        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_FLAG, UPDATE_PROGRESS);
        intent.putExtra(INTENT_KEY_PROCESSED, processed);
        intent.putExtra(INTENT_KEY_TOTAL, total);
        intent.putExtra(INTENT_KEY_DO_UPDATE, doUpdate);
        intent.setAction(this.getPackageName() + ACTION_SEND_STATUS);

        sendBroadcast(intent);
    }

    /**
     * request用xmlを書き込んだFileを生成するメソッド
     * @param fileName ファイル名
     * @param xmlString 書き込むxml
     * @return 生成した書き込み済み対象Fileを返す
     */
    private File getMessageFile(String fileName, String xmlString) throws IOException {
        // The path is the files directory path with the file name joined on as a string; the file
        // is overwritten on each call.
        String path = getApplicationContext().getFilesDir() + fileName;
        File messageFile = new File(path);
        // A write failure is passed on to run, which reports it, and the writer is closed.
        try (Writer writer = new BufferedWriter(new FileWriter(messageFile))) {
            // Writes the whole XML string; the writer is closed when the block ends.
            writer.write(xmlString);
        }

        return messageFile;
    }

    /**
     * サーバーへのアップロード处理が途中でキャンセルされたかを判定するメソッド
     * @return
     */
    private boolean isCancelled(){
        // Reads the volatile flag, so a stop handled on the main thread is seen by the worker
        // thread.
        return isCancelled;
    }

    /**
     * サーバーへのアップロードキャンセル操作をするメソッド
     * @return
     */
    public boolean cancel(){
        // Only sets the flag; it neither disconnects the current request nor waits for the worker
        // thread, and it always returns true.
        isCancelled = true;
        return isCancelled;
    }

}
