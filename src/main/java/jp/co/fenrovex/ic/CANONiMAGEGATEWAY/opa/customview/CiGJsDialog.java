/*
 * Shows a dialog that reports the user's choice back to a JavaScript dialog through the JsResult
 * passed to the Builder: the positive button calls confirm and the negative button calls cancel.
 * The constructor inflates the layout, sizes the window in createViews and stores the JsResult,
 * which the button callbacks read only when clicked. Each button has a fixed internal listener
 * that dismisses the dialog and then runs the callback installed by setPositiveButton or
 * setNegativeButton. Adding the negative button also switches the button row to two equal-width
 * buttons and hides two spacer views.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

// JavaScriptアラートダイアログ
public class CiGJsDialog extends Dialog
{
	// JavaScriptへの応答用JsResultを保持
	private JsResult result;

	// Positiveボタン処理をOnClickキャッチ
	private View.OnClickListener listenerPositive = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			dismiss();	// ダイアログを破棄
			// Without a call to setPositiveButton this stays null and the button only dismisses,
			// giving the JsResult no answer from this button.
			if( listenerPositiveAdded != null )
			{
				listenerPositiveAdded.onClick(v);
			}
		}
	};

	// Positiveボタン追加リスナー
	private View.OnClickListener listenerPositiveAdded;

	// Negativeボタン処理をOnClickキャッチ
	private View.OnClickListener listenerNegative = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			dismiss();	// ダイアログを破棄
			// Null until setNegativeButton is called; the click then only dismisses.
			if( listenerNegativeAdded != null )
			{
				listenerNegativeAdded.onClick(v);
			}
		}
	};

	// Negativeボタン追加リスナー
	private View.OnClickListener listenerNegativeAdded;

	// コンストラクタ
	private CiGJsDialog(Context context, JsResult jsResult)
	{
		// Theme指定でDialogのCreate
		super(context, R.style.AlertDialog);
		// レイアウト設定
		setContentView(R.layout.alert);
		// ウィンドウの表示サイズ適用
		createViews();
		// JavaScript結果保持
		result = jsResult;
	}

	// ウィンドウの表示サイズ適用
	private void createViews()
	{
		// ウィンドウ横サイズの補正を行う.
		SharedPreferences setPref = getContext().getSharedPreferences("0", Context.MODE_PRIVATE);
		boolean isNeedSmallSize = setPref.getBoolean("902", false);
		// ディスプレイ横サイズの取得
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		double corrSize = 0;
		// Uses the shorter display side, so the width is the same in both orientations.
		if (displayMetrics.widthPixels > displayMetrics.heightPixels)
		{
			corrSize = displayMetrics.heightPixels;
		}
		else
		{
			corrSize = displayMetrics.widthPixels;
		}
		// 横サイズの決定
		int width = (int)(corrSize * 0.9);
		// For a 720-pixel shorter side the width is 648 pixels, and this drops it to 504 when the
		// "902" preference is true.
		if (true == isNeedSmallSize)
		{
			width = (int)(corrSize * 0.7);
		}
		// ウィンドウのサイズ設定
		WindowManager.LayoutParams windowParams = this.getWindow().getAttributes();
		windowParams.width = width;
		// サイズをセットする
		this.getWindow().setAttributes(windowParams);

		// 各種onClicklistener登録.
		Button postiveView = (Button)findViewById(R.id.button_alert_positive);
		// Registered once; the set methods only replace the forwarded callback.
		postiveView.setOnClickListener(listenerPositive);
		Button negativeView = (Button)findViewById(R.id.button_alert_negative);
		negativeView.setOnClickListener(listenerNegative);
	}

	// PositiveボタンにJavaScriptの確定アクションを登録
	public void setPositiveButton(final int iD)
	{
		Button OkBtn = (Button)findViewById(R.id.button_alert_positive);

		OkBtn.setText(iD);
		// イベント情報を設定(confirm)
		listenerPositiveAdded = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Resolves the JavaScript call as accepted; result is assigned in the constructor
				// after createViews, which works because it is read only here on click, after
				// dismiss.
				result.confirm();
			}
		};

		// Shown explicitly, whatever visibility the layout gave it.
		OkBtn.setVisibility(View.VISIBLE);
	}

	// PositiveボタンにJavaScriptの確定アクションを登録
	public void setPositiveButton(final CharSequence msg)
	{
		Button OkBtn = (Button)findViewById(R.id.button_alert_positive);

		// Behaves like the int overload except the text is set directly rather than from a
		// resource.
		OkBtn.setText(msg);

		// イベント情報を設定(confirm)
		listenerPositiveAdded = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				result.confirm();
			}
		};

		OkBtn.setVisibility(View.VISIBLE);
	}

	// JavaScript　中断アクションをNegativeボタンに登録し、2ボタンを均等配置
	public void setNegativeButton(final int iD)
	{
		Button OkBtn = (Button)findViewById(R.id.button_alert_positive);
		Button CancelBtn = (Button)findViewById(R.id.button_alert_negative);

		CancelBtn.setText(iD);

		// イベント情報を設定(CANCEL)
		listenerNegativeAdded = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Resolves the JavaScript call as cancelled.
				result.cancel();
			}
		};
		CancelBtn.setVisibility(View.VISIBLE);

		// One LayoutParams object with weight 1 is shared by both buttons, so the row's width is
		// split evenly between them.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		OkBtn.setLayoutParams(params);
		CancelBtn.setLayoutParams(params);

		// The spacers are removed from the layout so they take no share of the row once two
		// buttons are shown.
		findViewById(R.id.textView_spacer1).setVisibility(View.GONE);
		findViewById(R.id.textView_spacer2).setVisibility(View.GONE);
	}

	// JavaScript　中断アクションをNegativeボタンに登録し、2ボタンを均等配置
	public void setNegativeButton(final CharSequence msg)
	{
		Button OkBtn = (Button)findViewById(R.id.button_alert_positive);
		Button CancelBtn = (Button)findViewById(R.id.button_alert_negative);

		CancelBtn.setText(msg);

		// イベント情報を設定.
		listenerNegativeAdded = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				result.cancel();
			}
		};
		CancelBtn.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		OkBtn.setLayoutParams(params);
		CancelBtn.setLayoutParams(params);

		findViewById(R.id.textView_spacer1).setVisibility(View.GONE);
		findViewById(R.id.textView_spacer2).setVisibility(View.GONE);
	}


	// JavaScriptアラートダイアログメッセージ設定(負の値は空文字)
	public void setCause(int msg)
	{
		TextView cause = (TextView)findViewById(R.id.textView_alert_cause);
		// Negative clears the message; other values are read as string resource ids.
		if( msg < 0 )
		{
			cause.setText("");
		}
		else
		{
			cause.setText(msg);
		}
	}

	// アラートダイアログメッセージ設定
	public void setCause(CharSequence msg)
	{
		TextView cause = (TextView)findViewById(R.id.textView_alert_cause);
		cause.setText(msg);
	}

	// アラートダイアログ対処メッセージ設定
	public void setMeasures(int msg)
	{
		TextView measure = (TextView)findViewById(R.id.textView_alert_measure);
		if( msg < 0 )
		{
			measure.setText("");
		}
		else
		{
			measure.setText(msg);
		}
		// The measures line is shown on every call, even when a negative id has just emptied it.
		measure.setVisibility(View.VISIBLE);
	}

	// アラートダイアログ対処メッセージ設定
	public void setMeasures(CharSequence msg)
	{
		TextView measure = (TextView)findViewById(R.id.textView_alert_measure);
		measure.setText(msg);
		measure.setVisibility(View.VISIBLE);
	}

	// 境界線非表示
	public void setBorderInVisible()
	{
		TextView border = (TextView)findViewById(R.id.textView_border);
		// GONE hides the border line and frees its space.
		border.setVisibility(View.GONE);
	}

	// ダイアログ生成用Builder
	public static class Builder
	{
		private CiGJsDialog alertDialog;

		// コンストラクタ(はじめに行う)
		public Builder(Context context, JsResult jsResult)
		{
			// The JsResult is fixed at construction, and create returns this same dialog on every
			// call.
			alertDialog = new CiGJsDialog(context, jsResult);
		}

		// ダイアログ生成
		public CiGJsDialog create()
		{
			return alertDialog;
		}

		// リソースID登録
		public Builder setPositiveButton(final int iD)
		{
			alertDialog.setPositiveButton(iD);
			return this;
		}

		// CharSequence登録.
		public Builder setPositiveButton(final CharSequence msg)
		{
			alertDialog.setPositiveButton(msg);
			return this;
		}

		// リソースID登録.
		public Builder setNegativeButton(final int iD)
		{
			alertDialog.setNegativeButton(iD);
			return this;
		}

		// CharSequence登録.
		public Builder setNegativeButton(final CharSequence msg)
		{
			alertDialog.setNegativeButton(msg);
			return this;
		}

		// ダイアログメッセージ登録
		public Builder setCause(final int msg)
		{
			alertDialog.setCause(msg);
			return this;
		}

		// ダイアログメッセージ登録
		public Builder setCause(final CharSequence msg)
		{
			alertDialog.setCause(msg);
			return this;
		}

		// ダイアログ対処メッセージ登録
		public Builder setMeasures(final int msg)
		{
			alertDialog.setMeasures(msg);
			return this;
		}

		// ダイアログ対処メッセージ登録
		public Builder setMeasures(final CharSequence msg)
		{
			alertDialog.setMeasures(msg);
			return this;
		}
	}
}
