/*
 * Grid adapter that shows thumbnails for a given list of media store IDs, with photos and movies
 * mixed and at most the first photo preselected. initialize stops any running scan, clears the
 * maps and starts ImageLoadTask. The task queries JPEG images and MP4 videos, keeps the ones in
 * the list and reorders them to match it, then publishes them one by one. onProgressUpdate appends
 * each one as the next position and records its photo flag, orientation and selection, keyed by
 * ID. getView reads these maps and takes the bitmap from ImageCacheManager, or else submits an
 * ImageLoadingThread to a pool of ten threads.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;

/**
 * サムネイル表示
 */
public class ThumbAdapter extends BaseAdapter {

    private final String TAG = ThumbAdapter.class.getSimpleName();
    private Context context;
    private Queue<Long> queue = new ConcurrentLinkedQueue<Long>();
    /**
     * Keys run from 0 to size minus 1 with no gaps, because onProgressUpdate always uses the
     * current size as the new key; getCount and the position lookups rely on this.
     */
    private Map<Integer, Long> mapPosToID =
            new ConcurrentHashMap<Integer, Long>();  // 連番をキーに、IDを格納したHash

    private Map<Long, Boolean> mapIdToIsPhoto =
            new ConcurrentHashMap<Long, Boolean>();     // IDをキーに、画像ならtrueを格納したHash
    private Map<Long, Integer> mapIdToOrientation =
            new ConcurrentHashMap<Long, Integer>();     // IDをキーに、オリエンテーションを格納したHash
    /**
     * Every published ID gets an entry, true or false, so the unboxing in getView and
     * getSelectedPhotoId finds a value.
     */
    private Map<Long, Boolean> mapIdToSelected =
            new ConcurrentHashMap<Long, Boolean>();     // IDをキーに、選択状態を格納したHash
    private ContentResolver resolver;
    private AbsListView.LayoutParams lp;
    private boolean isTablet = false;
    private final Uri source = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    // 選択画像を受け渡すパラメータのキー
    public static final String PARAMS_KEY_SELECTED_IMAGES = "SelectedImages";
    private ImageLoadTask task;
    private boolean radioButtonVisible = true;
    /** サムネイル読み込み用スレッド数 */
    private static final int DOWNLOAD_THREAD = 10;
    /** 画像読み込み用Executor */
    private ExecutorService executorService = Executors.newFixedThreadPool(DOWNLOAD_THREAD);
    /** 選択リスト内の最初の写真の位置 */
    private int firstPhotoPos = -1;
    
    private AlbumAdapterInterface inf =null;

    /**
     * Only the application context is kept, so the adapter and its loader threads hold no
     * Activity. length is the side of each square cell in pixels.
     */
    public ThumbAdapter(Context context, int length, boolean isTablet) {
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
        lp = new AbsListView.LayoutParams(length, length);
        this.isTablet = isTablet;
    }

    /**
     * 指定したIDのファイルをスキャンする
     * @param idList IDリスト
     */
    public void initialize(List<Long> idList) {
        // Stop the previous scan and clear all maps and notify before the new scan starts, so the
        // grid empties instead of mixing old and new positions.
        cancel();
        firstPhotoPos = -1;
        queue.clear();
        mapPosToID.clear();
        mapIdToIsPhoto.clear();
        mapIdToOrientation.clear();
        mapIdToSelected.clear();
        notifyDataSetChanged();
        task = new ImageLoadTask(idList);
        task.execute();
    }

    /**
     * 内部スレッドに対して、キャンセルを要求する<br>
     */
    public void cancel() {
        if(task != null) {
            // cancel(true) may also interrupt the background thread. A cancelled AsyncTask gets no
            // onPostExecute, so scanFinished is not reported for a scan that was replaced.
            task.cancel(true);
            task = null;
        }
    }

    /**
     * 画像読み込み用スレッドを終了する(画面破棄時)
     */
    public void shutdown() {
        // Call this only when the screen is discarded: after shutdownNow, the executor rejects the
        // submit in loadImage.
        executorService.shutdownNow();
    }

    /**********************************************************************************
     * 以下、Adapterとして呼び出されるメソッド
     **********************************************************************************/
    /**
     * アイテム数を返す
     */
    @Override
    public int getCount() {
        return mapPosToID.values().size();
    }

    /**
     * 指定した連番のアイテムを返す。
     */
    @Override
    public Object getItem(int position) {
        return getAlbumThumb(mapPosToID.get(position));
    }

    /**
     * 指定した連番のIDを返す。
     */
    @Override
    public long getItemId(int position) {
        // The position must be below getCount; a missing key fails when the null is unboxed.
        return mapPosToID.get(position);
    }

