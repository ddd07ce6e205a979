/*
 * Top bar view that inflates a shared layout into itself and lets each screen adapt it. Screens
 * attach click handlers to the back, upload, cancel and OK buttons through the setters, then call
 * a mode method such as setFolder, setAlbum, setAlbumCreate or setImageSelector to show or hide
 * buttons and set the title. Every lookup uses findViewById on the inflated layout, so createViews
 * must run first; both constructors call it.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

/**
 * UpperBarの共通仕様<br>
 */
public class UploadBarUpper extends LinearLayout {

    public UploadBarUpper(Context context) {
        super(context);
        createViews();
    }

    public UploadBarUpper(Context context, AttributeSet attrs) {
        super(context, attrs);
        createViews();
    }


    /**
     * 共通viewの生成を行う。<br>
     */
    private void createViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the layout root loses the layout parameters from its XML, and
        // addView gives it LinearLayout's defaults.
        addView(inflater.inflate(R.layout.bar_upper, null));

    }

    /**
     * 戻るボタンのイベントを設定する
     * @param l
     */
    public void setOnBackClickListener(OnClickListener l) {
        findViewById(R.id.button_barupper_back).setOnClickListener(l);
    }

    /**
     * アップロードボタンのイベントを設定する
     * @param l
     */
    public void setOnUploadClickListener(OnClickListener l) {
        findViewById(R.id.button_barupper_upload).setOnClickListener(l);
    }

    /**
     * キャンセルボタンのイベントを設定する
     * @param l
     */
    public void setOnCancelClickListener(OnClickListener l) {
        findViewById(R.id.button_barupper_cancel).setOnClickListener(l);
    }

    /**
     * OKボタンのイベントを設定する
     * @param l
     */
    public void setOnOkClickListener(OnClickListener l) {
        findViewById(R.id.button_barupper_ok).setOnClickListener(l);
    }

    public void setFolder() {
        ImageButton back = (ImageButton) findViewById(R.id.button_barupper_back);
        back.setVisibility(GONE);
        Button cancel = (Button) findViewById(R.id.button_barupper_cancel);
        cancel.setVisibility(VISIBLE);
        ImageButton upload = (ImageButton) findViewById(R.id.button_barupper_upload);
        // INVISIBLE keeps the upload button's space, so the title does not shift; setAlbumCreate
        // uses GONE instead, which frees that space for the OK button.
        upload.setVisibility(INVISIBLE);
    }
    public void setAlbum(String album) {
        ImageButton upload = (ImageButton) findViewById(R.id.button_barupper_upload);
        upload.setVisibility(INVISIBLE);
        TextView foldername = (TextView) findViewById(R.id.textView_barupper_folder);
        // The title comes from a fixed string resource, not from the argument.
        foldername.setText(R.string.MNA02_032);
    }
    public void setAlbumCreate() {
        ImageButton upload = (ImageButton) findViewById(R.id.button_barupper_upload);
        upload.setVisibility(GONE);
        Button ok = (Button) findViewById(R.id.button_barupper_ok);
        ok.setVisibility(VISIBLE);
        TextView foldername = (TextView) findViewById(R.id.textView_barupper_folder);
        foldername.setText(R.string.MNA02_033);
    }
    public void setImageSelector() {
        TextView foldername = (TextView) findViewById(R.id.textView_barupper_folder);
        // The cast needs the title to sit inside a RelativeLayout in bar_upper; the two rules keep
        // the title between the back and upload buttons, so a long name does not overlap them.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)foldername.getLayoutParams();
        lp.addRule(RelativeLayout.LEFT_OF, R.id.button_barupper_upload);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.button_barupper_back);
        foldername.setLayoutParams(lp);

    }
    public void setFolderName(String stringFolderName) {
        TextView foldername = (TextView) findViewById(R.id.textView_barupper_folder);
        foldername.setText(stringFolderName);
    }
    /**
     * アップロードボタンを切り替える<br>
     * @param isEnable
     */
    public void setUploadEnabled(boolean isEnable) {
        ImageButton upload = (ImageButton) findViewById(R.id.button_barupper_upload);
        upload.setEnabled(isEnable);
        // Both the enabled state and the icon change, so a disabled button also looks disabled.
        if(!isEnable) {
            upload.setImageResource(R.drawable.ico_upload_d);
        }
        else {
            upload.setImageResource(R.drawable.ico_upload_n);
        }
    }
    public int getHeaderHeight(){
        ImageButton back = (ImageButton) findViewById(R.id.button_barupper_back);
        // Returns the declared layout height, not the measured one, so it works before layout; it
        // is a negative constant if the XML uses match_parent or wrap_content.
        return back.getLayoutParams().height;
    }
}
