/*
 * Shows the user's albums so that the images chosen in the image selector can be assigned to one
 * of them. Phones get a ListView and tablets get a FooterGridView sized to the window. onCreate
 * reads the launch extras, seeds the chosen adapter with two fixed rows (the library and a
 * new-album entry) and asks it for the first page. Each adapter posts the album-list request,
 * appends the parsed AlbumInfo rows and then calls its AlbumAdapterInterface listener, which
 * decides whether the shared footer offers a further page. A server timeout code triggers a
 * re-login and a repeated request, and failures are reported through showAlbumLoadError,
 * showCigDialog or setCapiErrorCode. Tapping a row finishes this activity and opens either the
 * album-creation screen or the image selector with the chosen album id.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIApiListManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlGenerator;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlParserException;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.PostXMLTask;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.AlbumAdapterInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.FooterGridView;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.NetImageCache;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploadBarUpper;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.NetworkMessageManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.StorageChecker;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * アルバム選択画面。<br />
 * イメージセレクタで選択されたアルバムを設定する。<br />
 * 新しくアルバムを作成する場合はアルバム作成画面へ遷移。<br />
 *
 */
public class AlbumActivity extends CapiActivity {

    /**
     * Marker value stored in AlbumInfo's cover-URL field to flag the fixed library row. getView
     * and both click handlers compare against it instead of loading an image, so a real cover URL
     * equal to this value would be treated as the library row.
     */
    public static final String  LIBRARY_THUMB_URL = "LTU";
    /**
     * Marker value stored in the cover-URL field to flag the fixed new-album row. A click on a row
     * carrying it opens AlbumCreateActivity, and getView shows the album icon with no count for
     * it.
     */
    public static final String  ALBUM_THUMB_URL = "ATU";
    /** アルバムリスト */
    private static final String CAPI_ALBUM = "CAP-API0330";
    /**
     * Page size of each album request. A page asks for indices current_position through
     * current_position + 49. The scanFinished listeners compare the number of loaded rows against
     * it to decide whether another page may exist.
     */
    public static final int MAX_ALBUM_RECORDS = 50;
    /**
     * 1-based index of the first album in the next page to request. It starts at 1 and advances by
     * MAX_ALBUM_RECORDS only when scanFinished sees a full page. A failed or retried request
     * therefore asks for the same range again.
     */
    private int current_position = 1;
    /**
     * Inflated once by getFooter and attached to whichever of the list or grid is in use, so both
     * layouts share one set of footer buttons and messages.
     */
    private View mFooter;
    private ListView mListView;
    /** 選択された画像が格納されている対象フォルダ */
    private String folder;
    /** 選択された画像 */
    private List<Long> selectedItemsList;
    /** 選択された画像に動画のみが含まれるか */
    private boolean isSelectedItemsAllMovie;
    /** カメラウィンドウから呼ばれた場合 */
    private boolean isFromCameraWindow;
    /**
     * Log tag, also returned to the base class by getSimpleName.
     */
    private static final String TAG = "AlbumActivity";
    /** GridViewのフッター */
    private FooterGridView mFooterGridView;

    // CAPITimeoutリトライ参照用カウンタ
    private int timeoutCounter = 0;

    /**
     * Tablet grid sizes that getGridItemSize passes through Util.getPixel: the outer padding, the
     * gap between cells and the minimum cell width.
     */
    private final int out_margin_tablet   = 22;
    private final int image_margin_tablet = 36;
    private final int min_width_tablet    = 184;

