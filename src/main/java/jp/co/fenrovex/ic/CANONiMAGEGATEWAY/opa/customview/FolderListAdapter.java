/*
 * Scans the device's MediaStore on a background task for JPEG images and MP4 movies, groups them
 * by parent folder, and shows one list row per folder with its name, item count and a thumbnail of
 * its newest item. The constructor starts FolderLoadTask, and the scan runs with no further call.
 * Its background step fills the id-keyed orientation, type and movie-time maps, then publishes one
 * FolderInfo per folder. onProgressUpdate, on the UI thread, adds the folder's row and fills mapID
 * and mapCount, which getView reads. getView takes thumbnails from ImageCacheManager or, on a
 * miss, runs an ImageLoadingThread on a 10-thread pool that lives until shutdown().
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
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

/*******************************************************************************
 * adapter class for folder list
 ******************************************************************************/
public class
FolderListAdapter extends ArrayAdapter<String> {

    // tag for debug
    private static final String TAG = FolderListAdapter.class.getSimpleName();

    // folder path list
    private List<String>		listPaths = new LinkedList<String>();
    // folder path vs. MediaStore id of its newest item
    private Map<String, Long>	mapID = new HashMap<String, Long>();
    // amount of image and movie
    private Map<String, Integer>	mapCount = new ConcurrentHashMap<String, Integer>();
    // MediaStore id vs. image orientation
    private Map<Long, Integer>	mapIdToOrientation = new ConcurrentHashMap<Long, Integer>();
    // MediaStore id vs. true:image/false:video
    private Map<Long, Boolean>	mapIdToIsPhoto = new ConcurrentHashMap<Long, Boolean>();
    // MediaStore id vs. movie create time
    private Map<Long, Long>		mapIdToMovieCreatetime = new ConcurrentHashMap<>();

    // for thread pool
    private ExecutorService executorService;

    /**
     * Used in getView to inflate rows and read strings and drawables.
     */
    private Context context;

    // after scan finished callback
    private FolderAdapterInterface inf = null;

    // Maximum movie size
    private final long MAX_MOVIE_SIZE = 2048L * 1024 * 1024;

    // Maximum time for movie(ms)
    private final long MAX_MOVIE_DURATION = 15 * 60 * 1000;

    /**
     * structure of scanned image info
     */
    protected static class
    ImageInfo {

        // MediaStore _data
        private String path;
        // MediaStore _id
        private long id = 0;
        // EXIF tag value
        private int orientation = 0;
        // image or video
        private boolean isPhoto = false;
        // photo date taken or movie create time
        private long createTime = 0;


        /**
         * Holds one scanned row: createTime is the parsed DATE_TAKEN for photos, or for movies the
         * cached or MP4-read create time, and orientation is the EXIF value for photos and 0 for
         * movies.
         */
        protected
        ImageInfo(String strPath, long lID, int nOrientation, boolean bIsPhoto, long nCreateTime) {
            path = strPath;
            id = lID;
            orientation = nOrientation;
            isPhoto = bIsPhoto;
            createTime = nCreateTime;
        }

        protected long
        getId() {
            return id;
        }

        protected String
        getPath() {
            return path;
        }

        protected int
        getOrientation() {
            return orientation;
        }

        protected boolean
        isPhoto() {
            return isPhoto;
        }

        protected long
        getCreateTime() {
            return createTime;
        }
    }

    /**
     * sorts scanned items by create time, newest first
     */
    final class
    DataComparator implements Comparator<ImageInfo> {

        /**
         * Orders by createTime descending, so after sorting the newest item is at index 0; for
         * example 200 against 100 returns -1 and puts 200 first, and items whose time fell back to
         * 0 sort last.
         */
        @Override
        public int
        compare(ImageInfo lhv, ImageInfo rhv) {
            int ret = 0;

            if (lhv.getCreateTime() > rhv.getCreateTime()) {
                ret = -1;
            }
            else if (lhv.getCreateTime() == rhv.getCreateTime()) {
                ret = 0;
            }
            else {
                ret = 1;
            }
            return  ret;
        }
    }

    /**
     * structure of scanned folder info
     */
    private static class
    FolderInfo {

        // MediaStore _data
        private String path;
        // MediaStore _id
        private long id = 0;
        // number of images and movies in the folder
        private int count = 0;

        /**
         * Carries a folder's newest item path, its MediaStore id and the folder's item count from
         * the background scan to onProgressUpdate.
         */
        private
        FolderInfo(String strPath, long lID, int nCount) {

            path = strPath;
            id = lID;
            count = nCount;
        }

        private long
        getId() {
            return id;
        }

        private int
        getCount() {
            return count;
        }

        private String
        getPath() {
            return path;
        }
    }

    /**
     * adapter
     * @param context app context
     */
    public
    FolderListAdapter(Context context) {
        // The adapter starts empty; each row's item string is added later by onProgressUpdate
        // through add().
        super(context, R.layout.folder_list);
        this.context = context;
        // Runs the thumbnail loaders that getView submits on cache misses; it keeps its threads
        // until shutdown() is called.
        executorService = Executors.newFixedThreadPool(10);
        // The scan's progress and finish callbacks reach inf only if a listener is set by the time
        // they run, as each call is null-checked.
        new FolderLoadTask().execute();
    }

    /**
     * The item string is the path of the folder's newest file, not the folder itself; for
     * /sdcard/DCIM/100ABC/IMG_1.JPG the parent is /sdcard/DCIM/100ABC, and the shown name is its
     * last part, 100ABC. Every map lookup here expects the entries the scan stored for this path
     * and its id.
     */
    @Override
    public View
    getView(int position, View convertView, ViewGroup parent) {

        // select a data from List
        final String path = getItem(position);
        // get parent path
        String[] strDirs = new File(path).getParent().split(File.separator);
        // folder name
        final String strFolderName = strDirs[strDirs.length-1];

        if (null == convertView) {
            // Inflates only when no recycled row is given; a recycled row still holds another
            // folder's text, tag and image, so all of them are reset below.
            convertView = LayoutInflater.from(context).inflate(R.layout.folder_list, null);
        }

        // folder name
        TextView textFolderName = (TextView)convertView.findViewById(R.id.textView_folder);
        textFolderName.setText(strFolderName);
        TextView textFolderCount = (TextView)convertView.findViewById(R.id.textView_folder_count);
        // The count is the folder's number of JPEG images plus accepted MP4 movies, stored by
        // onProgressUpdate.
        int nCount = mapCount.get(path).intValue();
        // The braces are escaped because replaceAll takes a regex, so the literal {0} placeholder
        // in the resource text becomes the count.
        textFolderCount.setText(context.getString(R.string.MNA02_034).replaceAll("\\{0\\}", Integer.toString(nCount)));
        // ImageLoadingThread for thumbnails
        final ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView_folder);
        // we need a unique id for specifying a target imageview to show a thumbnail.
        imageView.setTag(path);
        // Resetting to the background icon keeps a recycled row from showing the previous folder's
        // thumbnail while this one loads.
        imageView.setImageDrawable(null);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.foldericon_background));

        // thumbnail
        // seek a thumbnail from cache
        final long id = mapID.get(path).longValue();
        // The cache is keyed by the MediaStore id of the folder's newest item, so a row whose
        // thumbnail is already cached skips the loader.
        Drawable drawable = ImageCacheManager.getInstance().getImage(id);
        // if a thumbnail already exists in cache then show it.
        if (null != drawable) {
            imageView.setImageDrawable(drawable);
        }
        else {
            // this thread is for a thumbnail loader
            ImageLoadingThread imageLoadingThread;
            // Orientation and photo/movie type come from the maps the scan filled for this id
            // before publishing the folder.
            imageLoadingThread = new ImageLoadingThread(context,
                                                        id,
                                                        mapIdToOrientation.get(id).intValue(),
                                                        mapIdToIsPhoto.get(id).booleanValue(),
                                                        false) {
                // Taken once per loader so the after-loading step can store the result.
                ImageCacheManager icm = ImageCacheManager.getInstance();

                @Override
                protected Runnable
                getAfterLoading() {
                    // The tag check matters because the row may have been recycled for another
                    // folder while loading; in that case the drawable is neither cached nor shown.
                    return new Runnable() {
                        @Override
                        public void
                        run() {
                            // if this thumbnail is still correspond to the folder then show it.
                            if (path.equals(imageView.getTag()) &&
                                null != getDrawable()) {
                                // store cache
                                icm.putImage(id, getDrawable());
                                // For movies, the create time is cached as well, so a later scan's
                                // getMovieCreateTime finds it and does not read the MP4 file
                                // again.
                                if (!mapIdToIsPhoto.get(id)) {
                                    icm.putMovieCreateTime(id, mapIdToMovieCreatetime.get(id));
                                }

                                imageView.setImageDrawable(getDrawable());
                            }
                        }
                    };
                }
            };

            // add thread pool
            executorService.submit(imageLoadingThread);
        }
        return convertView;
    }

    /**
     * set scan status callback
     * @param inf callback interface
     */
    public void
    setAdapterListener(FolderAdapterInterface inf) {
        // May be null; every call on inf is guarded by a null check.
        this.inf = inf;
    }

    /**
     * end the thumbnail loader threads when the owning screen is destroyed
     */
    public void
    shutdown() {
        // shutdownNow interrupts running loaders and drops queued ones, and the executor accepts
        // no new tasks afterwards, so call it only once no more rows will be drawn.
        executorService.shutdownNow();
    }

    /**
     * AsyncTask for scan image and video
     */
    class
    FolderLoadTask extends AsyncTask<Void, FolderInfo, String> {

        /**
         * Makes two passes, images then videos, into mapIDs keyed by folder path, then sorts each
         * folder and publishes it. The id-keyed maps are written before each publishProgress so
         * that getView finds them once the row appears.
         */
        @Override
        protected String
        doInBackground(Void... params) {

            // Shared by both loops; each accepted row overwrites these before building its
            // ImageInfo.
            long createTime = 0;
            int orientation = 0;

            // all media scan
            Map<String, ArrayList<ImageInfo> > mapIDs = new HashMap<String, ArrayList<ImageInfo> >();
            String[] projection1 = {BaseColumns._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};

            ContentResolver contentResolver = getContext().getContentResolver();
            // The query's sort order does not set the list order, because folders are later
            // published in the iteration order of the mapIDs HashMap.
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                  projection1, null, null,
                                                  MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            if (cursor != null) {
                // loop over image rows
                if (cursor.moveToFirst()) {
                    do {
                        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                        // Only image/jpeg rows are kept; other MIME types or a null type are
                        // skipped.
                        if (null != mimeType && mimeType.equals("image/jpeg")) {
                            // MediaStore ID
                            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                            // image path
                            String strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            // folder path
                            String strFolder = new File(strPath).getParent();
                            // date
                            String strCreateTime = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                            // A null or non-numeric DATE_TAKEN makes parseLong throw, so the time
                            // becomes 0 and the image sorts after all dated items in its folder.
                            try {
                                createTime = Long.parseLong(strCreateTime);
                            } catch (Exception e) {
                                createTime = 0;
                            }

                            // In a do-while, continue jumps to the moveToNext() condition, so a
                            // skipped row still advances the cursor.
                            if (Util.isNullOrEmpty(strFolder)) {
                                continue;
                            }

                            // Exif tag
                            ExifInterface exif = null;
                            // An unreadable file is logged and gets orientation 0, unlike a
                            // readable file with no orientation tag, which gets
                            // ORIENTATION_NORMAL.
                            try {
                                exif = new ExifInterface(strPath);
                            } catch (IOException e) {
                                DebugLog.d(TAG, e.getMessage());
                            }

                            if (null != exif) {
                                // get orientation tag
                                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            } else {
                                orientation = 0;
                            }

                            // Creates the folder's list on its first item, so every list in mapIDs
                            // holds at least one entry.
                            if (mapIDs.containsKey(strFolder)) {
                                (mapIDs.get(strFolder)).add(new ImageInfo(strPath, id, orientation, true, createTime));
                            }
                            else {
                                ArrayList<ImageInfo> idlist = new ArrayList<ImageInfo>();
                                idlist.add(new ImageInfo(strPath, id, orientation, true, createTime));
                                mapIDs.put(strFolder, idlist);
                            }
                        }

                    } while (cursor.moveToNext());
                }
            }

            // Closed before the cursor variable is reused for the video query.
            if (null != cursor) {
                cursor.close();
            }

            // DURATION and SIZE are added because videos are filtered by both limits below.
            projection1 = new String[]{BaseColumns._ID, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};

            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                           projection1, null, null,
                                           MediaStore.Video.Media.TITLE);
            if (cursor != null) {
                // loop over video rows
                if (cursor.moveToFirst()) {
                    do {
                        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                        // Only video/mp4 rows are considered.
                        if (null != mimeType && mimeType.equals("video/mp4")) {
                            // MediaStore ID
                            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                            // movie path
                            String strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                            // folder path
                            String strFolder = new File(strPath).getParent();

                            if (Util.isNullOrEmpty(strFolder)) {
                                continue;
                            }


                            // Limit of time
                            int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                            // DURATION is in milliseconds, so a movie of exactly 900000 ms (15
                            // minutes) or longer is skipped.
                            if (duration >= MAX_MOVIE_DURATION) {
                                continue;
                            }

                            // Limit of size
                            Long size = Long.valueOf(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                            // The limit is 2147483648 bytes, so a file of exactly 2 GiB is already
                            // excluded.
                            if (size >= MAX_MOVIE_SIZE) {
                                continue;
                            }

                            // A cached time of 0 means none is cached; then the file is opened,
                            // and only files that Mp4Info accepts and can read are kept. Movies
                            // with a cached time skip this check.
                            createTime = ImageCacheManager.getInstance().getMovieCreateTime(id);
                            if (createTime == 0) {
                                Mp4Info mp4Info = new Mp4Info();
                                try {
                                    if (!mp4Info.isCanonMp4(strPath)) {
                                        continue;
                                    }
                                } catch (IOException e) {
                                    continue;
                                }

                                // get create time from the movie file
                                createTime = mp4Info.getCreateTime();
                            }

                            // Movies are stored with orientation 0 and marked as not a photo.
                            if (mapIDs.containsKey(strFolder)) {
                                (mapIDs.get(strFolder)).add(new ImageInfo(strPath, id, 0, false, createTime));
                            }
                            else {
                                ArrayList<ImageInfo> idlist = new ArrayList<ImageInfo>();
                                idlist.add(new ImageInfo(strPath, id, 0, false, createTime));
                                mapIDs.put(strFolder, idlist);
                            }
                        }

                    } while (cursor.moveToNext());
                }
            }

            if (null != cursor) {
                cursor.close();
            }

            // After the descending sort, index 0 is each folder's newest item, which becomes the
            // folder's row path and thumbnail source.
            for (String folder: mapIDs.keySet()) {
                ArrayList<ImageInfo> idlist = mapIDs.get(folder);
                Collections.sort(idlist, new DataComparator());

                mapIdToOrientation.put(idlist.get(0).getId(), idlist.get(0).getOrientation());
                mapIdToIsPhoto.put(idlist.get(0).getId(), idlist.get(0).isPhoto());
                if (!idlist.get(0).isPhoto()) {
                    mapIdToMovieCreatetime.put(idlist.get(0).getId(), idlist.get(0).getCreateTime());
                }

                // The count is the size of the whole folder list, images and movies together.
                publishProgress(new FolderInfo(idlist.get(0).getPath(), idlist.get(0).getId(), idlist.size()));
            }

            return "";
        }

        @Override
        protected void
        onProgressUpdate(FolderInfo... params) {
            // Only params[0] is read, since each publishProgress call passes a single FolderInfo.
            long id = params[0].getId();
            String path = params[0].getPath();

            // add a folder
            if (!listPaths.contains(path)) {
                listPaths.add(path);
                mapID.put(path, id);
                add(path);
                if (null != inf) {
                    // for progress bar
                    inf.oneFolderLoaded();
                }
            }

            // Stored for every publish, new or repeated, so getView always shows the latest count.
            mapCount.put(path, params[0].getCount());

            // redraw a list directly
            notifyDataSetChanged();
        }

        /**
         * Runs on the UI thread after the background scan returns, and tells the listener the scan
         * is over.
         */
        @Override
        protected void
        onPostExecute(String result) {
            // redraw a list
            notifyDataSetChanged();
            if (null != inf)
            {
                inf.scanFinished();
            }
        }
    }
}
