/*
 * Lists folders to pick images from. Phones get a ListView with FolderListAdapter; tablets get an
 * ExpandableGridView inside a ScrollView with FolderGridAdapter, whose column width is computed
 * from the screen. Tapping an item opens ImageSelectorActivity for the parent directory of the
 * item's path. It forwards the album id, unique id, album URL and upload source that onStart
 * copies from the launching intent. The upload bar's cancel button returns to the album page in
 * WebActivity, or, when there is no album URL, opens the library through a retry routine that
 * checks the network first. While the progress dialog or a "dialog" fragment is showing, the
 * screen reports itself as modal.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.File;
import java.util.Map;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CiGProgressDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.ExpandableGridView;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.FolderAdapterInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.FolderGridAdapter;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.FolderListAdapter;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploadBarUpper;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.NetworkStateChecker;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.RetryConnectionInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class FolderActivity extends UploadBaseActivity
{
	/* constant */
	private static final String TAG = "FolderActivity";

	/* Library関連のProgeress Dialog */
	private CiGProgressDialog progressToMoveLibrary;
	/**
	 * Filled in onStart from the intent extras with the same key names, and passed on unchanged to
	 * ImageSelectorActivity; albumUrl also decides which path the cancel button takes.
	 */
	private String albumid, uniqueid, albumUrl, uploadFrom;

	/**
	 * Assigned at the end of onCreate; the cancel listener reads it only when clicked, and by then
	 * it has been set.
	 */
	private RetryConnectionInterface retryMoveToLibrary;

	// タブレット対応用
	private final int out_margin_tablet = 22;
	/**
	 * These sizes are passed through Util.getPixel in getGridItemSize before use; image_margin
	 * serves both as grid spacing and as part of the padding.
	 */
	private final int image_margin_tablet = 36;
	private final int min_width_tablet = 184;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folders);

		// This file dismisses the dialog only in stopProgeressDialog; setCancelable(false) stops
		// the user from closing it.
		progressToMoveLibrary = new CiGProgressDialog(this);
		progressToMoveLibrary.setCancelable(false);

		// スマートフォンかタブレットか？
		ListView listView = (ListView)findViewById(R.id.listView_folders);
		ExpandableGridView gridView = (ExpandableGridView)findViewById(R.id.gridview_folders);
		ScrollView scrollView = (ScrollView)findViewById(R.id.scrollview_folders);
		// The layout holds both views, and only the visible one gets an adapter, so getListAdapter
		// or getGridAdapter returns null for the other and onDestroy checks for that.
		boolean isTablet = isTablet();
		if (!isTablet)
		{
			listView.setVisibility(ListView.VISIBLE);
			gridView.setVisibility(View.GONE);
			scrollView.setVisibility(View.GONE);
			
			/* ListViewにリスナを追加 */
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						Object dirPathObj = parent.getAdapter().getItem(position);
						// Only String items are folder entries; any other item, such as a header
						// row, is ignored.
						if (!(dirPathObj instanceof String))
						{
							/* クリックされたのがヘッダだったりした場合は無視する */
							return;
						}
						String dirPath = dirPathObj.toString();
						File dir = new File(dirPath);
						// The folder passed on is the parent of the item's path, e.g. "/sd/DCIM/x"
						// gives "/sd/DCIM".
						String folder = dir.getParent();
									
						String curName = getApplicationContext().getPackageName();
						
						Intent intent = new Intent();
						// The target is named as the package name plus the class's simple name, so
						// it resolves only when ImageSelectorActivity's full name matches that
						// string.
						intent.setClassName(curName, curName + "." + ImageSelectorActivity.class.getSimpleName());
						intent.putExtra("Folder", folder);
						intent.putExtra("UploadAlbumid", albumid);
						intent.putExtra("UploadUniqueid", uniqueid);
						intent.putExtra("UploadAlbumURL", albumUrl);
						intent.putExtra("UploadFrom", uploadFrom);
						startActivity(intent);
					}
			});
			
			FolderListAdapter adapter = new FolderListAdapter(getApplicationContext());
			listView.setAdapter(adapter);
			adapter.setAdapterListener(new FolderAdapterInterface()
			{
				/**
				 * 一つめのフォルダを読み込んだ
				 */
				@Override
				public void oneFolderLoaded()
				{
					// エラー表示を消す
					findViewById(R.id.linearLayout_nofolder).setVisibility(View.GONE);
				}
				
				/**
				 * フォルダのスキャンが終了した時
				 */
				@Override
				public void scanFinished()
				{
					// 読み込み中表示を消す
					findViewById(R.id.linearLayout_folderloading).setVisibility(View.GONE);
					
					// The no-folders text appears only once the whole scan has ended with zero
					// items; if a folder was found earlier, oneFolderLoaded has already hidden
					// linearLayout_nofolder.
					if (getListAdapter().getCount() == 0) 
					{
						// フォルダがない場合：
						findViewById(R.id.textView_no_folders).setVisibility(View.VISIBLE);
					}
				}
			});
		}
		else
		{
			// The column width is computed before the adapter exists; getGridItemSize also sets
			// the grid's padding, spacing and column width.
			FolderGridAdapter adapter = new FolderGridAdapter(getApplicationContext(), getGridItemSize());
			gridView.setVisibility(ExpandableGridView.VISIBLE);
			scrollView.setVisibility(ScrollView.VISIBLE);
			listView.setVisibility(ListView.GONE);
			
			gridView.setDrawSelectorOnTop(true);
			gridView.setExpanded(true);
			gridView.setAdapter(adapter);
			
			adapter.setAdapterListener(new FolderAdapterInterface()
			{
				/**
				 * 一つめのフォルダを読み込んだ
				 */
				@Override
				public void oneFolderLoaded()
				{
					// エラー表示を消す
					findViewById(R.id.linearLayout_nofolder).setVisibility(View.GONE);
				}
				
				/**
				 * フォルダのスキャンが終了した時
				 */
				@Override
				public void scanFinished()
				{
					// 読み込み中表示を消す
					findViewById(R.id.linearLayout_folderloading).setVisibility(View.GONE);
					
					if (getGridAdapter().getCount() == 0) 
					{
						// フォルダがない場合：
						findViewById(R.id.textView_no_folders).setVisibility(View.VISIBLE);
					}
				}
			});
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					Object dirPathObj = parent.getAdapter().getItem(position);
					if (!(dirPathObj instanceof String))
					{
						/* クリックされたのがヘッダだったりした場合は無視する */
						return;
					}
					String dirPath = dirPathObj.toString();
					File dir = new File(dirPath);
					String folder = dir.getParent();
								
					String curName = getApplicationContext().getPackageName();
					
					Intent intent = new Intent();
					intent.setClassName(curName, curName + "." + ImageSelectorActivity.class.getSimpleName());
					intent.putExtra("Folder", folder);
					intent.putExtra("UploadAlbumid", albumid);
					intent.putExtra("UploadUniqueid", uniqueid);
					intent.putExtra("UploadAlbumURL", albumUrl);
					intent.putExtra("UploadFrom", uploadFrom);
					startActivity(intent);
				}
			});
		}

		UploadBarUpper uploadUpper = (UploadBarUpper) findViewById(R.id.uploadBarUpper_folder);
		uploadUpper.setFolder();
		/* クリックリスナ設定 */
		uploadUpper.setOnCancelClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without an album URL, the library is opened through retryMoveToLibrary, which
				// tests the network first.
				if (Util.isNullOrEmpty(albumUrl))
				{
					retryMoveToLibrary.RetryConnection();
				}
				else
				{
					// Cuts off everything from the first "?adf__" onward, e.g. "abc?adf__1"
					// becomes "abc"; a URL that starts with the marker (index 0) is left whole.
					if (albumUrl.indexOf("?adf__") > 0)
					{
						albumUrl = albumUrl.substring(0, albumUrl.indexOf("?adf__"));
					}
					Uri uri = Uri.parse(albumUrl);

					Intent intent = new Intent();
					// The URL travels encrypted with SettingManager; CLEAR_TOP returns to a
					// WebActivity already in the stack, and finish() removes this screen.
					intent.putExtra("URL", SettingManager.encrypt(getApplicationContext(), uri.toString()));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName()
							+ "." + WebActivity.class.getSimpleName());
					startActivity(intent);
					finish();
				}
			}
		});

		/* retry connection用 */
		retryMoveToLibrary = new RetryConnectionInterface()
		{
			@Override
			public String getParameter(String key) {return null;}
			@Override
			public void addParameter(Map<String, String> param) {}

			@Override
			public void RetryConnection()
			{
				if (!NetworkStateChecker.isConnected(getApplicationContext()))
				{
					// When offline, shows dialog 30 under the "dialog" tag, which isModalByNow
					// checks, and registers this same routine so the dialog's button can run it
					// again.
					createDialog(30).show(getSupportFragmentManager(), "dialog");

					// ボタンクリック時のリスナ
					BaseActivity.setRetryConnection(retryMoveToLibrary);
				}
				else
				{
					// When online, drops any registered retry first, then opens the library with
					// the user id decrypted from CAPIManager.
					clearRetryConnection();

					String id = SettingManager.decrypt(getApplicationContext(),
							CAPIManager.getInstance().getUserId());
					openLibrary(id);
				}
			}
		};
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Values are copied into fields and their keys are removed from this activity's intent;
		// the click handlers and the cancel button read the fields later.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			albumid = extras.getString("UploadAlbumid");
			uniqueid = extras.getString("UploadUniqueid");
			albumUrl = extras.getString("UploadAlbumURL");
			uploadFrom = extras.getString("UploadFrom");

			getIntent().removeExtra("UploadAlbumid");
			getIntent().removeExtra("UploadUniqueid");
			getIntent().removeExtra("UploadAlbumURL");
			getIntent().removeExtra("UploadFrom");
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only the adapter of this screen's list or grid is set; its thumbnail threads end here.
		if (getListAdapter() != null) getListAdapter().shutdown();
		if (getGridAdapter() != null) getGridAdapter().shutdown();
	}

	private FolderListAdapter getListAdapter()
	{
		ListView listView = (ListView)findViewById(R.id.listView_folders);
		// Casts whatever adapter the list holds; this is null in tablet mode, where no adapter is
		// set on the list.
		return ((FolderListAdapter)listView.getAdapter());
	}

	private FolderGridAdapter getGridAdapter()
	{
		ExpandableGridView gridView = (ExpandableGridView)findViewById(R.id.gridview_folders);
		return ((FolderGridAdapter)gridView.getAdapter());
	}

	/**
	 * Given to the base class through getRunnableWhenConnExit; it dismisses the progress dialog
	 * only if it is showing.
	 */
	private Runnable stopProgeressDialog = new Runnable()
	{
		public void run()
		{
			/* Progress消す */
			if (progressToMoveLibrary.isShowing())
			{
				progressToMoveLibrary.dismiss();
			}
		}
	};

	@Override
	protected Runnable getRunnableWhenConnExit() {
		return stopProgeressDialog;
	}

	@Override
	public boolean isModalByNow() {
		/* Library関連画面とか */
		if (progressToMoveLibrary != null && progressToMoveLibrary.isShowing()) return true;

		/* Dialog関連 */
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		// A fragment with this tag counts only while it is attached to this activity.
		if (prev != null && prev.getActivity() == this) return true;

		return false;
	}

	@Override
	protected String getSimpleName() {
		return TAG;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// タブレット判定
		if (isTablet())
		{
			ExpandableGridView gridView = (ExpandableGridView)findViewById(R.id.gridview_folders);
	
			// 縦横用にカラム幅を計算
			int columnWidth = getGridItemSize();
			// Recomputes for the new orientation; the adapter is resized to the same width so its
			// items match the columns.
			gridView.setColumnWidth(columnWidth);
			((FolderGridAdapter)gridView.getAdapter()).resize(columnWidth);
		}
	}

	// 列の大きさとかを求める
	private int getGridItemSize()
	{
		// 右か左のマージン
		float out_margin, image_margin, min_width;

		// 縦か横か取得
		Point size = Util.getWindowSize(getWindowManager().getDefaultDisplay());
		// In portrait the smaller side is used and in landscape the larger, so the width fits the
		// current orientation whichever way getWindowSize orders the sides; any other orientation
		// uses x as is.
		int screen_width = size.x;
		int screen_height = size.y;

		// 横
		int width;

		// 縦か横確認
		switch (getResources().getConfiguration().orientation)
		{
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

		// スクリーンサイズに対するそれぞれのサイズを取得
		out_margin = Util.getPixel(getResources(), out_margin_tablet);
		image_margin = Util.getPixel(getResources(), image_margin_tablet);
		min_width = Util.getPixel(getResources(), min_width_tablet);

		// Usable width after both outer margins and one spacing. With pixel values 22, 36 and 184
		// and width 800, this gives 800 - (44 + 36) = 720, and 720 / 220 gives 3 columns.
		int width_of_grid = (int)(width - (2.0F * out_margin + image_margin));

		// 列数
		int columns = (int)(width_of_grid / (min_width + image_margin));

		ExpandableGridView gridView = (ExpandableGridView)findViewById(R.id.gridview_folders);
		gridView.setPadding((int)(out_margin + image_margin), (int)(out_margin + image_margin),
				(int)(out_margin + image_margin), (int)(out_margin + image_margin));
		gridView.setHorizontalSpacing((int)(image_margin));
		gridView.setVerticalSpacing((int)(image_margin));

		// The width left over after whole columns is shared out per column: (720 - 660) / 3 = 20,
		// so the column width becomes 204.
		int horizontal_offset = (int)(width_of_grid - (columns * (min_width + image_margin))) / columns;

		int column_width = (int)(min_width + horizontal_offset);
		gridView.setColumnWidth(column_width);

		return column_width;
	}
}
