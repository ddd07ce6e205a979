/*
 * Downloads a tab-separated list of URLs one after another on a worker thread while running as a
 * foreground service, and reports progress and results through broadcasts. onStartCommand either
 * raises the volatile cancel flag for a stop action or clears it, then posts the notification and
 * hands the intent to run. The worker opens each connection with createSettingHttpUrlConnection,
 * names the file from Content-Disposition or the URL, streams it into a cache temp file, and
 * renames it to its save path once the size checks out. The worker writes the fields that
 * pushStatus copies into broadcasts, so those fields describe the latest URL handled.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.StorageChecker;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * ファイルダウンロードサービスクラス
 *
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    public static final String ACTION_STOP = "StopDownload";
    public final static String INTENT_KEY_DOWNLOADURL = "downloadurl";
    public final static String INTENT_KEY_CONTENTLENGTH = "contentlength";
    public final static String INTENT_KEY_FLAG = "flag";
    public final static String INTENT_KEY_PROGRESS = "progress";
    public final static String INTENT_KEY_FILENAME = "filename";
    public final static String INTENT_KEY_HTTP = "httpStatusCode";
    public final static String INTENT_KEY_URL = "download_url";
    public final static String INTENT_KEY_TYPE = "type";
    public final static String INTENT_KEY_TOTALSIZE = "totalsize";
    public final static String INTENT_KEY_REMAINFILECOUNT = "RemainFileCount";
    public final static String INTENT_KEY_HASNOTFOUNDERROR = "HasNotFoundError";
    /**
     * Each send method prefixes this with getPackageName(), so receivers must register for the
     * package-qualified action.
     */
    public static final String ACTION_SEND_STATUS = "Send_DownloadStatus";
    /**
     * Values sent under INTENT_KEY_FLAG: zero marks a progress update, and the negative values
     * mark outcomes.
     */
    public static final int UPDATE_PROGRESS = 0;
    public static final int SUCCESS_TOTAL = -1;
    public static final int CANCELED = -2;
    public static final int DOWNLOADED = -3;
    public static final int TIMEOUT_ERROR = -200;
    public static final int PARAMETER_ERROR = -100;
    public static final int XMLPARSE_ERROR = -300;
    public static final int INVALID_FILESIZE = -10;
    public static final int EXCEPTION_ERROR = -202;
    public static final int HTTP_ERROR = -400;
    /**
     * Sent in the start intent. Multiple and cloud sync save into the image folder and print saves
     * into the print temp folder. Only cloud sync skips 404 responses instead of failing.
     */
    public static final int DOWNLOAD_TYPE_MUTILPLE = 0;
    public static final int DOWNLOAD_TYPE_PRINT = 1;
    public static final int DOWNLOAD_TYPE_CLOUDSYNC = 2;
    /**
     * Results of getContentType; only image and video files are handed to the media scanner.
     */
    private final int CONTENT_TYPE_UNKNOWN = 0;
    private final int CONTENT_TYPE_IMAGE = 1;
    private final int CONTENT_TYPE_VIDEO = 2;
    /**
     * Volatile because onStartCommand and cancel set it on the main thread while the worker thread
     * reads it inside its read loop.
     */
    private volatile boolean isCancelled = false;

    /**
     * Kept in a field so the worker's cancel, catch and finally paths can disconnect whichever
     * connection is current.
     */
    private HttpURLConnection httpURLConnection;
    private int downloadType = DOWNLOAD_TYPE_MUTILPLE;
    private String fileName = "";
    private String curDownloadUrl = "";
    private long curContentLength = 0;
    /**
     * Set after each saved file to the number of URLs still after it in the list.
     */
    private int remainFileCount = 0;
    /**
     * Becomes 1 when a cloud sync URL returns 404, and the worker never sets it back to 0.
     */
    private int hasNotFoundError = 0;

    /**
     * 通知用ID
     */
    private static final int ID = 10002;

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    /**
     * A stop action raises the cancel flag and returns without starting a download. Any other
     * action clears the flag first, so a stop that arrives before a start has no effect on it.
     * START_NOT_STICKY keeps the system from restarting the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ((Util.isNullOrEmpty(action) == false) && action.equals(ACTION_STOP)) {
            this.stopSelf();
            this.cancel();
            DebugLog.d(TAG, "stop called");
            return START_NOT_STICKY;
        } else {
            isCancelled = false;
        }

        // Promotes the service to the foreground before any network work starts.
        startForeground(ID, buildNotification());

        // Returns at once after starting the worker thread, so the main thread is not blocked by
        // network I/O.
        run(intent);

        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "downloadChannelId");
        builder.setSmallIcon(R.drawable.ic_stat_notify_msg);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(getString(R.string.MNA03_002));
        builder.setContentText(getString(R.string.MNA02_010));
        return builder.build();
    }

    /**
     * タブ区切りのURLリストのファイルを別スレッドで順にダウンロードし、状態をブロードキャストする
     *
     * @param intent ダウンロード指示のIntent
     */
    private void run(final Intent intent) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                if ((Util.isNullOrEmpty(action) == false) && action.equals(ACTION_STOP)) {
                    return;
                }

                Bundle bundle = intent.getExtras();
                // The extras carry the tab-separated URL list, the download type and the expected
                // byte total of all files combined.
                String urls = bundle.getString(INTENT_KEY_URL);
                downloadType = bundle.getInt(INTENT_KEY_TYPE);
                long totalSize = bundle.getLong(INTENT_KEY_TOTALSIZE);
                DebugLog.d(TAG, "urls=" + urls + ";totalSize=" + totalSize);
                // Sends a 0-of-total progress update before the first connection.
                pushProgress(0, totalSize);

                // For example, "a\tb" gives two URLs.
                final String[] urlList = urls.split("\\t");

                InputStream input = null;
                OutputStream output = null;
                File file = null;
                String savePath = "";
                String temporaryPath = "";
                // Accumulates across all files, so progress is for the whole batch. With files of
                // 100 and 50 bytes and a totalSize of 150, progress reads 100/150 after the first
                // file.
                long total = 0;

                try {
                    for (int count = 0; count < urlList.length; count++) {
                        curDownloadUrl = urlList[count];
                        DebugLog.d(TAG, "url" + count + "=" + curDownloadUrl);
                        // Reset on each pass to the cache folder, then a temp file name for the
                        // current file is appended further down.
                        temporaryPath = StorageChecker.getCacheFolderPath(getApplicationContext());

                        httpURLConnection = createSettingHttpUrlConnection(curDownloadUrl);
                        httpURLConnection.connect();

                        int responseCode = httpURLConnection.getResponseCode();
                        // In cloud sync a 404 is flagged and the loop moves to the next URL. Any
                        // other non-200 code broadcasts HTTP_ERROR and ends the batch through the
                        // finally block.
                        if (HttpURLConnection.HTTP_OK != responseCode) {
                            if ((HttpURLConnection.HTTP_NOT_FOUND == responseCode) &&
                                    (downloadType == DOWNLOAD_TYPE_CLOUDSYNC)) {
                                hasNotFoundError = 1;
                                continue;
                            }
                            pushHttpError(responseCode);
                            stopSelf();
                            return;
                        }
                        String contentType = httpURLConnection.getHeaderField("Content-Type");
                        Map<String, List<String>> map = httpURLConnection.getHeaderFields();
                        // The Content-Disposition header is looked up by exact key. When it is
                        // absent, the name comes from the URL.
                        List<String> list = map.get("Content-Disposition");
                        if ((list == null) || (list.size() < 1)) {
                            fileName = Util.getFilename(curDownloadUrl);
                        } else {
                            String contentDisposition = list.get(0);
                            fileName = getFileName(contentDisposition, Util.getFilename(curDownloadUrl));
                        }
                        // Decoding comes after the name is chosen, so "a%20b.jpg" becomes "a
                        // b.jpg", and URLDecoder also turns "+" into a space.
                        fileName = URLDecoder.decode(fileName, "UTF-8");
                        // -1 when the server sends no Content-Length, as with chunked transfer
                        // encoding.
                        long contentLength = httpURLConnection.getContentLengthLong();
                        curContentLength = contentLength;
                        String baseFolderPath;
                        if ((downloadType == DOWNLOAD_TYPE_MUTILPLE) || (downloadType == DOWNLOAD_TYPE_CLOUDSYNC)) {
                            baseFolderPath = StorageChecker.getImageFolderPath(getApplicationContext());
                        } else {
                            baseFolderPath = StorageChecker.getPrintTempFolderPath(getApplicationContext());
                        }
                        String checkFilePath = baseFolderPath + fileName;
                        savePath = StorageChecker.getSavingFileName(checkFilePath);
                        // Canonical paths resolve "..", so a name such as "../x.jpg" fails here.
                        // The IOException is reported as EXCEPTION_ERROR and stops the remaining
                        // URLs.
                        if (!isInsideFolder(baseFolderPath, savePath)) {
                            throw new IOException("invalid file name: " + fileName);
                        }
                        // Keeps the final on-disk name, so the SUCCESS_TOTAL broadcast carries the
                        // name of the last saved file.
                        fileName = new File(savePath).getName();
                        temporaryPath += StorageChecker.getCacheTemporaryFileName(new File(savePath).getName());
                        input = new DataInputStream(httpURLConnection.getInputStream());

                        output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporaryPath)));

                        // A progress broadcast follows every read, and each read returns at most
                        // 4096 bytes, so a 1 MiB file sends at least 256 broadcasts.
                        byte data[] = new byte[4096];
                        int readCount;
                        while (-1 != (readCount = input.read(data))) {
                            // Cancellation is polled once per chunk. The return passes through the
                            // finally block, which deletes the partial temp file and stops the
                            // service.
                            if (isCancelled() == true) {
                                if (httpURLConnection != null) {
                                    httpURLConnection.disconnect();
                                }
                                pushStatus(CANCELED);
                                return;
                            }

                            output.write(data, 0, readCount);
                            total += readCount;
                            pushProgress(total, totalSize);
                        }
                        // Flushing and closing before the size check makes sure all buffered bytes
                        // are in the file before its length is read.
                        output.flush();
                        output.close();
                        input.close();

                        file = new File(temporaryPath);
                        long temporarySize = file.length();
                        DebugLog.d(TAG, "file size : " + contentLength + "/" + temporarySize);
                        // The file is renamed to its final name only when the received byte count
                        // equals Content-Length, or when there is no Content-Length. A mismatch
                        // stops the remaining URLs, and the finally block deletes the partial
                        // temporary file.
                        if ((contentLength == -1) || (contentLength == temporarySize)) {
                            /* ファイルサイズが合っていれば、保存ファイル名のファイルを作成 */
                            file.renameTo(new File(savePath));
                            // With file cleared, the finally block rebuilds it from temporaryPath,
                            // a name that no longer exists after the rename.
                            file = null;
                            /* ContentResolverにファイルを登録 */
                            switch (getContentType(contentType)) {
                                case CONTENT_TYPE_IMAGE:
                                case CONTENT_TYPE_VIDEO:
                                    registerFileToContentResolver(contentType, savePath);
                                    break;

                                case CONTENT_TYPE_UNKNOWN:
                                default:
                                    break;
                            }
                            // With three URLs, this gives 2 after the first file and 0 after the
                            // last.
                            remainFileCount = urlList.length - (count + 1);
                            pushStatus(DOWNLOADED);
                        } else {
                            DebugLog.d(TAG, "invalid file size");
                            pushStatus(INVALID_FILESIZE);
                            return;
                        }
                    }

                    // Sent once the loop finishes, including when cloud sync URLs were skipped for
                    // 404.
                    pushStatus(SUCCESS_TOTAL);

                } catch (InterruptedIOException e) {
                    // Connect and read timeouts raise SocketTimeoutException, a subclass of
                    // InterruptedIOException. This catch must stay ahead of the Exception catch,
                    // or timeouts would be reported as EXCEPTION_ERROR.
                    DebugLog.d(TAG, "timeout", e);
                    pushStatus(TIMEOUT_ERROR);
                } catch (Exception e) {
                    DebugLog.d(TAG, "exception", e);
                    // A read that fails while the flag is set is reported as CANCELED rather than
                    // as an error.
                    if (isCancelled() == true) {
                        if (null != httpURLConnection) {
                            httpURLConnection.disconnect();
                        }
                        pushStatus(CANCELED);
                    } else {
                        DebugLog.d(TAG, "exception", e);
                        pushStatus(EXCEPTION_ERROR);
                    }
                } finally {
                    // These close steps run again on paths where they already ran, which is
                    // harmless for disconnect and for closing already-closed streams.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    try {
                        if (input != null) {
                            input.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                        // クローズ失敗は無視する
                    }
                    // Only the current pass's temporary file is deleted. Files from earlier
                    // passes were already renamed to their save paths.
                    if (file == null) {
                        file = new File(temporaryPath);
                    }
                    Util.deleteFile(file);

                    // Ends the service after the batch, whether it succeeded or failed.
                    stopSelf();
                }
            }
        })).start();
    }

    /**
     * Returns an unconnected GET connection whose timeouts come from integer resources; the caller
     * connects it. A malformed URL throws MalformedURLException, an IOException, which the worker
     * reports as EXCEPTION_ERROR.
     */
    private HttpURLConnection createSettingHttpUrlConnection(String spec) throws IOException {

        URL url = new URL(spec);
        HttpURLConnection httpUrlConnection = null;

        httpUrlConnection = (HttpURLConnection) url.openConnection();
        httpUrlConnection.setConnectTimeout(getResources().getInteger(R.integer.connection_timeout));
        httpUrlConnection.setReadTimeout(getResources().getInteger(R.integer.socket_timeout));
        httpUrlConnection.setRequestMethod("GET");
        httpUrlConnection.setDoOutput(false);
        httpUrlConnection.setDoInput(true);

        return httpUrlConnection;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every status carries the type and the not-found flag. SUCCESS_TOTAL adds the last file name,
     * and DOWNLOADED adds the URL, the Content-Length and the remaining count.
     */
    private void pushStatus(int flag) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_FLAG, flag);
        intent.putExtra(INTENT_KEY_TYPE, downloadType);
        intent.putExtra(INTENT_KEY_HASNOTFOUNDERROR, hasNotFoundError);
        if (flag == SUCCESS_TOTAL) {
            intent.putExtra(INTENT_KEY_FILENAME, fileName);
        }
        if (flag == DOWNLOADED) {
            intent.putExtra(INTENT_KEY_DOWNLOADURL, curDownloadUrl);
            intent.putExtra(INTENT_KEY_CONTENTLENGTH, curContentLength);
            intent.putExtra(INTENT_KEY_REMAINFILECOUNT, remainFileCount);
        }
        intent.setAction(getPackageName() + ACTION_SEND_STATUS);
        sendBroadcast(intent);
    }

    /**
     * Carries the HTTP response code along with the type and the not-found flag.
     */
    private void pushHttpError(int responseCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_FLAG, HTTP_ERROR);
        intent.putExtra(INTENT_KEY_TYPE, downloadType);
        intent.putExtra(INTENT_KEY_HTTP, responseCode);
        intent.putExtra(INTENT_KEY_HASNOTFOUNDERROR, hasNotFoundError);
        intent.setAction(getPackageName() + ACTION_SEND_STATUS);
        sendBroadcast(intent);
    }

    /**
     * Progress broadcasts carry only the running byte count and the batch total, with no type or
     * file details.
     */
    private void pushProgress(long progress, long totalSize) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_FLAG, UPDATE_PROGRESS);
        intent.putExtra(INTENT_KEY_PROGRESS, progress);
        intent.putExtra(INTENT_KEY_TOTALSIZE, totalSize);

        intent.setAction(getPackageName() + ACTION_SEND_STATUS);
        sendBroadcast(intent);
    }

    private boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Sets the flag that the worker polls, and always returns true.
     */
    public boolean cancel() {
        isCancelled = true;
        return isCancelled;
    }

    /**
     * The greedy pattern takes everything between the first and last double quote. So attachment;
     * filename="a.jpg" gives a.jpg, but filename="a.jpg"; x="b" gives a.jpg"; x="b. A header
     * without quotes, or with empty quotes, falls back to defName.
     */
    private String getFileName(String contentDisposition, String defName) {
        String fileName;

        final String ATTR_QUOTES = "\"(.+)\"";
        Pattern p = Pattern.compile(ATTR_QUOTES);
        Matcher m = p.matcher(contentDisposition);
        if (!m.find()) {
            fileName = defName;
        } else {
            fileName = m.group(1);
        }
        return fileName;

    }

    /**
     * The separator is appended so that a sibling such as /img2/x does not count as inside /img. A
     * target equal to the folder itself returns false.
     */
    private static boolean isInsideFolder(String folderPath, String filePath) throws IOException {
        String base = new File(folderPath).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return target.startsWith(base);
    }

    /**
     * Substring match on the MIME type, so "image/jpeg" maps to image and "video/mp4" maps to
     * video. A missing Content-Type maps to unknown.
     */
    private int getContentType(String contentType) {
        int type;
        if (contentType == null) {
            type = CONTENT_TYPE_UNKNOWN;
        } else if (contentType.contains("image")) {
            type = CONTENT_TYPE_IMAGE;
        } else if (contentType.contains("video")) {
            type = CONTENT_TYPE_VIDEO;
        } else {
            type = CONTENT_TYPE_UNKNOWN;
        }
        return type;
    }

    private void registerFileToContentResolver(String contentType, String savePath) {
        String[] filePath = new String[]{savePath};
        String[] type = new String[]{contentType};

        // Passes the server's Content-Type as the MIME type, so the media store can list the file.
        // The null callback means nothing waits for the scan to finish.
        MediaScannerConnection.scanFile(getApplicationContext(), filePath, type, null);
    }
}
