/*
 * Maps server error codes to a pair of string resource ids: a cause message and a countermeasure
 * message. initialize(Context) fills three tables, for HTTP, CAPI and CAPI login errors, from CSV
 * assets once. The getters then look codes up and fall back to MNA_CONN_ERR_04 for an unknown
 * cause and MNA_CONN_ERR_05 for unknown measures. A file that fails to load is logged and leaves
 * its table partly or wholly empty, so its codes get those fallbacks.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

public class NetworkMessageManager {

    private final static String TAG = NetworkMessageManager.class.getSimpleName();

    // シングルトン
    private static NetworkMessageManager instance;

    private NetworkMessageManager() {
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized NetworkMessageManager getInstance() {
        if (instance == null) {
            instance = new NetworkMessageManager();
        }
        return instance;
    }

    /*
     * マップ(HTTPエラーコード、原因メッセージ、対応メッセージ)
     */
    private Map<Integer, Pair<Integer, Integer>> mapHttpError = new ConcurrentHashMap<>();

    /*
     * マップ(CAPIエラーコード、原因メッセージ、対応メッセージ)
     */
    private Map<String, Pair<Integer, Integer>> mapCapiError = new ConcurrentHashMap<>();

    /*
     * マップ(CAPIログインエラーコード、原因メッセージ、対応メッセージ)
     */
    private Map<String, Pair<Integer, Integer>> mapLoginCapiError = new ConcurrentHashMap<>();

    /**
     * Set at the end even when a file failed, so initialize never retries a failed file.
     */
    boolean isSetuped = false;

    /**
     * Not synchronized; the ConcurrentHashMap tables accept puts while other threads read.
     */
    public void initialize(Context context) {
        if (isSetuped) {
            return;
        }
        // Column 1 of each file is the error code, and columns 2 and 3 are the string resource
        // names passed to getMessageId.
        AssetManager as = context.getResources().getAssets();
        // HTTPエラーコードを読み込む
        try (InputStream inputStream = as.open("message_http_error.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String[] comma;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // コメントの場合は飛ばす
                if (Util.isComment(line)) {
                    continue;
                }
                comma = line.split(",");
                // Any non-empty line passes this test; only a line made of commas alone splits to
                // an empty array. A non-numeric code makes Integer.valueOf throw, and the catch
                // then skips the rest of this file.
                if (comma.length > 0) {
                    // HTTPエラーコード(キー)
                    int key1 = Integer.valueOf(comma[0].trim());
                    // A repeated code replaces the earlier pair.
                    mapHttpError.put(key1, getMessageId(context, comma));
                }
            }
        } catch (Exception e) {
            // ここに来ることはないはず
            DebugLog.d(TAG, "loading message_http_error.csv is failed.");
        }
        // CAPIエラーコードを読み込む
        try (InputStream inputStream = as.open("message_capi_error.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String[] comma;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // コメントの場合は飛ばす
                if (Util.isComment(line)) {
                    continue;
                }
                comma = line.split(",");
                if (comma.length > 0) {
                    // CAPIエラーコード(キー)
                    String key1 = comma[0].trim();
                    mapCapiError.put(key1, getMessageId(context, comma));
                }
            }
        } catch (Exception e) {
            // ここに来ることはないはず
            DebugLog.d(TAG, "loading message_capi_error.csv is failed.");
        }
        // CAPIログインエラーコードを読み込む
        try (InputStream inputStream = as.open("message_login_capi_error.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String[] comma;

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // コメントの場合は飛ばす
                if (Util.isComment(line)) {
                    continue;
                }
                comma = line.split(",");
                if (comma.length > 0) {
                    // CAPIログインエラーコード(キー)
                    String key1 = comma[0].trim();
                    // A string key, as in the CAPI table, but kept in a separate map so that login
                    // errors can carry their own messages.
                    mapLoginCapiError.put(key1, getMessageId(context, comma));
                }
            }
        } catch (Exception e) {
            // ここに来ることはないはず
            DebugLog.d(TAG, "loading message_login_capi_error.csv is failed.");
        }

        isSetuped = true;
    }

    /**
     * Gives -1 for a missing or blank column and 0 when getIdentifier finds no string resource.
     * For example, "404,MSG_A," splits to two elements because split drops trailing empty strings,
     * so the measures id is -1.
     */
    private Pair<Integer, Integer> getMessageId(Context context, String[] comma) {
        int causeId = -1;
        int measuresId = -1;
        if (comma.length > 1) {
            // 原因メッセージ
            String causeName = comma[1].trim();
            if (!causeName.equals("")) {
                // String ⇒ ID
                causeId = context.getResources().getIdentifier(causeName, "string",
                        context.getPackageName());
            }
        }

        if (comma.length > 2) {
            // 対応メッセージ
            String measuresName = comma[2].trim();
            if (!measuresName.equals("")) {
                // String ⇒ ID
                measuresId = context.getResources().getIdentifier(measuresName, "string",
                        context.getPackageName());
            }
        }
        return new Pair<>(causeId, measuresId);
    }
    // CAPIログインエラーの原因メッセージを取得
    public int getLoginCapiErrorCause(String errorCode) {
        // The fallback applies only to an unknown code; a known code with a blank cause column
        // returns -1, not MNA_CONN_ERR_04.
        if (!mapLoginCapiError.containsKey(errorCode)) {
            // 通信エラー
            return R.string.MNA_CONN_ERR_04;
        }
        return mapLoginCapiError.get(errorCode).first;
    }
    // CAPIログインエラーの対応メッセージを取得
    public int getLoginCapiErrorMeasures(String errorCode) {
        // Likewise, a known code with a blank measures column returns -1.
        if (!mapLoginCapiError.containsKey(errorCode)) {
            // 対応コード不明
            return R.string.MNA_CONN_ERR_05;
        }
        return mapLoginCapiError.get(errorCode).second;
    }

    /**
     * The key is the numeric HTTP status read from message_http_error.csv.
     */
    public int getHttpErrorCause(int errorCode) {
        if (!mapHttpError.containsKey(errorCode)) {
            // 通信エラー
            return R.string.MNA_CONN_ERR_04;
        }
        return mapHttpError.get(errorCode).first;
    }

    /**
     * An unknown status gives MNA_CONN_ERR_05; a known one with no measures column gives -1.
     */
    public int getHttpErrorMeasures(int errorCode) {
        if (!mapHttpError.containsKey(errorCode)) {
            // 対応コード不明
            return R.string.MNA_CONN_ERR_05;
        }
        return mapHttpError.get(errorCode).second;
    }

    /**
     * Matches the exact trimmed code string from message_capi_error.csv.
     */
    public int getCapiErrorCause(String errorCode) {
        if (!mapCapiError.containsKey(errorCode)) {
            // 通信エラー
            return R.string.MNA_CONN_ERR_04;
        }
        return mapCapiError.get(errorCode).first;
    }

    /**
     * Same fallback rules as the other measures getters.
     */
    public int getCapiErrorMeasures(String errorCode) {
        if (!mapCapiError.containsKey(errorCode)) {
            // 対応コード不明
            return R.string.MNA_CONN_ERR_05;
        }
        return mapCapiError.get(errorCode).second;
    }

}
