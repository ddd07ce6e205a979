/*
 * Builds the upload confirmation dialog: the constructor applies the layout, narrows the window to
 * a fraction of the shorter screen side, and wires every button before any caller touches it.
 * Callers then choose which button group is shown with setSelectedItemsType, may hide the privacy
 * checkbox with setPrivacyVisibility, and register an UploadConfirmInterface through
 * setOkListener. Each confirm button closes the dialog and, if a listener is set, calls
 * startUpload. The first argument is the resize flag, and the second is the checkbox state, passed
 * through only when CAPIManager reports no user id.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.UploadConfirmInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 ****************************************************************************************************
 * 画像,動画アップロード時の確認ダイアログ                                                                   *
 ****************************************************************************************************
 */

public class UploadConfirmDialog extends Dialog {

    /**
     * Values accepted by setSelectedItemsType. Photo-only and photo-and-movie both show the
     * picture layout and differ only in the title, while movie-only shows the movie layout.
     */
    public static final int ITEM_TYPE_PHOTO_ONLY = 1;
    public static final int ITEM_TYPE_MOVIE_ONLY = 2;
    public static final int ITEM_TYPE_PHOTO_AND_MOVIE = 3;

    /**
     * 確認ダイアログインタフェース
     */
    private UploadConfirmInterface inf;

    /**
     * コンストラクタ
     *
     * @param context View作成時に使用するコンテキスト
     */
    public UploadConfirmDialog(Context context) {
        super(context, R.style.AlertDialog);

        // createViews finds its buttons and checkbox in this content view, so it must run after
        // this call.
        super.setContentView(R.layout.upload_confirm);

        modifyWindowSize();

        createViews();
    }

    // ウィンドウのサイズを変更する
    private void modifyWindowSize() {

        // RD引数取得
        SharedPreferences preferences = getContext().getSharedPreferences("0", Context.MODE_PRIVATE);
        // The flag comes from the private preferences file "0", key "902", and defaults to false
        // when absent, which selects the wider 0.9 ratio below.
        boolean isTablet = preferences.getBoolean("902", false);

        // 画面サイズの取得を行う
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // 幅、高さの値の小さい方を基準にする(通常の横向き、縦向きに対応するため)
        int widthPixel;
        // Taking the smaller side keeps the width the same in both orientations: a 1080x1920
        // screen uses 1080 whether it is held in portrait or landscape.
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

        // Example: 1080 px at 0.9 gives 972 px, and 1600 px at 0.7 gives 1120 px; the cast drops
        // any fraction.
        int dialogWidth = (int) (widthPixel * percentage);

        // ウィンドウのサイズを変更する
        WindowManager.LayoutParams lp;

        // Only the width is changed; the other window attributes are written back as they were
        // read.
        lp = this.getWindow().getAttributes();
        lp.width = dialogWidth;
        this.getWindow().setAttributes(lp);
    }

