/*
 * Compound view that inflates the login_tab layout and gives access to its email field, password
 * field, checkbox and login button. The text getters return values passed through Util.trim.
 * saveTo and restoreFrom carry the account, through SettingManager.encrypt and decrypt, and the
 * checkbox state across a Bundle, and they leave the password out.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class LoginTab extends LinearLayout {

    private final String SAVE_KEY_ACCOUNT = "logintab_account";

    private final String SAVE_KEY_CHECK = "logintab_check";

    public LoginTab(Context context) {
        super(context);
        createViews();
    }

    public LoginTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        createViews();
    }

    private void createViews() {
        if (isInEditMode()) {
            // GUIエディタを使う場合の分岐
        }
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent and added as this layout's only child; the findViewById calls
        // in the other methods search within it.
        View child = inflater.inflate(R.layout.login_tab, null);

        // Layout params are set here because inflating with a null root drops the root element's
        // own layout attributes from the XML.
        child.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        addView(child);

    }

    public void setLoginListener(OnClickListener listener) {
        // Replaces any listener set on the login button earlier.
        findViewById(R.id.button_login).setOnClickListener(listener);
    }

    /**
     * Accountを取得
     * @return Accountの文字列 Util.trimを通した結果
     */
    public String getAccount() {
        EditText et = (EditText)findViewById(R.id.editText_login_email);
        return Util.trim(et.getText().toString());
    }

    /**
     * Passwordの取得
     * @return Passwordの文字列 Util.trimを通した結果
     */
    public String getPassword() {
        EditText et = (EditText)findViewById(R.id.editText_login_password);
        return Util.trim(et.getText().toString());
    }

    public boolean isLoginFormChecked() {
        final Checkable check = (Checkable)findViewById(R.id.checkBox_login);
        return check.isChecked();
    }

    public void setLoginFormAccount(CharSequence text) {
        ((EditText)findViewById(R.id.editText_login_email)).setText(text);
    }

    public void setLoginFormPassword(CharSequence text) {
        ((EditText)findViewById(R.id.editText_login_password)).setText(text);
    }

    public void setLoginFormChecked(boolean b) {
        ((Checkable)findViewById(R.id.checkBox_login)).setChecked(b);
    }

    /**
     * The account is stored encrypted and the password not at all, so after a restore the password
     * field is whatever the view holds, and the user may have to type it again.
     */
    public void saveTo(Bundle savedInstanceState) {
        // パスワード以外を保存
        String account = getAccount();
        savedInstanceState.putString(SAVE_KEY_ACCOUNT,SettingManager.encrypt(getContext(), account));
        savedInstanceState.putBoolean(SAVE_KEY_CHECK, isLoginFormChecked());
    }

    /**
     * Expects a Bundle written by saveTo. A missing key gives a null account string to decrypt and
     * false for the checkbox.
     */
    public void restoreFrom(Bundle savedInstanceState) {
        // パスワード以外を復元
        String account = savedInstanceState.getString(SAVE_KEY_ACCOUNT);
        setLoginFormAccount(SettingManager.decrypt(getContext(),account));
        setLoginFormChecked(savedInstanceState.getBoolean(SAVE_KEY_CHECK));
    }
}