    /**
     * Reads the launch extras and picks the phone list or the tablet grid. It then seeds the
     * adapter with the two fixed rows, starts the first page request and wires the click and
     * footer-button handlers. The intent must carry extras, because getExtras() is dereferenced at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albums);

        // Filled below from the SelectedItem extra and forwarded to whichever screen is opened
        // next. The casts to ArrayList<Long> in those handlers rely on this being an ArrayList.
        selectedItemsList = new ArrayList<Long>();

        // intentからの受け取り
        final Intent intent = getIntent();
        // The launch extras are read once here; later handlers use the copied fields rather than
        // the intent.
        final Bundle bundle = intent.getExtras();
        folder = bundle.getString("Folder");
        isFromCameraWindow = bundle.getBoolean("FromCW");

        // When launched from the camera window, the Folder extra is discarded and replaced by the
        // camera-window folder path. This is why initiateFromCW does not need to supply a folder.
        if (isFromCameraWindow) {
            // カメラウィンドウから呼ばれた場合はCWフォルダを参照する
            File dir = new File(StorageChecker.getCWFolderPath(getApplicationContext()));
            folder = dir.getAbsolutePath();
        }

        // Defaults to false when absent; it is only passed on to the album-creation screen.
        isSelectedItemsAllMovie = bundle.getBoolean("SelectedItemAllMovie", false);
        uploadFrom = bundle.getString("UploadFrom");

        // The selection is optional: a missing extra or a value that is not a List leaves
        // selectedItemsList empty.
        Serializable selectedItems = null;
        if (bundle != null) {
            selectedItems = bundle.getSerializable("SelectedItem");
        }
        // Only Long elements are copied; elements of any other type are skipped without error.
        if (selectedItems != null && selectedItems instanceof List) {
            List<?> items = (List<?>) selectedItems;
            for (Object item: items) {
                if (item instanceof Long) {
                    selectedItemsList.add((Long)item);
                }
            }
        }

        // 共通ヘッダー
        UploadBarUpper uploadBarUpper = (UploadBarUpper)findViewById(R.id.uploadBarUpper_album);
        // The header shows only the last path segment of the folder, so a folder a/b/Photos is
        // shown as Photos.
        uploadBarUpper.setAlbum(new File(folder).getName());
        // Back restarts the image selector and finishes this screen instead of relying on the back
        // stack. The camera-window path uses CLEAR_TOP, rebuilds the folder and adds a fresh
        // TimeStamp. The normal path hands back the original folder and selection.
        uploadBarUpper.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The component name is the app package plus the class's simple name, so each
                // target activity must sit in a Java package with the same name as the application
                // package.
                String className = ImageSelectorActivity.class.getSimpleName();
                String packageName = getPackageName();
                // The camera-window path sends no SelectedItem, so that selector starts from the
                // camera-window folder without the selection passed to this screen.
                if (isFromCameraWindow) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("FromCW", true);

                    File dir = new File(StorageChecker.getCWFolderPath(getApplicationContext()));
                    intent.putExtra("Folder", dir.getAbsolutePath());
                    intent.putExtra("TimeStamp", System.currentTimeMillis());
                    intent.putExtra("UploadFrom", uploadFrom);
                    intent.setClassName(packageName, packageName + "." + className);

                    startActivity(intent);
                    finish();

                } else {
                    Intent intent = new Intent();
                    intent.setClassName(packageName, packageName + "." + className);
                    intent.putExtra("Folder", folder);
                    intent.putExtra("FromCW", false);
                    intent.putExtra("SelectedItem", (ArrayList<Long>)selectedItemsList);
                    intent.putExtra("UploadFrom", uploadFrom);

                    startActivity(intent);
                    finish();
                }
            }
        });

        // アルバムリスト
        final ListView listView = (ListView)findViewById(R.id.listView_albums);
        // アルバムグリッド
        final FooterGridView gridView = (FooterGridView)findViewById(R.id.gridview_albums);
        // アルバムのスクロールビュー
        final ScrollView sv = (ScrollView)findViewById(R.id.scrollView_albums);
        // Phones show only the ListView. Tablets hide it and show the grid together with its
        // enclosing ScrollView.
        if (!isTablet()) {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            sv.setVisibility(View.GONE);


            // Each branch of this handler starts a new screen and finishes this one, so a tap
            // always leaves the album screen.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    // getAdapter() here is the footer-wrapping adapter. Tapping the footer yields
                    // a null item, which fails the instanceof test, so the tap is ignored.
                    Object obj = parent.getAdapter().getItem(position);
                    if (!(obj instanceof AlbumInfo)) {
                        return;
                    }
                    // The new-album row is recognized only by its ALBUM_THUMB_URL marker. Every
                    // other row, including the library row, leads back to the image selector.
                    AlbumInfo albumInfo = (AlbumInfo) obj;
                    String selectedAlbumId = albumInfo.getAlbumId();
                    String albumCoverUrl = albumInfo.getAlbumCoverUrl();
                    Context context = getApplicationContext();
                    String packageName = context.getPackageName();

                    // 新しいアルバムが選択された場合
                    if (!Util.isNullOrEmpty(albumCoverUrl) &&
                            ALBUM_THUMB_URL.equals(albumCoverUrl)) {
                        // アルバム作成画面へ遷移
                        Intent intent = new Intent();
                        // The album-creation screen receives the selection, the folder (the
                        // camera-window path when applicable), the FromCW flag and the movie-only
                        // flag, so it can continue the same upload flow.
                        intent.setClassName(packageName, packageName + "." + AlbumCreateActivity.class.getSimpleName());
                        intent.putExtra("SelectedItem", (ArrayList<Long>) selectedItemsList);

                        // The camera-window folder is recomputed here rather than taken from the
                        // folder field, although onCreate already stored the same path there.
                        if (isFromCameraWindow) {
                            File dir = new File(StorageChecker.getCWFolderPath(getApplicationContext()));
                            intent.putExtra("Folder", dir.getAbsolutePath());
                        } else{
                            intent.putExtra("Folder", folder);
                        }
                        intent.putExtra("FromCW", isFromCameraWindow);
                        intent.putExtra("SelectedItemAllMovie", isSelectedItemsAllMovie);

                        intent.putExtra("UploadFrom", uploadFrom);
                        startActivity(intent);
                        finish();

                    } else {
                        // Choosing the library or an existing album returns to the image selector
                        // with that album id and an empty title and comment.
                        if (isFromCameraWindow) {
                            String className = ImageSelectorActivity.class.getSimpleName();
                            Intent intent = new Intent();

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("FromCW", true);
                            File dir = new File(StorageChecker.getCWFolderPath(getApplicationContext()));
                            intent.putExtra("Folder", dir.getAbsolutePath());
                            intent.putExtra("TimeStamp", System.currentTimeMillis());

                            intent.putExtra("Albumid", selectedAlbumId);
                            intent.putExtra("AlbumTitle", "");
                            intent.putExtra("AlbumCommnet", "");
                            // An empty album id, as carried by the fixed library row, additionally
                            // sets LibrarySelected so the selector can tell the library apart from
                            // a server album.
                            if (Util.isNullOrEmpty(selectedAlbumId)) {
                                intent.putExtra("LibrarySelected", true);
                            }
                            intent.putExtra("UploadFrom", uploadFrom);

                            intent.setClassName(packageName, packageName + "." + className);
                            startActivity(intent);
                            finish();
                        } else {
                            // 画像選択画面へ遷移
                            String className = ImageSelectorActivity.class.getSimpleName();
                            Intent intent = new Intent();
                            intent.setClassName(packageName, packageName + "." + className);
                            intent.putExtra("Folder", folder);
                            intent.putExtra("FromCW", false);

                            intent.putExtra("Albumid", selectedAlbumId);
                            intent.putExtra("AlbumTitle", "");
                            intent.putExtra("AlbumCommnet", "");
                            if (Util.isNullOrEmpty(selectedAlbumId)) {
                                intent.putExtra("LibrarySelected", true);
                            }

                            intent.putExtra("UploadFrom", uploadFrom);
                            intent.putExtra("SelectedItem", (ArrayList<Long>)selectedItemsList);
                            startActivity(intent);
                            finish();
                        }
                    }

                }
            });

            // リストアダプタ
            final AlbumListAdapter albumAdapter = new AlbumListAdapter(this);
            // The two fixed rows are appended before any server data, so they occupy positions 0
            // and 1. Every later page is appended below them, which is why the scanFinished
            // arithmetic subtracts 2.
            albumAdapter.add(createAlbumInfoLibrary(
                    getString(R.string.MNA02_048), getString(R.string.MNA02_035)));
            albumAdapter.add(createAlbumInfoNewAlbum(
                    getString(R.string.MNA02_033), ""));

            // リストに追加するアルバムを取得
            albumAdapter.getAlbums(current_position, (current_position-1)+MAX_ALBUM_RECORDS);

            // フッター追加
            listView.addFooterView(getFooter());
            // エラー表示
            listView.setEmptyView(findViewById(R.id.linearLayout_albumList_load_error));
            // By this point the request for albums 1 to 50 has been started, and the footer was
            // added before this call, as older ListView versions require. The footer makes
            // getAdapter() return a wrapper, which is why getListAdapter unwraps it. The empty
            // view set above is shown by ListView only while the adapter reports empty.
            listView.setAdapter(albumAdapter);
            // もう一度読み込むボタン
            final Button loadAgainBtn = (Button) findViewById(R.id.button_albumList_load_again);
            // This button belongs to the list's own empty-error layout, not to the footer. It
            // hides the footer's more button and error block, shows the loading indicator and
            // repeats the request for the unchanged current range.
            loadAgainBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.button_morealbums).setVisibility(View.GONE);
                    findViewById(R.id.linearLayout_albumload_error).setVisibility(View.GONE);
                    findViewById(R.id.linearLayout_albumloading).setVisibility(View.VISIBLE);
                    albumAdapter.getAlbums(current_position, (current_position-1)+MAX_ALBUM_RECORDS);
                }
            });

            // Set after getAlbums has started. The success path of the response handler calls
            // scanFinished without a null check, so the listener must be in place before the first
            // response is handled.
            albumAdapter.setAdapterListener(new AlbumAdapterInterface() {
                @Override
                public void scanFinished() {
                    DebugLog.d(AlbumAdapterInterface.class.getSimpleName(), "called scanFinished");
                    findViewById(R.id.linearLayout_albumloading).setVisibility(View.GONE);
                    findViewById(R.id.linearLayout_albumload_error).setVisibility(View.GONE);
                    if (getListAdapter().getCount() == 0) {
                        invisibleFooter();
                    }
                    // Worked example with current_position 1, where the threshold is 50. If 30
                    // albums arrived, the count is 32 and 50 > 30, so the footer is removed as the
                    // last page. If exactly 50 arrived, 50 > 50 is false, so the more button
                    // appears and current_position becomes 51, and the next request asks for 51 to
                    // 100.
                    if ((current_position-1)+MAX_ALBUM_RECORDS > getListAdapter().getCount() - 2) { // 固定の2行(ライブラリ、新しいアルバム)は数えない
                        invisibleFooter();
                    } else {
                        findViewById(R.id.button_morealbums).setVisibility(View.VISIBLE);
                        current_position = current_position+MAX_ALBUM_RECORDS;
                    }

                    // Each time a page finishes while launched from the camera window, dialog 5001
                    // is shown under the tag "dialog", which isModalByNow looks up.
                    if (isFromCameraWindow) {
                        CommonDialogFragment.newInstance(5001)
                                .show(getSupportFragmentManager(), "dialog");
                    }

                }
            });

        } else {
            // Tablet layout: the grid and its ScrollView are shown and the list is hidden.
            gridView.setVisibility(View.VISIBLE);
            sv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            // Same routing as the phone list handler, applied to grid cells: the new-album marker
            // opens album creation, and any other cell returns to the image selector.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    // As in the list handler, a tap on the grid's footer produces no AlbumInfo and
                    // is ignored.
                    Object obj = parent.getAdapter().getItem(position);
                    if (!(obj instanceof AlbumInfo)) {
                        return;
                    }
                    AlbumInfo albumInfo = (AlbumInfo) obj;
                    String selectedAlbumId = albumInfo.getAlbumId();
                    String albumCoverUrl = albumInfo.getAlbumCoverUrl();
                    Context context = getApplicationContext();
                    String packageName = context.getPackageName();

                    // 新しいアルバムが選択された場合
                    if (!Util.isNullOrEmpty(albumCoverUrl) &&
                            ALBUM_THUMB_URL.equals(albumCoverUrl)) {
                        // アルバム作成画面へ遷移
                        Intent intent = new Intent();
                        // Extras match the phone path, so AlbumCreateActivity receives the same
                        // data on either device type.
                        intent.setClassName(packageName, packageName + "." + AlbumCreateActivity.class.getSimpleName());
                        intent.putExtra("SelectedItem", (ArrayList<Long>) selectedItemsList);

                        if (isFromCameraWindow) {
                            File dir = new File(StorageChecker.getCWFolderPath(getApplicationContext()));
                            intent.putExtra("Folder", dir.getAbsolutePath());
                        } else{
                            intent.putExtra("Folder", folder);
                        }
                        intent.putExtra("FromCW", isFromCameraWindow);
                        intent.putExtra("SelectedItemAllMovie", isSelectedItemsAllMovie);

                        intent.putExtra("UploadFrom", uploadFrom);
                        startActivity(intent);
                        finish();

                    } else {
                        // The camera-window path again rebuilds the folder and uses CLEAR_TOP with
                        // a new TimeStamp, just as the back button does.
                        if (isFromCameraWindow) {
                            String className = ImageSelectorActivity.class.getSimpleName();
                            Intent intent = new Intent();

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("FromCW", true);
                            File dir = new File(StorageChecker.getCWFolderPath(getApplicationContext()));
                            intent.putExtra("Folder", dir.getAbsolutePath());
                            intent.putExtra("TimeStamp", System.currentTimeMillis());

                            intent.putExtra("Albumid", selectedAlbumId);
                            intent.putExtra("AlbumTitle", "");
                            intent.putExtra("AlbumCommnet", "");
                            if (Util.isNullOrEmpty(selectedAlbumId)) {
                                intent.putExtra("LibrarySelected", true);
                            }
                            intent.putExtra("UploadFrom", uploadFrom);

                            intent.setClassName(packageName, packageName + "." + className);
                            startActivity(intent);
                            finish();
                        } else {
                            String className = ImageSelectorActivity.class.getSimpleName();
                            Intent intent = new Intent();
                            intent.setClassName(packageName, packageName + "." + className);
                            intent.putExtra("Folder", folder);
                            intent.putExtra("FromCW", false);

                            intent.putExtra("Albumid", selectedAlbumId);
                            intent.putExtra("AlbumTitle", "");
                            intent.putExtra("AlbumCommnet", "");
                            if (Util.isNullOrEmpty(selectedAlbumId)) {
                                intent.putExtra("LibrarySelected", true);
                            }

                            intent.putExtra("UploadFrom", uploadFrom);
                            intent.putExtra("SelectedItem", (ArrayList<Long>) selectedItemsList);
                            startActivity(intent);
                            finish();
                        }
                    }

                }
            });

            // アルバムをグリッドに表示
            final AlbumGridAdapter albumAdapter = new AlbumGridAdapter(getApplicationContext(), getGridItemSize());
            // The grid adapter was just built with the column width from getGridItemSize, which
            // also set the grid's padding and spacing. These fixed rows carry an empty contents
            // count, unlike the phone library row, so the grid's library cell shows a blank count
            // line.
            AlbumInfo albumInfo = new AlbumInfo();
            albumInfo.setAlbumCoverUrl(LIBRARY_THUMB_URL);
            albumInfo.setAlbumId("");
            albumInfo.setAlbumTitle(getString(R.string.MNA02_048));
            albumInfo.setContentsCount("");
            albumAdapter.add(albumInfo);
            albumInfo = new AlbumInfo();
            albumInfo.setAlbumCoverUrl(ALBUM_THUMB_URL);
            albumInfo.setAlbumId("");
            albumInfo.setAlbumTitle(getString(R.string.MNA02_033));
            albumInfo.setContentsCount("");
            albumAdapter.add(albumInfo);
            gridView.setDrawSelectorOnTop(true);
            // The footer is added before setAdapter, mirroring the list, so getGridAdapter also
            // has to unwrap a WrapperListAdapter.
            gridView.setExpanded(true);
            gridView.addFooterView(getFooter());
            // リストに追加するアルバムを取得
            albumAdapter.getAlbums(current_position, (current_position-1)+MAX_ALBUM_RECORDS);
            // The first page request was started just above; rows appear only when its response is
            // handled.
            gridView.setAdapter(albumAdapter);
            // As on phones, this listener must be registered before the first response arrives,
            // because getAlbums calls it without a null check.
            albumAdapter.setAdapterListener(new AlbumAdapterInterface() {
                @Override
                public void scanFinished() {
                    // The tablet listener reaches the loading and error views through getFooter()
                    // rather than through the activity, so they are found even after
                    // invisibleFooter has detached the footer.
                    getFooter().findViewById(R.id.linearLayout_albumloading).setVisibility(View.GONE);
                    getFooter().findViewById(R.id.linearLayout_albumload_error).setVisibility(View.GONE);
                    if (getGridAdapter().getCount() == 0) {
                        invisibleFooter();
                    }
                    // Same page arithmetic as the phone listener: a page with fewer than 50 albums
                    // ends paging, and a full page advances current_position by 50.
                    if ((current_position-1)+MAX_ALBUM_RECORDS > getGridAdapter().getCount() - 2) { // 固定の2行(ライブラリ、新しいアルバム)は数えない
                        invisibleFooter();
                    } else {
                        getFooter().findViewById(R.id.button_morealbums).setVisibility(View.VISIBLE);
                        current_position = current_position+MAX_ALBUM_RECORDS;
                    }
                    if (isFromCameraWindow) {
                        CommonDialogFragment.newInstance(5001)
                                .show(getSupportFragmentManager(), "dialog");
                    }
                }
            });
        }

        // The footer buttons are wired once, after either branch, because the same footer view
        // serves both layouts. Each handler chooses its adapter by isTablet at click time.
        final View footerGridView = getFooter();

        final Button loadMoreBtnGridfooter = (Button) footerGridView.findViewById(R.id.button_morealbums);
        // The more button hides itself and any error, shows the loading indicator and requests the
        // range starting at current_position, which scanFinished already advanced past the last
        // full page.
        loadMoreBtnGridfooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.button_morealbums).setVisibility(View.GONE);
                findViewById(R.id.linearLayout_albumload_error).setVisibility(View.GONE);
                findViewById(R.id.linearLayout_albumloading).setVisibility(View.VISIBLE);
                if (isTablet()) {
                    getGridAdapter().getAlbums(current_position, (current_position-1)+MAX_ALBUM_RECORDS);
                } else {
                    getListAdapter().getAlbums(current_position, (current_position-1)+MAX_ALBUM_RECORDS);
                }
            }
        });

        final Button loadAgainBtn = (Button) footerGridView.findViewById(R.id.button_albumload_again);
        // The retry button inside the footer's error block repeats the request for the same range,
        // because a failed load never advances current_position.
        loadAgainBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.button_morealbums).setVisibility(View.GONE);
                findViewById(R.id.linearLayout_albumload_error).setVisibility(View.GONE);
                findViewById(R.id.linearLayout_albumloading).setVisibility(View.VISIBLE);
                if (isTablet()) {
                    getGridAdapter().getAlbums(current_position, (current_position-1)+MAX_ALBUM_RECORDS);
                } else {
                    getListAdapter().getAlbums(current_position, (current_position-1)+MAX_ALBUM_RECORDS);
                }
            }
        });
    }

    /**
     * Builds the fixed library row: an empty album id, the LIBRARY_THUMB_URL marker as cover and
     * the given count text, which getView displays unchanged.
     */
    private AlbumInfo createAlbumInfoLibrary(String albumTitle, String contentsCount) {
        final AlbumInfo albumInfo = new AlbumInfo();
        albumInfo.setAlbumCoverUrl(LIBRARY_THUMB_URL);
        albumInfo.setAlbumId("");
        albumInfo.setAlbumTitle(albumTitle);
        albumInfo.setContentsCount(contentsCount);
        return albumInfo;
    }