    /**
     * アイテムビューを取得する
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertViewが使えない時は新しく生成する
        if(convertView == null || !(convertView instanceof AlbumThumb)) {
            // Everything getView reads for an ID is written in the same onProgressUpdate call, and
            // both run on the main thread, so each position shown already has its photo flag,
            // selection and orientation.
            long id = mapPosToID.get(position);
            View view = getAlbumThumb(id);
            if(view instanceof AlbumThumb) {
                AlbumThumb aView = (AlbumThumb)view;
                aView.setItemSelected(mapIdToSelected.get(id));
                aView.setMovieIcon(mapIdToIsPhoto.get(id));
                // Movies never show the radio button, and no cell shows it while radioButtonVisible
                // is off.
                if(!radioButtonVisible || !mapIdToIsPhoto.get(id))
                    aView.setRadioButtonInvisible();
            }
            view.setLayoutParams(lp);
            return view;
        }
        AlbumThumb item = (AlbumThumb)convertView;
        // The old drawable is cleared and the new ID set before loading. A load still running for
        // the old ID then fails the ID check in loadImage and cannot paint this recycled cell.
        item.clearDrawable();
        long id = mapPosToID.get(position);
        item.setImageID(id);
        // この画像がキャッシュにあるか調べる
        Drawable image = ImageCacheManager.getInstance().getImage(id);
        if(image != null) {
            item.setDrawable(image);
        }
        else {
            // この画像を読み込むスレッドを作成し、スレッドに投げる
            loadImage(item, id);
        }
        // 選択状態を決める
        item.setItemSelected(mapIdToSelected.get(id));
        // 特定のActivityではラジオボタン不要のため非表示にする
        // 動画ファイルの場合も非表示にする
        if(!radioButtonVisible) {
            item.setRadioButtonInvisible();
        }
        // 動画アイコン判定
        item.setMovieIcon(mapIdToIsPhoto.get(id));
        // This check runs after the movie icon is set, so movies lose the radio button even while
        // radioButtonVisible is true.
        if(!mapIdToIsPhoto.get(id))
            item.setRadioButtonInvisible();
        item.setLayoutParams(lp);
        return item;
    }

    /**
     * 指定したIDの画像オブジェクトを返す
     * @param id 画像ID
     * @return Viewオブジェクト
     */
    private View getAlbumThumb(long id) {
        AlbumThumb ret = new AlbumThumb(context);
        // この画像のIDを設定する
        ret.setImageID(id);
        // この画像がキャッシュにあるか調べる
        Drawable image = ImageCacheManager.getInstance().getImage(id);
        if(image != null) {
            ret.setDrawable(image);
        }
        else {
            // この画像を読み込むスレッドを作成し、スレッドに投げる
            loadImage(ret, id);
        }
        return ret;
    }

    /**
     * Reads the orientation and photo flag that onProgressUpdate stored for this ID; an ID that
     * was never published has no orientation and fails when it is unboxed.
     */
    private void loadImage(AlbumThumb item, final long id) {
        ImageLoadingThread thread =
                new ImageLoadingThread(context, id, mapIdToOrientation.get(id).intValue(), mapIdToIsPhoto.get(id).booleanValue(), isTablet) {
            ImageCacheManager icm = ImageCacheManager.getInstance();
            /**
             * 画像の読み込み後の処理
             * @return Runnableオブジェクト
             */
            @Override
            protected Runnable getAfterLoading() {

                return new Runnable() {
                    @Override
                    public void run() {
                        // 読み込んだ画像をキャッシュに登録して表示する
                        if(item.getImageID() == id) {
                            icm.putImage(id, getDrawable());
                            item.setDrawable(getDrawable());
                        }
                    }
                };
            }
        };
        executorService.submit(thread);
    }


    /***********************************************************************************************
     * 以下はファイルスキャン用の処理
     **********************************************************************************************/
    class ImageLoadTask extends AsyncTask<Void, ImageInfo, String> {
        /**
         * Ordered IDs to show; their order decides the grid order, not the order of the cursor.
         */
        List<Long> selectedItemsList = null;

        public ImageLoadTask(List<Long> idList) {
            selectedItemsList = idList;
        }

