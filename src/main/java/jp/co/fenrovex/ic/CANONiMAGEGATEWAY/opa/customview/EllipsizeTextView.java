/*
 * A TextView that resets its own LinearLayout parameters on every pre-draw pass. When the last
 * line of its text is ellipsized, it takes zero width with weight 1 and fills only the space left
 * in the row. Otherwise it wraps its content. It returns the superclass result either way.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EllipsizeTextView extends TextView {

    public EllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizeTextView(Context context) {
        super(context);
    }

    @Override
    public boolean onPreDraw() {
        boolean b = super.onPreDraw();

        Layout layout = getLayout();
        if (layout != null) {
            // Index of the last line; it is -1 when the layout has no lines, and the check below
            // then skips it.
            int linecount = layout.getLineCount() - 1;
            // リストのラベルの長さ判定用
            if (linecount >= 0 && (layout.getEllipsisCount(linecount) > 0)) {
                setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                return b;
            }
        }
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return b;
    }

}