    /**
     * Builds the fixed new-album row, marked by ALBUM_THUMB_URL. Its count text is never
     * displayed.
     */
    private AlbumInfo createAlbumInfoNewAlbum(String albumTitle, String contentsCount) {
        final AlbumInfo albumInfo = new AlbumInfo();
        albumInfo.setAlbumCoverUrl(ALBUM_THUMB_URL);
        albumInfo.setAlbumId("");
        albumInfo.setAlbumTitle(albumTitle);
        albumInfo.setContentsCount(contentsCount);
        return albumInfo;
    }

    /**
     * アルバムリスト型のアダプタを取得する。<br />
     * フッター追加時はアダプタがWrapperListAdapterで包まれているため、その中身を返す。
     * @return AlbumListAdapter
     */
    private AlbumListAdapter getListAdapter() {
        // Used only behind isTablet checks or inside the phone branch, since only the phone path
        // sets an AlbumListAdapter on this ListView.
        ListView lv = (ListView)findViewById(R.id.listView_albums);
        if (lv.getAdapter() instanceof WrapperListAdapter) {
            return (AlbumListAdapter)(
                    (WrapperListAdapter)lv.getAdapter()).getWrappedAdapter();
        }
        return (AlbumListAdapter)lv.getAdapter();
    }

    /**
     * アルバムグリッド型のアダプタを取得する。<br />
     * フッター追加時はアダプタがWrapperListAdapterで包まれているため、その中身を返す。
     * @return AlbumGridAdapter
     */
    private AlbumGridAdapter getGridAdapter() {
        // Used only when isTablet is true, since only the tablet path sets an AlbumGridAdapter on
        // this grid.
        FooterGridView gv = (FooterGridView)findViewById(R.id.gridview_albums);
        if (gv.getAdapter() instanceof WrapperListAdapter) {
            return (AlbumGridAdapter)(
                    (WrapperListAdapter)gv.getAdapter()).getWrappedAdapter();
        }
        return (AlbumGridAdapter)gv.getAdapter();
    }

    /**
     * フッタを取得する。<br />
     * 初回呼び出し時にレイアウトから生成する。<br />
     * @return フッタ
     */
    private View getFooter() {
        // Inflated with no parent so that either addFooterView can take it. Every later call
        // returns this one instance, so the button handlers, showAlbumLoadError and
        // invisibleFooter all work on the same views.
        if (mFooter == null) {
            mFooter = getLayoutInflater().inflate(R.layout.albumlist_footer, null);
        }
        return mFooter;
    }

