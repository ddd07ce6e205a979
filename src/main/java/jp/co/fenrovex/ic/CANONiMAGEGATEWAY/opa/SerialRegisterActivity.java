/*
 * Runs a serial-number registration screen. When it opens, it checks the network and posts a
 * request for the list of product series, which it stores in listSeries sorted by display order.
 * The user picks a series from a single-choice dialog and types a serial number; the register
 * button then posts a second request with the user id, series name, trimmed serial and that
 * series' display order. Two RetryConnectionInterface objects, initial and productRegister, are
 * handed to setRetryConnection when a step fails, so a retry repeats that same step. Each exit
 * goes through backToLogin, which sets a "SerialRegisterResult" extra holding a RESULT_ constant
 * and finishes.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIApiListManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlGenerator;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlParserException;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.PostXMLTask;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CiGProgressDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.NetworkStateChecker;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.RetryConnectionInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * JP.CO.CANON.OPA(Open Platform Architecture) シリアルナンバー登録画面
 *
 */
public class SerialRegisterActivity extends CapiActivity {

    private static final String TAG = "SerialRegisterActivity";
    // CapiList
    private static final String CAPI_SERIES = "CAP-API0125";
    /**
     * These keys are looked up through CAPIApiListManager.getServer: the one above gives the URL
     * that getSeries posts to, and this one the URL that register posts to.
     */
    private static final String CAPI_SERIAL_REGISTER = "CAP-API0126";
    // 機種情報格納
    private List<SeriesInfo> listSeries = new LinkedList<SeriesInfo>();
    // プログレス
    private CiGProgressDialog progressDialog;
    // Retry接続
    private RetryConnectionInterface initial;
    /**
     * Both are built in onCreate. initial repeats the network check and the series fetch;
     * productRegister repeats the network check and the registration. Whichever one is passed to
     * setRetryConnection after a failure decides which step a retry runs again.
     */
    private RetryConnectionInterface productRegister;
    // Series表示ダイアログ 
    private AlertDialog.Builder seriesSelectDialogBuilder;
    // 初期Retry接続時キャンセルフラグ
    private boolean initialConnectErr = false;

    /** CAPI返り値 ： キャンセル */
    public static final int RESULT_CANCEL = 0;
    /** CAPI返り値 ： 成功   */
    public static final int RESULT_SUCCESS = 1;
    /** CAPI返り値 ： CAPI認証エラー  */
    public static final int RESULT_ERROR_CAPI_AUTHORI = 2;
    /** CAPI返り値 ： CAPIフリーズエラー  */
    public static final int RESULT_ERROR_CAPI_OUT_SERVICE = 3;
    /** CAPI返り値 ： その他エラー */
    public static final int RESULT_ERROR_CAPI_OTHERS = 4;
       
    // ユーザ情報
    private String userId;
    
