/*
 * Shows an album thumbnail tile: a center-cropped image with a movie badge centred over it and a
 * pair of checked and unchecked markers in the top-right corner, all stacked in one FrameLayout.
 * Both constructors build the same children through createViews. Callers then assign an image,
 * switch the markers and the badge, and tag the tile with an image id. The synchronized selection
 * setters change the selected flag and the marker visibility together, so isItemSelected matches
 * the markers except after setRadioButtonInvisible, which hides both markers and dims the image
 * without touching the flag.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.lang.reflect.Field;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

/**
 * アルバムサムネイルクラス<br>
 * <br>
 * アルバムのサムネイル表示の処理を行う<br>
 */
public class AlbumThumb extends FrameLayout {

    private ImageView iv;
    private boolean selected;
    private Drawable drawableChecked;
    private Drawable drawableUnChecked;
    private Drawable drawableBorder;
    private Drawable drawableMovie;
    private ImageView ivChecked;
    private ImageView ivUnChecked;
    private ImageView ivMovie;
    private long imageID;

    /**
     * コンストラクタ<br>
     * <br>
     * @param context context要素を指定
     */
    public AlbumThumb(Context context) {
        super(context);
        createViews();
    }

    /**
     * コンストラクタ<br>
     * <br>
     * @param context context要素を指定
     * @param attrs attributeSetting要素を指定
     */
    public AlbumThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        createViews();
    }

    /**
     * ビューの作成<br>
     * <br>
     */
    private void createViews() {
        // Drawables are loaded once per tile; the checked drawable's intrinsic size later sizes
        // both marker views.
        drawableChecked = getResources().getDrawable(R.drawable.picture_radiobutton_n);
        drawableUnChecked = getResources().getDrawable(R.drawable.picture_radiobutton_d);
        drawableBorder = getResources().getDrawable(R.drawable.border);
        drawableMovie = getResources().getDrawable(R.drawable.ico_movie);

        iv = new ImageView(getContext());
        iv.setBackgroundResource(R.drawable.image_border);
        iv.setScaleType(ScaleType.CENTER_CROP);
        // Sets the private crop-to-padding flag through reflection so the center crop stays inside
        // the padding left for the border background; if the field is not found, the image simply
        // crops to the full view.
        try {
            Field field = ImageView.class.getDeclaredField("mCropToPadding");
            field.setAccessible(true);
            field.set(iv, true);
        } catch (Exception e) {
            // crop to padding is optional; ignore if unavailable
        }
        ivChecked = new ImageView(getContext());
        ivUnChecked = new ImageView(getContext());
        ivMovie = new ImageView(getContext());
        // The order of addView sets the drawing order, with later children on top: the image at
        // the bottom, then the movie badge, then the two markers.
        addView(iv);
        addView(ivMovie);
        addView(ivChecked);
        addView(ivUnChecked);

        // Checked
        ivChecked.setImageDrawable(drawableChecked);
        ivChecked.setScaleType(ScaleType.CENTER);
        // Both markers start hidden, so a fresh tile shows no selection state until one of the
        // selection setters runs.
        ivChecked.setVisibility(View.GONE);
        // Unchecked
        ivUnChecked.setImageDrawable(drawableUnChecked);
        ivUnChecked.setScaleType(ScaleType.CENTER);
        ivUnChecked.setVisibility(View.GONE);

        int w = drawableChecked.getIntrinsicWidth();
        int h = drawableChecked.getIntrinsicHeight();
        // One LayoutParams instance is shared by both markers, giving each the checked drawable's
        // width and height pinned to the top-right corner.
        LayoutParams lp = new LayoutParams(w, h, Gravity.RIGHT | Gravity.TOP);
        ivChecked.setLayoutParams(lp);
        ivUnChecked.setLayoutParams(lp);

        // movie
        ivMovie.setImageDrawable(drawableMovie);
        ivMovie.setScaleType(ScaleType.CENTER);
        ivMovie.setVisibility(View.GONE);

        int cw = drawableMovie.getIntrinsicWidth();
        int ch = drawableMovie.getIntrinsicHeight();
        // The badge keeps its intrinsic size and sits in the centre of the tile, above the image.
        LayoutParams llp = new LayoutParams(cw, ch, Gravity.CENTER);
        ivMovie.setLayoutParams(llp);
    }

    /**
     * 画像の割り当て<br>
     * <br>
     * @param drawable drawable要素を指定
     */
    public void setDrawable(Drawable drawable) {
        Drawable[] layers = {
                drawable,
                drawableBorder
        };
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        iv.setImageDrawable(layerDrawable.getDrawable(0));
    }

    /**
     * 画像のクリア<br>
     * <br>
     */
    public void clearDrawable() {
        // Clearing the image leaves the selected flag, the markers and the badge as they are.
        iv.setImageDrawable(null);
    }

    /**
     * 選択状態を返す<br>
     * <br>
     * @return 選択されている場合TRUE
     */
    public boolean isItemSelected() {
        return selected;
    }

    /**
     * 画像が割り当ての状態表示<br>
     * <br>
     */
    public synchronized void setItemSelected() {
        selected = true;
        // Each selection setter restores full opacity, undoing the half alpha set by
        // setRadioButtonInvisible.
        iv.setAlpha(1.0f);
        ivChecked.setVisibility(View.VISIBLE);
        ivUnChecked.setVisibility(View.GONE);
    }

    /**
     * 画像が割り当ての状態表示<br>
     * <br>
     * @param check ボタンがチェックされているか判定 ※true=ON,false=OFF
     */
    public synchronized void setItemSelected(boolean check) {
        selected = check;
        iv.setAlpha(1.0f);
        if(check) {
            ivChecked.setVisibility(View.VISIBLE);
            ivUnChecked.setVisibility(View.GONE);

        } else {
            ivChecked.setVisibility(View.GONE);
            ivUnChecked.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 画像の割り当てが解除されたことを表示<br>
     * <br>
     */
    public synchronized void setItemUnSelected() {
        selected = false;
        iv.setAlpha(1.0f);
        ivChecked.setVisibility(View.GONE);
        ivUnChecked.setVisibility(View.VISIBLE);
    }

    /**
     * 動画アイコンの表示切替<br>
     * <br>
     * @param hidden 非表示にする場合true<br>
     */
    public synchronized void setMovieIcon(boolean hidden) {
        // The flag is inverted: false shows the badge and true hides it.
        if(!hidden) {
            ivMovie.setVisibility(View.VISIBLE);
        } else {
            ivMovie.setVisibility(View.GONE);
        }
    }

    /**
     * ラジオボタンの非表示化<br>
     * <br>
     */
    public synchronized void setRadioButtonInvisible() {
        // The selected flag is left unchanged, so isItemSelected still reports the last selection
        // while both markers are hidden.
        ivChecked.setVisibility(View.GONE);
        ivUnChecked.setVisibility(View.GONE);
        iv.setAlpha(0.5f);
    }

    /**
     * 画像IDのセッター<br>
     * <br>
     * @param imgId 画像ID
     */
    public void setImageID(long imgId) {
        // The id is stored as given; until it is set, getImageID returns 0.
        imageID = imgId;
    }

    /**
     * 画像IDのゲッター<br>
     * <br>
     * @return 画像ID
     */
    public long getImageID() {
        return imageID;
    }
}