    /**
     * Detaches the shared footer once the last page is known. Nothing in this class adds it back,
     * so the footer's more and retry buttons are gone for the rest of this screen.
     */
    private void invisibleFooter() {
        if (isTablet()) {
            getFooterGridView().removeFooterView(getFooter());
        } else {
            getListView().removeFooterView(getFooter());
        }
    }

    /**
     * ListViewを取得する。<br />
     * @return ListView
     */
    private ListView getListView() {
        // Cached on first use; the id comes from the layout set in onCreate.
        if (mListView == null) {
            mListView = (ListView)findViewById(R.id.listView_albums);
        }
        return mListView;
    }

    /**
     * GridViewを取得する。<br />
     * @return GridView
     */
    private FooterGridView getFooterGridView() {
        // Cached on first use, like getListView.
        if (mFooterGridView == null) {
            mFooterGridView = (FooterGridView)findViewById(R.id.gridview_albums);
        }
        return mFooterGridView;
    }

    /**
     * Shows a load failure: it hides the more button and loading indicator, shows the footer's
     * error block and fills two message lines chosen by type. The types used in this class are 30
     * for a request exception or failed DOM pass, 40 for other non-OK statuses, 41 for a timeout,
     * 50 for an unparsable response, 60 with a server code, 70 for a rejected member type, and
     * 404, 500 or 503 for those statuses.
     */
    private void showAlbumLoadError(int type, String capiErrorCode) {
        // coniExit処理
        postHandlerWhenConnExit();

        // The footer views are changed even on phones where the list's empty view will carry the
        // text, so the footer never keeps showing a spinner after a failure.
        getFooter().findViewById(R.id.button_morealbums).setVisibility(View.GONE);
        getFooter().findViewById(R.id.linearLayout_albumloading).setVisibility(View.GONE);
        getFooter().findViewById(R.id.linearLayout_albumload_error).setVisibility(View.VISIBLE);
        NetworkMessageManager messageManager = NetworkMessageManager.getInstance();
        // These footer text views are the default targets; the phone branch below may swap them
        // for the list's own error texts.
        TextView message1 = (TextView) getFooter().findViewById(R.id.textView_albumload_error1);
        TextView message2 = (TextView) getFooter().findViewById(R.id.textView_albumload_error2);
        // The list's own error view shows only while the list is empty; otherwise the footer's does.
        if (!isTablet() && getListAdapter().isEmpty()) {
            message1 = (TextView) findViewById(R.id.textView_albumList_load_error1);
            message2 = (TextView) findViewById(R.id.textView_albumList_load_error2);
        }
        // A type not listed here falls to default and leaves both texts as they were.
        switch (type) {
            case 50:
                // MNA_CONN_ERR_04
                message1.setText(R.string.MNA_CONN_ERR_04);
                // MNA_CONN_ERR_05
                message2.setText(R.string.MNA_CONN_ERR_05);
                break;
            case 60:
                // CAPIエラーメッセージを出力
                message1.setText(messageManager.getCapiErrorCause(capiErrorCode));
                // For type 60 both lines come from NetworkMessageManager keyed by the server's
                // code. One example is CAPI_TIME_OUT after the third timeout.
                message2.setText(messageManager.getCapiErrorMeasures(capiErrorCode));
                break;
            case 70:
                // MNA01_ERR_10
                message1.setText(R.string.MNA01_ERR_10);
                message2.setText("");
                break;
            case 404:
            case 500:
            case 503:
                // httpエラーメッセージを出力し、処理を抜ける
                message1.setText(messageManager.getHttpErrorCause(type));
                // getHttpErrorMeasures yields a string resource id for setText. A value of 0 or
                // below means there is no second line, so the text is cleared.
                if (messageManager.getHttpErrorMeasures(type) > 0) {
                    message2.setText(messageManager.getHttpErrorMeasures(type));
                } else {
                    message2.setText("");
                }
                break;
            case 30:
                // MNA_CONN_ERR_02
                message1.setText(R.string.MNA_CONN_ERR_02);
                // MNA_CONN_ERR_03
                message2.setText(R.string.MNA_CONN_ERR_03);
                break;
            case 40:
                // MNA_CONN_ERR_04
                message1.setText(R.string.MNA_CONN_ERR_04);
                // MNA_CONN_ERR_05
                message2.setText(R.string.MNA_CONN_ERR_05);
                break;
            case 41:
                // MNA_CONN_ERR_06
                message1.setText(R.string.MNA_CONN_ERR_06);
                // MNA_CONN_ERR_05
                message2.setText(R.string.MNA_CONN_ERR_05);
                break;
            default:
                break;
        }

        // Scrolls the grid to its last position so that the footer holding the message comes into
        // view.
        getFooterGridView().setSelection(getFooterGridView().getCount());
    }

    /**
     * タイムアウトのリトライカウンタを初期化する。実行するRunnableはないのでnullを返す。
     */
    @Override
    protected Runnable getRunnableWhenConnExit() {
        // Resets timeoutCounter, so getAlbums again allows two re-logins before it reports
        // CAPI_TIME_OUT as an error.
        timeoutCounter = 0;
        return null;
    }

    @Override
    protected String getSimpleName() {
        return TAG;
    }

    /**
     * カメラウィンドウから呼ばれる{@link AlbumActivity}用の{@link Intent}を生成する。<br />
     * @param context Context
     * @return {@link AlbumActivity}用の{@link Intent}
     */
    public static Intent initiateFromCW(Context context) {
        // Only FromCW is set, and onCreate then takes the folder from StorageChecker. Other extras
        // such as SelectedItem stay absent, so the selection starts empty.
        Intent intent = new Intent();
        intent.putExtra("FromCW", true);
        final String packageName = context.getPackageName();
        intent.setClassName(packageName, packageName + "." + AlbumActivity.class.getSimpleName());
        return intent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing changes on phones. On tablets the column width is recomputed for the new window
        // size, and resize makes the adapter rebind so that the covers take the new width.
        if (isTablet()) {
            // タブレットであればGridViewのリサイズを行う。
            FooterGridView gridView = (FooterGridView)findViewById(R.id.gridview_albums);
            // getGridItemSize already applies the new padding, spacing and column width to the
            // grid before returning.
            int columnWidth = getGridItemSize();

            gridView.setColumnWidth(columnWidth);
            getGridAdapter().resize(columnWidth);
        }
    }

    /**
     * Computes and applies the tablet grid geometry, and returns the column width in pixels.
     * Worked example, if Util.getPixel returned its arguments unchanged and the width were 1280:
     * available 1280 - (44 + 36) = 1200, cell 184 + 36 = 220, 5 columns, leftover 1200 - 1100 =
     * 100 shared as 20 each, giving a width of 204.
     */
    private int getGridItemSize() {
        // まずディスプレイのサイズを取得し、配置するGridの数を決める。
        Point size = Util.getWindowSize(getWindowManager().getDefaultDisplay());
        int width = size.x;
        int height = size.y;
        // Portrait takes the shorter window side as the width and landscape the longer one,
        // whichever order the window size reports them in.
        switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            if (width > height) {
                width = height;
            }
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            if (width < height) {
                width = height;
            }
        }

        // 余白と巾を取っておく。
        final float Out_Margin   = Util.getPixel(getResources(), out_margin_tablet);
        final float Image_Margin = Util.getPixel(getResources(), image_margin_tablet);
        final float Min_Width    = Util.getPixel(getResources(), min_width_tablet);

        // Subtracting one extra image margin lets each cell count its own trailing gap in
        // item_Area, so n cells and n + 1 gaps fit inside the outer padding.
        float avail_Area = (int)(width - (2*Out_Margin + Image_Margin));
        float item_Area = Min_Width + Image_Margin;
        // The cast truncates, so only whole cells of at least the minimum width are counted.
        int columns = (int)(avail_Area/item_Area);

        // 余った幅を各列に振り分ける。
        int margin = 0;
        // The leftover is truncated to an int before the division, and the division is integer, so
        // 7 leftover pixels over 5 columns gives each column 1 extra pixel.
        int fromLeftItemWidth = (int)(Min_Width + ((int)(avail_Area - columns*item_Area))/columns);