    /**
     * Wires the back button, the serial field, the series selector and the register button, then
     * builds both retry objects. It ends by calling initial.RetryConnection so the series list is
     * fetched as soon as the screen opens. That call must come after the retry objects are built,
     * because on failure it passes initial to setRetryConnection.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serial_register);

        // intentからユーザー情報を取り出し
        Bundle extras = getIntent().getExtras();
        // Without extras, userId stays null and is passed to both XML generators as it is.
        if (extras != null) {
            userId = extras.getString("UserId");
        }

        //---------------------
        // 「シリアルナンバー登録」ヘッダ
        //---------------------
        Button button = (Button) findViewById(R.id.button_serial_register_back);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaving by the header button always reports RESULT_CANCEL to the calling screen.
                backToLogin(RESULT_CANCEL);
            }
        });
        
        //---------------------
        // テキスト入力コンポネント
        //---------------------
        EditText etSerialNumber = (EditText)findViewById(R.id.editText_serial_number);
        etSerialNumber.setHint(getString(R.string.MNA07_006));
        // Keeps the register button enabled only while the trimmed text is non-empty. Together
        // with the disabled start state set further down, the button can never be pressed with a
        // blank serial.
        etSerialNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                EditText serialNumber = (EditText)findViewById(R.id.editText_serial_number);
                Button registerButton = (Button)findViewById(R.id.button_serial_register);
                String SerialNumber = arg0.toString();
                // Whitespace alone counts as empty: typing "   " trims to "", so the hint comes
                // back and the button is disabled. Typing " A1 " trims to "A1", so the hint is
                // cleared and the button is enabled.
                if (Util.isNullOrEmpty(Util.trim(SerialNumber))) {
                    //nullの場合
                    serialNumber.setHint(getString(R.string.MNA07_006));
                    // Push Disable
                    registerButton.setEnabled(false);
                } else {
                    //各種文字を入力
                    serialNumber.setHint("");
                    // Push Enable
                    registerButton.setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        //---------------------
        // Series Select Button押下・表示処理
        //---------------------
        seriesSelectDialogBuilder = new AlertDialog.Builder(this);
        // One builder is reused for every opening of the selector; setSingleChoiceItems replaces
        // its items each time with the current series names.
        seriesSelectDialogBuilder.setTitle(getString(R.string.MNA07_003));
        
        Button seriesSelect = (Button)findViewById(R.id.series_selector);
        seriesSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until getSeries has filled listSeries, taps on the selector do nothing.
                if (Util.isNullOrEmpty(listSeries)) {
                    // series list is not found
                    return;
                }
                final String[] series = new String[listSeries.size()];
                for (int i = 0; i < listSeries.size(); i++) {
                    series[i] = listSeries.get(i).getSeriesName();
                }
                // -1 opens the dialog with no item checked. The loop checks the item whose name
                // matches the text on the selector button, so the placeholder text checks nothing.
                // If two names are equal, the later index wins.
                int checkedSeriesNum = -1;
                String currentSeries = (String)((Button)findViewById(R.id.series_selector)).getText();
                for (int i = 0; i < series.length; i++) {
                    if (currentSeries != null) {
                        if (currentSeries.equals(series[i])) {
                            checkedSeriesNum = i;
                        }
                    }
                }
                seriesSelectDialogBuilder.setSingleChoiceItems(series, checkedSeriesNum, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Button)findViewById(R.id.series_selector)).setText(series[which]);
                        // The chosen name is written onto the selector button, and the register
                        // path reads the selected series back from that button text.
                        dialog.dismiss();
                    }
                });
                AlertDialog s = seriesSelectDialogBuilder.create();
                // Replaces the list's default highlight with this drawable before showing the
                // dialog.
                s.getListView().setSelector(R.drawable.list_item);
                s.show();
            }
        });

        //---------------------
        // 初期Retry接続
        //---------------------
        initial = new RetryConnectionInterface () {
            @Override
            public void RetryConnection() {
                // Cleared at the start of each attempt, so the flag reflects only the outcome of
                // the latest attempt.
                initialConnectErr = false;
                // ネットワークに接続の有無を取得
                if (!NetworkStateChecker.isConnected(SerialRegisterActivity.this.getApplicationContext())) {
                    // ネットワークに未接続の場合
                    createDialog(30).show(getSupportFragmentManager(), "dialog");
                    // Retry接続設定
                    setRetryConnection(initial);
                    // 初期Retry接続エラー設定
                    initialConnectErr = true;
                    // With no network, no request is sent. The error dialog is shown, initial is
                    // armed as the retry, and the flag is set, so clearing the retry later returns
                    // to the caller.
                    return;
                } else {
                    // Retry接続設定クリア
                    SerialRegisterActivity.this.clearRetryConnection();
                }
                // プログレスダイアログ表示
                getProgressDialog().show();
                // 機種情報取得
                getSeries();
            }
            @Override
            public void addParameter(Map<String, String> param) {
            }
            @Override
            public String getParameter(String key) {
                // These retry objects carry no parameters: addParameter ignores its input and
                // getParameter returns null for every key.
                return null;
            }
        };
        //---------------------
        // 登録Retry接続
        //---------------------
        productRegister = new RetryConnectionInterface () {
            // Same network check as initial but followed by register. It never touches
            // initialConnectErr, so a registration failure alone does not make
            // clearRetryConnection leave the screen.
            @Override
            public void RetryConnection() {
                // ネットワークに接続の有無を取得
                if (!NetworkStateChecker.isConnected(SerialRegisterActivity.this.getApplicationContext())) {
                    // ネットワークに未接続の場合
                    createDialog(30).show(getSupportFragmentManager(), "dialog");
                    // Retry接続設定
                    setRetryConnection(productRegister);
                    return;
                } else {
                    // Retry接続設定クリア
                    SerialRegisterActivity.this.clearRetryConnection();
                }
                // プログレスダイアログ表示
                getProgressDialog().show();
                //製品登録
                register();
            }
            @Override
            public void addParameter(Map<String, String> param) {
            }
            @Override
            public String getParameter(String key) {
                return null;
            }
        };

        //---------------------
        // 登録ボタン
        //---------------------
        Button registerButton = (Button)findViewById(R.id.button_serial_register);
        // Starts disabled; only the text watcher above enables it.
        registerButton.setEnabled(false);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // パラメータチェック
                boolean invalidFormat = false; // true:形式不正  false:形式正常
                Button Series = (Button)findViewById(R.id.series_selector);
                String SeriesStr = Series.getText().toString();
                // A series counts as unselected when the selector text is empty or still equals
                // the MNA07_004 placeholder string; dialog 1301 is shown and nothing is sent.
                if (Util.isNullOrEmpty(SeriesStr) || SeriesStr.equals(getString(R.string.MNA07_004))) {
                    // シリーズ未選択
                    invalidFormat = true;
                }
                if (invalidFormat) {
                    // シリーズ未選択ダイアログ表示
                    showCigDialog(1301);
                    // Only after this check does the registration attempt start, through
                    // productRegister so that it gets the same network check and retry handling.
                    return;
                }

                // 登録接続
                productRegister.RetryConnection();

            }
        });
        
        // Retry接続のために一度呼び出し
        initial.RetryConnection();
        
    }
    
    /**
     * 機種情報取得にて端末機種の取得を行う
     */
    private void getSeries() {
        // Posts the series-list request built from userId. The listener sorts each outcome into a
        // terminal exit, a retryable failure, or success. A retryable failure dismisses the
        // progress dialog, arms initial, sets initialConnectErr, calls setDoAgain(true) and shows
        // a numbered dialog.
        String param = CAPIXmlGenerator.getInstance().getXML0125(userId);
        // 0125実行
        String url = CAPIApiListManager.getInstance().getServer(CAPI_SERIES);
        // Both timeouts come from the base activity and are passed to the task unchanged.
        PostXMLTask task = new PostXMLTask(getConTimeout(), getSoTimeout());
        task.setListener(new CAPIXmlInterface() {
            public boolean completeCAPI(int returnCode, String response) {
                DebugLog.d(TAG, "Return Code = " + returnCode);

                // 404 arms no retry: it shows dialog 1302, whose OK button returns RESULT_CANCEL.
                if (returnCode == 404) {
                    // フリーズ or メンテナンス中画面非表示処理
                    postHandlerWhenConnExit();
                    CommonDialogFragment dialog = CommonDialogFragment.newInstance(1302);
                    dialog.setOnOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backToLogin(RESULT_CANCEL);
                        }
                    });
                    // Fragmentの表示
                    dialog.show(getSupportFragmentManager(), "dialog");
                    return false;
                }
                // CAPIエラー画面（500、503エラー）
                if (returnCode == 500 || returnCode == 503) {
                    // プログレスダイアログ非表示
                    postHandlerWhenConnExit();
                    // Retry接続設定
                    setRetryConnection(initial);
                    // 初期Retry接続エラー設定
                    initialConnectErr = true;
                    // For 500 and 503, the HTTP code itself is passed to showCigDialog as the
                    // dialog number, after initial has been armed for retry.
                    setDoAgain(true);
                    // CAPIエラーダイアログ表示
                    showCigDialog(returnCode);

                    return false;
                }

                // Any other non-200 code, such as 403, goes to the retryable path with dialog 40.
                if (returnCode != 200) {
                    // ライブラリ内以外のエラー
                    postHandlerWhenConnExit();
                    // 初期Retry接続
                    setRetryConnection(initial);
                    // 初期Retry接続エラー設定
                    initialConnectErr = true;
                    setDoAgain(true);
                    // CAPIエラーダイアログ表示
                    showCigDialog(40);
                    return false;
                }
                // Status 200 with a null or empty body is retryable and uses dialog 50, the same
                // dialog as a parse failure.
                if (Util.isNullOrEmpty(response)) {
                    // 返りのXMLが無し
                    postHandlerWhenConnExit();
                    // 初期Retry接続
                    setRetryConnection(initial);
                    // 初期Retry接続エラー設定
                    initialConnectErr = true;
                    setDoAgain(true);
                    // CAPIエラーダイアログ表示
                    showCigDialog(50);
                    return false;
                }
                // XMLチェンジ
                CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
                // 取得要素ツリー構造を設定
                List<Pair<String, String>> searchTokens = new LinkedList<Pair<String, String>>();
                // 型： XML namespace , 要素名
                searchTokens.add(new Pair<String, String>("http://www.imagegateway.net/cap", "code"));
                // Token 0 selects the status code element and token 1 the series name elements;
                // each pair is a namespace and an element name. Later lookups use these same list
                // positions.
                searchTokens.add(new Pair<String, String>("http://www.imagegateway.net/registration", "product_series_name"));
                // XMLパース
                try {
                    // A body that cannot be parsed goes to the retryable path with dialog 50.
                    xmlManager.parse(response,searchTokens);
                } catch (CAPIXmlParserException e) {
                    // パースエラー
                    postHandlerWhenConnExit();
                    // Retry接続設定
                    setRetryConnection(initial);
                    // 初期Retry接続エラー設定
                    initialConnectErr = true;
                    setDoAgain(true);
                    // CAPIエラーダイアログ表示
                    showCigDialog(50);

                    return false;
                }
                // 要素抜き取り
                String status = xmlManager.getFirstMatchedString(searchTokens.get(0));
                // A missing status element gives null here. It fails every comparison below and
                // ends in RESULT_ERROR_CAPI_OTHERS, as does any unlisted status string.
                if (!"CAPI_SUCCESS".equals(status)) {
                    if ("CAPI_AUTHORI_ERR".equals(status)) {
                        backToLogin(RESULT_ERROR_CAPI_AUTHORI);
                        return false;
                    } if ("CAPI_OUT_SERVICE".equals(status)) {
                        backToLogin(RESULT_ERROR_CAPI_OUT_SERVICE);
                        return false;
                    } if (!"CAPI_SUCCESS".equals(status)) {
                        backToLogin(RESULT_ERROR_CAPI_OTHERS);
                        return false;
                    }
                }
                
                // list取得
                List<CAPIXmlManager.Tag> seriesList = xmlManager.getValue(searchTokens.get(1));
                // Each non-null tag adds one SeriesInfo. Its text is the name and its
                // display_order attribute is parsed as an int, so display_order="3" becomes 3.
                if (seriesList != null) {
                    // 機種情報取得し、保存する
                    for (CAPIXmlManager.Tag tg : seriesList) {
                        if (tg == null) {
                            continue;
                        }
                        String seriesName = tg.getText();
                        String displayOrder = tg.getAttributeValue("display_order");
                        SeriesInfo si = new SeriesInfo(seriesName, Integer.parseInt(displayOrder));
                        listSeries.add(si);
                    }
                }

                // 表示順でソート
                Collections.sort(listSeries, comparator);
                
                // Success only dismisses the progress dialog; the selector now has names to offer.
                postHandlerWhenConnExit();
                return true;
            }
            // A parameter error takes the same retryable path as an unexpected HTTP code and shows
            // dialog 40.
            public void parameterError() {
                postHandlerWhenConnExit();
                // 初期Retry接続
                setRetryConnection(initial);
                // 初期Retry接続エラー設定
                initialConnectErr = true;
                setDoAgain(true);
                showCigDialog(40);
            }
            // A timeout takes the retryable path but shows dialog 41, unlike the other failures
            // here.
            public void timeoutOccurred() {
                postHandlerWhenConnExit();
                // 初期Retry接続
                setRetryConnection(initial);
                // 初期Retry接続エラー設定
                initialConnectErr = true;
                setDoAgain(true);
                showCigDialog(41);
            }
            // An exception takes the retryable path with dialog 40, the same as a parameter error.
            public void exceptionOccurred() {
                postHandlerWhenConnExit();
                // 初期Retry接続
                setRetryConnection(initial);
                // 初期Retry接続エラー設定
                initialConnectErr = true;
                setDoAgain(true);
                showCigDialog(40);
            }
            // Cancellation only dismisses the progress dialog: it arms no retry and sets no flag.
            public void cancelled() {
                postHandlerWhenConnExit();
            }
        });
        // The task receives its arguments in this order: URL, request XML, user agent.
        task.execute(new String[]{url, param, getUserAgent()});
        DebugLog.d(TAG, "connect to " + url);
    }

    /**
     * 登録処理
     */
    private void register() {
        // Posts the registration request, reading the selected series and the serial at send time.
        // The result branches match getSeries, except that failures arm productRegister and leave
        // initialConnectErr alone. An invalid-data status keeps the user on the screen.
        String url = CAPIApiListManager.getInstance().getServer(CAPI_SERIAL_REGISTER);
        PostXMLTask task = new PostXMLTask(getConTimeout(), getSoTimeout());
        task.setListener(new CAPIXmlInterface() {
            public boolean completeCAPI(int returnCode, String response) {
                DebugLog.d(TAG, "Return Code = " + returnCode);

                // As in getSeries, 404 offers no retry; its dialog's OK button leaves with
                // RESULT_CANCEL.
                if (returnCode == 404) {
                    // フリーズ or メンテナンス中画面非表示処理
                    postHandlerWhenConnExit();
                    CommonDialogFragment dialog = CommonDialogFragment.newInstance(1302);
                    dialog.setOnOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backToLogin(RESULT_CANCEL);
                        }
                    });
                    // Fragmentの表示
                    dialog.show(getSupportFragmentManager(), "dialog");
                    return false;
                }
                // CAPIエラー画面
                if (returnCode == 500 || returnCode == 503) {
                    // プログレスダイアログ非表示
                    postHandlerWhenConnExit();
                    // Retry接続設定
                    setRetryConnection(productRegister);
                    // Retryable failures here arm productRegister, so a retry resends the
                    // registration without fetching the series list again.
                    setDoAgain(true);
                    // CAPIエラーダイアログ表示
                    showCigDialog(returnCode);
                    return false;
                }

                // Any other non-200 code is retryable and uses dialog 40.
                if (returnCode != 200) {
                    // ライブラリ内以外のエラー
                    postHandlerWhenConnExit();
                    setRetryConnection(productRegister);
                    setDoAgain(true);
                    // CAPIエラーダイアログ表示
                    showCigDialog(40);

                    return false;
                }
                // An empty body is retryable and uses dialog 50.
                if (Util.isNullOrEmpty(response)) {
                    // 返りのXMLが無し
                    postHandlerWhenConnExit();
                    setRetryConnection(productRegister);
                    setDoAgain(true);
                    // CAPIエラーダイアログ表示
                    showCigDialog(50);

                    return false;
                }
                // XMLチェンジ
                CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
                // 取得要素ツリー構造を設定
                List<Pair<String, String>> searchTokens = new LinkedList<Pair<String, String>>();
                // 型： XML namespace , 要素名
                searchTokens.add(new Pair<String, String>("http://www.imagegateway.net/cap", "code"));
                // XMLパース
                try {
                    // Only the status code element is searched for; the registration result
                    // carries nothing else that is read.
                    xmlManager.parse(response,searchTokens);
                } catch (CAPIXmlParserException e) {
                    // パースエラー
                    postHandlerWhenConnExit();
                    setRetryConnection(productRegister);
                    setDoAgain(true);
                    // CAPIエラーダイアログ表示
                    showCigDialog(50);

                    return false;
                }
                // 要素抜き取り
                String status = xmlManager.getFirstMatchedString(searchTokens.get(0));
                if (!"CAPI_SUCCESS".equals(status)) {
                    if ("CAPI_AUTHORI_ERR".equals(status)) {
                        backToLogin(RESULT_ERROR_CAPI_AUTHORI);
                        return false;
                    } if ("CAPI_INVALID_DATA".equals(status)) {
                        // Invalid data is the only status that keeps the screen open. It dismisses
                        // the progress dialog and shows the inline MNA07_ERR_001 text. No retry is
                        // armed, so the user edits the serial and presses register again.
                        postHandlerWhenConnExit();
                        TextView tw = (TextView)findViewById(R.id.textView_serial_register_error);
                        tw.setVisibility(TextView.VISIBLE);
                        tw.setText(R.string.MNA07_ERR_001);
                        return false;
                    } if ("CAPI_OUT_SERVICE".equals(status)) {
                        backToLogin(RESULT_ERROR_CAPI_OUT_SERVICE);
                        return false;
                    } if (!"CAPI_SUCCESS".equals(status)) {
                        backToLogin(RESULT_ERROR_CAPI_OTHERS);
                        return false;
                    }
                }
                
                // Only a CAPI_SUCCESS status reaches this line, and it returns RESULT_SUCCESS to
                // the caller.
                backToLogin(RESULT_SUCCESS);
                return true;
            }
            public void parameterError() {
                postHandlerWhenConnExit();
                setRetryConnection(productRegister);
                setDoAgain(true);
                // CAPIエラーダイアログ表示
                showCigDialog(40);
            }
            public void timeoutOccurred() {
                postHandlerWhenConnExit();
                setRetryConnection(productRegister);
                setDoAgain(true);
                // CAPIエラーダイアログ表示
                showCigDialog(41);
            }
            public void exceptionOccurred() {
                postHandlerWhenConnExit();
                setRetryConnection(productRegister);
                setDoAgain(true);
                // CAPIエラーダイアログ表示
                showCigDialog(40);
            }
            public void cancelled() {
                postHandlerWhenConnExit();
            }
        });
        // シリーズ取得
        String seriesStr = ((Button)findViewById(R.id.series_selector)).getText().toString();
        // Looks up the display order of the series named on the selector; 0 is sent if no name
        // matches. Example: with stored series ("B",1) and ("A",2), selecting "A" stops the loop
        // at index 1 and sends 2.
        int displayOrder = 0;
        for (int i = 0; i < listSeries.size(); i++) {
            SeriesInfo si = listSeries.get(i);
            if (seriesStr.equals(si.getSeriesName())) {
                displayOrder = si.getDisplayOrder();
                break;
            }
        }
        
        // シリアルナンバー取得
        EditText et = (EditText)findViewById(R.id.editText_serial_number);
        // The same trim used by the text watcher, so " A1 " is sent as "A1".
        String serialNum = Util.trim(et.getText().toString());

        // パラメータ作成
        String param = CAPIXmlGenerator.getInstance().getXML0126(userId, seriesStr, serialNum, displayOrder);
        
        // CAPI実行
        task.execute(new String[]{url, param, getUserAgent()});
        DebugLog.d(TAG, "connect to " + url);
    }
    
    /**
     * JP.CO.CANON.OPA(Open Platform Architecture) series info
     * 
     * @description CAPI 0125用 series info
     * 
     */
    private final class SeriesInfo {
        /**
         * One entry of the series response: the element text and its display_order attribute, used
         * for sorting and sent back on registration.
         */
        private String seriesName;
        private int displayOrder;
        protected SeriesInfo(String name, int order) {
            seriesName = name;
            displayOrder = order;
        }
        protected int getDisplayOrder() {
            return displayOrder;
        }
        protected String getSeriesName() {
            return seriesName;
        }
    }

    /**
     * シリアルナンバー登録画面から戻る時の処理
     * @param result 戻る画面へ返す結果コード
     */
    private void backToLogin(int result) {
        // The Activity result is always RESULT_OK; the real outcome is only in the
        // "SerialRegisterResult" extra. The progress dialog is dismissed before the activity
        // finishes.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("SerialRegisterResult", result);
        setResult(RESULT_OK, resultIntent);
        postHandlerWhenConnExit();
        finish();
    }

    // 通信終了時の画面非表示処理を取得します
    protected Runnable getRunnableWhenConnExit() {
        // Returns a Runnable that dismisses the progress dialog only if it is showing.
        // getProgressDialog creates the dialog on demand, so it is never null here.
        return new Runnable() {
            public void run() {
                final Dialog dialog = getProgressDialog();

                // 進捗ダイアログを消す
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
    }

    // 処理中ダイアログ 
    protected Dialog getProgressDialog() {
        // Created once on first use and reused afterwards. It cannot be cancelled, so the user
        // cannot dismiss it with the back key while a request is running.
        if (progressDialog == null) {
            progressDialog = new CiGProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        return progressDialog;
    }

    // Retry接続設定クリア
    final protected void clearRetryConnection(){
        // Clears the retry held by the base class. If the latest series fetch failed, the screen
        // has no series list, so it returns to the caller with RESULT_CANCEL.
        super.setRetryConnection(null);
        // 初期Retry接続でエラーの場合、ログイン画面へ戻る
        if (initialConnectErr) {
            backToLogin(RESULT_CANCEL);
        }
    }

    // モーダルの対応
    public boolean isModalByNow(){
        // Reports a modal state while the progress dialog is showing, or while a fragment tagged
        // "dialog" belongs to this activity, which is the tag used by the dialogs shown here.
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment != null && fragment.getActivity() == this){
            return true;
        }
        return false;
    }
    
    /**
     * Header widths are measured by the time the window gains focus, so the title padding is
     * recomputed here.
     */
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        setHeaderTitleLayout();
    }
    
    /**
     * Widths are not final right after a configuration change. A one-shot global layout listener
     * re-fits the header after the next layout pass and then removes itself.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final RelativeLayout rlUpper = (RelativeLayout) findViewById(R.id.upper_serial_register);
        
        // 最終的な位置を確定するためヘッダレイアウトの変更をリスナで感知し、表示を調整
        rlUpper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                setHeaderTitleLayout();
                // リスナ除去
                removeOnGlobalLayoutListener(rlUpper.getViewTreeObserver(), this);
            }
        });
    }
    
    /**
     * A null observer is ignored. Below JELLY_BEAN only the older removeGlobalOnLayoutListener
     * name exists, so the version check picks between the two methods.
     */
    private static void removeOnGlobalLayoutListener(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (viewTreeObserver == null){
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            viewTreeObserver.removeGlobalOnLayoutListener(listener);
        } else {
            viewTreeObserver.removeOnGlobalLayoutListener(listener);
        }
    }
    
    /**
     * Uses measured widths, which are 0 before layout. With all widths 0, the test is 0 > 0, which
     * is false, so the padding is reset to 0.
     */
    private void setHeaderTitleLayout(){
        RelativeLayout rlUpper = (RelativeLayout) findViewById(R.id.upper_serial_register);
        Button button_serial_register_back = (Button)findViewById(R.id.button_serial_register_back);
        TextView textView_serial_register_upper = (TextView)findViewById(R.id.uploadBarUpper_serial_register);
        //テキストを長さに応じて詰める
        int headerWidth = rlUpper.getWidth();
        int backButtonWidth = button_serial_register_back.getWidth();
        // A title wider than the header minus two button widths gets left padding past the
        // button. For example, header 720 and button 120 give a limit of 480; a 500-wide title
        // gets padding 5 + 120 = 125.
        if(textView_serial_register_upper.getWidth() > (headerWidth -(backButtonWidth * 2))){
            int cnt = 5 + backButtonWidth;
            textView_serial_register_upper.setPadding(cnt , 0, 0, 0);
        } else {
            textView_serial_register_upper.setPadding(0, 0, 0, 0);
        }
    }

    // Comparator
    private Comparator<SeriesInfo> comparator = new Comparator<SeriesInfo>() {
        // Compares its two arguments.
        public int compare( SeriesInfo series1, SeriesInfo series2 ) {
            // Orders by ascending display order: orders 3 and 1 give 3 - 1 = 2, so the entry with
            // order 1 sorts first and appears first in the selector.
            return series1.getDisplayOrder() - series2.getDisplayOrder();
        }
    };
}
