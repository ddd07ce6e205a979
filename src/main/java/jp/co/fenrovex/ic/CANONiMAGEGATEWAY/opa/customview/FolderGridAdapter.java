/*
 * Grid adapter that lists media folders holding JPEG photos or qualifying MP4 videos, one cell per
 * folder showing its name, item count and a thumbnail of its newest item. The constructor starts
 * FolderLoadTask, which queries MediaStore off the UI thread, groups files by parent directory,
 * sorts each group newest first and publishes one FolderInfo per folder. onProgressUpdate adds
 * that newest file's path as the adapter item and records its id and count for getView. getView
 * takes thumbnails from ImageCacheManager or runs an ImageLoadingThread on a ten-thread pool,
 * applying the result only if the cell still shows that item.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Mp4Info;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class FolderGridAdapter extends ArrayAdapter<String> {

    private final static String TAG = FolderGridAdapter.class.getSimpleName();

    /** context */
    private Context context;

    /** Grid item width */
    private int columnWidth;

    /** picture, mp4 folder's path */
    private List<String> listPaths = new LinkedList<String>();

    /** folder paths -> first file ID */
    private Map<String, Long> mapID = new HashMap<String, Long>();

    /** folder paths -> the number of content in a folder */
    private Map<String, Integer> mapCount = new ConcurrentHashMap<String, Integer>();

    /** file ID -> image orientation */
    private Map<Long, Integer> mapIdToOrientation = new ConcurrentHashMap<Long, Integer>();

    /** file ID -> image or movie */
    private Map<Long, Boolean> mapIdToIsPhoto = new ConcurrentHashMap<Long, Boolean>();

    /** movie createtime */
    private Map<Long, Long> mapIdToMovieCreatetime = new ConcurrentHashMap<Long, Long>();

    /** ExecutorService */
    private ExecutorService executorService;

    /** Folder loading listener */
    private FolderAdapterInterface inf = null;

    /** MP4ファイルの最大サイズ */
    private final long MAX_MOVIE_SIZE = 2 * 1024 * 1024 * 1024L;
    /** MP4ファイルの最大秒数 */
    private final long MAX_MOVIE_DURATION = 15 * 60 * 1000L;

    /**
     * Builds one cell. The item is a file path, and the folder name shown is the last segment of
     * its parent directory, so "/sdcard/DCIM/Trip/a.jpg" shows "Trip".
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // path
        final String path = getItem(position);

        // folder name
        String[] directories = new File(path).getParent().split(File.separator);
        String foldername = directories[directories.length - 1];

        // A recycled view keeps its old content, so every field below is reset on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.folder_grid, null);
        }

        // ファイルリスト画面で表示するテキスト項目を設定
        TextView folder_grid_name = (TextView) convertView.findViewById(R.id.textView_folder_grid);
        folder_grid_name.setText(foldername);

        TextView folder_grid_count = (TextView) convertView.findViewById(R.id.textView_folder_count_grid);
        // {0} in the count text is replaced by the number of files counted for this item's folder.
        folder_grid_count.setText(context.getString(R.string.MNA02_034)
                .replaceAll("\\{0\\}", Integer.toString(mapCount.get(path))));

        ImageView imageView_folder_ring = (ImageView) convertView.findViewById(R.id.imageView_folder_ring);
        final ImageView imageView_folder = (ImageView) convertView.findViewById(R.id.imageView_folder_grid_thumbnail);
        // Row padding
        int padding = (int) Util.getPixel(context.getResources(), 12);

        ViewGroup.LayoutParams rl = imageView_folder.getLayoutParams();
        // The square thumbnail is the column width minus the padding, and the ring image gets the
        // same height; resize changes columnWidth and redraws through here.
        rl.width = columnWidth - padding;
        rl.height = columnWidth - padding;
        imageView_folder_ring.getLayoutParams().height = columnWidth - padding;
        // クリアしないとtagを変更してもこのViewを使いまわしているときにsetImageDrawailが走らず内容が変わらない
        imageView_folder.setTag(path);
        imageView_folder.setImageDrawable(null);
        // A placeholder background shows until a cached or loaded thumbnail replaces it.
        imageView_folder.setImageDrawable(context.getResources().getDrawable(R.drawable.foldericon_background));

        // キャッシュからドローワブルを取得
        final long id = mapID.get(path);
        Drawable drawable = ImageCacheManager.getInstance().getImage(id);

        if (drawable != null) {
            // On a cache hit the drawable is shown at once and no loader is started.
            imageView_folder.setImageDrawable(drawable);
        } else {
            // キャッシュを格納から伴う全てのサムネイル処理を行う為カスタムクラスを利用
            ImageLoadingThread imageLoadingThread = new ImageLoadingThread(context, id,
                    mapIdToOrientation.get(id), mapIdToIsPhoto.get(id), true) {
            	
                ImageCacheManager icm = ImageCacheManager.getInstance();

                @Override
                protected Runnable getAfterLoading() {
                    // Runs after loading. The check below skips both caching and display when the
                    // cell now shows another path or nothing was loaded.
                    return new Runnable() {

                        @Override
                        public void run() {

                            // Viewが使い回されていない場合のみ反映する
                            if (path.equals(imageView_folder.getTag()) && getDrawable() != null) {
                                // キャッシュに格納
                                icm.putImage(id, getDrawable());
                                // Videos also cache their create time; a later scan then reads it
                                // from getMovieCreateTime and skips parsing the file.
                                if (!mapIdToIsPhoto.get(id)) {
                                    // キャッシュに格納
                                    icm.putMovieCreateTime(id, mapIdToMovieCreatetime.get(id));
                                }
                                imageView_folder.setImageDrawable(getDrawable());
                            }
                        }
                    };
                }
            };
            // Runs on the pool created in the constructor, which shutdown stops.
            executorService.submit(imageLoadingThread);
        }
        return convertView;

    }

    /**
     * 画像・動画の情報を保持
     */
    protected static class ImageInfo {

        /**
         * Holds the path, MediaStore id, Exif orientation (0 for videos), the photo flag, and the
         * time used to sort a folder's files.
         */
        private String path;
        private long id = 0L;
        private int orientation = 0;
        private boolean isPhoto = false;
        private long createTime = 0L;

        protected ImageInfo(String path, long id, int orientation, boolean isPhoto, long createTime) {
            this.path = path;
            this.id = id;
            this.orientation = orientation;
            this.isPhoto = isPhoto;
            this.createTime = createTime;
        }

        protected long getId() {
            return id;
        }

        protected String getPath() {
            return path;
        }

        protected int getOrientation() {
            return orientation;
        }

        protected boolean isPhoto() {
            return isPhoto;
        }

        protected long getCreateTime() {
            return createTime;
        }
    }

    /**
     * Orders files newest first by createTime. Comparing 300 with 100 gives -1, so 300 sorts
     * ahead, and files with time 0 go last.
     */
    final class DataComparator implements Comparator<ImageInfo> {

        @Override
        public int compare(ImageInfo lhs, ImageInfo rhs) {
            if (lhs.getCreateTime() > rhs.getCreateTime()) {
                return -1;
            } else if (lhs.getCreateTime() == rhs.getCreateTime()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    // フォルダ情報保持クラス
    private static class FolderInfo {
        /**
         * Carries the newest file's path and id plus the folder's file count from doInBackground
         * to onProgressUpdate.
         */
        private String path;
        private long id = 0L;
        private int count = 0;

        private FolderInfo(String path, long id, int count) {
            this.path = path;
            this.id = id;
            this.count = count;
        }

        private long getId() {
            return id;
        }

        private int getCount() {
            return count;
        }

        private String getPath() {
            return path;
        }
    }

    /**
     * Model data of file loaded
     */
    class FolderLoadTask extends AsyncTask<Void, FolderInfo, String> {

        /*
         * フォルダごとに並び替えを行い、１つのフォルダを読み込むたびにPublishProgressを呼び出す
         */
        @Override
        protected String doInBackground(Void... params) {

            // Maps each parent directory path to the files found in it, filled from both queries.
            Map<String, ArrayList<ImageInfo>> map = new HashMap<String, ArrayList<ImageInfo>>();

            // ***** 1 ***** load picture folder

            ContentResolver resolver = getContext().getContentResolver();

            /*
             * 写真ファイルを読み込む 順番：フォルダ名
             */
            final String SORT_ORDER = Media.BUCKET_DISPLAY_NAME;
            // Rows come back sorted by bucket display name; each row is checked for MIME type,
            // path and date taken.
            String[] projection = {
                    Media._ID, Media.MIME_TYPE, Media.DATA, Media.DATE_TAKEN
            };
            Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, SORT_ORDER);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // 1. MIMEタイプ取得
                    String mimeType = cursor.getString(cursor.getColumnIndex(Media.MIME_TYPE));
                    // continue inside a do-while jumps to the moveToNext condition, so a skipped
                    // row still advances the cursor.
                    if (mimeType == null) {
                        continue;
                    }
                    // Only image/jpeg rows are kept; the id, path and parent folder all come from
                    // the same row.
                    if (mimeType.equals("image/jpeg")) {
                        long id = cursor.getLong(cursor.getColumnIndex(Media._ID));

                        String folder = null;
                        // 2. パスを取得
                        String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
                        // 演算量削減の為、フォルダ名だけ別に保持する
                        folder = new File(path).getParent();
                        // A null or non-numeric date makes parseLong throw, which leaves 0, so
                        // that file sorts after dated ones.
                        String dataTaken = cursor.getString(cursor.getColumnIndex(Media.DATE_TAKEN));
                        long longDataTaken = 0L;
                        try {
                            longDataTaken = Long.parseLong(dataTaken);
                        } catch (Exception e) {
                            // 例外発生時はソート対象になるように0を設定しておく
                            longDataTaken = 0L;
                        }
                        // 3. フォルダ名確認
                        if (!Util.isNullOrEmpty(folder)) {

                            ExifInterface exifInterface = null;

                            try {
                                exifInterface = new ExifInterface(path);
                            } catch (IOException e) {
                                DebugLog.d(TAG, e.getMessage());
                                // 画像ファイルのExif取得に失敗時は何もしない。
                                // exifInterfaceがnullなのでorientationが0で取得される。
                            }

                            int orientation = 0;

                            if (exifInterface != null) {
                                // If the tag is missing, getAttributeInt falls back to
                                // ORIENTATION_NORMAL.
                                orientation = exifInterface.getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            }

                            if (map.containsKey(folder)) {
                                // 同じフォルダ　->　リストに追加
                                map.get(folder).add(new ImageInfo(path, id, orientation, true, longDataTaken));
                            } else {
                                // 違うフォルダ　-> 新しいリストを作成
                                ArrayList<ImageInfo> imageList = new ArrayList<ImageInfo>();
                                imageList.add(new ImageInfo(path, id, orientation, true, longDataTaken));
                                map.put(folder, imageList);
                            }
                        }
                    }
                    // 次のファイルを検索する
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            // ***** 2 ***** load video folder

            String[] projection2 = {
                    Video.Media._ID,
                    Video.Media.MIME_TYPE,
                    Video.Media.DATA,
                    Video.Media.DURATION,
                    Video.Media.SIZE
            };

            // Videos are read the same way, ordered by title, and only video/mp4 rows go further.
            Cursor cursorMov = resolver.query(Video.Media.EXTERNAL_CONTENT_URI, projection2, null, null, Video.Media.TITLE);

            if (cursorMov != null && cursorMov.moveToFirst()) {

                do {
                    // 1. MIMEタイプ取得
                    String mimeType = cursorMov.getString(cursorMov.getColumnIndex(Video.Media.MIME_TYPE));
                    if (mimeType == null) {
                        continue;
                    }
                    if (mimeType.equals("video/mp4")) {
                        long id = cursorMov.getLong(cursorMov
                                .getColumnIndex(Video.Media._ID));

                        String folder = null;
                        // 2. パスを取得
                        String path = cursorMov.getString(cursorMov
                                .getColumnIndex(Video.Media.DATA));
                        // 演算量削減の為、フォルダ名だけ別に保持する
                        folder = new File(path).getParent();

                        // 3. フォルダ名確認
                        if (!Util.isNullOrEmpty(folder)) {

                            // Keeps videos under 900,000 ms (15 minutes) and under 2,147,483,648
                            // bytes; SIZE is read as a string and parsed. Both limits are strict,
                            // so a video exactly at either limit is skipped.
                            if (cursorMov.getInt(cursorMov.getColumnIndex(Video.Media.DURATION)) < MAX_MOVIE_DURATION &&
                                    Long.valueOf(cursorMov.getString(cursorMov.getColumnIndex(Video.Media.SIZE))) < MAX_MOVIE_SIZE) {
                                // 日時取得先（作成日、もしくは、キャッシュ）を処理する
                                long createTime = ImageCacheManager.getInstance().getMovieCreateTime(id);

                                // キャッシュから取得できる場合は、チェック処理を行わない
                                if (createTime == 0) {
                                    // 動画からExif相当情報を取得する。
                                    Mp4Info mp4Info = new Mp4Info();
                                    boolean exists = false;
                                    try {
                                        exists = mp4Info.isCanonMp4(path);
                                    } catch (IOException e) {
                                        // A file that throws IOException, or that the Mp4Info
                                        // check rejects, is dropped; for an accepted file,
                                        // getCreateTime supplies the sort time.
                                        continue;
                                    }

                                    if (exists) {
                                        // 中身が対象データの時のみ処理を行う
                                        createTime = mp4Info.getCreateTime();
                                    } else {
                                        // 対象外の場合は次へ
                                        continue;
                                    }
                                }

                                if (map.containsKey(folder)) {
                                    // 同じフォルダ　->　リストに追加
                                    map.get(folder).add(new ImageInfo(path, id, 0, false, createTime));
                                } else {
                                    // 違うフォルダ　-> 新しいリストを作成
                                    ArrayList<ImageInfo> imageList = new ArrayList<ImageInfo>();
                                    imageList.add(new ImageInfo(path, id, 0, false, createTime));
                                    map.put(folder, imageList);
                                }
                            }

                        }
                    }

                    // 次のファイルを検索する
                } while (cursorMov.moveToNext());

            }

            if (cursorMov != null) {
                cursorMov.close();
            }

            // ***** 3 ***** load finished
            /*
             * 非同期処理で1つ1つフォルダを読み込む
             */
            for (String key : map.keySet()) {

                // Each list holds at least one file because it is created with one, so
                // files.get(0), the newest after sorting, is always present.
                ArrayList<ImageInfo> files = map.get(key);
                Collections.sort(files, new DataComparator());

                // The three id maps are written here on the background thread and read by getView
                // on the UI thread. They are filled before publishProgress, so they are set before
                // the folder can be drawn.
                mapIdToOrientation.put(files.get(0).getId(), files.get(0).getOrientation());
                mapIdToIsPhoto.put(files.get(0).getId(), files.get(0).isPhoto());
                if (!files.get(0).isPhoto()) {
                    mapIdToMovieCreatetime.put(files.get(0).getId(), files.get(0).getCreateTime());
                }
                // フォルダ内のファイル数、サムネイルのID、サムネイルのパスを通知する
                publishProgress(new FolderInfo(files.get(0).getPath(), files.get(0).getId(), files.size()));

            }

            return "";
        }

        @Override
        protected void onProgressUpdate(FolderInfo... values) {

            // Runs on the UI thread once for each published folder.
            long id = values[0].getId();

            String path = values[0].getPath();

            // A path already listed is not added again, but its count below is still updated.
            if (!listPaths.contains(path)) {
                // アダプタにデータを順番にセットする
                listPaths.add(path);
                mapID.put(path, id);
                // Adding to the ArrayAdapter is what makes getItem return this path in getView.
                FolderGridAdapter.this.add(path);

                if (inf != null) {
                    inf.oneFolderLoaded();
                }
            }

            mapCount.put(path, values[0].getCount());
            notifyDataSetChanged();

        }

        @Override
        protected void onPostExecute(String result) {
            // A final refresh, then scanFinished tells the listener the scan has ended.
            notifyDataSetChanged();

            if (inf != null) {
                inf.scanFinished();
            }
        }
    }

    /**
     * Constructor
     */
    public FolderGridAdapter(Context context, int columnWidth) {

        super(context, R.layout.folder_grid);

        // コンテキスト、行の幅、スレッド管理保持
        this.context = context;
        this.columnWidth = columnWidth;
        // Ten threads load thumbnails at once; the folder scan itself runs separately in
        // FolderLoadTask.
        executorService = Executors.newFixedThreadPool(10);
        // Progress callbacks are posted to the UI thread, so a listener set right after
        // construction on that thread still receives them.
        new FolderLoadTask().execute();
    }

    /**
     * set adapter listener
     *
     * @param inf listener
     */
    public void setAdapterListener(FolderAdapterInterface inf) {
        this.inf = inf;
    }

    /**
     * Ends the thumbnail loader threads; called when the owning screen is destroyed.
     */
    public void shutdown() {
        // shutdownNow interrupts running loaders and drops queued ones but does not stop
        // FolderLoadTask. A getView call after this would have its submit rejected with
        // RejectedExecutionException.
        executorService.shutdownNow();
    }

    /**
     * Rewrite variable
     *
     * @param columnWidth thumbnail cell size
     */
    public void resize(int columnWidth) {

        // notifyDataSetChanged reruns getView, which sizes each thumbnail from the new width.
        this.columnWidth = columnWidth;
        notifyDataSetChanged();
    }
}
