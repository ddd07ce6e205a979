/*
 * Draws the page indicator from the pager's adapter on every onDraw, so the page count is never
 * stored here. Only setViewPager and onPageSelected set currentPage; each triggers a redraw. Until
 * setViewPager is called, the view measures its height but draws nothing.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of circles, one per page of a ViewPager, with the current page filled in a darker colour.
 * It listens to the pager itself and passes every page event on to the listener set with
 * setOnPageChangeListener.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int COLOR_PAGE = Color.LTGRAY;				// その他のページ
	private static final int COLOR_CURRENT = Color.DKGRAY;			// 現在のページ

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 4dp in pixels; for example, at density 2 it is 8px.
		radius = 4 * getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.FILL);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is one diameter plus the vertical padding, so radius 8px with padding 4 top
		// and bottom asks for 24px. The width takes whatever the parent allows.
		int height = (int) Math.ceil(radius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn without a pager or an adapter, and a count of 0 draws no circles.
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		// 円の中心間隔は直径の1.5倍、全体を中央に配置する
		float step = radius * 3;
		// The row is centred horizontally. For example, width 200, radius 8 and 3 pages give step
		// 24 and first x = (200 - 48) / 2 = 76, so the circles sit at 76, 100 and 124.
		float x = (getWidth() - step * (count - 1)) / 2f;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentPage ? COLOR_CURRENT : COLOR_PAGE);
			canvas.drawCircle(x + step * i, y, radius, paint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
