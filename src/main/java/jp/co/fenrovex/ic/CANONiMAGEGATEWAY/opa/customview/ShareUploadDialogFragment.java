/*
 * Shows a confirmation dialog with linked text and a checkbox, then calls a JavaScript function in
 * the app's WebView when the user confirms. newInstance stores the texts, the link URL and the
 * callback name in the fragment arguments, and onCreateDialog reads them back to build a
 * LinkedTextDialog. If the box is ticked when the user confirms, a flag is saved in shared
 * preferences. The static isCheckedConfirmForShareUpload reads that same flag, so callers can tell
 * whether the user already agreed; both methods must keep using the same file and key.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

public class ShareUploadDialogFragment extends DialogFragment {
    private WebView webView;

    public ShareUploadDialogFragment() {
    }

    public static ShareUploadDialogFragment newInstance(
            String tx1,
            String tx2,
            String tx3,
            String url,
            String checkBoxText,
            String callback,
            WebView wv){
        ShareUploadDialogFragment frg = new ShareUploadDialogFragment();
        // A WebView cannot go into a Bundle, so it is kept in a field (a recreated fragment takes
        // the activity's WebView, its content view). Only the strings below travel in the arguments.
        frg.webView = wv;
        Bundle args = new Bundle();
        args.putString("textBeforeLink",tx1);
        args.putString("linkedText",tx2);
        args.putString("textAfterLink",tx3);
        args.putString("linkUrl",url);
        args.putString("checkBoxMessage",checkBoxText);
        args.putString("callBackJavascript", callback);
        frg.setArguments(args);
        // setCancelable(false) here and again on the dialog keeps back presses and outside touches
        // from closing it, so only the buttons respond.
        frg.setCancelable(false);
        return frg;
    }
    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        final String callbackJS = getArguments().getString("callBackJavascript");
        final LinkedTextDialog shareAlbumUploadConfirmDialog = new LinkedTextDialog(getActivity());
        shareAlbumUploadConfirmDialog.setLinkedCause(
                getArguments().getString("textBeforeLink"),
                getArguments().getString("linkedText"),
                getArguments().getString("textAfterLink"),
                getArguments().getString("linkUrl"));
        shareAlbumUploadConfirmDialog.setBorderInVisible();
        shareAlbumUploadConfirmDialog.setCheckboxMsg(getArguments().getString("checkBoxMessage"));
        final ShareUploadDialogFragment fragment = this;
        shareAlbumUploadConfirmDialog.setPositiveButton(
                R.string.MNA_01,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is only ever set to true here, and unticking the box later never clears
                // it; the callback below runs whether or not the box was ticked.
                if(((CheckBox)shareAlbumUploadConfirmDialog.findViewById(R.id.checkBox_alert)).isChecked()) {
                    fragment.commitConfirmForShareUploadCheck();
                }
                // コールバック
                if (webView == null) {
                    webView = (WebView) ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
                }
                // The callback is called with no arguments: a callback named onConfirm becomes the
                // URL javascript:onConfirm().
                webView.loadUrl("javascript:" + callbackJS + "()");

            }
        });
        shareAlbumUploadConfirmDialog.setNegativeButton(
                R.string.MNA_02,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //何もしない
            }
        });
        shareAlbumUploadConfirmDialog.setCancelable(false);
        return shareAlbumUploadConfirmDialog;
    }
    /**
     * Returns the flag that commitConfirmForShareUploadCheck writes, or false when it was never
     * stored.
     */
    public static boolean isCheckedConfirmForShareUpload(Context ctx){   // アップロード確認用のチェックを入れたかチェックする。
        boolean returnFunc =
                ctx.getSharedPreferences(
                        "0",
                        Context.MODE_PRIVATE).getBoolean("904", false);
        return returnFunc;
    }
    public void commitConfirmForShareUploadCheck(){    // アップロード確認用のチェックを入れるconfirmを保存する。
        SharedPreferences dataSet = getActivity().getSharedPreferences("0", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = dataSet.edit();
        editor.putBoolean("904", true);
        // commit writes synchronously before returning, so isCheckedConfirmForShareUpload already
        // sees true right after the user confirms.
        editor.commit();
    }
}
