/*
 * Shows a modal download choice with standard-size, full-size and cancel buttons plus a message
 * line, built through the nested Builder, which creates the dialog at once and returns that same
 * instance from create. The constructor inflates the layout and calls createViews, which sizes the
 * window from the display and wires each button to an internal listener. Each internal listener
 * dismisses the dialog first and then forwards the click to the callback last given to the
 * matching setter, so callers only pass callbacks and never handle dismissal. Setters work on
 * views of the inflated layout, so they run only after construction.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

// Cloud ファイルダウンロード 確認ダイアログ.
public class CiGCloudDownloadDialog extends Dialog
{
	// 標準サイズボタン処理をOnClickキャッチ.
	private View.OnClickListener listenerStandardSize = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// ダイアログを破棄.
			CiGCloudDownloadDialog.this.dismiss();
			// A null callback is allowed; the button then only closes the dialog.
			if (listenerStandardSizeAdded != null)
			{
				listenerStandardSizeAdded.onClick(v);
			}
		}
	};
	/**
	 * Caller-supplied callback for the standard-size button; each setter call replaces the
	 * previous one, and it runs after dismiss has already been requested.
	 */
	private View.OnClickListener listenerStandardSizeAdded;
	// フルサイズボタン処理をOnClickキャッチ.
	private View.OnClickListener listenerFullSize = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// ダイアログを破棄.
			CiGCloudDownloadDialog.this.dismiss();
			if (listenerFullSizeAdded != null)
			{
				listenerFullSizeAdded.onClick(v);
			}
		}
	};
	/**
	 * Same pattern for full size: set by setFullSizeButton and invoked only after the dialog is
	 * dismissed.
	 */
	private View.OnClickListener listenerFullSizeAdded;
	// キャンセルボタン処理をOnClickキャッチ.
	private View.OnClickListener listenerCancel = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// ダイアログを破棄.
			CiGCloudDownloadDialog.this.dismiss();
			if (listenerCancelAdded != null)
			{
				listenerCancelAdded.onClick(v);
			}
		}
	};
	private View.OnClickListener listenerCancelAdded;

	// コンストラクタ.
	private CiGCloudDownloadDialog(Context context)
	{
		// Theme指定でDialogのCreate.
		super(context, R.style.AlertDialog);

		// TitleBarなし指定.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウト設定.
		setContentView(R.layout.cloud_download);

		// Must follow setContentView, since createViews finds the buttons in the inflated layout.
		createViews();
	}

	// ウィンドウの表示サイズ適用.
	private void createViews()
	{
		// ウィンドウ横サイズの補正を行う.
		SharedPreferences setPref = getContext().getSharedPreferences("0", Context.MODE_PRIVATE);
		// Boolean under key "902" in the private preferences file "0", default false; when true
		// the dialog is made narrower.
		boolean isNeedSmallSize = setPref.getBoolean("902", false);
		// ディスプレイ横サイズの取得.
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		double corrSize = 0;
		// The shorter display side is used so the width does not change with orientation:
		// 1080x1920 and 1920x1080 both give 1080.
		if (displayMetrics.widthPixels > displayMetrics.heightPixels)
		{
			corrSize = displayMetrics.heightPixels;
		}
		else
		{
			corrSize = displayMetrics.widthPixels;
		}
		// 横サイズの決定.
		int width = (int) (corrSize * 0.9);
		// Width is 90 percent of the shorter side, or 70 percent when the flag is set; for 1080
		// that is 972 or 756 pixels, truncated by the int cast.
		if (true == isNeedSmallSize)
		{
			width = (int) (corrSize * 0.7);
		}
		// ウィンドウのサイズ設定.
		WindowManager.LayoutParams windowParams = this.getWindow().getAttributes();
		// Only the width is changed, and the attributes object is written back so the window
		// applies it.
		windowParams.width = width;
		// サイズをセットする.
		this.getWindow().setAttributes(windowParams);


		// 各種onClicklistener登録.
		Button StandardSizeView = (Button)findViewById(R.id.button_standard_size);
		// Buttons keep these internal listeners for the dialog's life; the setters below only swap
		// the forwarded callback.
		StandardSizeView.setOnClickListener(listenerStandardSize);
		Button FullSizeView = (Button)findViewById(R.id.button_full_size);
		FullSizeView.setOnClickListener(listenerFullSize);
		Button cancelView = (Button)findViewById(R.id.button_cancel);
		cancelView.setOnClickListener(listenerCancel);
	}

	// 標準サイズボタンにリソースID、リスナーを登録.
	public void setStandardSizeButton(final int iD, final View.OnClickListener listener)
	{
		// リソースIDを基にメッセージを設定.
		Button StandardSizeButton = (Button)findViewById(R.id.button_standard_size);
		StandardSizeButton.setText(iD);
		// イベント情報を設定.
		listenerStandardSizeAdded = listener;
	}

	// 標準サイズボタンにCharSequence、リスナーを登録.
	public void setStandardSizeButton(final CharSequence msg, final View.OnClickListener listener)
	{
		// 設定するメッセージセット.
		Button StandardSizeButton = (Button)findViewById(R.id.button_standard_size);
		// The CharSequence overloads set the text directly, so styled text keeps its spans; the
		// int overloads read a string resource.
		StandardSizeButton.setText(msg);
		// イベント情報を設定.
		listenerStandardSizeAdded = listener;
	}

	// 標準サイズボタン非表示.
	public void hideStandardSizeButton()
	{
		Button StandardSizeButton = (Button)findViewById(R.id.button_standard_size);
		// GONE removes the button from the layout so it takes no space; its listener stays
		// registered.
		StandardSizeButton.setVisibility(View.GONE);
	}


	// フルサイズボタンにリソースID、リスナーを登録.
	public void setFullSizeButton(final int iD, final View.OnClickListener listener)
	{
		// リソースIDを基にメッセージを設定
		Button FullSizeButton = (Button)findViewById(R.id.button_full_size);
		FullSizeButton.setText(iD);
		// イベント情報を設定
		listenerFullSizeAdded = listener;
	}

	// フルサイズボタンにCharSequence、リスナーを登録.
	public void setFullSizeButton(final CharSequence msg, final View.OnClickListener listener)
	{
		// 設定するメッセージセット.
		Button FullSizeButton = (Button)findViewById(R.id.button_full_size);
		FullSizeButton.setText(msg);
		// イベント情報を設定.
		listenerFullSizeAdded = listener;
	}


	// キャンセルボタンにリソースID、リスナーを登録.
	public void setNegativeButton(final int iD, final View.OnClickListener listener)
	{
		// リソースIDを基にメッセージを設定
		Button NegativeButton = (Button)findViewById(R.id.button_cancel);
		NegativeButton.setText(iD);
		// イベント情報を設定
		listenerCancelAdded = listener;
	}

	// キャンセルボタンにCharSequence、リスナーを登録.
	public void setNegativeButton(final CharSequence msg, final View.OnClickListener listener)
	{
		// 設定するメッセージセット.
		Button NegativeButton = (Button)findViewById(R.id.button_cancel);
		NegativeButton.setText(msg);
		// イベント情報を設定.
		listenerCancelAdded = listener;
	}

	// ダイアログメッセージ設定(負の値は空文字).
	public void setCause(int msg)
	{
		TextView cause = (TextView)findViewById(R.id.textView_download_cause);
		// Only negative values clear the text; any other value, zero included, is passed to
		// setText as a string resource id.
		if( msg < 0 )
		{
			cause.setText("");
		}
		else
		{
			cause.setText(msg);
		}
	}

	// ダイアログメッセージ設定
	public void setCause(CharSequence msg)
	{
		TextView cause = (TextView)findViewById(R.id.textView_download_cause);
		cause.setText(msg);
	}

	// ダイアログ生成用Builder
	public static class Builder
	{
		private CiGCloudDownloadDialog alertDialog;
		// コンストラクタ(はじめに行う)
		public Builder(Context context)
		{
			// The dialog is built here, so every Builder setter acts on a live dialog and create
			// returns this one instance, never a new one.
			alertDialog = new CiGCloudDownloadDialog(context);
		}
		// ダイアログ生成
		public CiGCloudDownloadDialog create()
		{
			return alertDialog;
		}
		// リソースID、リスナー登録
		public Builder setStandardSizeButton(final int iD, final View.OnClickListener listener)
		{
			alertDialog.setStandardSizeButton(iD, listener);
			// Returning the Builder allows chained calls.
			return this;
		}
		// CharSequence、リスナー登録
		public Builder setStandardSizeButton(final CharSequence msg, final View.OnClickListener listener)
		{
			alertDialog.setStandardSizeButton(msg, listener);
			return this;
		}
		// リソースID、リスナー登録.
		public Builder setFullSizeButton(final int iD, final View.OnClickListener listener)
		{
			alertDialog.setFullSizeButton(iD, listener);
			return this;
		}
		// CharSequence、リスナー登録.
		public Builder setFullSizeButton(final CharSequence msg, final View.OnClickListener listener)
		{
			alertDialog.setFullSizeButton(msg, listener);
			return this;
		}
		// リソースID、リスナー登録.
		public Builder setNegativeButton(final int iD, final View.OnClickListener listener)
		{
			alertDialog.setNegativeButton(iD, listener);
			return this;
		}
		// CharSequence、リスナー登録.
		public Builder setNegativeButton(final CharSequence msg, final View.OnClickListener listener)
		{
			alertDialog.setNegativeButton(msg, listener);
			return this;
		}
		// ダイアログメッセージ登録.
		public Builder setCause(final int msg)
		{
			alertDialog.setCause(msg);
			return this;
		}
		// ダイアログメッセージ登録.
		public Builder setCause(final CharSequence msg)
		{
			alertDialog.setCause(msg);
			return this;
		}
	}
}
