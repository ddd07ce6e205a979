/*
 * Serves as the base for upload screens on top of CapiActivity, keeping the resize setting through
 * ResizeManager and running the server-discovery chain that ends in a re-login. moveToLibrary
 * reads the stored language and calls CAPI 0000, whose callback receives the NBE and OPA server
 * addresses. Two API-list requests then run as separate GetXMLTask tasks, and each callback stores
 * its XML in a field of this object. Only when both fields are filled and both parse through
 * CAPIApiListManager does reLogin run. processAfterReLogin then opens the library with the login
 * URL.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIApiListManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlParserException;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.GetXMLTask;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.LanguageSelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.ResizeManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class UploadBaseActivity extends CapiActivity {

    private static final String TAG = UploadBaseActivity.class.getSimpleName();

    /**
     * Bundle key for the resize flag in saved instance state.
     */
    private final String SAVEKEY_RESIZE = "resize";
    
    /**
     * Filled by the NBE and OPA API-list callbacks; processAfterApiList waits until both are
     * non-empty, and capi0000 clears both before each run.
     */
    private String xmlNBE = "";
    private String xmlOPA = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResizeManager resize = ResizeManager.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The resize flag is saved from ResizeManager and written back through setResize on
        // restore, so it outlives recreation of the activity.
        savedInstanceState.putBoolean(SAVEKEY_RESIZE, getResize());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setResize(savedInstanceState.getBoolean(SAVEKEY_RESIZE));
    }

    /**
     * @return true resize=ON
     */
    protected final boolean getResize() {
        ResizeManager resize = ResizeManager.getInstance();
        return resize.getResize(getApplicationContext());
    }

    protected final void setResize(boolean on) {
        ResizeManager resize = ResizeManager.getInstance();
        resize.setResize(getApplicationContext(), on);
    }

    /**
     * @brief 言語設定を読み込み、CAPI 0000 を実行する。
     */
    protected synchronized void moveToLibrary() {
        // A ClassCastException from a stored value that is not a String is ignored, so the
        // language stays "00".
        SharedPreferences pref = getSharedPreferences("0", Context.MODE_PRIVATE);
        String currentLang = "00";
        try {
            currentLang = pref.getString("10", "00");
        } catch (ClassCastException e) {
        }
        capi0000(currentLang);
    }

    /**
     * 再ログイン後の処理（オーバーライド）
     * 
     * @param loginUrl ログインURL
     */
    @Override
    protected void processAfterReLogin(String loginUrl) {
        // After the re-login that processAfterApiList starts, the library is opened at the given
        // login URL.
        openLibrary(loginUrl);
    }


    /**
     * @brief [CAPI 0000]<br>
     *        サーバコードを取得する。
     * @param [in] language 言語設定
     */
    private void capi0000(String language) {
        // Clearing both results first keeps XML from an earlier run from meeting a new one in
        // processAfterApiList.
        xmlNBE = "";
        xmlOPA = "";
        
        CAPIManager capimng = CAPIManager.getInstance();
        // コールバック準備
        capimng.setCapiListener(new BaseActivity.CapiInterfaceHandler() {
            @Override
            public void sendNBEandOPA(String serviceMode, String nbe, String opa) {
                // When setCapiErrorCode returns false for the service mode, the chain stops here
                // and no API lists are requested.
                if (!setCapiErrorCode(serviceMode)) {
                    return;
                }

                if (Util.isNullOrEmpty(nbe)) {
                    DebugLog.d(TAG, getCapiLogHeader("0000") + "getting NBE server failed.");
                }
                if (Util.isNullOrEmpty(opa)) {
                    DebugLog.d(TAG, getCapiLogHeader("0000") + "getting OPA server failed.");
                }

                // A missing NBE or OPA address stops the chain: postHandlerWhenConnExit runs, then
                // dialog 40 is shown.
                if (Util.isNullOrEmpty(nbe) || Util.isNullOrEmpty(opa)) {
                    postHandlerWhenConnExit();
                    showCigDialog(40);
                } else {
                    executeCapi0001();
                }
            }
        });
        // The server URL passed to getNBEandOPA is looked up by language in LanguageSelector.
        String url = LanguageSelector.getInstance().getServer(language);
        // CAPI発行
        capimng.getNBEandOPA(url, getConTimeout(), getSoTimeout());
    }

    /**
     * [CAPI 0001]<br>
     * NBE と OPA の API 一覧を取得する
     */
    private void executeCapi0001() {
        // Both requests are started one after the other and may finish in either order, so each
        // callback calls processAfterApiList, which waits for the other result.
        capiApiListNBE(CAPIManager.getInstance().getNBE());
        capiApiListOPA(CAPIManager.getInstance().getOPA());
    }

    /**
     * [CAPI 0001]<br>
     * API一覧取得（NBE用）を実行
     * 
     * @param [in] url 接続先URL
     */
    private void capiApiListNBE(String url) {
        GetXMLTask xmlTaskNBE = new GetXMLTask(getConTimeout(), getSoTimeout());
        xmlTaskNBE.setListener(new BaseActivity.CapiXmlInterfaceHandler() {
            @Override
            public boolean completeCAPI(int httpStatus, String xml) {
                DebugLog.d(TAG, getCapiLogHeader("capiApiListNBE") + httpStatus);
                // When the base handler reports an error the field stays empty, so
                // processAfterApiList never reaches reLogin for this run.
                boolean ret = super.completeCAPI(httpStatus, xml);
                if (!ret) { // 基本クラスでエラーが発生した場合
                    return false;
                }
                // NBE APILIST 結果格納
                xmlNBE = xml;
                processAfterApiList();
                return true;
            }
        });
        String[] param = {url};
        xmlTaskNBE.execute(param);
        DebugLog.d(TAG, getCapiLogHeader("capiApiListNBE") + "connect to " + url);
    }

    /**
     * [CAPI 0001]<br>
     * API一覧取得（OPA用）を実行
     * 
     * @param [in] url 接続先URL
     */
    private void capiApiListOPA(String url) {
        GetXMLTask xmlTaskOPA = new GetXMLTask(getConTimeout(), getSoTimeout());
        xmlTaskOPA.setListener(new BaseActivity.CapiXmlInterfaceHandler() {
            @Override
            public boolean completeCAPI(int httpStatus, String xml) {
                DebugLog.d(TAG, getCapiLogHeader("capiApiListOPA") + httpStatus);
                // Same rule as the NBE callback: only a successful base check stores xmlOPA.
                boolean ret = super.completeCAPI(httpStatus, xml);
                if (!ret) { // 基本クラスでエラーが発生した場合
                    return false;
                }
                // OPA APILIST 結果格納
                xmlOPA = xml;
                processAfterApiList();
                return true;
            }
        });
        String[] param = {url};
        xmlTaskOPA.execute(param);
        DebugLog.d(TAG, getCapiLogHeader("capiApiListOPA") + "connect to " + url);
    }

    /**
     * [CAPI 0001]<br>
     * リクエスト実行後の共通処理<br>
     * CAPI 0001（XML)が全て取得できたら再ログインする
     */
    private void processAfterApiList() {
        // The first callback to finish returns here because the other field is still empty; the
        // second one carries on to parsing.
        if (Util.isNullOrEmpty(xmlNBE)) {
            return;
        }
        if (Util.isNullOrEmpty(xmlOPA)) {
            return;
        }

        // NBE is parsed before OPA, both into the same CAPIApiListManager instance; a failure in
        // either stops before reLogin.
        if(!parseCAPI0001(xmlNBE, "capiApiListNBE")) {
            return;
        }
        if(!parseCAPI0001(xmlOPA, "capiApiListOPA")) {
            return;
        }

        reLogin(); // ライブラリ表示処理へ
    }

    /**
     * [CAPI 0001]<br>
     * XMLを解析してAPIの一覧を取得
     * 
     * @param [in] xml XML
     * @param [in] apiName API名
     * @return true APIの一覧の取得が正しく行えた,
     *         false APIの一覧の取得が正しく行えなかった
     */
    private boolean parseCAPI0001(String xml, String apiName) {
        // CAPI 0001 - XML解析
        boolean ret;
        CAPIApiListManager apilist = CAPIApiListManager.getInstance();
        String errorCode;
        try {
            // parseXml returns an error code that setCapiErrorCode judges; a
            // CAPIXmlParserException instead runs postHandlerWhenConnExit and shows dialog 50.
            errorCode = apilist.parseXml(xml);
            DebugLog.d(TAG, getCapiLogHeader(apiName) + errorCode);
            ret = setCapiErrorCode(errorCode);
        } catch (CAPIXmlParserException e) {
            postHandlerWhenConnExit();
            showCigDialog(50);
            return false;
        }
        // False from setCapiErrorCode means the returned code was not accepted as success.
        if (!ret) {
            return false;
        }

        return true; // OK
    }
}
