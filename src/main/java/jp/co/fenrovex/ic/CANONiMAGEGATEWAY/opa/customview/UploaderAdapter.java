/*
 * Backs a thumbnail grid with the JPEG photos and MP4 movies that the media store lists in one
 * folder, and tracks which of them the user has picked. initialize cancels any running scan,
 * clears every map and starts an ImageLoadTask. That task queries and filters on a background
 * thread, sorts newest first, then appends each item on the UI thread to the position and id maps.
 * getView builds ImageItem cells from ImageCacheManager, or submits an ImageLoadingThread to a
 * 30-thread pool that fills the cache. Selection lives in a position-keyed map plus a counter
 * capped at MAX_SELECTION, reported through UploadAdapterInterface; initialize must run before the
 * query methods, and shutdown only when the screen is gone.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Mp4Info;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class UploaderAdapter extends BaseAdapter {
    private final String TAG = UploaderAdapter.class.getSimpleName();

    /**
     * Bundle keys read by ImageLoadTask's constructor; SelectedPaths holds one comma-separated
     * string that is split into individual paths.
     */
    public static final String PARAMS_KEY_SELECTED_FOLDER = "SelectedFolder";
    public static final String PARAMS_KEY_CW = "IsCameraWindow";
    public static final String PARAMS_KEY_SELECTED_PATHS = "SelectedPaths";

    private Context context = null;
    private ContentResolver resolver = null;
    private AbsListView.LayoutParams lp = null;
    private boolean isTablet;
    /**
     * Gets each published id in load order and is emptied on every initialize; nothing in this
     * class reads it back.
     */
    private Queue<Long> queue = new ConcurrentLinkedQueue<Long>();
    /**
     * Positions are dense, 0 to n-1, because each new item takes the current map size as its
     * position; getCount is this map's size.
     */
    private Map<Integer, Long> mapPosToID = new ConcurrentHashMap<Integer, Long>();
    /**
     * Keyed by grid position, not by id, so a saved selection only maps back to the same images if
     * a rescan yields the same sorted order.
     */
    private Map<Integer, Boolean> mapPosToSelected = new ConcurrentHashMap<Integer, Boolean>();
    /**
     * The per-id maps are written by the UI-thread progress callback, except mapIdToSize, which
     * doInBackground fills from its worker thread; hence the concurrent maps.
     */
    private Map<Long, String> mapIdToPath = new ConcurrentHashMap<Long, String>();
    private Map<Long, Integer> mapIdToOrientation = new ConcurrentHashMap<Long, Integer>();
    private Map<Long, Long> mapIdToSize = new ConcurrentHashMap<Long, Long>();
    private Map<Long, Boolean> mapIdToIsPhoto = new ConcurrentHashMap<Long, Boolean>();
    private Map<Long, Long> mapIdToMovieCreatetime = new ConcurrentHashMap<Long, Long>();
    private Map<Long, Long> mapIdToMovieDuration = new ConcurrentHashMap<Long, Long>();
    /**
     * Compared by reference in initialize, so only the very same Bundle object skips a rescan.
     */
    private Bundle prevParams;
    private final Uri source = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Selection cap: countUp refuses the 51st selection and leaves the counter at 50.
     */
    private final int MAX_SELECTION = 50;
    /**
     * Mirrors the number of true entries in mapPosToSelected; only countUp, countDown and the
     * setSelected paths that call them change it.
     */
    private int countSelected = 0;
    /**
     * The grid is refreshed on every 20th published item, not on each one, to limit relayouts
     * during a long scan.
     */
    private final int uiUpdatingPeriod = 20;
    private UploadAdapterInterface inf = null;
    /**
     * Runs thumbnail decoding for loadImage; shutdown stops it for good, after which a further
     * submit is rejected by the executor.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(30);
    /**
     * Movies of 2147483648 bytes (2 GiB) or more are left out of the scan.
     */
    private final long MAX_MOVIE_SIZE = 2147483648L;
    /**
     * MediaStore durations are in milliseconds, so movies of 900000 ms (15 minutes) or longer are
     * left out.
     */
    private final long MAX_MOVIE_DURATION = 900000L;
    private final String SAVE_KEY_MAPPOS = "map_pos_to_selected";


    /**
     * The scan in progress, or null once cancel has run.
     */
    private ImageLoadTask task;

    /**
     * Keeps the application context so cells and loaders do not hold on to the calling screen;
     * cells are square, cellSize on each side.
     */
    public UploaderAdapter(Context context, int cellSize, boolean isTablet) {
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
        this.lp = new AbsListView.LayoutParams(cellSize, cellSize);
        this.isTablet = isTablet;
    }
    
    /**
     * initialize
     * @param param
     * If upload selected folder, param is this:
     * [SelectedFolder] -> Selected folder path.
     * [IsCameraWindow] -> false.
     * If camera window unread file, param is this:
     * [IsCameraWindow] -> true.
     * [SelectedFolder]
     * [SelectedPaths]    -> Unread file path list.
     */
    public void initialize(Bundle param) {


        // Reference check: a different Bundle with equal contents still triggers a full rescan.
        if(prevParams == param) {
            // 同じ状態なので何もしない

            return;
        }

        this.prevParams = param;

        // The previous scan is stopped, and the selection is cleared while its positions are still
        // in the map, so the count drops with it.
        cancel();
        countClear();
        this.queue.clear();
        this.mapPosToID.clear();
        this.mapPosToSelected.clear();
        this.mapIdToPath.clear();
        this.mapIdToOrientation.clear();
        this.mapIdToSize.clear();
        this.mapIdToIsPhoto.clear();
        this.mapIdToMovieCreatetime.clear();
        this.mapIdToMovieDuration.clear();

        // Empties the grid at once, before the new scan starts appending items.
        this.notifyDataSetChanged();
        
        // A fresh task each time, since one AsyncTask instance can only be executed once.
        task = new ImageLoadTask(param);
        task.execute();
    }
    
    /**
     * 読み込みタスクを中止する
     */
    public void cancel() {
        if(this.task != null) {
            // Passing true interrupts doInBackground; any progress it already posted is dropped by
            // the isCancelled check in onProgressUpdate.
            task.cancel(true);
            task = null;
        }
    }

    /**
     * 画像読み込み用スレッドを終了する(画面破棄時)
     */
    public void shutdown() {
        // Interrupts running thumbnail loads; no loadImage call may follow, because the pool
        // cannot be restarted.
        executorService.shutdownNow();
    }
    
    /**
     * 状態保存
     * @param out
     */
    public void saveTo(Bundle out) {
        // The concurrent map is cast so it is stored as a Serializable; it holds positions with
        // true or false, not image ids.
        out.putSerializable(SAVE_KEY_MAPPOS, (ConcurrentHashMap) mapPosToSelected);
    }
    
    /**
     * 状態復元
     * @param in
     */
    @SuppressWarnings("unchecked")
    public void restoreFrom(Bundle in) {
        // Must run after initialize, because initialize clears the selection map. Each true entry
        // is replayed through setSelected, so the counter and the 50-item cap apply again.
        // Positions the scan has not reached yet get an entry now, which onProgressUpdate then
        // keeps.
        Serializable serial = in.getSerializable(SAVE_KEY_MAPPOS);
        
        if(serial instanceof Map) {
            
            Map<Object, Object> savedSelection = (Map) serial;
            
            Set<Object> keys = savedSelection.keySet();
            
            for(Object key : keys) {
                
                if(key instanceof Integer) {
                    
                    Integer number = (Integer) key;
                    
                    Object isSelected = savedSelection.get(number);
                    
                    if(isSelected instanceof Boolean) {
                        
                        // Only true entries are replayed; positions saved as false keep whatever
                        // state the scan gives them.
                        if((Boolean)isSelected == true) {
                            setSelected(number);
                        }
                    }
                }
            }
        }
        
    }

    public Bundle getPrevParams() {
        return this.prevParams;
    }

    /**
     * カメラウインドウのAdapterであるか
     * @return
     */
    public boolean isCWAdapter() {
        // prevParams is null until initialize has run, so this needs a prior initialize call.
        return this.prevParams.getBoolean(PARAMS_KEY_CW);
    }
    


    @Override
    public int getCount() {
        return mapPosToID.values().size();
    }



    @Override
    public Object getItem(int position) {
        // Builds a new ImageItem on every call and may start a thumbnail load for it.
        return getImageItem(getID(position));
    }

    @Override
    public long getItemId(int position) {
        // The position must be below getCount; a missing key unboxes null and throws.
        return mapPosToID.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled cell: the old drawable is cleared first so a stale thumbnail never shows, and
        // the new id is set before loading so the loader's id check can reject late results.
        if (convertView != null && convertView instanceof ImageItem) {//再利用可能
            ImageItem item = (ImageItem) convertView;
            
            item.clearDrawable();

            long id = mapPosToID.get(position);

            // ID設定とDrawable設定
            item.setImageID(id);

            // A cache hit shows at once; a miss starts an asynchronous load that fills the cache
            // for later cells.
            Drawable drawable = ImageCacheManager.getInstance().getImage(id);
            if (drawable != null) {
                item.setDrawable(drawable);
            } else {
                loadImage(item, id);
            }

            // 選択状態設定
            item.setItemSelected(mapPosToSelected.get(position));

            // 動画アイコン設定
            item.setMovieIcon(mapIdToIsPhoto.get(id));
            
            // 動画再生時間設定
            item.setMovieDuration(mapIdToMovieDuration.get(id));

            // Reapplied on every bind so a size change from resize reaches recycled cells as well.
            item.setLayoutParams(lp);

            return item;
        }
        else {
            // No reusable cell: getImageItem creates a fresh ImageItem, and its selection, movie
            // icon and duration are then set from the maps.
            long id = mapPosToID.get(position);
            ImageItem item;

            View findView = getImageItem(id);

            if (findView instanceof ImageItem) {
                item = (ImageItem) findView;
                item.setItemSelected(mapPosToSelected.get(position));

                // 動画アイコン設定
                item.setMovieIcon(mapIdToIsPhoto.get(id));
                
                // 動画再生時間表示
                item.setMovieDuration(mapIdToMovieDuration.get(id));
            }

            // getImageItem always returns an ImageItem, so the layout change applies to the cell
            // just built.
            findView.setLayoutParams(lp);
            return findView;
        }
    }
    
    private View getImageItem(long id) {
        ImageItem item = new ImageItem(context);

        item.setImageID(id);

        Drawable drawable = ImageCacheManager.getInstance().getImage(id);
        if (drawable != null) {
            item.setDrawable(drawable);
        } else {
            loadImage(item, id);
        }

        return item;
    }
    
    private void loadImage(ImageItem item, long id) {
        // The orientation and photo flag come from the maps that onProgressUpdate fills, so this
        // requires the id to have been published already.
        ImageLoadingThread thread = new ImageLoadingThread(context, id, (mapIdToOrientation.get(id)), mapIdToIsPhoto.get(id), isTablet) {
            
            ImageCacheManager icm = ImageCacheManager.getInstance();

            @Override
            protected Runnable getAfterLoading() {
                Runnable afterLoading = new Runnable() {

                    @Override
                    public void run() {
                        // Cells are recycled, so the result is applied only if the cell still
                        // shows this id; the drawable is cached either way once the id matches.
                        if(item.getImageID() == id) {
                            if(getDrawable() != null) {
                                icm.putImage(id, getDrawable());
                                // For movies the create time is cached too, so a later scan can
                                // read it from ImageCacheManager instead of parsing the MP4 again.
                                if(mapIdToIsPhoto.get(id) == false)
                                {
                                    icm.putMovieCreateTime(id, mapIdToMovieCreatetime.get(id));
                                }
                                item.setDrawable(getDrawable());
                            }
                        }
                    }
                };

                return afterLoading;
            }
            
        };
        
        executorService.submit(thread);
    }
    
    /**
     * 指定番目が選択状態か判定
     * @param position
     * @return
     */
    public boolean isSelected(int position) {
        // Unboxes the stored flag; positions without an entry throw, so only positions below
        // getCount are valid.
        return mapPosToSelected.get(position);
    }
    
    /**
     * 指定番目を選択状態にする
     * @param position
     * @return 処理成功可否
     */
    public boolean setSelected(int position) {
        return setSelected(position, true);
    }
    
    /**
     * Returns true if the position ends in the asked state. Example: with 50 items selected,
     * selecting another makes countUp fail, selectionOver(50) is fired, the map is not changed and
     * false is returned. Deselecting when the counter is already 0 also returns false.
     */
    public boolean setSelected(int position, boolean selected) {
        boolean result = false;

        // A position already in the asked state (no entry counts as unselected) leaves the counter
        // alone.
        if(selected == Boolean.TRUE.equals(mapPosToSelected.get(position))) {
            return true;
        }
        if(selected == true) {
            result = countUp();
            if(result == false && inf != null) {
                inf.selectionOver(MAX_SELECTION);
            }
        }
        else {
            result = countDown();
        }

        // The map is written only when the counter moved, which keeps the counter equal to the
        // number of true entries.
        if(result == true) {
            mapPosToSelected.put(position, selected);
        }

        return result;
    }
    
    /**
     * 指定場所の画像を選択状態に反転
     * @param itemView
     * @param position
     * @return
     */
    public boolean setSelected(View itemView, int position) {
        // Toggles the position, then rebinds the given view in place through getView's reuse
        // branch, so the cell reflects the new state at once.
        boolean selected = !isSelected(position);

        boolean result = setSelected(position, selected);

        if(result == true) {

            View changedView = getView(position, itemView, null);

            if(changedView instanceof ImageItem) {

                ImageItem item = (ImageItem) changedView;

                item.setItemSelected(selected);

            }
        }

        return result;
    }
    
    /**
     * Linear search by position; only the first position holding the id is selected, and an
     * already selected one is left as it is.
     */
    public void setSelected(Long id) {
        for (int i = 0; i < mapPosToID.size(); i++) {
            if (getID(i) == id.longValue()) {
                setSelected(i);
                break;
            }
        }
    }
    
    /**
     * 指定idの選択を解除する
     * @param id
     */
    public void setDeselected(Long id) {
        // Only the first position holding the id is changed; getView with a null view builds a new
        // cell rather than updating one on screen.
        for(int pos = 0;pos < mapPosToID.size();pos++) {
            if(getID(pos) == id) {
                DebugLog.d(TAG, "setDeselected-->pos=" + pos);
                boolean result = setSelected(pos, false);
                if(result == true) {

                    View changedView = getView(pos, null, null);

                    if(changedView instanceof ImageItem) {

                        ImageItem item = (ImageItem) changedView;

                        item.setItemSelected(false);

                    }
                }
                break;
            }
        }
    }

    /**
     * 画像ID取得
     * @param position
     * @return
     */
    public long getID(int position) {
        return mapPosToID.get(position);
    }
    
    /**
     * 画像パス取得
     * @param id
     * @return
     */
    public String getPath(long id) {

        // Returns null for an id the current scan has not published.
        return mapIdToPath.get(id);
    }
    
    /**
     * 選択状態が1つでもある
     * @return
     */
    public boolean isAnySelected() {
        // Reads the counter, not the map, so it is cheap to call on every change.
        return countSelected > 0;
    }
    
    /**
     * 選択された全画像ID
     * @return
     */
    public List<Long> getSelectedItemsId() {

        // Walks positions in display order, so the ids come out newest first, as the scan sorted
        // them.
        List<Long> result = new ArrayList<Long>();

        for(int i = 0; i < mapPosToID.size(); i++) {

            if(isSelected(i) == true) {
                result.add(getID(i));
            }
        }

        return result;
    }
    
    /**
     * 選択された全画像フルサイズ
     * @return
     */
    public long getSelectedItemFullSize() {
        // Sum of byte sizes from the media store; every selected id has a size entry because sizes
        // are recorded before an item is published.
        long result = 0;
        
        for(long id : getSelectedItemsId()) {
            result += mapIdToSize.get(id);
        }
        
        return result;
    }

    /**
     * Deselects every stored position through setSelected so the counter falls back to 0 step by
     * step, then reports the final count once more; initialize calls it before the maps are
     * cleared.
     */
    private void countClear() {
        Set<Integer> keys = mapPosToSelected.keySet();
        for(int key : keys) {
            setSelected(key, false);
        }
        if(this.inf != null) inf.selectionChanged(countSelected);
    }

    /**
     * Example: at 50 the counter goes to 51, is clamped back to 50 and false is returned without a
     * selectionChanged call; below the cap the new count is reported.
     */
    private boolean countUp() {
        boolean result = true;

        countSelected ++;

        if(countSelected > MAX_SELECTION) {
            countSelected = MAX_SELECTION;
            result = false;
        }
        else {
            if(this.inf != null) inf.selectionChanged(countSelected);
        }

        return result;
    }

    /**
     * Example: at 0 the counter goes to -1, is clamped back to 0 and false is returned; otherwise
     * the new count is reported.
     */
    private boolean countDown() {
        boolean result = true;

        countSelected --;

        if(countSelected < 0) {
            countSelected = 0;
            result = false;
        }
        else {
            if(this.inf != null) inf.selectionChanged(countSelected);
        }

        return result;
    }
    
    /**
     * リスナー登録
     * @param inf
     */
    public void setAdapterListener(UploadAdapterInterface inf) {
        this.inf = inf;
    }
    
    /**
     * 指定idは写真か？
     * @param id
     * @return
     */
    public boolean isPhoto(long id) {
        // Unboxes the stored flag; an unpublished id throws.
        return mapIdToIsPhoto.get(id);
    }
    
    /**
     * 選択された画像どれもが動画か
     * @return
     */
    public boolean isSelectedItemsAllMovie() {
        // An empty selection counts as all movies and returns true.
        boolean result = true;
        
        for(long id : getSelectedItemsId()) {
            if(mapIdToIsPhoto.get(id) == true) {
                result = false;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * サムネイルサイズを再設定する
     * @param size
     */
    public void resize(int size) {
        // The new params take effect as getView rebinds each cell.
        lp = new AbsListView.LayoutParams(size, size);
        notifyDataSetChanged();
    }

    /**
     * Scans on a background thread, then on the UI thread appends one item per progress update and
     * reports the outcome to the listener when done. In camera window mode it also preselects the
     * listed unread paths as they appear.
     */
    class ImageLoadTask extends AsyncTask<Void, ImageInfo, String> {
        
        private String folder;
        private boolean isCW;
        /**
         * listPaths is a mutable copy of the unread paths: extractExistPath drops missing files
         * and checkCWPaths drops each path once it is matched, so a path selects at most one item.
         */
        private String[] paths = new String[0];
        List<String> listPaths = new ArrayList<String>();
        /**
         * Turns false at the first failed countUp and stays false, so every later listed path is
         * marked unselected.
         */
        private boolean isCountUpSuccess = true;
        private boolean isAllFileExist = true;
        private boolean isOneFileLoaded = false;//最初の１枚が表示されたことを通知したか
        /**
         * Counts the items published so far, to pace grid refreshes.
         */
        private int countForSkip = 0;

        public ImageLoadTask(Bundle param) {

            this.folder = param.getString(PARAMS_KEY_SELECTED_FOLDER);
            this.isCW = param.getBoolean(PARAMS_KEY_CW);
            
            // Unread paths are read only in camera window mode; a null or empty value leaves the
            // list empty.
            if(isCW == true) {
                String pathTmp = param.getString(PARAMS_KEY_SELECTED_PATHS);
                if (!Util.isNullOrEmpty(pathTmp)) {
                    this.paths = pathTmp.split(",");

                    for (String path : this.paths) {
                        listPaths.add(path);
                    }
                }
            }
        }
        

        @Override
        protected String doInBackground(Void... params) {
            List<ImageInfo> infoList = new ArrayList<ImageInfo>();

            // No folder means no scan; onPostExecute still runs and reports an empty result.
            if (Util.isNullOrEmpty(this.folder)) {
                return "";
            }

            if(isCW == true) {
                // Missing files are pruned before the scan, so they can never match; the flag is
                // kept for the final report.
                isAllFileExist = extractExistPath(listPaths);
            }
            
            
            // Queries every external image; the sort order here does not matter because the list
            // is sorted by create time afterwards. Only image/jpeg rows whose parent directory
            // equals the folder exactly are kept.
            Cursor cursor = resolver.query(source, new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DATE_TAKEN}, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
                        if (mimeType != null && mimeType.equals("image/jpeg")) {
                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                            if (!Util.isNullOrEmpty(this.folder)) {
                                File imageFile = new File(path);
                                String folderTmp = imageFile.getParent();
                                if (!this.folder.equals(folderTmp)) {
                                    continue;
                                }
                            }
    
                            // The capture time comes from DATE_TAKEN; a null or non-numeric value
                            // is caught and leaves 0, which sorts last.
                            Long size = Long.valueOf(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)));
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            String dateStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                            long createTime = 0;
                            try {
                                createTime = Long.parseLong(dateStr);
                            } catch(Exception e) {
                                
                            }
    
                            mapIdToSize.put(id, size);
    
                            // The Exif orientation defaults to NORMAL when the tag is missing and
                            // to 0 when the file cannot be read; a missing maker becomes an empty
                            // string.
                            ExifInterface exif = null;
                            try {
                                exif = new ExifInterface(path);
                            }
                            catch (IOException ex) {
                                DebugLog.d(TAG, ex.getMessage());
                            }
                            String maker = "";
                            int orientation = 0;
                            if (exif != null) {
                                maker = exif.getAttribute(ExifInterface.TAG_MAKE);
                                if (maker == null) {
                                    maker = "";
                                }
    
                                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            }
                            boolean isCanon = maker.equals("Canon");
                            ImageInfo image = new ImageInfo(path, id, isCanon, orientation, true, createTime, 0L);
                            infoList.add(image);
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // Queries external videos and keeps only video/mp4 rows in the folder that are under
            // the duration and size limits.
            Cursor cursor2 = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.SIZE}, null, null, MediaStore.Video.VideoColumns.TITLE);
            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    do {
                        String mimeType = cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE));
                        if (mimeType != null && mimeType.equals("video/mp4")) {
                            String path = cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                            if (!Util.isNullOrEmpty(this.folder)) {
                                File imageFile = new File(path);
                                String folderTmp = imageFile.getParent();
                                if (!this.folder.equals(folderTmp)) {
                                    continue;
                                }
                            }
                            int duration = cursor2.getInt(cursor2.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                            if(duration >= MAX_MOVIE_DURATION)
                            {
                                continue;
                            }
                            
                            Long size = Long.valueOf(cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.VideoColumns.SIZE)));
                            if(size >= MAX_MOVIE_SIZE)
                            {
                                continue;
                            }
                            
                            long id = cursor2.getLong(cursor2.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                            // The size is stored before the MP4 check, so a movie skipped below
                            // still leaves a size entry but never gets a position.
                            mapIdToSize.put(id, size);

                            // A create time of 0 means none is cached; the file is then parsed,
                            // and movies that are not Canon MP4s or fail to read are skipped.
                            long createTime = ImageCacheManager.getInstance().getMovieCreateTime(id);
                            if(createTime == 0L) {
                                Mp4Info mp4Info = new Mp4Info();
                                try {
                                    if(mp4Info.isCanonMp4(path)){
                                        createTime = mp4Info.getCreateTime();
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                catch (IOException ex) {
                                    continue;
                                }
                            }
                            
                            // Movies are marked as not photos, with orientation 0 and the duration
                            // used for the cell's time display.
                            ImageInfo image = new ImageInfo(path, id, true, 0, false, createTime, duration);
                            infoList.add(image);
                        }
                    } while (cursor2.moveToNext());
                }
            }
            if (cursor2 != null) {
                cursor2.close();
            }
            
            // Newest first by create time. Collections.sort is stable, so items with equal times,
            // for example all with 0, keep query order, which puts photos before movies.
            Collections.sort(infoList, new DataComparator());
            for (int i = 0; i < infoList.size(); i++) {
                ImageInfo info = infoList.get(i);
                // Each item is handed to the UI thread separately and becomes exactly one grid
                // position.
                this.publishProgress(info);
            }
            
            return "";
        }

        @Override
        protected void onProgressUpdate(ImageInfo... values) {
            // Progress posted before cancel still arrives; it belongs to the old scan.
            if(isCancelled()) {
                return;
            }
            ImageInfo info = values[0];

            long id = info.getId();
            String path = info.getPath();
            long createTime = info.getCreateTime();

            // The current size is the next free position, which keeps positions dense.
            int pos = mapPosToID.size();

            mapPosToID.put(pos, id);
            // Keeps an entry already set, for example by restoreFrom, instead of resetting it to
            // false.
            if(mapPosToSelected.containsKey(pos) == false) {
                mapPosToSelected.put(pos, false);
            }
            
            if(inf != null && isOneFileLoaded == false) {
                inf.oneFileLoaded();
                isOneFileLoaded = true;
            }
            
            // Example with 52 matching unread paths: the first 50 count up and are selected; the
            // 51st fails, after which it and the 52nd are stored as false and cwSelectionOver is
            // reported at the end.
            if(isCW == true) {
                if(checkCWPaths(path) == true) {
                    boolean countUpResult = countUp();
                    if(isCountUpSuccess == true) {
                        isCountUpSuccess = countUpResult ;
                    }
                    mapPosToSelected.put(pos, isCountUpSuccess);
                }
            }
            
            mapIdToIsPhoto.put(id, info.isPhoto());
            mapIdToOrientation.put(id, info.getOrientation());
            mapIdToPath.put(id, path);

            // 動画なら作成日時を保持する。
            if(info.isPhoto() == false)
            {
                mapIdToMovieCreatetime.put(id, createTime);
            }
            
            mapIdToMovieDuration.put(id, info.getMovieDuration());
            
            queue.add(id);

            countForSkip++;
            // Example: refreshes after items 20 and 40; the last partial batch is shown by
            // onPostExecute.
            if (countForSkip % uiUpdatingPeriod != 0) {//N回に1回だけUI更新
                return;
            }
            
            UploaderAdapter.this.notifyDataSetChanged();

        }
        
        @Override
        protected void onPostExecute(String result) {
            // Covers the last partial batch of fewer than 20 items, and refreshes even when
            // nothing was found.
            UploaderAdapter.this.notifyDataSetChanged();
            
            if(inf == null) return;
            
            // Missing files take priority over overflow; scanFinished reports true only in camera
            // window mode with every path present and no cap hit, and the normal mode always
            // reports false.
            if(isCW == true) {
                if(isAllFileExist == false) {
                    inf.cwNotExistFileDetected();
                }
                if(isAllFileExist == true && isCountUpSuccess == false) {
                    inf.cwSelectionOver(MAX_SELECTION);
                }
                inf.scanFinished(isCW, (isCountUpSuccess && isAllFileExist));
            }
            else {
                inf.scanFinished(isCW, false);
            }
        }

        
        /**
         * Looks up each path by exact DATA match and removes those with no row; a null cursor
         * keeps the path. Returns false if at least one path was removed.
         */
        private boolean extractExistPath(List<String> paths) {
            boolean isExist = true;
            Iterator<String> is = paths.iterator();
            while(is.hasNext()) {
                String path = is.next();
                
                //ファイルが存在するか確認する
                Cursor cursor = resolver.query(source, new String[] {MediaStore.Images.ImageColumns._ID},
                        MediaStore.Images.ImageColumns.DATA + "=?", new String[] {path}, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

                if (cursor == null) {
                    continue;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    DebugLog.d(TAG, "file not exist " + path);
                    is.remove();
                    isExist = false;
                }
                
                cursor.close();
            }
            
            
            return isExist;
        }
        
        /**
         * Removes the first matching path, so a repeated path in the media store does not select a
         * second item.
         */
        private boolean checkCWPaths(String path) {
            boolean result = false;
            
            if(Util.isNullOrEmpty(path)) {
                return result;
            }
            
            Iterator<String> is = this.listPaths.iterator();
            while(is.hasNext()) {
                String next = is.next();
                if(path.equals(next) == true) {
                    is.remove();
                    result = true;
                    break;
                }
            }
            
            return result;
        }
        
    }
    
    /**
     * <p>画像情報保持クラス</p>
     *
     */
    protected static class ImageInfo {
        /**
         * Holds one scanned item's values, carried from doInBackground to onProgressUpdate.
         */
        private String path = null;
        private long id = 0L;
        private boolean isCanon = false;
        private int orientation = 0;
        private boolean isPhoto = false;
        private long createTime = 0L;
        private long movieDuration = 0L;

        protected ImageInfo(String path, long id, boolean isCanon, int orientation, boolean isPhoto, long createTime, long movieDuration) {
            this.path = path;
            this.id = id;
            this.isCanon = isCanon;
            this.orientation = orientation;
            this.isPhoto = isPhoto;
            this.createTime = createTime;
            this.movieDuration = movieDuration;
        }

        protected long getId() {

            return this.id;
        }

        protected String getPath() {

            return this.path;
        }

        protected boolean isCanon() {

            return this.isCanon;
        }

        protected int getOrientation() {
            return this.orientation;
        }
        
        protected boolean isPhoto() {
            return this.isPhoto;
        }
        
        protected long getCreateTime() {
            return this.createTime;
        }

        protected long getMovieDuration() {
            return this.movieDuration;
        }
    }

    final class DataComparator implements Comparator<ImageInfo> {

        /**
         * Orders by create time descending with comparisons instead of subtraction, so large times
         * cannot overflow. Example: 2000 against 1000 gives -1, so the 2000 item comes first.
         */
        public int compare(ImageInfo one, ImageInfo another) {

            if (one.getCreateTime() > another.getCreateTime()) {
                return -1;
            } else if (one.getCreateTime() == another.getCreateTime()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

}
