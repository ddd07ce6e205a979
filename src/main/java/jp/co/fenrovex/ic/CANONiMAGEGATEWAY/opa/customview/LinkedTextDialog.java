/*
 * Extends CiGAlertDialog with a cause text made of a plain prefix, one tappable link and a plain
 * suffix. Tapping the link starts an ACTION_VIEW intent for linkUrl and dismisses the dialog. The
 * dialog's content must already hold a TextView with id textView_alert_cause.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;

/**
 * 特殊なリンクテキストを含んだダイアログ クラス。 テキストのうちリンクが張ってある箇所をタップするとリンク先のページを表示するインテントを起動する
 * <p/>
 * 使用方法 1. インスタンスを生成 2. getContext().getString(id)でテキストリソースを取得 3.
 * setLinkedCause()でダイアログのcauseにテキスト設定 4. addButton(text, listener)でボタン追加
 * 
 */
public class LinkedTextDialog extends CiGAlertDialog {

    public LinkedTextDialog(Context context) {
        super(context);
    }

    /**
     * リンクテキストを含む文をダイアログのcauseの文に追加する
     * 
     * @param prefix 前半の文字列
     * @param link タップするとリンクが開く文字列
     * @param suffix 後半の文字列
     * @param linkUrl リンク先
     */
    public void setLinkedCause(final CharSequence prefix, final CharSequence link,
            final CharSequence suffix, final String linkUrl) {

        DebugLog.d(getClass().getSimpleName(), prefix + "," + link + "," + suffix + "," + linkUrl);

        Context context = getContext();
        String resLocale = context.getString(R.string.locale_language);
        String curLocale = CAPIManager.getInstance().getTemporaryLoginLanguage();

        // リンクテキストの生成
        SpannableString spanText = new SpannableString(link);
        // The span covers the whole link, from 0 to link.length(). EXCLUSIVE_EXCLUSIVE keeps text
        // added at either edge out of it.
        spanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                DebugLog.d(LinkedTextDialog.class.getSimpleName(), "View " + link + ".");
                DebugLog.d(LinkedTextDialog.class.getSimpleName(), "link URL = " + linkUrl);
                // リンク先を開くインテントを起動
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                getContext().startActivity(intent);
                LinkedTextDialog.this.dismiss();
            }
        }, 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // ダイアログの文字列にリンクテキストを追加する
        TextView textView = (TextView)findViewById(R.id.textView_alert_cause);
        // append adds to whatever text the cause view already holds, so each call extends it
        // rather than replacing it.
        textView.append(prefix); // 前半の文字
        textView.append(spanText); // リンク文
        // Without LinkMovementMethod the ClickableSpan would be drawn but would not react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance()); // アクセス
        // setMovementMethod makes the view focusable, so focus is switched off after it; reversing
        // the order would leave the view focusable.
        textView.setFocusable(false); // フォーカス
        textView.setFocusableInTouchMode(false); // フォーカス
        textView.append(suffix); // 後半の文字
        // Clears focus on every touch and returns false, so the event still reaches the movement
        // method and the span's onClick.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DebugLog.d(getClass().getSimpleName(), "touch!! " + v.getId());
                v.clearFocus();
                return false;
            }
        });

    }

}
