/*
 * A grid cell FrameLayout that stacks, bottom to top, a center-cropped thumbnail, a centred movie
 * icon, a duration bar along the bottom and a check mark in the top-right corner. createViews
 * builds and adds all layers once, in both constructors. The overlays start hidden and are toggled
 * by the setters, so a recycled cell has to be reset explicitly for each item. The cell also
 * stores an image id for its owner.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.lang.reflect.Field;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

public class ImageItem extends FrameLayout {
	// image
	private ImageView iv;
	// check icon
	private ImageView ivChecked;
	private ImageView ivMovie;
	private TextView tvDuration;
	private Drawable drawableChecked;
	private Drawable drawableBorder;
	private Drawable drawableMovie;
	
	/**
	 * Cached selection state, so setItemSelected can skip calls that change nothing.
	 */
	private boolean selected;
	private long imageID;
	
	public ImageItem(Context context) {
		super(context);
		createViews();
	}
	
	public ImageItem(Context context , AttributeSet attrs) {
		super(context, attrs);
		createViews();
	}
	
	/**
	 * The order of addView calls sets the drawing order, so the check mark added last is drawn
	 * above everything else.
	 */
	private void createViews() {
		drawableChecked = getResources().getDrawable(R.drawable.ico_check);
		drawableBorder = getResources().getDrawable(R.drawable.border);
		drawableMovie = getResources().getDrawable(R.drawable.ico_movie);
		iv = new ImageView(getContext());
		iv.setBackgroundResource(R.drawable.image_border);
		iv.setScaleType(ScaleType.CENTER_CROP);
        // Sets ImageView's private crop-to-padding flag by reflection, so the cropped image stays
        // inside the border background's padding. Any failure is swallowed and leaves the default
        // behaviour.
        try {
            Field mCropToPadding = ImageView.class.getDeclaredField("mCropToPadding");
            mCropToPadding.setAccessible(true);
            mCropToPadding.set(iv, true);
        } catch (Exception e) {
        }
		ivChecked = new ImageView(getContext());
		ivMovie = new ImageView(getContext());
		tvDuration = new TextView(getContext());
		tvDuration.setVisibility(View.GONE);
		tvDuration.setTextColor(Color.WHITE);
		tvDuration.setBackgroundColor(Color.argb(150, 0, 0, 0));
		tvDuration.setGravity(Gravity.CENTER);
		addView(iv);
		addView(ivMovie);
		addView(tvDuration, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		addView(ivChecked);
        ivChecked.setImageDrawable(drawableChecked);
        ivChecked.setScaleType(ScaleType.CENTER);
        ivChecked.setVisibility(GONE);
        // The check icon is sized to its drawable's intrinsic size and inset 5 px from the
        // top-right edges.
        int width = drawableChecked.getIntrinsicWidth();
        int height = drawableChecked.getIntrinsicHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.RIGHT | Gravity.TOP);
        params.setMargins(5, 5, 5, 5);
        ivChecked.setLayoutParams(params);
        
        ivMovie.setImageDrawable(drawableMovie);
        ivMovie.setScaleType(ScaleType.CENTER);
        ivMovie.setVisibility(GONE);
        width = drawableMovie.getIntrinsicWidth();
        height = drawableMovie.getIntrinsicHeight();
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        ivMovie.setLayoutParams(params1);
	}
	
	/**
	 * Layer 0 of the LayerDrawable is the passed drawable itself, so that is what the image view
	 * ends up showing.
	 */
	public void setDrawable(Drawable drawable) {
		Drawable[] drawables = { drawable, drawableBorder };
		LayerDrawable layerDrawable = new LayerDrawable(drawables);
		iv.setImageDrawable(layerDrawable.getDrawable(0));
	}
	
	public void clearDrawable() {
		iv.setImageDrawable(null);
	}
	
	public boolean isItemSelected() {
		return selected;
	}

	public synchronized void setItemSelected(boolean selected) {
		if (selected == this.selected)
			return;
		this.selected = selected;
		if (this.selected) {
			ivChecked.setVisibility(VISIBLE);
		} else {
			ivChecked.setVisibility(GONE);
		}
	}
	
	/**
	 * The argument is inverted: false shows the movie icon and true hides it.
	 */
	public synchronized void setMovieIcon(boolean hidden) {
		if (!hidden) {
			ivMovie.setVisibility(VISIBLE);
		} else {
			ivMovie.setVisibility(GONE);
		}
	}
	
	/**
	 * Converts milliseconds to m:ss and shows the bar; zero or a negative value clears it and
	 * hides it.
	 */
	public synchronized void setMovieDuration(long duration) {
		if (duration > 0) {
			// For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05".
			// Minutes are not limited to 59, so 3725000 ms shows "62:05".
			long minutes = duration / 1000 / 60;
			String m = String.valueOf(minutes);
			long seconds = duration / 1000 - minutes * 60; 
			String s = String.valueOf(seconds);
			if (seconds < 10)
				s = "0" + String.valueOf(seconds);
			tvDuration.setText(m + ":" + s);
			tvDuration.setVisibility(VISIBLE);
		} else {
			tvDuration.setText("");
			tvDuration.setVisibility(GONE);
		}
	}
	
	public void setImageID(long imageID) {
		this.imageID = imageID;
	}
	
	public long getImageID() {
		return this.imageID;
	}
}
