/*
 * Collects a title, a comment and a cover image for a new album, then passes them with the chosen
 * media IDs to ImageSelectorActivity. onCreate reads the selected IDs from the intent, or from
 * MediaStore lookups of camera-window paths, and feeds them to a ThumbAdapter in an expanding
 * grid. The radio group and grid clicks edit the adapter's selection, which the OK button reads
 * back as the cover ID. getGridItemSize sizes the layout and the columns from the window width,
 * and is rerun on configuration changes. All listeners find the adapter through the grid view, so
 * they only work once onCreate has attached it.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.AlbumAdapterInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.ExpandableGridView;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.ImageCacheManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.ThumbAdapter;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.UploadBarUpper;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.CWManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.LanguageSelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * Activity class for Album create
 *
 * アルバム作成表示を行うActivityクラスです
 */
public class AlbumCreateActivity extends BaseActivity {

    /** 作成アルバムタイトル最大文字数 */
    protected static final int MAX_INPUT_ALBUM_TITLE    = 128;
    /** EULA表示用共有パラメータKEY : */
    protected static final String KEY_EULA          = "EULA";
    /** アルバムリスト情報 : 選択画像リスト */
    private List<Long> selectedItemsList;
    /** アルバムリスト情報 : カメラウィンドウからの選択画像であるかどうかのフラグ */
    private boolean isFromCameraWindow;
    /** アルバムリスト情報 : 記録検索パス */
    private String folder;
    /** 選択画像がすべて動画かどうかのフラグ. true=すべて動画，false=それ以外 */
    private boolean selectedItemsAllMovie;

    /**
     * Sizes in the units Util.getPixel takes, converted before use: outer padding, spacing between
     * cells and minimum column width, with one set for phones and one for tablets.
     */
    private final int out_margin_tablet   = 48;
    private final int image_margin_tablet = 12;
    private final int min_width_tablet    =  89;
    private final int out_margin_phone    =  5;
    private final int image_margin_phone  =  5;
    private final int min_width_phone     =  100;
    /**
     * On a tablet, content wider than this (after conversion) is capped to it and centred with
     * equal side padding on the table.
     */
    private final int max_window_width    =  1024;

    // サムネイルの幅(mdpi基準)
    private final int width_thumbnail_tablet = 256;
    /**
     * Used by the touch listener to close the soft keyboard.
     */
    InputMethodManager inputMethodManager;
    /**
     * Content container, also sized by getGridItemSize.
     */
    private LinearLayout mainLayout;