        @Override
        protected String doInBackground(Void... params) {
            ArrayList<ImageInfo> cursorInfoArray = new ArrayList<>();
            // 選択された写真のIDを含むリスト
            ArrayList<ImageInfo> infoList = new ArrayList<>();
            // A null or empty list publishes nothing, so the grid stays empty and onPostExecute
            // still reports scanFinished.
            if(selectedItemsList == null || selectedItemsList.size() == 0) {
                return "";
            }
            // selectedItemsList にカメラロールの画像ID、写真動画共にあるかを調べる
            Cursor cursor = resolver.query(source,
                    new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DATE_TAKEN },
                    null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // JPEGのみをサムネ表示する
                    String type = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
                    if (type != null && type.equals("image/jpeg")) {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        // 選択した写真の ID の写真に対してのみ処理をする
                        if (!selectedItemsList.contains(id)) {
                            // continue in a do-while jumps to the while condition, so the cursor
                            // still advances and skipped rows do not loop forever.
                            continue;
                        }
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        ExifInterface exif = null;
                        try {
                            // If the Exif data cannot be read, the image keeps an empty make and
                            // ORIENTATION_UNDEFINED; a readable file with no orientation tag gets
                            // ORIENTATION_NORMAL instead.
                            exif = new ExifInterface(path);
                        } catch (IOException e) {
                            DebugLog.d(TAG, e.getMessage());
                        }
                        String make = "";
                        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
                        if (exif != null) {
                            make = exif.getAttribute(ExifInterface.TAG_MAKE);
                            if (make == null) {
                                make = "";
                            }
                            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        }
                        cursorInfoArray.add(new ImageInfo(path, id, make.equals("Canon"), orientation, true, 0, 0));
                    }
                } while (cursor.moveToNext());

            }
            if (cursor != null) {
                cursor.close();
            }
            // 動画情報を取得
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.SIZE },
                    null, null, MediaStore.Video.VideoColumns.TITLE);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String type = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE));
                    if(type != null && type.equals("video/mp4")) {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                        // 選択した動画の ID に対してのみ処理をする
                        if (!selectedItemsList.contains(id)) {
                            continue;
                        }
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                        // Movies are stored with orientation 0 and isPhoto false, so they are
                        // never preselected.
                        cursorInfoArray.add(new ImageInfo(path, id,
                                true,
                                0,
                                false,
                                0,
                                0));
                    }
                } while (cursor.moveToNext());
            }
            if(cursor != null) {
                cursor.close();
            }

            // cursorInfoArray から selectedItemsList に含まれているものを抽出する
            for (long selectedId : selectedItemsList) {
                for (ImageInfo ii : cursorInfoArray) {
                    if (ii.getId() == selectedId) {
                        infoList.add(ii);
                    }
                }
            }

            // Index i here equals the position onProgressUpdate assigns, because each publish
            // appends exactly one position to maps that started empty. So firstPhotoPos can be
            // compared with pos.
            // A cancelled scan stops here, so it does not set firstPhotoPos for the next scan.
            for(int i = 0; i < infoList.size() && !isCancelled(); i++) {
                ImageInfo elem = infoList.get(i);
                // 選択された画像(動画)リストの中で写真の場合に最初にあったものを選択状態にする
                if(elem.isPhoto) {
                    if(firstPhotoPos == -1) {
                        firstPhotoPos = i;
                    }
                }
                publishProgress(elem);
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(ImageInfo... values) {
            // Progress posted before cancel still arrives; it belongs to the old list.
            if(isCancelled()) {
                return;
            }
            ImageInfo value = values[0];
            long id = value.getId();
            // The new position is the current size, so items take positions 0, 1, 2 and so on in
            // publish order.
            int pos = mapPosToID.size();
            mapPosToID.put(pos, id);
            // 画像ファイルかどうかの判定
            mapIdToIsPhoto.put(id, value.isPhoto());
            // 選択状態を設定
            if(pos == firstPhotoPos) {
                mapIdToSelected.put(id, true);
            }
            else {
                mapIdToSelected.put(id, false);
            }
            mapIdToOrientation.put(id, value.getOrientation());
            queue.add(id);
            // The grid is refreshed after every item, so thumbnails appear while the scan is still
            // running.
            notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(String result) {
            // This final refresh runs even when nothing was published.
            notifyDataSetChanged();
            if(inf!=null){
            	inf.scanFinished();
            }
        }
    }



    /**
     * 画像情報を収納するオブジェクトのラッパー
     */
    protected static class ImageInfo {

        /** ID */
        private long id = 0;
        /** Exifのメーカー判定結果 */
        private boolean isCanon = false;
        /** オリエンテーション */
        private int orientation = 0;
        /** 写真だったらtrue */
        private boolean isPhoto = false;
        /** 作成日時 */
        private long createTime = 0;
        /** 動画時間 */
        private long movieDuration = 0;
        /** パス */
        private String path;

        /**
         * コンストラクタ
         * @param path [in]パス文字列
         * @param id [in]ID
         * @param isCanon [in]Exifのメーカー判定結果
         * @param orientation [in]オリエンテーション
         * @param isPhoto [in]写真だったらtrue
         * @param createTime [in]登録日時
         * @param movieDuration [in]動画時間
         */
        protected ImageInfo(String path, long id, boolean isCanon,
                            int orientation, boolean isPhoto, long createTime, long movieDuration) {
            this.path = path;
            this.id = id;
            this.isCanon = isCanon;
            this.orientation = orientation;
            this.isPhoto = isPhoto;
            this.createTime = createTime;
            this.movieDuration = movieDuration;
        }

        /**
         * IDを取得する
         * @return ID
         */
        protected long getId() {
            return id;
        }

        /**
         * パスを取得する
         * @return パス
         */
        protected String getPath() {
            return path;
        }

        /**
         * Exifのメーカー判定結果を返す
         * @return Exifのメーカー判定結果
         */
        protected boolean isCanon() {
            return isCanon;
        }

        /**
         * オリエンテーションを取得する
         * @return オリエンテーション
         */
        protected int getOrientation() {
            return orientation;
        }

        /**
         * 写真だったらtrue
         * @return 写真だったらtrue
         */
        protected boolean isPhoto() {
            return isPhoto;
        }

        /**
         * 作成日時を返す
         * @return 作成日時
         */
        protected long getCreateTime() {
            return createTime;
        }

        /**
         * 動画時間を返す
         * @return 動画時間
         */
        protected long getMovieDuration() {
            return movieDuration;
        }
    }

    /**
     * 指定した連番のIDを返す
     * @param position 連番
     * @return ID
     */
    public long getID(int position) {
        return mapPosToID.get(position).longValue();
    }
    /**
     * 選択状態を設定する
     * @param position 連番
     * @param isCheck チェック状態
     */
    public void setSelected(int position, boolean isCheck) {
        // -1 is ignored, so callers can pass a "no position" result from getSelectedPhotoPos
        // directly.
        if(position == -1) {
            return;
        }
        long id = mapPosToID.get(position).longValue();
        mapIdToSelected.put(id, isCheck);
    }

    // ラジオボタンの表示・非表示を設定する
    public void setRadioButtonVisible(boolean isVisible) {
        radioButtonVisible = isVisible;
    }
    /**
     * 読み込み済みのものをunselectedにし、最初の写真を選択状態にする
     */
    public void resetMapIdToSelected() {
        // Only existing keys are overwritten, which ConcurrentHashMap allows while its key set is
        // being iterated.
        for(Long id : mapIdToSelected.keySet()) {
            mapIdToSelected.put(id, false);
        }
        // 最初の写真を選択状態にする
        if(firstPhotoPos != -1) {
            // Restores the scan's default of exactly one selected photo, the first one, when the
            // list has one.
            mapIdToSelected.put(mapPosToID.get(firstPhotoPos), true);
        }
    }
    
    public void setAllUnselected(){
        for(Long id : mapIdToSelected.keySet()) {
            mapIdToSelected.put(id, false);
        }
    }

    /**
     * 指定位置のアイテムが写真かチェックする
     * @param position 選択ポジション
     * @return 写真だったらtrue
     */
    public boolean isPhoto(int position) {
        return mapIdToIsPhoto.get(mapPosToID.get(position));
    }

    /**
     * Returns the first ID found selected, in the map's unspecified iteration order, or 0 when
     * none is selected; the selection helpers above keep at most one ID true only if callers clear
     * the others themselves.
     */
    public long getSelectedPhotoId() {

        for(long id : mapIdToSelected.keySet()) {
            if(mapIdToSelected.get(id)) {
                return id;
            }
        }
        return 0;
    }
    
    public long getFirstPhotoId(){
        if(firstPhotoPos==-1){
            return 0;
        }
        // Returns 0 when the scan found no photo, the same value as getSelectedPhotoId uses for
        // none.
        return mapPosToID.get(firstPhotoPos);
    }
    
    public int getSelectedPhotoPos(){
        long selectId = getSelectedPhotoId();
        for(int i : mapPosToID.keySet()){
            // selectId is a primitive long, so the stored Long is unboxed and compared by value
            // rather than by reference; -1 is returned when no position holds that ID, including
            // the 0 for no selection.
            if(mapPosToID.get(i)==selectId){
                return i;
            }
        }
        return -1;
    }

    public void resize(int pointToPx) {
        // New cells use the new size at once, and notifyDataSetChanged makes the visible cells
        // pick it up in getView.
        lp = new AbsListView.LayoutParams(pointToPx, pointToPx);
        notifyDataSetChanged();
    }
    
    public void setAdapterListener(AlbumAdapterInterface i){
    	inf = i;
    }
}
