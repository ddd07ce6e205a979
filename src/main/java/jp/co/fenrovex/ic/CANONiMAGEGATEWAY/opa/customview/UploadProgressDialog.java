/*
 * Shows upload progress in a title-less dialog sized the same way as the confirm dialog. Its
 * cancel button disables itself and forwards the tap to the listener set through
 * setCancelListener. setProgress is called repeatedly: a call with sendNow of 0 resets the timer.
 * Later calls redraw the percentage and an estimated remaining time only after more than 500 ms
 * have passed, and also on the call where sendNow equals sendMax. The first estimate assumes
 * UPLOAD_SPEED, and later ones use the average rate measured since the zero call.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

/**
 ****************************************************************************************************
 * 画像,動画アップロード中のダイアログ                                                                   *
 ****************************************************************************************************
 */

public class UploadProgressDialog extends Dialog {

    // アップロード速度(128 KB/秒)
    public static final int UPLOAD_SPEED = 1024 * 128;

    /**
     * ダイアログイベントインタフェース
     */
    private View.OnClickListener inf;

    //直前のプログレスバー更新時間
    private long lastUpateTime;

    //プログレスのアップデート開始時間(送信サイズ0のときにセットされる)
    private long beginTime;

    /**
     * コンストラクタ
     *
     * @param context このダイアログのビューを生成する際に使用するコンテキスト
     */
    public UploadProgressDialog(Context context) {
        super(context);

        //タイトルの非表示
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This runs after the no-title request above, which Android accepts only before content is
        // set, and createViews depends on this layout.
        super.setContentView(R.layout.uploading);

        modifyWindowSize();

        createViews();
    }

    // ウィンドウのサイズを変更する
    private void modifyWindowSize() {

        // RD引数取得
        SharedPreferences preferences = getContext().getSharedPreferences("0", Context.MODE_PRIVATE);
        boolean isTablet = preferences.getBoolean("902", false);

        // 画面サイズの取得を行う
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // 幅、高さの値の小さい方を基準にする(通常の横向き、縦向きに対応するため)
        int widthPixel;
        if (screenWidth > screenHeight) {
            widthPixel = screenHeight;
        } else {
            widthPixel = screenWidth;
        }

        // ダイアログの幅を求める
        double percentage;
        if (isTablet) {
            percentage = 0.7;
        } else {
            percentage = 0.9;
        }
        // Same rule as the confirm dialog: a phone whose shorter side is 1080 px gets a 972 px
        // dialog.
        int dialogWidth = (int) (widthPixel * percentage);

        // ウィンドウのサイズを変更する
        WindowManager.LayoutParams lp;

        lp = this.getWindow().getAttributes();
        lp.width = dialogWidth;
        this.getWindow().setAttributes(lp);
    }

    /**
     * 各種Viewの作成、リスナー設定を行う
     */
    private void createViews() {
        // アップロードキャンセルボタンへのリスナーを設定
        Button btn = (Button) this.findViewById(R.id.button_uploading_cancel);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button before the callback ignores repeat taps;
                // setCancelButtonEnable can turn it back on.
                v.setEnabled(false);
                if (inf != null) {
                    inf.onClick(v);
                }
            }
        });
    }

    /**
     * キャンセルボタンのイネーブルを設定する
     *
     * @param enable キャンセルボタンの有効・無効
     */
    public void setCancelButtonEnable(boolean enable) {
        Button btn = (Button) this.findViewById(R.id.button_uploading_cancel);
        btn.setEnabled(enable);
    }

    /**
     * アップロード中の進捗率を設定します
     *
     * @param progresstext アップロードの進捗表示文字列
     * @param sendNow      現在の送信サイズ
     * @param sendMax      送信サイズの最大値
     */
    public void setProgress(String progresstext, long sendNow, long sendMax, boolean isrefresh) {

        long nowTime = System.currentTimeMillis();

        //送信サイズ0のときに開始時間をセットする
        if (sendNow == 0) {
            lastUpateTime = 0;
            beginTime = nowTime;
        }

        // A redraw needs isrefresh plus one of three cases: a start, a finish, or more than 500 ms
        // since the last redraw. lastUpateTime is 0 after a reset, so the first nonzero report
        // only starts the clock in the else branch. The next redraw therefore comes at least 500
        // ms later.
        if (isrefresh && (sendNow == 0 || sendNow == sendMax || (lastUpateTime > 0 && (nowTime - lastUpateTime) > 500))) {
            // 残り秒数を求める
            double second = 0;

            if (sendNow == 0) {
                // Example: sendMax of 1,000,000 bytes at 131,072 bytes per second is 7.63, rounded
                // up to 8 seconds.
                second = Math.ceil(sendMax / (double) UPLOAD_SPEED);
            } else {
                // Remaining bytes are divided by the average rate since beginTime. With 500,000 of
                // 1,000,000 sent after 2,000 ms, the rate is 250,000 bytes per second, so 2
                // seconds remain.
                second = Math.ceil((sendMax - sendNow) / (sendNow / ((nowTime - beginTime) / 1000.0)));
            }

            // 時間表示を行う
            int nMinute = (int) (second / 60);
            // Example: 125 seconds splits into 2 minutes and 5 seconds.
            int nSecond = (int) (second - (nMinute * 60));

            TextView txt_view = (TextView) this.findViewById(R.id.textView_uploading_progress);

            // Integer division rounds down, so 999 of 1000 shows 99 until the final call gives
            // 100.
            long percent = 100L * sendNow / sendMax;
            // {0} takes the percentage, {1} the minutes and {2} the seconds, which are padded to
            // two digits below 10, so 8 becomes "08".
            String strReplaceProgressBar = progresstext.replaceAll("\\{0\\}", Long.toString(percent));

            // 残り時間の置き換え
            if (nMinute == 0) {
                // 00分
                strReplaceProgressBar = strReplaceProgressBar.replaceAll("\\{1\\}", Integer.toString(0));
            } else {
                strReplaceProgressBar = strReplaceProgressBar.replaceAll("\\{1\\}", Integer.toString(nMinute));
            }

            if (nSecond < 10) {
                // 00秒
                strReplaceProgressBar = strReplaceProgressBar.replaceAll("\\{2\\}", "0" + Integer.toString(nSecond));
            } else if (nSecond == 0) {
                // 00秒
                strReplaceProgressBar = strReplaceProgressBar.replaceAll("\\{2\\}", "00");
            } else {
                strReplaceProgressBar = strReplaceProgressBar.replaceAll("\\{2\\}", Integer.toString(nSecond));
            }

            txt_view.setText(strReplaceProgressBar);

            ProgressBar progress = (ProgressBar) this.findViewById(R.id.ProgressBarHorizontal);
            progress.setMax(100);
            progress.setProgress(Integer.parseInt(Long.toString(percent)));

            //プログレスの表示更新完了時間を保持
            if(sendNow > 0){
                // Not set on the zero call, so the reset above stays in effect until a nonzero
                // report arrives.
                lastUpateTime = nowTime;
            }
        } else {
            if(sendNow > 0 && lastUpateTime == 0){
                // Starts the 500 ms interval from the first nonzero report after a reset.
                lastUpateTime = nowTime;
            }
        }
    }

    /**
     * アップロードキャンセルボタンへのリスナーを設定します
     *
     * @param inf キャンセルボタン押下時のリスナー
     */
    public void setCancelListener(View.OnClickListener inf) {
        this.inf = inf;
    }

}