    /**
     * アルバム作成表示初期化処理
     *
     * アルバム作成表示を初期化する為の処理を行います
     *
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, which would otherwise return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_create);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mainLayout = (LinearLayout) findViewById(R.id.linearLayout_album_create_contents);
        // A tap on empty content closes the keyboard and moves focus off the text fields.
        // Returning true consumes the touch.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                inputMethodManager.hideSoftInputFromWindow(
                        mainLayout.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS
                );
                mainLayout.requestFocus();
                return true;
            }
        });

        // アルバムタイトルヒントテキスト
        TextView hint = (TextView) findViewById(R.id.textView_album_title_hint);
        // Puts the 128-character limit into the {0} placeholder of the hint text.
        hint.setText(getString(R.string.MNA02_042).replaceAll("\\{0\\}", Integer.toString(MAX_INPUT_ALBUM_TITLE)));

        // アルバムタイトル
        EditText albumTitle = (EditText) findViewById(R.id.editText_album_title);
        String app_language = CAPIManager.getInstance().getTemporaryLoginLanguage();
        // Formats the timestamp with the pattern from getTimeFormat and a Locale built from the
        // login language, so month and day names follow the app language rather than the device.
        SimpleDateFormat simpleFormat = new SimpleDateFormat(getTimeFormat(), new Locale(app_language));
        String time_stamp = simpleFormat.format(new Timestamp(System.currentTimeMillis()));
        // The default title is a resource template with {0} replaced by the current time, so the
        // OK button starts enabled.
        albumTitle.setText(getString(R.string.MNA02_040).replaceAll("\\{0\\}", time_stamp));

        // Keeps OK usable only while the title is non-blank once trimmed. A title of only spaces
        // greys the button to half alpha and shows the required-title hint.
        albumTitle.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                EditText album = (EditText) findViewById(R.id.editText_album_title);

                if (Util.isNullOrEmpty(Util.trim(s.toString()))){
                    findViewById(R.id.button_barupper_ok).setEnabled(false);
                    findViewById(R.id.button_barupper_ok).setAlpha(0.5f);
                    album.setHint(getString(R.string.MNA02_041));
                } else {
                    findViewById(R.id.button_barupper_ok).setEnabled(true);
                    findViewById(R.id.button_barupper_ok).setAlpha(1.0f);
                    album.setHint("");
                }
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        // アルバムコメント
        EditText albumComment = (EditText) findViewById(R.id.editText_album_comment);
        // アルバムコメント(プレースホルダ)
        albumComment.setHint(getString(R.string.MNA02_044));

        // Shows the placeholder only while the comment is empty. Unlike the title, whitespace
        // counts as content here.
        albumComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                EditText comment = (EditText) findViewById(R.id.editText_album_comment);

                if(Util.isNullOrEmpty(s.toString())){
                    comment.setHint(getString(R.string.MNA02_044));
                } else {
                    comment.setHint("");
                }
            }

            public void beforeTextChanged(CharSequence s, int start,int count, int after){
                //文字入力前に実行される
            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
                //文字入力時に実行される
            }
        });

        UploadBarUpper barUpper = (UploadBarUpper)findViewById(R.id.uploadBarUpper_album_create);
        barUpper.setAlbumCreate();
        barUpper.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uploadFrom is filled from the extras further down. These listeners read it, the
                // folder and the selected list at click time, so the later assignments are the
                // ones used.
                String pkg = getPackageName();
                Intent intent = new Intent();
                // Coming from the album list, back returns to image selection with FromCW forced
                // false. Otherwise it returns to AlbumActivity with the original camera-window
                // flag and the all-movie flag, so that screen can rebuild its state.
                if(!Util.isNullOrEmpty(uploadFrom) && "AlbumList".equals(uploadFrom)) {
                    intent.setClassName(pkg, pkg + "." + ImageSelectorActivity.class.getSimpleName());
                    intent.putExtra("Folder", folder);
                    intent.putExtra("FromCW", false);
                    intent.putExtra("SelectedItem", (ArrayList<Long>)selectedItemsList);
                    intent.putExtra("UploadFrom", uploadFrom);
                    startActivity(intent);
                } else {
                    intent.setClassName(pkg, pkg + "." + AlbumActivity.class.getSimpleName());
                    intent.putExtra("Folder", folder);
                    intent.putExtra("FromCW", isFromCameraWindow);
                    intent.putExtra("SelectedItem", (ArrayList<Long>)selectedItemsList);
                    intent.putExtra("SelectedItemAllMovie", selectedItemsAllMovie);
                    startActivity(intent);
                }
                // Back closes this screen, while OK below leaves it on the stack.
                finish();
            }
        });
        barUpper.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText title = (EditText) findViewById(R.id.editText_album_title);
                CharSequence titleText = title.getText();

                EditText comment = (EditText) findViewById(R.id.editText_album_comment);
                CharSequence commentText = comment.getText();

        		String pkg = getApplicationContext().getPackageName();
        		Intent intent = new Intent();
                intent.setClassName(pkg, pkg+"."+ImageSelectorActivity.class.getSimpleName());
        		intent.putExtra("Folder", folder);
        		intent.putExtra("FromCW", isFromCameraWindow);
        		// Album ID is empty, which marks a new album. The title and comment are trimmed,
        		// and the cover ID comes from the adapter's current selection.
        		intent.putExtra("TimeStamp",System.currentTimeMillis());
        		intent.putExtra("SelectedItem", (ArrayList<Long>) selectedItemsList);
        		intent.putExtra("Albumid", "");
        		intent.putExtra("AlbumTitle", Util.trim(titleText.toString()));
        		intent.putExtra("AlbumCommnet", Util.trim(commentText.toString()));
        		// With no cover picked (the none radio or all-movie case), this is whatever
        		// getSelectedPhotoId reports after setAllUnselected.
        		intent.putExtra("AlbumThumbId", getAdapter().getSelectedPhotoId());
        		intent.putExtra("UploadFrom", uploadFrom);
        		startActivity(intent);
            }
        });

        // Unpack intent
        selectedItemsList = new ArrayList<Long>();
        Serializable list = null;
        Bundle extras = this.getIntent().getExtras();
        // Without extras the screen acts as if not launched from the camera window and starts with
        // an empty selection.
        isFromCameraWindow = extras != null && extras.getBoolean("FromCW");
        if(extras != null) {
            list = extras.getSerializable("SelectedItem");
            folder = extras.getString("Folder");
            uploadFrom = extras.getString("UploadFrom");
            selectedItemsAllMovie = extras.getBoolean("SelectedItemAllMovie", false);
        }
        // Copies only Long elements, so a non-list extra or entries of other types are dropped
        // rather than failing a cast.
        if(list != null && list instanceof List){
            Iterator<?> it = ((List<?>) list).iterator();
            while(it.hasNext()){
                Object itin = it.next();
                if(itin instanceof Long){
                    selectedItemsList.add((Long) itin);
                }
            }
        }
        // Camera-window launches replace the intent's list with IDs looked up from file paths.
        if(isFromCameraWindow) {
            extractCwImageId();
        }

        RadioGroup radiogroup = (RadioGroup) findViewById(R.id.radioGroup_album_thumbnail_select);
        final RadioButton radioSet = (RadioButton) findViewById(R.id.radioButton_album_thumbnail_set);
        RadioButton radioUnset = (RadioButton) findViewById(R.id.radioButton_album_thumbnail_unset);
        // When every item is a movie, both radios are locked on none and the cover shows the empty
        // icon. setChecked runs before the change listener is attached, so it does not fire the
        // listener.
        if(selectedItemsAllMovie){
            radioUnset.setChecked(true);
            radioSet.setEnabled(false);
            radioSet.setAlpha(0.5f);
            radioUnset.setEnabled(false);
            radioUnset.setAlpha(0.5f);
            ImageView thum_img = (ImageView)findViewById(R.id.imageView_album_thumb);
            thum_img.setImageResource(R.drawable.ico_empty);
        }
        else {
            radioSet.setChecked(true);
            radioSet.setAlpha(1.0f);
            radioUnset.setAlpha(1.0f);
        }
        // The listener looks the buttons up again by ID, so it does not depend on the locals
        // above.
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId){
                RadioButton radioSet = (RadioButton) findViewById(R.id.radioButton_album_thumbnail_set);
                RadioButton radioUnset = (RadioButton) findViewById(R.id.radioButton_album_thumbnail_unset);

                if(radioSet.isChecked()){
                    // Choosing set re-enables selection, shows the per-cell radios and previews
                    // the first photo. A first-photo ID of 0 means there is none, so the empty
                    // icon is shown.
                    getAdapter().resetMapIdToSelected();
                    getAdapter().setRadioButtonVisible(true);
                    ImageView thum_img = (ImageView)findViewById(R.id.imageView_album_thumb);
                    if(getAdapter().getFirstPhotoId()!=0L) {
                        thum_img.setImageDrawable(ImageCacheManager.getInstance().getImage(getAdapter().getFirstPhotoId()));
                    }
                    else {
                        thum_img.setImageResource(R.drawable.ico_empty);
                    }
                } else if(radioUnset.isChecked()){
                    //noneが選択された場合は何も選択されていない状態とする
                    getAdapter().setAllUnselected();
                    getAdapter().setRadioButtonVisible(false);
                    ImageView thum_img = (ImageView)findViewById(R.id.imageView_album_thumb);
                    thum_img.setImageResource(R.drawable.ico_empty);
                }
                // Redraw the grid so the radio visibility and selection marks match the new mode.
                getAdapter().notifyDataSetChanged();

            }
        });

        // Grid view
        ThumbAdapter adapt = new ThumbAdapter(getApplicationContext(), getGridItemSize(), isTablet());
        adapt.initialize(selectedItemsList);

        ExpandableGridView gridView = (ExpandableGridView) findViewById(R.id.gridview_album_thumbnail_select);
        gridView.setDrawSelectorOnTop(true);
        gridView.setExpanded(true);
        gridView.setAdapter(adapt);
        // The cover preview can only be filled once the adapter's scan finishes, because the first
        // photo ID is unknown until then.
        adapt.setAdapterListener(new AlbumAdapterInterface() {
            @Override
            public void scanFinished() {
                ImageView thum_img = (ImageView)findViewById(R.id.imageView_album_thumb);
                if(getAdapter().getFirstPhotoId()!=0L) {
                    thum_img.setImageDrawable(ImageCacheManager.getInstance().getImage(getAdapter().getFirstPhotoId()));
                }
                else {
                    thum_img.setImageResource(R.drawable.ico_empty);
                }
            }
        });

        // Column width
        gridView.setColumnWidth(getGridItemSize());

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cover picking is ignored for non-photo cells and while none is chosen. It clears
                // the previous pick before marking the new one, so exactly one cell stays
                // selected.
                if(getAdapter().isPhoto(position)) {
                    if(radioSet.isChecked()){
                        getAdapter().setSelected(getAdapter().getSelectedPhotoPos(), false);
                        getAdapter().setSelected(position, true);
                        getAdapter().notifyDataSetChanged();
                        ImageView thum_img = (ImageView)findViewById(R.id.imageView_album_thumb);
                        thum_img.setImageDrawable(ImageCacheManager.getInstance().getImage(getAdapter().getSelectedPhotoId()));
                    }
                }
            }
        });
    }

    /** 時刻の書式を取得する */
    private String getTimeFormat(){

        // Picks the date pattern for the default title from the login country and language.
        String timeFormat;
        String app_country  = CAPIManager.getInstance().getTemporaryLoginCountry();
        String app_language = CAPIManager.getInstance().getTemporaryLoginLanguage();

        // An index of -1 means the country is not in LanguageSelector's list. In that case the
        // locale value saved in private preferences, default "00", is mapped to a country and
        // language instead.
        if(LanguageSelector.getInstance().getCountryIndex(app_country) != -1) {
            timeFormat = LanguageSelector.getInstance().getDateformat(app_country, app_language);
        } else {
            // サポート対象外の国の場合は保存済みのロケール設定から書式を決める
            SharedPreferences eulaPref = getSharedPreferences("0", MODE_PRIVATE);
            String locale = eulaPref.getString("10", "00");
            String otherlocaleCountry = LanguageSelector.getInstance().getOtherLocaleCountryCode(locale);
            String otherlocaleLang = LanguageSelector.getInstance().getOtherLocaleCountryLang(otherlocaleCountry);
            timeFormat = LanguageSelector.getInstance().getDateformat(otherlocaleCountry, otherlocaleLang);
        }

        return timeFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation changes which side counts as the width, so the column size is recomputed and
        // pushed to both the grid and the adapter's cells.
        super.onConfigurationChanged(newConfig);

        ExpandableGridView gridView = (ExpandableGridView) findViewById(R.id.gridview_album_thumbnail_select);
        int itemsize = getGridItemSize();
        gridView.setColumnWidth(itemsize);
        getAdapter().resize(itemsize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // サムネイル読み込み用スレッドを終了する
        getAdapter().shutdown();
    }

    /** グリッド表示上の必要なサイズの計算 */
    private int getGridItemSize(){

        // Returns the pixel width of one column. Whole columns of the minimum width plus spacing
        // are fitted, and the leftover width is shared equally among them.
        int gridWidth = 0;//グリッドの幅。一カラム分の幅を戻り値とする
        float column_margin = 0;
        float minimum_column_width = 0;
        float out_margin = 0;
        int out_margin_all;

        Point disp = Util.getWindowSize(getWindowManager().getDefaultDisplay());
        int window_width = disp.x;//画面の幅
        int window_height = disp.y;//画面の高さ

        // Portrait uses the shorter window side and landscape the longer one, whichever way
        // getWindowSize reports them.
        switch(getResources().getConfiguration().orientation){

            case Configuration.ORIENTATION_PORTRAIT:
                // 縦向きでは短いほうの辺を幅とする
                if(window_width > window_height){
                    window_width = window_height;
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                // 横向きでは長いほうの辺を幅とする
                if(window_width < window_height) {
                    window_width = window_height;
                }
                break;

            default:
                break;
        }

        if (isTablet() == false) {
            out_margin = Util.getPixel(getResources(), out_margin_phone);
            column_margin = Util.getPixel(getResources(), image_margin_phone);
            minimum_column_width = Util.getPixel(getResources(), min_width_phone);

        }
        else {
            out_margin = Util.getPixel(getResources(), out_margin_tablet);
            column_margin = Util.getPixel(getResources(), image_margin_tablet);
            minimum_column_width = Util.getPixel(getResources(), min_width_tablet);
        }

        float width_thumbnail = Util.getPixel(getResources(), width_thumbnail_tablet + 1);
        float max_width = Util.getPixel(getResources(), max_window_width);

        int column_count = 0;
        // Cell spacing is added to the outer margin, so the content padding also includes one
        // spacing.
        out_margin_all = (int)(out_margin + column_margin);

        TextView border = (TextView)findViewById(R.id.border_album_create_middle);
        LinearLayout thumb = (LinearLayout)findViewById(R.id.linearLayout_album_thumb);
        ExpandableGridView grid = (ExpandableGridView)findViewById(R.id.gridview_album_thumbnail_select);
        LinearLayout contents = (LinearLayout)findViewById(R.id.linearLayout_album_create_contents);

        // Phones hide the cover preview and the border so the grid takes the full width.
        if(!isTablet()){
            // 縦に分割
            border.setVisibility(View.GONE);
            thumb.setVisibility(View.GONE);

            // Phone example, taking the converted values as 5, 5 and 100 on a 720 width:
            // width_grid = 720 - 15 = 705, column_count = 705 / 105 = 6, leftover = 705 - 630 =
            // 75.
            int width_grid = (int)(window_width - (out_margin * 2 + column_margin));
            column_count = (int)(width_grid / (minimum_column_width + column_margin));

            contents.getLayoutParams().width = window_width;

            grid.setPadding(out_margin_all, out_margin_all, out_margin_all, out_margin_all);
            gridWidth = (int)(width_grid - column_count * (column_margin + minimum_column_width));

        } else {
            // 水平に分割, 両端に余白
            border.setVisibility(View.VISIBLE);
            thumb.setVisibility(View.VISIBLE);

            // コンテンツ幅
            int contents_width, width_grid;
            // Tablet example at a scale of 1 on a 1280 width: align = 128, contents_width = 1024 -
            // 257 = 767, width_grid = 767 - 108 = 659, column_count = 659 / 101 = 6, leftover =
            // 659 - 606 = 53.
            if(window_width > max_width) {
                int align = ((int)(window_width - max_width)) / 2;
                TableLayout table = (TableLayout)findViewById(R.id.tableLayout_album_create);
                table.setPadding(align, 0, align, 0);

                // The cover preview column (the thumbnail width plus one) is taken out of the
                // content width before columns are counted.
                contents_width = (int)(max_width - width_thumbnail);
                width_grid = (int)(contents_width - (out_margin * 2 + column_margin));
                column_count = (int)(width_grid / (minimum_column_width + column_margin));
            }
            else {
                TableLayout table = (TableLayout)findViewById(R.id.tableLayout_album_create);
                table.setPadding(0, 0, 0, 0);

                contents_width = (int)(window_width - width_thumbnail);
                width_grid = (int)(contents_width - (out_margin * 2 + column_margin));
                column_count = (int)(width_grid / (minimum_column_width + column_margin));
            }
            contents.setPadding(out_margin_all, out_margin_all, out_margin_all, out_margin_all);

            contents.getLayoutParams().width = contents_width;
            LinearLayout crate = (LinearLayout)findViewById(R.id.linearLayout_album_create);
            crate.setPadding(0, 0, 0, 0);
            gridWidth = (int)(width_grid - column_count * (column_margin + minimum_column_width));
        }

        // Truncates the spacing to whole pixels so the grid spacing and the column arithmetic
        // agree.
        column_margin = (int)column_margin;
        grid.setHorizontalSpacing((int)column_margin);
        grid.setVerticalSpacing((int)column_margin);

        // The leftover is divided as ints, so any remainder is dropped: 100 + 75 / 6 = 112 for the
        // phone example, 89 + 53 / 6 = 97 for the tablet one. The width must fit at least one
        // column, since column_count divides here.
        gridWidth = (int) (minimum_column_width + gridWidth / column_count);

        grid.setColumnWidth(gridWidth);

        return gridWidth;
    }

    /** サムネイル選択用ThumbAdapterを取得 */
    private ThumbAdapter getAdapter(){
        // Valid only after onCreate has set the adapter on the grid, and every caller runs after
        // that.
        return (ThumbAdapter)((ExpandableGridView)findViewById(R.id.gridview_album_thumbnail_select)).getAdapter();
    }

    /**　カメラウィンドウから渡された画像情報を整理し、imageIDのリストを作成する。　*/
    private void extractCwImageId(){

        // Turns the camera window's file paths into MediaStore image IDs, replacing any list from
        // the intent.
        ContentResolver cr = getApplicationContext().getContentResolver();
        String sort = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        final Uri image_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        //CWから渡された写真情報からIDを取得し、Checkするリストにセットする
        String paths_str = Util.convertCSV(CWManager.getInstance().getIntentPaths());
        String[] paths = {};
        if(!Util.isNullOrEmpty(paths_str)){
            paths = paths_str.split(",");
        }
        selectedItemsList = new ArrayList<Long>();
        if(paths != null){
            String[] projection = {MediaStore.Images.Media._ID};
            String selection = MediaStore.Images.Media.DATA + "=?";
            for(String path: paths){
                if(!Util.isNullOrEmpty(path)){
                    // Exact match on the DATA column. Only the first matching row's ID is used,
                    // and paths with no row add nothing. The cursor is closed whether or not a row
                    // was found.
                    Cursor cursor = cr.query(image_uri, projection, selection, new String[]{path}, sort);
                    if((cursor != null) && cursor.moveToFirst()){
                        long image_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        selectedItemsList.add(image_id);
                    }
                    if(cursor != null){
                        cursor.close();
                    }
                }
            }
        }
    }
}