    /**
     * 各種Viewの作成、リスナー設定を行う
     */
    private void createViews() {
        // Final so the listeners below can read its checked state at tap time; it starts checked,
        // so a box the user never touches reports true.
        final CheckBox deletePrivacy = findViewById(R.id.checkBox_delete_privacy);
        deletePrivacy.setChecked(true);

        // ムービーのキャンセルボタンのリスナー設定
        Button btn = findViewById(R.id.button_setting_cancel_movie);
        // Each layout has its own cancel button, and both only dismiss the dialog without calling
        // the listener.
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // ダイアログを閉じる
                dismiss();
            }
        });

        // 画像のキャンセルボタンのリスナー設定
        btn = findViewById(R.id.button_setting_cancel_pic);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // ダイアログを閉じる
                dismiss();
            }
        });

        // アップロード確定ボタンのリスナー設定(1Layout)
        btn = findViewById(R.id.button_setting_apply);
        // Dismissing first means a tap closes the dialog even when no listener has been set; with
        // a listener, this button starts an upload without resizing.
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // ダイアログを閉じる
                dismiss();

                if (inf != null) {

                    // The user id is read on every tap, so the login state at that moment decides.
                    // With a null or empty id the checkbox value is passed; with an id present the
                    // second argument is always false.
                    if (Util.isNullOrEmpty(CAPIManager.getInstance().getUserId())) {
                        //アップロードを開始する(非ログイン時)
                        inf.startUpload(false, deletePrivacy.isChecked());
                    } else {
                        //アップロードを開始する(ログイン時)
                        inf.startUpload(false, false);
                    }

                }
            }
        });

        // アップロード確定ボタンのリスナー設定(3Layout:縮小アップロード)
        btn = findViewById(R.id.button_setting_resize);
        // This is the only button that passes true as the first argument; otherwise it behaves
        // like the apply button.
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // ダイアログを閉じる
                dismiss();

                if (inf != null) {

                    if (Util.isNullOrEmpty(CAPIManager.getInstance().getUserId())) {
                        //アップロードを開始する(非ログイン時)
                        inf.startUpload(true, deletePrivacy.isChecked());
                    } else {
                        //アップロードを開始する(ログイン時)
                        inf.startUpload(true, false);
                    }

                }
            }
        });

        // アップロード確定ボタンのリスナー設定(3Layout:非縮小アップロード)
        btn = findViewById(R.id.button_setting_noresize);
        // Passes the same arguments as the apply button, but belongs to the three-button layout.
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // ダイアログを閉じる
                dismiss();

                if (inf != null) {

                    if (Util.isNullOrEmpty(CAPIManager.getInstance().getUserId())) {
                        //アップロードを開始する(非ログイン時)
                        inf.startUpload(false, deletePrivacy.isChecked());
                    } else {
                        //アップロードを開始する(ログイン時)
                        inf.startUpload(false, false);
                    }

                }
            }
        });
    }

    /**
     * 確認ダイアログインタフェースを保持します
     *
     * @param inf 確認ダイアログインタフェース
     */
    public void setOkListener(UploadConfirmInterface inf) {
        // Until this is called, the confirm buttons only close the dialog.
        this.inf = inf;
    }

    /**
     * 選択されているアイテムの種類を設定します
     *
     * @param type 選択されているアイテムの種類
     */
    public void setSelectedItemsType(int type) {

        // movieLayout holds the movie controls and pictureLayout the picture controls. Each known
        // type shows exactly one of them.
        LinearLayout movieLayout = findViewById(R.id.linearLayout_setting_apply_movie);
        LinearLayout pictureLayout = findViewById(R.id.linearLayout_setting_apply_pic);

        // A value other than the three constants matches no case, leaving the title and both
        // layouts as they were.
        switch (type) {
            case ITEM_TYPE_PHOTO_ONLY:
                // タイトル設定
                setTitle(getContext().getString(R.string.MNA02_008) + "\n" + getContext().getString(R.string.MNA02_009));
                // 画像用レイアウトを表示する
                movieLayout.setVisibility(LinearLayout.GONE);
                pictureLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            case ITEM_TYPE_MOVIE_ONLY:
                // タイトル設定
                setTitle(R.string.MNA02_009);
                // 動画用レイアウトを表示する
                movieLayout.setVisibility(LinearLayout.VISIBLE);
                pictureLayout.setVisibility(LinearLayout.GONE);
                break;
            // Mixed selections get the same picture buttons as photo-only; only the first title
            // line differs.
            case ITEM_TYPE_PHOTO_AND_MOVIE:
                // タイトル設定
                setTitle(getContext().getString(R.string.MNA02_047) + "\n" + getContext().getString(R.string.MNA02_009));
                // 画像用レイアウトを表示する
                movieLayout.setVisibility(LinearLayout.GONE);
                pictureLayout.setVisibility(LinearLayout.VISIBLE);
                break;
        }
    }

    /**
     * プライバシー情報削除チェックボックスの表示・非表示を設定します
     *
     * @param visibility 表示する場合はtrue
     */
    public void setPrivacyVisibility(boolean visibility) {
        // Hiding changes only visibility. The box keeps its checked state, which the confirm
        // buttons still read whenever no user id is set.
        CheckBox deletePrivacy = findViewById(R.id.checkBox_delete_privacy);
        if (visibility) {
            deletePrivacy.setVisibility(View.VISIBLE);
        } else {
            deletePrivacy.setVisibility(View.GONE);
        }
    }

}
