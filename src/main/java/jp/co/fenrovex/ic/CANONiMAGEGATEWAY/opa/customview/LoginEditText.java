/*
 * EditText for the login form that switches its background between normal and error images, for
 * either the top (email) field or the bottom (password) field. Each state change registers a new
 * focus listener, so the focused and unfocused images follow the latest state. The current look is
 * set at once with setBackgroundResource, because the listener only fires on a later focus change.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

/**
 * ログインのEditText
 * 
 */
public class LoginEditText extends EditText {

    /**
     * Callers pass these as the type; any value other than EditText_EMAIL is handled as the bottom
     * field.
     */
    public static final int EditText_EMAIL = 1;

    public static final int EditText_PASSWORD = 2;

    public LoginEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public LoginEditText(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {

    }

    /**
     * エラーの状態設定 背景切り替えとフォーカスを変える
     * @param type EditText_EMAIL:メールアドレス(上側) EditText_PASSWORD:パスワード（下側）
     */
    public void setErrorState(int type) {
        // In the error state the field shows the error image while unfocused and the normal image
        // while focused.
        if (type == EditText_EMAIL) {
            // 上側
            setBackgroundResource(R.drawable.edittext_top_error);
            // フォーカス設定
            changeEditTextFocusable(R.drawable.edittext_top_bg, R.drawable.edittext_top_error);
        } else {
            // 下側
            setBackgroundResource(R.drawable.edittext_bottom_error);
            // フォーカス設定
            changeEditTextFocusable(R.drawable.edittext_bottom_bg, R.drawable.edittext_bottom_error);
        }
    }

    /**
     * エラーの状態を復元する
     * @param type EditText_EMAIL:メールアドレス(上側) EditText_PASSWORD:パスワード（下側）
     */
    public void restoreErrorState(int type) {
        // Both focus states get the normal image, so the error look is gone whether or not the
        // field has focus.
        if (type == EditText_EMAIL) {
            // 上側
            setBackgroundResource(R.drawable.edittext_top_bg);
            // フォーカス設定
            changeEditTextFocusable(R.drawable.edittext_top_bg, R.drawable.edittext_top_bg);
        } else {
            // 下側
            setBackgroundResource(R.drawable.edittext_bottom_bg);
            // フォーカス設定
            changeEditTextFocusable(R.drawable.edittext_bottom_bg, R.drawable.edittext_bottom_bg);
        }
    }

    /**
     * フォーカスによるEditTextの背景画像入れ替え機能
     * 
     * @param selected フォーカスが当っている時の画像
     * @param deselected フォーカスが当っていない時の画像
     */
    private void changeEditTextFocusable(final int selected, final int deselected) {
        // setOnFocusChangeListener replaces any listener set before, including one set from
        // outside this class, so only the latest state's pair of images applies.
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    setBackgroundResource(selected);
                } else {
                    setBackgroundResource(deselected);
                }
            }
        });
    }
}
