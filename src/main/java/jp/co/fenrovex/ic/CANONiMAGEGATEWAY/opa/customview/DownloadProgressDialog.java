/*
 * A title-less dialog that shows download progress as a percentage bar and a text line. In that
 * text, the placeholders {0}, {1} and {2} become the percent done, the minutes left and the
 * seconds left as two digits. The dialog's width depends on the screen size and a stored
 * preference flag. setProgress limits redraws to about two per second and estimates the time left
 * from the bytes received since the zero-byte call. The cancel button dismisses the dialog and
 * then calls any listener set with setCancelListener.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Activity;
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

public class DownloadProgressDialog extends Dialog {

    /** ダウンロード速度の規格値(128kbyte/sec) */
    public static final int DOWNLOAD_SPEED = 128 * 1024;

    /** 最後に進捗更新を行った時刻(ミリ秒) */
    private long lastUpateTime;
    /** 進捗更新開始時刻(ミリ秒) */
    private long beginTime;

    /** キャンセル利用時のリスナー */
    private View.OnClickListener inf;

    /**
     * コンストラクタ
     * @param context
     * コンテキスト
     */
    public DownloadProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.downloading);

        modifyWindowSize();
        // createViews must run after setContentView because findViewById searches the inflated
        // layout.
        createViews();
    }

    /**
     * 表示ウィンドウのサイズを、表示端末に応じて調整する
     */
    private void modifyWindowSize() {
        SharedPreferences pref = getContext().getSharedPreferences(
                "0", Activity.MODE_PRIVATE);
        boolean isTablet = pref.getBoolean("902", false);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int disp_width = dm.widthPixels;

        // Uses the shorter screen side, so the width is the same in portrait and landscape.
        if (disp_width > dm.heightPixels) {
            disp_width = dm.heightPixels;
        }

        // For example, a 1080x1920 screen gives 756 px when the isTablet flag is true and 972 px
        // when it is false.
        int dlg_width = (int) (disp_width * 0.7);

        if (!isTablet) {
            dlg_width = (int) (disp_width * 0.9);
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = dlg_width;
        getWindow().setAttributes(params);
    }

    /**
     * View作成とイベントのlinkを行う
     */
    private void createViews() {
        Button cancel_button = (Button) findViewById(R.id.button_downloading_cancel);
        cancel_button.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes even when no listener is set; a listener, if present, runs
                // afterwards with the same view.
                dismiss();
                if (inf != null) {
                    inf.onClick(v);
                }
            }
        });
    }

    /**
     * ダウンロード進捗情報を更新する
     * @param text_progress
     * テキスト
     * @param size_progress
     * 取得済みバイト数
     * @param size_total
     * 総バイト数
     */
    public void setProgress(String text_progress, long size_progress, long size_total) {

        long now_time = System.currentTimeMillis();

        // 呼び出し回数を低減する
        if (size_progress == 0) {
            // 種々初期化
            lastUpateTime = 0;
            // The zero-byte call resets the throttle, starts the clock used for the speed
            // estimate, and always redraws.
            beginTime = now_time;
        } else if (size_progress == size_total ||
                (lastUpateTime > 0 && now_time - lastUpateTime > 500)) {
            // 非同期で取得することになるので、0.5秒毎に更新とする
        } else if (size_progress > 0 && lastUpateTime == 0) {
            // The first nonzero call only records its time and draws nothing. Later calls draw
            // once more than 500 ms have passed, and a call where progress equals the total always
            // draws.
            lastUpateTime = now_time;
            return;
        } else {
            return;
        }

        // 残り秒数(128KByte/秒とする)の計算
        double second_restcount = 0.0;

        // Before any bytes arrive, the estimate assumes DOWNLOAD_SPEED: a total of 1,048,576 bytes
        // gives ceil(8.0) = 8 s. After that, the rate is bytes per second since beginTime; 262,144
        // bytes after 2 s is 131,072 B/s, which leaves ceil(786,432 / 131,072) = 6 s.
        if (size_progress == 0) {
            // 全てとする（=開始前など）
            second_restcount = Math.ceil(size_total/(double) DOWNLOAD_SPEED);
        } else {
            // 取得済みバイト数や利用時間から、ダウンロード速度を計算する
            second_restcount = Math.ceil(
                    (size_total - size_progress) / (size_progress / ((now_time - beginTime) / 1000.0)));
        }

        // Splits the seconds into minutes and seconds; for example, 125 gives 2 minutes and 5
        // seconds.
        int minute_val = (int) (second_restcount / 60);
        int second_val = (int) (second_restcount - (minute_val * 60));

        // 残り時間テキスト設定
        TextView progress_text = (TextView) findViewById(R.id.textView_downloading_progress);

        // 進捗パーセンテージ
        long progress = 100 * size_progress / size_total;

        // 値の設定
        String wk_str = text_progress.replaceAll("\\{0\\}", Long.toString(progress));
        if (minute_val == 0) {
            wk_str = wk_str.replaceAll("\\{1\\}", "0");
        } else {
            wk_str = wk_str.replaceAll("\\{1\\}", Integer.toString(minute_val));
        }

        // Seconds below 10 get a leading zero, so 5 shows as "05"; minutes are not padded.
        if (second_val < 10) {
            wk_str = wk_str.replaceAll("\\{2\\}", "0" + Integer.toString(second_val));
        } else if (second_val == 0) {
            wk_str = wk_str.replaceAll("\\{2\\}", "00");
        } else {
            wk_str = wk_str.replaceAll("\\{2\\}", Integer.toString(second_val));
        }

        progress_text.setText(wk_str);

        ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progressBar_downloading);

        progress_bar.setMax(100);
        // The percent comes from integer division, so 262,144 of 1,048,576 gives 25; the bar's
        // maximum is fixed at 100.
        progress_bar.setProgress(Integer.parseInt(Long.toString(progress)));

        // 最終更新時刻の記録
        if (size_progress > 0) {
            // Only nonzero progress sets the time the throttle compares against; after a zero call
            // it stays 0 until the next nonzero call records it.
            lastUpateTime = now_time;
        }
    }

    /**
     * キャンセルが押されたときのリスナを設定する
     * @param inf
     * キャンセル時処理
     */
    public void setCancelListener(View.OnClickListener inf) {
        this.inf = inf;
    }
}
