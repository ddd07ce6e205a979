package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * GridView that, once setExpanded(true) is called, takes the full height of its content so it can
 * sit inside a ScrollView. The expanding measure comes from FooterGridView; no footers are added,
 * so getAdapter returns the adapter that was set.
 */
public class ExpandableGridView extends FooterGridView {

	public ExpandableGridView(Context context) {
		super(context);
	}

	public ExpandableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
