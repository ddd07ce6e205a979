/*
 * Builds an alert dialog from a single layout, with a cause line, an optional measures line, up to
 * two buttons and an optional checkbox. The constructor sets the layout, sizes the window to a
 * fraction of the shorter screen side, and wires both buttons to internal listeners that dismiss
 * the dialog first and then run any caller listener. The setters fill texts and reveal elements.
 * The nested Builder creates the dialog as soon as it is constructed and forwards each setter to
 * it, so create returns that same instance. Setting a negative button also gives both buttons
 * equal weight and hides two spacer views.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

/**
 * アレルトダイアログクラス<br>
 * <br>
 * アレルトダイアログでユーザへ通知を行う<br>
 */
public class CiGAlertDialog extends Dialog {

    /**
     * Caller listeners kept by the button setters; while null, a button only dismisses the dialog,
     * and a later setter call replaces the earlier listener.
     */
    private View.OnClickListener listenerPositiveAdded;

    private View.OnClickListener listenerNegativeAdded;

    /**
     * dismiss runs before the caller listener, so the dialog closes even when no listener was
     * given, and the callback runs after the dismissal request.
     */
    private View.OnClickListener listenerPositive = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (listenerPositiveAdded != null) {
                listenerPositiveAdded.onClick(v);
            }
        }
    };

    private View.OnClickListener listenerNegative = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (listenerNegativeAdded != null) {
                listenerNegativeAdded.onClick(v);
            }
        }
    };

    /**
     * コンストラクタ<br>
     * <br>
     * @param context context要素を指定
     */
    protected CiGAlertDialog(Context context) {
        // setContentView must come before createViews, because createViews looks up views in this
        // layout and findViewById would return null without it.
        super(context, R.style.AlertDialog);

        setContentView(R.layout.alert);
        createViews();
    }

    /**
     * ビューの作成<br>
     * <br>
     */
    private void createViews() {
        // If the preference file or key is missing, the flag reads as false, which selects the
        // wider 90% width.
        SharedPreferences appInfo = getContext().getSharedPreferences(
                "0", Context.MODE_PRIVATE);
        // Smart Layoutか否か
        boolean isSmartLayout = appInfo.getBoolean("902", false);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Using the shorter side keeps the width the same in both orientations: on a 1080x1920
        // screen that side is 1080, which gives 756 px with the flag on and 972 px with it off.
        int bw_value = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        if (isSmartLayout) {
            bw_value = (int) (bw_value * 0.7);
        } else {
            bw_value = (int) (bw_value * 0.9);
        }

        // Only the width is replaced; the height stays as the theme and layout set it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = bw_value;
        getWindow().setAttributes(params);

        Button buttonPositive = (Button) findViewById(R.id.button_alert_positive);
        // The internal listeners are attached once here, and the setters only swap the stored
        // caller listener, so the dismiss-first wrapping applies to every click.
        buttonPositive.setOnClickListener(listenerPositive);

        Button buttonNegative = (Button) findViewById(R.id.button_alert_negative);
        buttonNegative.setOnClickListener(listenerNegative);

        CheckBox checkbox = (CheckBox) findViewById(R.id.checkBox_alert);
        // The checkbox starts hidden; setCheckboxMsg is the only code here that shows it.
        checkbox.setVisibility(View.GONE);
    }

    /**
     * ポジティブボタン(ID文字列指定)の割り当て<br>
     * <br>
     * @param buttonId ボタンIDを指定
     * @param listener listener要素を指定
     */
    public void setPositiveButton(int buttonId, View.OnClickListener listener) {
        Button buttonPositive = (Button) findViewById(R.id.button_alert_positive);
        // setText(int) treats buttonId as a string resource id, not as a number to display.
        buttonPositive.setText(buttonId);

        listenerPositiveAdded = listener;
        buttonPositive.setVisibility(View.VISIBLE);
    }

    /**
     * ポジティブボタン(文字列指定)の割り当て<br>
     * <br>
     * @param buttonText ボタンテキストを指定
     * @param listener listener要素を指定
     */
    public void setPositiveButton(CharSequence buttonText, View.OnClickListener listener) {
        Button buttonPositive = (Button) findViewById(R.id.button_alert_positive);
        buttonPositive.setText(buttonText);

        listenerPositiveAdded = listener;
        buttonPositive.setVisibility(View.VISIBLE);
    }

    /**
     * ネガティブボタン(ID文字列指定)の割り当て<br>
     * <br>
     * @param buttonId ボタンIDを指定
     * @param listener listener要素を指定
     */
    public void setNegativeButton(int buttonId, final View.OnClickListener listener) {
        // The positive button is fetched so its layout params can be changed together with the
        // negative button below.
        Button buttonPositive = (Button) findViewById(R.id.button_alert_positive);
        Button buttonNegative = (Button) findViewById(R.id.button_alert_negative);
        buttonNegative.setText(buttonId);

        listenerNegativeAdded = listener;
        buttonNegative.setVisibility(View.VISIBLE);

        // Both buttons share one params object with weight 1, so they get equal shares of the row
        // in their LinearLayout parent, and hiding the spacers leaves nothing else to take space.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 1;
        buttonPositive.setLayoutParams(param);
        buttonNegative.setLayoutParams(param);

        findViewById(R.id.textView_spacer1).setVisibility(View.GONE);
        findViewById(R.id.textView_spacer2).setVisibility(View.GONE);
    }

    /**
     * ネガティブボタン(文字列指定)の割り当て<br>
     * <br>
     * @param buttonText ボタンテキストを指定
     * @param listener listener要素を指定
     */
    public void setNegativeButton(CharSequence buttonText, final View.OnClickListener listener) {
        // Same as the resource-id version, except that the text is used directly.
        Button buttonPositive = (Button) findViewById(R.id.button_alert_positive);
        Button buttonNegative = (Button) findViewById(R.id.button_alert_negative);
        buttonNegative.setText(buttonText);

        listenerNegativeAdded = listener;
        buttonNegative.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 1;
        buttonPositive.setLayoutParams(param);
        buttonNegative.setLayoutParams(param);

        findViewById(R.id.textView_spacer1).setVisibility(View.GONE);
        findViewById(R.id.textView_spacer2).setVisibility(View.GONE);
    }

    /**
     * 原因の割り当て<br>
     * <br>
     * @param causeId 原因IDを指定
     */
    public void setCause(int causeId) {
        TextView causeText = (TextView) findViewById(R.id.textView_alert_cause);
        // A negative id means no cause and clears the text, instead of being passed to setText,
        // which throws when the resource cannot be found.
        if (causeId < 0) {
            causeText.setText("");
        } else {
            causeText.setText(causeId);
        }
    }

    /**
     * 原因の割り当て<br>
     * <br>
     * @param text 文字列を指定
     */
    public void setCause(CharSequence text) {
        TextView causeText = (TextView) findViewById(R.id.textView_alert_cause);
        causeText.setText(text);
    }

    /**
     * 対処法の割り当て<br>
     * <br>
     * @param measuresId 対処法IDを指定
     */
    public void setMeasures(int measuresId) {
        TextView messageText = (TextView) findViewById(R.id.textView_alert_measure);

        if (measuresId < 0) {
            messageText.setText("");
        } else {
            messageText.setText(measuresId);
        }
        // Unlike the cause line, the measures line is made visible here, so it shows even when a
        // negative id cleared it.
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * 対処法の割り当て<br>
     * <br>
     * @param text 文字列を指定
     */
    public void setMeasures(CharSequence text) {
        TextView messageText = (TextView) findViewById(R.id.textView_alert_measure);
        messageText.setText(text);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * チェックボックス文字列の割り当て<br>
     * <br>
     * @param checkboxMsg 文字列を指定
     */
    public void setCheckboxMsg(String checkboxMsg) {
        CheckBox checkbox = (CheckBox) findViewById(R.id.checkBox_alert);
        checkbox.setText(checkboxMsg);
        // The checkbox state is not read anywhere in this class.
        checkbox.setVisibility(View.VISIBLE);
    }

    /**
     * 境界線の非表示<br>
     * <br>
     */
    public void setBorderInVisible() {
        TextView borderView = (TextView) findViewById(R.id.textView_border);
        // Hides the border view with GONE, so it also gives up its space in the layout.
        borderView.setVisibility(View.GONE);
    }

    /**
     * ビルドクラス<br>
     * <br>
     * アレルトダイアログのビルドを行う<br>
     */
    public static class Builder {

        private CiGAlertDialog dialog;

        /**
         * コンストラクタ<br>
         * <br>
         * @param context
         */
        public Builder(Context context) {
            // The dialog and all its views exist as soon as the Builder does, so each Builder
            // setter acts on a live dialog.
            dialog = new CiGAlertDialog(context);
        }

        /**
         * 生成<br>
         * <br>
         * @return 生成したアレルトダイアログ
         */
        @SuppressLint("Override")
        public CiGAlertDialog create() {
            // Returns the instance made in the constructor; calling create twice gives the same
            // dialog, not two.
            return dialog;
        }

        /**
         * ポジティブボタン(ID文字列指定)の割り当て<br>
         * <br>
         * @param buttonId ボタンIDを指定
         * @param listener listener要素を指定
         */
        public Builder setPositiveButton(int buttonId, View.OnClickListener listener) {
            dialog.setPositiveButton(buttonId, listener);
            // Each forwarder returns this, so calls can be chained before create.
            return this;
        }

        /**
         * ポジティブボタン(文字列指定)の割り当て<br>
         * <br>
         * @param buttonText ボタンテキストを指定
         * @param listener listener要素を指定
         */
        public Builder setPositiveButton(CharSequence buttonText, View.OnClickListener listener) {
            dialog.setPositiveButton(buttonText, listener);
            return this;
        }

        /**
         * ネガティブボタン(ID文字列指定)の割り当て<br>
         * <br>
         * @param buttonId ボタンIDを指定
         * @param listener listener要素を指定
         */
        public Builder setNegativeButton(int buttonId, final View.OnClickListener listener) {
            dialog.setNegativeButton(buttonId, listener);
            return this;
        }

        /**
         * ネガティブボタン(文字列指定)の割り当て<br>
         * <br>
         * @param buttonText ボタンテキストを指定
         * @param listener listener要素を指定
         */
        public Builder setNegativeButton(CharSequence buttonText, final View.OnClickListener listener) {
            dialog.setNegativeButton(buttonText, listener);
            return this;
        }

        /**
         * 原因の割り当て<br>
         * <br>
         * @param new_cause 原因IDを指定
         */
        public Builder setCause(int new_cause) {
            dialog.setCause(new_cause);
            return this;
        }

        /**
         * 原因の割り当て<br>
         * <br>
         * @param text 文字列を指定
         */
        public Builder setCause(CharSequence text) {
            dialog.setCause(text);
            return this;
        }

        /**
         * 対処法の割り当て<br>
         * <br>
         * @param message 対処法IDを指定
         */
        public Builder setMeasures(int message) {
            dialog.setMeasures(message);
            return this;
        }

        /**
         * 対処法の割り当て<br>
         * <br>
         * @param text 文字列を指定
         */
        public Builder setMeasures(CharSequence text) {
            dialog.setMeasures(text);
            return this;
        }

    }
}
