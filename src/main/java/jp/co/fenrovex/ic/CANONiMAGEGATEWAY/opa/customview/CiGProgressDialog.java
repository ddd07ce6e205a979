/*
 * Shows an untitled dialog whose window is set to wrap its content and then filled with the
 * indeterminate progress layout, with no buttons or callbacks.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

// プログレス表示ダイアログ
public class CiGProgressDialog extends Dialog
{
	// コンストラクタ
	public CiGProgressDialog(Context context)
	{
		// DialogのCreate
		super(context);

		// TitleBarなし指定.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When no window exists, the width and layout setup is skipped.
		if (this.getWindow() != null)
		{
			// ウィンドウのサイズ設定
			WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
			// Copying the current attributes first keeps them and changes only the width.
			windowParams.copyFrom(this.getWindow().getAttributes());
			windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			this.getWindow().setAttributes(windowParams);
			// プログレス表示する
			this.getWindow().setContentView(R.layout.indeterminate);
		}
	}

}