        {
            // The padding on every side is the outer margin plus one image margin; both horizontal
            // and vertical spacing use the image margin.
            margin        = (int)(Out_Margin + Image_Margin);
            final int hs  = (int) Image_Margin;
            final int vs  = (int) Image_Margin;

            FooterGridView gridView = (FooterGridView)findViewById(R.id.gridview_albums);
            gridView.setPadding(margin, margin, margin, margin);
            gridView.setHorizontalSpacing(hs);
            gridView.setVerticalSpacing(vs);
            gridView.setColumnWidth(fromLeftItemWidth);
        }
        return fromLeftItemWidth;
    }

    @Override
    public boolean isModalByNow() {
        // Reports a modal state while the fragment tagged "dialog" (the camera-window dialog 5001)
        // is attached to this activity instance. A fragment attached to another instance does not
        // count.
        Fragment f = getSupportFragmentManager().findFragmentByTag("dialog");
        if (f == null || f.getActivity() != this) {
            return false;
        }
        return true;
    }

    /**
     * アルバムリストアダプタ
     *
     */
    public class AlbumListAdapter extends ArrayAdapter<AlbumInfo> {

        /**
         * Used to inflate rows and to fetch drawables in getView.
         */
        private Context context;
        /**
         * Receives scanFinished after each successful page. It stays null until setAdapterListener
         * is called.
         */
        private  AlbumAdapterInterface adapterListener = null;

        public AlbumListAdapter(Context context) {
            super(context, R.layout.album_list);
            this.context = context;
        }

        /**
         * Logs in again with the stored temporary account. On success it stores the returned user
         * id and re-issues the album request for the current range. In this adapter it is called
         * only from getAlbums after a CAPI_TIME_OUT response.
         */
        private void capiLogin() {

            // XMLのリクエストコード
            final String CAPI_LOGIN = "CAP-API0100";

            // With no server configured for the login request, the connection-exit handling runs
            // and dialog 40 is shown; no request is sent.
            String path = CAPIApiListManager.getInstance().getServer(CAPI_LOGIN);
            if (Util.isNullOrEmpty(path)) {
                // coniExit処理
                postHandlerWhenConnExit();
                showCigDialog(40);
                return;
            }
            DebugLog.d(TAG, getCapiLogHeader("0100") + "connecting NBE...");

            // The task reports back through exactly one of timeoutOccurred, completeCAPI or
            // exceptionOccurred on the listener set below.
            PostXMLTask task = new PostXMLTask(getConTimeout(), getSoTimeout());
            task.setListener(new BaseActivity.CapiXmlInterfaceHandler() {

                @Override
                public void timeoutOccurred() {
                    showAlbumLoadError(41, "");
                }

                @Override
                public boolean completeCAPI(int httpCode, String xml) {

                    // Non-OK statuses end here: 404, 500 and 503 show their own messages, and any
                    // other status shows type 40.
                    if (httpCode != HttpURLConnection.HTTP_OK) {
                        // HTTP Error
                        switch (httpCode) {
                            case HttpURLConnection.HTTP_NOT_FOUND:
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            case HttpURLConnection.HTTP_UNAVAILABLE:
                                showAlbumLoadError(httpCode, "");
                                break;
                            default:
                                showAlbumLoadError(40, "");
                                break;
                        }
                        return false;
                    }

                    final String NS_CAP = "http://www.imagegateway.net/cap";
                    final String NS_NBE = "http://www.imagegateway.net/nbe";

                    // CAPIXmlManager is a shared instance. parse fills it with matches for the
                    // listed names, which are read back by their position in args: 0 code, 1
                    // user_id, 2 member_type.
                    CAPIXmlManager manager = CAPIXmlManager.getInstance();
                    List<Pair<String, String>> args = new LinkedList<Pair<String, String>>();

                    args.add(new Pair<String, String>(NS_CAP, "code"));
                    args.add(new Pair<String, String>(NS_CAP, "user_id"));
                    args.add(new Pair<String, String>(NS_NBE, "member_type"));

                    // パースを試みる。ここでの例外はサーバの障害とみなす。
                    try {
                        manager.parse(xml, args);
                    } catch (CAPIXmlParserException e) {
                        showAlbumLoadError(50, "");
                        return false;
                    }

                    // Each value is read with getFirstMatchedString, so if the response repeats an
                    // element, only its first occurrence is used.
                    String responseCode = manager.getFirstMatchedString(args.get(0));
                    DebugLog.d(TAG, getCapiLogHeader("0100") + responseCode);
                    if (!"CAPI_SUCCESS".equals(responseCode)) {
                        // CAPI_OUT_SERVICE is passed to setCapiErrorCode and shows no footer
                        // message here; any other code shows type 60 with that code.
                        if ("CAPI_OUT_SERVICE".equals(responseCode)) {
                            setCapiErrorCode(responseCode);
                        } else {
                            // その他のエラーコードはエラー表示
                            showAlbumLoadError(60, responseCode);
                        }

                        return false;
                    }

                    if ("CAPI_SUCCESS".equals(responseCode)) {
                        // member_type取得
                        String memberType = manager.getFirstMatchedString(args.get(2));
                        // A member type rejected by checkMemberType stops the login with type 70,
                        // and no user id is stored.
                        if(!checkMemberType(memberType)){
                            showAlbumLoadError(70, "");
                            return false;
                        }
                        // ユーザーID
                        String userId = manager.getFirstMatchedString(args.get(1));
                        // ユーザIDを暗号化し、保持
                        String encryptedUserId = SettingManager.encrypt(getApplicationContext(), userId);
                        // The user id is kept in CAPIManager only in encrypted form; getAlbums
                        // decrypts it again before building its request.
                        CAPIManager.getInstance().setUserId(encryptedUserId);
                        DebugLog.d(TAG, getCapiLogHeader("0100") + "userID - " + userId);
                        // Re-requests from current_position, which is the range the timed-out
                        // request asked for, because current_position moves only after a completed
                        // full page.
                        getAlbums(current_position, (current_position-1)+MAX_ALBUM_RECORDS);
                    }
                    return true;
                }

                @Override
                public void exceptionOccurred() {
                    showAlbumLoadError(30, "");
                }
            });

            // ID/Passwordを取得(暗号化されている)
            String id = CAPIManager.getInstance().getTemporaryLoginAccount();
            // 復号化
            id = SettingManager.decrypt(getApplicationContext(), id);
            // Like the account just above, the password is stored encrypted and is decrypted here,
            // just before it goes into the login XML.
            String password = CAPIManager.getInstance().getTemporaryLoginPassword();
            // 復号化
            password = SettingManager.decrypt(getApplicationContext(), password);

            // XML生成
            String xml = CAPIXmlGenerator.getInstance().getXML0100(id, password);

            // UserAgentを取得
            String userAgent = getUserAgent();
            // APIを実行してレスポンス
            task.execute(path, xml, userAgent);
            // The path is logged after execute, so the log line appears once the request has been
            // handed to the task.
            DebugLog.d(TAG, getCapiLogHeader("0100") + "connect to " + path);

        }

        /**
         * サーバからアルバムリストを取得する
         *
         * @param startIndex  取得開始位置
         * @param endIndex    取得終了位置
         */
        public void getAlbums(int startIndex, int endIndex) {
            // アルバム取得APIのパス
            String path = CAPIApiListManager.getInstance().getServer(CAPI_ALBUM);
            // The server address for the album request is looked up under CAPI_ALBUM on every
            // call, not cached.
            DebugLog.d(TAG, "get album path : " + path);

            // A missing server entry aborts with the connection-exit handling and dialog 40. No
            // listener callback follows, so scanFinished does not run and the loading indicator
            // stays as the caller left it.
            if (Util.isNullOrEmpty(path)) {
                // coniExit処理
                postHandlerWhenConnExit();
                showCigDialog(40);
                return;
            }

            // APIを利用してサーバ接続
            PostXMLTask task = new PostXMLTask(getConTimeout(), getSoTimeout());
            // timeoutOccurred reports type 41 and exceptionOccurred reports type 30, both through
            // showAlbumLoadError.
            task.setListener(new BaseActivity.CapiXmlInterfaceHandler() {

                @Override
                public void timeoutOccurred() {
                    showAlbumLoadError(41, "");
                }

                @Override
                public void exceptionOccurred() {
                    showAlbumLoadError(30, "");
                }

                @Override
                public boolean completeCAPI(int httpCode, String xml) {
                    // The HTTP status mapping matches capiLogin: 404, 500 and 503 get their own
                    // messages, and everything else gets type 40.
                    if (httpCode != HttpURLConnection.HTTP_OK) {
                        // HTTP Error
                        switch (httpCode) {
                            case HttpURLConnection.HTTP_NOT_FOUND:
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            case HttpURLConnection.HTTP_UNAVAILABLE:
                                // httpエラーメッセージを出力し、処理を抜ける
                                showAlbumLoadError(httpCode, "");
                                break;
                            default:
                                showAlbumLoadError(40, "");
                                break;
                        }
                        return false;
                    }

                    final String NS_CAP = "http://www.imagegateway.net/cap";
                    final String NS_OPA = "http://www.imagegateway.net/opa";

                    // The shared parser is used here only for the response code; the album rows
                    // are read by the separate DOM pass below.
                    CAPIXmlManager manager = CAPIXmlManager.getInstance();
                    List<Pair<String, String>> args = new LinkedList<Pair<String, String>>();
                    args.add(new Pair<String, String>(NS_CAP, "code"));
                    args.add(new Pair<String, String>(NS_OPA, "simplified_album_information"));
                    args.add(new Pair<String, String>(NS_OPA, "album_title"));
                    args.add(new Pair<String, String>(NS_OPA, "album_cover_url"));
                    DebugLog.d(TAG, "xml=" + xml);

                    try {
                        manager.parse(xml, args);
                    } catch (CAPIXmlParserException e) {
                        showAlbumLoadError(50, "");
                        return false;
                    }

                    // A missing code element counts as a failure, because only an exact
                    // CAPI_SUCCESS passes the test below.
                    String responseCode = manager.getFirstMatchedString(args.get(0));
                    if (!"CAPI_SUCCESS".equals(responseCode)) {
                        // Server timeouts are retried by logging in again. The first and second
                        // CAPI_TIME_OUT raise timeoutCounter to 1 and 2 and call capiLogin; the
                        // third raises it to 3 and shows type 60. The counter is reset only by
                        // getRunnableWhenConnExit, not by a successful page.
                        if ("CAPI_TIME_OUT".equals(responseCode)) {
                            timeoutCounter++;
                            if (timeoutCounter < 3) {
                                // TimeOutError
                                capiLogin();
                            } else {
                                showAlbumLoadError(60, responseCode);
                            }
                        } else if ("CAPI_OUT_SERVICE".equals(responseCode)) {
                            setCapiErrorCode(responseCode);
                        } else {
                            // その他のエラーコードはエラー表示
                            showAlbumLoadError(60, responseCode);
                        }
                        return false;
                    }

                    if ("CAPI_SUCCESS".equals(responseCode)) {
                        // XMLを解析し、アルバムリスト表示
                        try {
                            // The response is parsed a second time with a namespace-aware DOM
                            // parser, because the album elements are matched by namespace and
                            // local name.
                            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));

                            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                            builderFactory.setNamespaceAware(true);

                            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
                            Document document = documentBuilder.parse(is);

                            // Album elements are matched anywhere in the document, not only as
                            // direct children of the root.
                            NodeList elements = document.getElementsByTagNameNS(NS_OPA, "simplified_album_information");
                            // Each matched element becomes one row appended after the rows already
                            // present, so pages accumulate below the fixed rows in server order.
                            for (int i=0; i<elements.getLength(); i++) {
                                AlbumInfo albumInfo = new AlbumInfo();
                                Node item = elements.item(i);
                                NamedNodeMap attrs = item.getAttributes();
                                // A missing album_id or contents_count attribute makes
                                // getNamedItem return null, and the dereference throws into the
                                // catch below, which shows type 30 and keeps the rows added so
                                // far.
                                if (attrs != null) {
                                    // album_id
                                    Node attrAlbumId = attrs.getNamedItem("album_id");
                                    albumInfo.setAlbumId(attrAlbumId.getNodeValue());
                                    DebugLog.d(TAG, "album_id="+attrAlbumId.getNodeValue());

                                    // contents_count
                                    Node attrContentsCount = attrs.getNamedItem("contents_count");
                                    albumInfo.setContentsCount(attrContentsCount.getNodeValue());
                                    DebugLog.d(TAG, "contents_count="+attrContentsCount.getNodeValue());
                                }
                                short Type = item.getNodeType();
                                if (Type == Node.ELEMENT_NODE) {
                                    // album_title
                                    Element elementTitle = (Element)item;
                                    // Only the first album_title child and its first text node are
                                    // used. A missing title element or an empty title also throws
                                    // into the catch.
                                    NodeList ItemTitle = ((Element)elementTitle.getElementsByTagNameNS(NS_OPA, "album_title").item(0)).getChildNodes();
                                    albumInfo.setAlbumTitle(ItemTitle.item(0).getNodeValue());
                                    DebugLog.d(TAG, "album_title="+ItemTitle.item(0).getNodeValue());

                                    // album_cover_url
                                    Element elementTitleCover = (Element)((Element)item).getElementsByTagNameNS(NS_OPA, "album_cover_url").item(0);
                                    // The cover URL is optional. Without the element it is set to
                                    // an empty string, which getView hands to ImageGetTask like
                                    // any other URL.
                                    if (elementTitleCover != null) {
                                        NodeList itemTitleCover = elementTitleCover.getChildNodes();
                                        albumInfo.setAlbumCoverUrl(itemTitleCover.item(0).getNodeValue());
                                        DebugLog.d(TAG, "album_cover_url="+itemTitleCover.item(0).getNodeValue());
                                    } else {
                                        albumInfo.setAlbumCoverUrl("");
                                    }
                                }

                                // add on an ArrayAdapter notifies the view for each row, so rows
                                // appear as they are parsed.
                                add(albumInfo);
                            }
                        } catch (Exception e) {
                            showAlbumLoadError(30, "");
                            return false;
                        }
                        // Reached only after every element has been added. A failure above returns
                        // before this line, so neither paging nor the camera-window dialog is
                        // triggered for a failed page.
                        adapterListener.scanFinished();
                    }
                    return true;
                }
            });

            // ユーザIDがあれば復号化
            String userId = CAPIManager.getInstance().getUserId();
            // A stored user id is decrypted; when none is stored, the null or empty value goes
            // into the request unchanged.
            if (!Util.isNullOrEmpty(userId)) {
                // ユーザIDを復号化
                userId = SettingManager.decrypt(getApplicationContext(), userId);
                DebugLog.d(TAG, userId);
            }

            // XML生成
            String xml = CAPIXmlGenerator.getInstance().getXML0330(userId, startIndex, endIndex);
            // UserAgentを取得
            String userAgent = getUserAgent();
            // APIを実行してレスポンス
            task.execute(path, xml, userAgent);

        }

        /**
         * Binds a row without a view holder, looking up its views on each call. The two marker
         * rows get fixed icons, and other rows get a count text and a cover loaded in the
         * background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DebugLog.d(AlbumListAdapter.class.getSimpleName(), ""+position);
            AlbumInfo info = getItem(position);

            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.album_list, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.textView_album_list);
            tv.setText(info.getAlbumTitle());
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            ImageView iv1 = (ImageView) convertView.findViewById(R.id.imageView_image_num_list);
            TextView tv2 = (TextView) convertView.findViewById(R.id.textView_album_count_list);
            if(info.getAlbumCoverUrl() != null && LIBRARY_THUMB_URL.equals(info.getAlbumCoverUrl())) {
                // [ライブラリからの写真]は件数文字列をそのまま表示
                iv1.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(info.getContentsCount());
            } else if(info.getAlbumCoverUrl() != null && ALBUM_THUMB_URL.equals(info.getAlbumCoverUrl())) {
                // [新しいアルバム]は件数を表示しない
                iv1.setVisibility(View.GONE);
                tv2.setVisibility(View.GONE);
            } else {
                iv1.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.VISIBLE);
                // replaceAll treats its first argument as a regular expression, hence the escaped
                // braces; the {0} placeholder in MNA02_034 is replaced by the album's count
                // string.
                tv2.setText(getString(R.string.MNA02_034).replaceAll("\\{0\\}", info.getContentsCount()));
            }

            ImageView iv2 = (ImageView) convertView.findViewById(R.id.imageView_album_list);
            // Cleared first so that a recycled row does not keep the previous album's cover while
            // the new one loads.
            iv2.setImageDrawable(null);
            if(info.getAlbumCoverUrl() != null && LIBRARY_THUMB_URL.equals(info.getAlbumCoverUrl())) {
                iv2.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_library_n));
            } else if(info.getAlbumCoverUrl() != null && ALBUM_THUMB_URL.equals(info.getAlbumCoverUrl())) {
                iv2.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_album_n));
            } else {
                try {
                    // The URL is stored as the view's tag before the task starts, and the task
                    // compares it on completion, dropping the result if the row now shows another
                    // album. A null URL makes the task constructor throw, and the catch below
                    // shows the error icon.
                    iv2.setTag(info.getAlbumCoverUrl());
                    ImageGetTask igt = new ImageGetTask(iv2);
                    // アルバムカバー画像を取得
                    igt.execute(info.getAlbumCoverUrl());
                } catch (Exception e) {
                    iv2.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_error));
                }
            }

            // アルバムリストの丸い枠を取得
            ImageView iv3 = (ImageView) convertView.findViewById(R.id.imageView_album_ring);
            DebugLog.d(AlbumListAdapter.class.getSimpleName(), ""+iv3.getWidth()+","+iv3.getHeight());

            return convertView;
        }

        /**
         * Must be called before the first response is handled, because getAlbums calls
         * scanFinished without a null check.
         */
        public void setAdapterListener(AlbumAdapterInterface adapterListener){
            this.adapterListener = adapterListener;
        }

    }

    /**
     * アルバムグリッドアダプタ
     *
     */
    public class AlbumGridAdapter extends ArrayAdapter<AlbumInfo> {

        private Context context;
        /**
         * Current cell width in pixels; getView sizes the cover from it, and resize replaces it.
         */
        private int columnWidth;

        private AlbumAdapterInterface adapterListener = null;

        public AlbumGridAdapter(Context context, int columnWidth) {
            super(context, R.layout.album_grid);
            this.context = context;
            this.columnWidth = columnWidth;
        }

        /**
         * Same login flow as the list adapter's capiLogin, except that success re-issues this grid
         * adapter's getAlbums.
         */
        private void capiLogin() {

            // XMLのリクエストコード
            final String CAPI_LOGIN = "CAP-API0100";

            String path = CAPIApiListManager.getInstance().getServer(CAPI_LOGIN);
            if (Util.isNullOrEmpty(path)) {
                // coniExit処理
                postHandlerWhenConnExit();
                showCigDialog(40);
                return;
            }

            DebugLog.d(TAG, getCapiLogHeader("0100") + "connecting NBE...");

            PostXMLTask task = new PostXMLTask(getConTimeout(), getSoTimeout());
            task.setListener(new BaseActivity.CapiXmlInterfaceHandler() {

                @Override
                public void timeoutOccurred() {
                    showAlbumLoadError(41, "");
                }

                @Override
                public boolean completeCAPI(int httpCode, String xml) {

                    if (httpCode != HttpURLConnection.HTTP_OK) {
                        // HTTP Error
                        switch (httpCode) {
                            case HttpURLConnection.HTTP_NOT_FOUND:
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            case HttpURLConnection.HTTP_UNAVAILABLE:
                                showAlbumLoadError(httpCode, "");
                                break;
                            default:
                                showAlbumLoadError(40, "");
                                break;
                        }
                        return false;
                    }

                    final String NS_CAP = "http://www.imagegateway.net/cap";
                    final String NS_NBE = "http://www.imagegateway.net/nbe";

                    CAPIXmlManager manager = CAPIXmlManager.getInstance();
                    List<Pair<String, String>> args = new LinkedList<Pair<String, String>>();

                    args.add(new Pair<String, String>(NS_CAP, "code"));
                    args.add(new Pair<String, String>(NS_CAP, "user_id"));
                    args.add(new Pair<String, String>(NS_NBE, "member_type"));

                    // パースを試みる。ここでの例外はサーバの障害とみなす。
                    try {
                        manager.parse(xml, args);
                    } catch (CAPIXmlParserException e) {
                        showAlbumLoadError(50, "");
                        return false;
                    }

                    String responseCode = manager.getFirstMatchedString(args.get(0));
                    DebugLog.d(TAG, getCapiLogHeader("0100") + responseCode);
                    if (!"CAPI_SUCCESS".equals(responseCode)) {

                        if ("CAPI_OUT_SERVICE".equals(responseCode)) {
                            setCapiErrorCode(responseCode);
                        } else {
                            // その他のエラーコードはエラー表示
                            showAlbumLoadError(60, responseCode);
                        }
                        return false;
                    }

                    if ("CAPI_SUCCESS".equals(responseCode)) {
                        // member_type取得
                        String memberType = manager.getFirstMatchedString(args.get(2));
                        if(!checkMemberType(memberType)){
                            showAlbumLoadError(70, "");
                            return false;
                        }
                        // ユーザーID
                        String userId = manager.getFirstMatchedString(args.get(1));
                        // ユーザIDを暗号化し、保持
                        String encryptedUserId = SettingManager.encrypt(getApplicationContext(), userId);
                        CAPIManager.getInstance().setUserId(encryptedUserId);
                        DebugLog.d(TAG, getCapiLogHeader("0100") + "userID - " + userId);

                        getAlbums(current_position, (current_position-1)+MAX_ALBUM_RECORDS);
                    }

                    return true;
                }

                @Override
                public void exceptionOccurred() {
                    showAlbumLoadError(30, "");
                }
            });

            // ID/Passwordを取得(暗号化されている)
            String id = CAPIManager.getInstance().getTemporaryLoginAccount();
            // 復号化
            id = SettingManager.decrypt(getApplicationContext(), id);
            String password = CAPIManager.getInstance().getTemporaryLoginPassword();
            // 復号化
            password = SettingManager.decrypt(getApplicationContext(), password);

            // XML生成
            String xml = CAPIXmlGenerator.getInstance().getXML0100(id, password);

            // UserAgentを取得
            String userAgent = getUserAgent();
            // APIを実行してレスポンス
            task.execute(path, xml, userAgent);
            DebugLog.d(TAG, getCapiLogHeader("0100") + "connect to " + path);

        }

        /**
         * サーバからアルバムリストを取得する
         *
         * @param startIndex  取得開始位置
         * @param endIndex    取得終了位置
         */
        public void getAlbums(int startIndex, int endIndex) {
            // アルバム取得APIのパス
            String path = CAPIApiListManager.getInstance().getServer(CAPI_ALBUM);
            // Same request, retry and parsing flow as the list adapter's getAlbums, except that
            // rows go into this grid adapter and its own listener is notified.
            DebugLog.d(TAG, "get album path : " + path);

            if (Util.isNullOrEmpty(path)) {
                // coniExit処理
                postHandlerWhenConnExit();
                showCigDialog(40);
                return;
            }

            // APIを利用してサーバ接続
            PostXMLTask task = new PostXMLTask(getConTimeout(), getSoTimeout());
            // The callbacks report through the activity's showAlbumLoadError, which writes into
            // the shared footer whichever adapter made the request.
            task.setListener(new BaseActivity.CapiXmlInterfaceHandler() {

                @Override
                public void timeoutOccurred() {
                    showAlbumLoadError(41, "");
                }

                @Override
                public void exceptionOccurred() {
                    showAlbumLoadError(30, "");
                }

                @Override
                public boolean completeCAPI(int httpCode, String xml) {
                    if (httpCode != HttpURLConnection.HTTP_OK) {
                        // HTTP Error
                        switch (httpCode) {
                            case HttpURLConnection.HTTP_NOT_FOUND:
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            case HttpURLConnection.HTTP_UNAVAILABLE:
                                showAlbumLoadError(httpCode, "");
                                break;
                            default:
                                showAlbumLoadError(40, "");
                                break;
                        }
                        return false;
                    }

                    final String NS_CAP = "http://www.imagegateway.net/cap";
                    final String NS_OPA = "http://www.imagegateway.net/opa";

                    CAPIXmlManager manager = CAPIXmlManager.getInstance();
                    List<Pair<String, String>> args = new LinkedList<Pair<String, String>>();
                    args.add(new Pair<String, String>(NS_CAP, "code"));
                    args.add(new Pair<String, String>(NS_OPA, "simplified_album_information"));
                    args.add(new Pair<String, String>(NS_OPA, "album_title"));
                    args.add(new Pair<String, String>(NS_OPA, "album_cover_url"));
                    DebugLog.d(TAG, "xml=" + xml);

                    try {
                        manager.parse(xml, args);
                    } catch (CAPIXmlParserException e) {
                        showAlbumLoadError(50, "");
                        return false;
                    }

                    String responseCode = manager.getFirstMatchedString(args.get(0));
                    if (!"CAPI_SUCCESS".equals(responseCode)) {
                        // timeoutCounter is the activity's field, so the list and grid adapters
                        // would share the same limit of two re-logins.
                        if ("CAPI_TIME_OUT".equals(responseCode)) {
                            timeoutCounter++;
                            if (timeoutCounter < 3) {
                                // TimeOutError
                                capiLogin();
                            } else {
                                showAlbumLoadError(60, responseCode);
                            }
                        } else if ("CAPI_OUT_SERVICE".equals(responseCode)) {
                            setCapiErrorCode(responseCode);
                        } else {
                            // その他のエラーコードはエラー表示
                            showAlbumLoadError(60, responseCode);
                        }
                        return false;
                    }

                    if ("CAPI_SUCCESS".equals(responseCode)) {
                        // XMLを解析し、アルバムリスト表示
                        try {
                            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));

                            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                            builderFactory.setNamespaceAware(true);

                            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
                            Document document = documentBuilder.parse(is);

                            // Each element becomes one grid cell appended after the two fixed
                            // cells; the same missing-attribute and missing-title cases throw into
                            // the catch as in the list adapter.
                            NodeList elements = document.getElementsByTagNameNS(NS_OPA, "simplified_album_information");
                            for (int i=0; i<elements.getLength(); i++) {
                                AlbumInfo albumInfo = new AlbumInfo();
                                Node item = elements.item(i);
                                NamedNodeMap attrs = item.getAttributes();
                                if (attrs != null) {
                                    // album_id
                                    Node attrAlbumId = attrs.getNamedItem("album_id");
                                    albumInfo.setAlbumId(attrAlbumId.getNodeValue());
                                    DebugLog.d(TAG, "album_id="+attrAlbumId.getNodeValue());

                                    // contents_count
                                    Node attrContentsCount = attrs.getNamedItem("contents_count");
                                    albumInfo.setContentsCount(attrContentsCount.getNodeValue());
                                    DebugLog.d(TAG, "contents_count="+attrContentsCount.getNodeValue());
                                }

                                short Type = item.getNodeType();
                                if (Type == Node.ELEMENT_NODE) {
                                    // album_title
                                    Element elementTitle = (Element)item;
                                    NodeList ItemTitle = ((Element)elementTitle.getElementsByTagNameNS(NS_OPA, "album_title").item(0)).getChildNodes();
                                    albumInfo.setAlbumTitle(ItemTitle.item(0).getNodeValue());
                                    DebugLog.d(TAG, "album_title="+ItemTitle.item(0).getNodeValue());

                                    // album_cover_url
                                    Element elementTitleCover = (Element)((Element)item).getElementsByTagNameNS(NS_OPA, "album_cover_url").item(0);
                                    if (elementTitleCover != null) {
                                        NodeList itemTitleCover = elementTitleCover.getChildNodes();
                                        albumInfo.setAlbumCoverUrl(itemTitleCover.item(0).getNodeValue());
                                        DebugLog.d(TAG, "album_cover_url="+itemTitleCover.item(0).getNodeValue());
                                    } else {
                                        albumInfo.setAlbumCoverUrl("");
                                    }
                                }

                                add(albumInfo);
                            }
                        } catch (Exception e) {
                            showAlbumLoadError(30, "");
                            return false;
                        }
                        // As on phones, this runs only after a fully parsed page and requires the
                        // listener to be set.
                        adapterListener.scanFinished();
                    }
                    return true;
                }
            });

            // ユーザIDがあれば復号化
            String userId = CAPIManager.getInstance().getUserId();
            if (!Util.isNullOrEmpty(userId)) {
                // ユーザIDを復号化
                userId = SettingManager.decrypt(getApplicationContext(), userId);
                DebugLog.d(TAG, userId);
            }

            // XML生成
            String xml = CAPIXmlGenerator.getInstance().getXML0330(userId, startIndex, endIndex);
            // UserAgentを取得
            String userAgent = getUserAgent();

            // APIを実行してレスポンス
            task.execute(path, xml, userAgent);
        }

        /**
         * Reuses a ViewHolder stored in the cell's tag. A recycled view whose tag is missing or is
         * not a ViewHolder is not reused, and a fresh cell is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // The instanceof test guards the cast below; without it, a view tagged with something
            // else would throw ClassCastException.
            if (convertView == null || convertView.getTag() == null
                    || !(convertView.getTag() instanceof ViewHolder)) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.album_grid, null, false);
                vh.tv = (TextView)convertView.findViewById(R.id.textView_album_grid);
                vh.ivImageNum = (ImageView)convertView.findViewById(R.id.imageView_image_num_grid);
                vh.tvCount = (TextView)convertView.findViewById(R.id.textView_album_count_grid);
                vh.iv = (ImageView)convertView.findViewById(R.id.imageView_album_grid);
                vh.ivAlbumRing = (ImageView) convertView.findViewById(R.id.imageView_album_ring);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }
            AlbumInfo info = getItem(position);
            vh.tv.setText(info.getAlbumTitle());
            vh.tv.setSingleLine(true);
            vh.tv.setEllipsize(TextUtils.TruncateAt.END);
            if(info.getAlbumCoverUrl() != null && LIBRARY_THUMB_URL.equals(info.getAlbumCoverUrl())) {
                // [ライブラリからの写真]は件数文字列をそのまま表示
                vh.ivImageNum.setVisibility(View.GONE);
                vh.tvCount.setVisibility(View.VISIBLE);
                vh.tvCount.setText(info.getContentsCount());
            } else if(info.getAlbumCoverUrl() != null && ALBUM_THUMB_URL.equals(info.getAlbumCoverUrl())) {
                // [新しいアルバム]は件数を表示しない
                vh.ivImageNum.setVisibility(View.GONE);
                vh.tvCount.setVisibility(View.GONE);
            } else {
                vh.ivImageNum.setVisibility(View.VISIBLE);
                vh.tvCount.setVisibility(View.VISIBLE);
                vh.tvCount.setText(getString(R.string.MNA02_034).replaceAll("\\{0\\}", info.getContentsCount()));
            }
            // The cover is the column width minus 12 passed through Util.getPixel, so if that
            // returned 12, a 204-pixel column gives a 192 by 192 cover. Only the ring's height is
            // set. These layout params are changed in place and take effect at the next layout
            // pass.
            int margin = (int)Util.getPixel(getResources(), 12);
            vh.iv.getLayoutParams().width  = columnWidth - margin;
            vh.iv.getLayoutParams().height = columnWidth - margin;
            vh.ivAlbumRing.getLayoutParams().height = columnWidth - margin;

            if (info.getAlbumCoverUrl() != null && LIBRARY_THUMB_URL.equals(info.getAlbumCoverUrl())) {
                vh.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_library_n));
            } else if (info.getAlbumCoverUrl() != null && ALBUM_THUMB_URL.equals(info.getAlbumCoverUrl())) {
                vh.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_album_n));
            } else {
                try {
                    // The tag-then-task order matches the list adapter; a null URL throws in the
                    // task constructor and the error icon is shown instead.
                    vh.iv.setTag(info.getAlbumCoverUrl());
                    ImageGetTask igt = new ImageGetTask(vh.iv);
                    igt.execute(info.getAlbumCoverUrl());
                } catch (Exception e) {
                    vh.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_error));
                }
            }
            return convertView;
        }

        /**
         * Caches the cell's subviews so that getView looks them up only when a cell is first
         * inflated.
         */
        private class ViewHolder {
            private ImageView iv;
            private ImageView ivAlbumRing;
            private TextView tv;
            private ImageView ivImageNum;
            private TextView tvCount;
        }

        public void setAdapterListener(AlbumAdapterInterface adapterListener){
            this.adapterListener = adapterListener;
        }

        /**
         * Stores the new width and notifies observers so that the visible cells are rebound with
         * the new cover size. In this class it is called only from onConfigurationChanged.
         */
        public void resize(int columnWidth){
            this.columnWidth = columnWidth;
            notifyDataSetChanged();
        }
    }

    /**
     * One row holding a title, server album id, count text and cover URL, all strings and any of
     * them null if never set. The fixed rows use an empty id and a marker value as cover.
     */
    public class AlbumInfo {
        private String albumTitle;
        private String albumId;
        private String contentsCount;
        private String albumCoverUrl;

        public void setAlbumTitle(String title) {
            albumTitle = title;
        }

        public void setAlbumId(String id) {
            albumId = id;
        }

        public void setContentsCount(String contentsCount) {
            this.contentsCount = contentsCount;
        }

        public void setAlbumCoverUrl(String URL) {
            albumCoverUrl = URL;
        }

        /**
         * The private getters are still reachable from the activity and its adapters, because all
         * of them are nested in the same top-level class.
         */
        private String getAlbumId() {
            return albumId;
        }

        private String getContentsCount() {
            return contentsCount;
        }

        private String getAlbumTitle() {
            return albumTitle;
        }

        private String getAlbumCoverUrl() {
            return albumCoverUrl;
        }
    }

    /**
     * Loads one cover bitmap off the main thread, first from NetImageCache and otherwise from the
     * URL, storing downloaded bitmaps in the cache.
     */
    @SuppressWarnings("hiding")
    class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView image;
        private String tag;

        public ImageGetTask(ImageView image) {
            this.image = image;
            // The tag is captured at construction, so the view must already carry a non-null tag;
            // a null tag makes this line throw before the task starts.
            this.tag = this.image.getTag().toString();
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            // キャッシュになければURLから取得してキャッシュする
            Bitmap bmp = null;
            synchronized(this) {
                try {
                    bmp = NetImageCache.getImage(url[0]);
                    // On a cache miss the stream is decoded directly and the result is cached
                    // under the URL string. A malformed URL, a network failure or any other
                    // exception yields null.
                    if(bmp == null) {
                        URL _url = new URL(url[0]);
                        InputStream is = _url.openStream();
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        NetImageCache.setImage(url[0], bmp);
                    }
                } catch (MalformedURLException e) {
                    return null;
                } catch (IOException e) {
                    return null;
                } catch (Exception e) {
                    return null;
                }
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The result is applied only if the view still carries the tag recorded at
            // construction; otherwise the view now shows another album and is left alone. A null
            // result shows the error icon.
            if (tag.equals(image.getTag())) {
                if (result != null) {
                    image.setImageBitmap(result);
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ico_error));
                }
            }
        }
    }
}
