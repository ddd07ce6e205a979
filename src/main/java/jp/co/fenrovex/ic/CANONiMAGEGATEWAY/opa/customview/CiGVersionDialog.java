/*
 * Shows a titled dialog with version text, an OK button and three clickable text lines that open
 * LicenseActivity, a terms page and a privacy page. The constructor inflates the layout and calls
 * createViews, which sets the title, sizes the window from the display, wires the OK button and
 * builds the links in setTextLink. onRestoreInstanceState builds the links again after restoring
 * state. The OK button's internal listener dismisses the dialog before running the callback from
 * setOkButton, and each link also dismisses after starting its activity. The nested Builder
 * creates the dialog at once and hands back that instance from create.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.LicenseActivity;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

// バージョン情報・ライセンス情報などのバージョンダイアログ
public class CiGVersionDialog extends Dialog
{
	// DEBUG_TAG
	private static final String TAG = "CiGVersionDialog";

	// OKボタン追加リスナー
	private View.OnClickListener listenerOkAdded;

	// OKボタン処理をOnClickキャッチ
	private View.OnClickListener listenerOk = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			dismiss();	// ダイアログを破棄
			// A null callback is allowed; the button then only closes the dialog.
			if (listenerOkAdded != null)
			{
				listenerOkAdded.onClick(view);
			}
		}
	};

	// コンストラクタ
	private CiGVersionDialog(Context context)
	{
		// Theme指定でDialogのCreate
		super(context, R.style.AlertDialog);

		// レイアウト設定.
		setContentView(R.layout.version);
		// ウィンドウの表示サイズ適用
		createViews();
	}

	// ウィンドウの表示サイズ適用
	private void createViews()
	{
		setTitle(R.string.MNA01_003);

		// ウィンドウ横サイズの補正を行う.
		SharedPreferences setPref = getContext().getSharedPreferences("0", Context.MODE_PRIVATE);
		boolean isNeedSmallSize = setPref.getBoolean("902", false);
		// ディスプレイ横サイズの取得
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		double corrSize = 0;
		// Width comes from the shorter display side: for 1200x1920 it is 1200, giving 1080 pixels,
		// or 840 when the "902" preference is true.
		if (displayMetrics.widthPixels > displayMetrics.heightPixels)
		{
			corrSize = displayMetrics.heightPixels;
		}
		else
		{
			corrSize = displayMetrics.widthPixels;
		}
		// 横サイズの決定.
		int width = (int)(corrSize * 0.9);
		if (true == isNeedSmallSize)
		{
			width = (int)(corrSize * 0.7);
		}

		// ウィンドウのサイズ設定.
		WindowManager.LayoutParams windowParams = this.getWindow().getAttributes();
		windowParams.width = width;
		// サイズをセットする.
		this.getWindow().setAttributes(windowParams);

		Button okView = (Button)findViewById(R.id.button_version_ok);
		// The internal listener stays; setOkButton only changes the forwarded callback.
		okView.setOnClickListener(listenerOk);

		// リンクの処理を追加
		setTextLink();
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// setTextLink runs after the superclass restore so the three link TextViews end with the
		// spans and movement method built here.
		super.onRestoreInstanceState(savedInstanceState);
		// 復元後にリンクを再設定
		setTextLink();
	}

	// OKボタンにリソースID、リスナーを登録
	public void setOkButton(int id, final View.OnClickListener listener)
	{
		// リソースIDを基にメッセージを設定
		Button okButton = (Button)findViewById(R.id.button_version_ok);
		okButton.setText(id);
		// イベント情報を設定
		listenerOkAdded = listener;
		// The button is made visible on each call, whatever its layout visibility.
		okButton.setVisibility(View.VISIBLE);
	}

	// OKボタンにCharSequence、リスナーを登録
	public void setOkButton(CharSequence msg, final View.OnClickListener listener)
	{
		// 設定するメッセージセット
		Button okButton = (Button)findViewById(R.id.button_version_ok);
		okButton.setText(msg);
		// イベント情報を設定
		listenerOkAdded = listener;
		okButton.setVisibility(View.VISIBLE);
	}

	// バージョン情報設定(負の値は空文字)
	public void setVersionInfo(int msg)
	{
		TextView cause = (TextView)findViewById(R.id.textView_version);
		if (msg < 0)
		{
			cause.setText("");
		}
		else
		{
			cause.setText(msg);
		}
	}

	// バージョン情報設定
	public void setVersionInfo(CharSequence msg)
	{
		TextView cause = (TextView)findViewById(R.id.textView_version);
		cause.setText(msg);
	}

	private void setTextLink()
	{
		// ApacheLicenseリンク処理
		TextView text = (TextView)findViewById(R.id.textView_version_viewlicense);
		// The span covers the whole string, so any tap on the line opens LicenseActivity.
		String textStr = getContext().getString(R.string.MNA_09);
		SpannableString spannable = new SpannableString(textStr);
		ClickableSpan licenseLink = new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				DebugLog.d(TAG, "View Apache License.");
				// ApacheLicense確認
				Intent it = new Intent();
				String pkgName = getContext().getPackageName();
				// The target is named as the application package plus LicenseActivity's simple
				// class name, so it resolves only if that activity's full name matches that
				// string.
				it.setClassName(pkgName, pkgName + "." + LicenseActivity.class.getSimpleName());
				getContext().startActivity(it);
				dismiss();
			}
		};
		spannable.setSpan(licenseLink, 0, textStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(spannable);
		// LinkMovementMethod is what passes taps on the TextView to the ClickableSpan; without it
		// the span would not react.
		text.setMovementMethod(LinkMovementMethod.getInstance());

		// TaC確認
		text = (TextView)findViewById(R.id.textView_terms_conditions);
		textStr = getContext().getString(R.string.MNA_14);
		String systemLanguage = getContext().getString(R.string.locale_language);
		// Both languages are read once here and captured by the click handlers, so a later change
		// in the login language is seen only when setTextLink runs again.
		String loginLanguage = CAPIManager.getInstance().getTemporaryLoginLanguage();
		spannable = new SpannableString(textStr);
		ClickableSpan TConLink = new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				DebugLog.d(TAG, "View Terms Conditions.");
				String url = null;
				// The login language is preferred; the locale_language string is the fallback when
				// Util.isNullOrEmpty reports the login language as null or empty.
				if (Util.isNullOrEmpty(loginLanguage))
				{
					// replaceAll swaps every literal {0} in the URL template, e.g. a template
					// ending in "/{0}/terms" with language "ja" gives "/ja/terms".
					url = getContext().getString(R.string.terms_conditions_url).replaceAll("\\{0\\}", systemLanguage);
				}
				else
				{
					url = getContext().getString(R.string.terms_conditions_url).replaceAll("\\{0\\}", loginLanguage);
				}
				DebugLog.d(TAG, "Terms Conditions URL = " + url);
				// An implicit ACTION_VIEW intent lets the system pick the app that opens the URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getContext().startActivity(intent);
				dismiss();
			}
		};
		spannable.setSpan(TConLink, 0, textStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(spannable);
		text.setMovementMethod(LinkMovementMethod.getInstance());

		// Privacy Statement確認
		text = (TextView)findViewById(R.id.textView_privacy_statement);
		textStr = getContext().getString(R.string.MNA_15);
		spannable = new SpannableString(textStr);
		ClickableSpan PSLink = new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				DebugLog.d(TAG, "View Privacy Statement.");
				String url = null;
				// Same language choice as the terms link, applied to the privacy template.
				if (Util.isNullOrEmpty(loginLanguage))
				{
					url = getContext().getString(R.string.privacy_statement_url).replaceAll("\\{0\\}", systemLanguage);
				}
				else
				{
					url = getContext().getString(R.string.privacy_statement_url).replaceAll("\\{0\\}", loginLanguage);
				}
				DebugLog.d(TAG, "Privacy Statement URL = " + url );
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getContext().startActivity(intent);
				dismiss();
			}
		};
		spannable.setSpan(PSLink, 0, textStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(spannable);
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// ダイアログ生成用Builder
	public static class Builder
	{
		private CiGVersionDialog alertDialog;

		// コンストラクタ(はじめに行う)
		public Builder(Context context)
		{
			// Built here so every Builder setter works on a live dialog; create returns this one
			// instance each time.
			alertDialog = new CiGVersionDialog(context);
		}

		// ダイアログ生成
		public CiGVersionDialog create()
		{
			return alertDialog;
		}

		// リソースID、リスナー登録
		public Builder setOkButton(final int id, final View.OnClickListener listener)
		{
			alertDialog.setOkButton(id, listener);
			return this;
		}

		// CharSequence、リスナー登録.
		public Builder setOkButton(final CharSequence msg, final View.OnClickListener listener)
		{
			alertDialog.setOkButton(msg, listener);
			return this;
		}

		// バージョン情報登録
		public Builder setVersionInfo(final int msg)
		{
			alertDialog.setVersionInfo(msg);
			return this;
		}

		// バージョン情報登録
		public Builder setVersionInfo(final CharSequence msg)
		{
			alertDialog.setVersionInfo(msg);
			return this;
		}
	}
}
