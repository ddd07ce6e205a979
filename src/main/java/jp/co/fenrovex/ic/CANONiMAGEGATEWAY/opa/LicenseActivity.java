/*
 * Shows the third-party license text from the app's assets in a WebView, with a back button that
 * closes the screen. On tablets the layout gets side padding at creation and on every
 * configuration change, so the content width is capped.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class LicenseActivity extends BaseActivity
{
	// constant
	private final int max_window_width = 1024;

	// ライセンステキスト
	private static final String LICENSE_TEXT = "3rdPartySoftware.txt";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);

		// 戻るボタン
        ImageButton btn = (ImageButton)findViewById(R.id.button_license_back);
        btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		// WebView
		WebView webView = (WebView)findViewById(R.id.webView_license);

		// 縦横
		if (isTablet())
		{
			// 横サイズを変える
			setLicenseViewWidth();
		}

        //テキストファイルが存在するか確認
        try
        {
            // Opening and closing the asset only checks that it exists; if that throws, a short
            // plain-text message is shown instead and the URL is not loaded.
            AssetManager aManager = getAssets();
            InputStream stream = aManager.open(LICENSE_TEXT);
            stream.close();
        }
        catch (IOException e)
        {
        	String result = "Can\'t load license.txt";
    		webView.loadDataWithBaseURL("", result, "text/plain", "utf-8", null);
    		return;
        }

        webView.loadUrl("file:///android_asset/" + LICENSE_TEXT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (isTablet())
		{
			setLicenseViewWidth();
		}
	}

	// 画面サイズを設定
	public void setLicenseViewWidth()
	{
		// 縦か横か取得
		Point size = Util.getWindowSize(getWindowManager().getDefaultDisplay());
		int screen_width = size.x;
		int screen_height = size.y;

		// 横
		int width;

		// 縦か横確認
		switch (getResources().getConfiguration().orientation)
		{
			// The orientation rule is the same as the folder grid's: the smaller side in portrait,
			// the larger in landscape.
			case Configuration.ORIENTATION_PORTRAIT:
				if (screen_width > screen_height)
				{
					width = screen_height;
				}
				else
				{
					width = screen_width;
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (screen_width < screen_height)
				{
					width = screen_height;
				}
				else
				{
					width = screen_width;
				}
				break;
			default:
				width = screen_width;
				break;
		}

		// 最大横幅と比較
		float maxWidth = Util.getPixel(getResources(), max_window_width);
		if (width > maxWidth)
		{
			// Equal padding on both sides centres the capped width: width 1600 with maxWidth 1024
			// gives 288 on each side. At or below maxWidth, this method sets no padding.
			int pl = (int)(width - maxWidth) / 2;
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout_license);
			layout.setPadding(pl, 0, pl, 0);
		}
	}
}
