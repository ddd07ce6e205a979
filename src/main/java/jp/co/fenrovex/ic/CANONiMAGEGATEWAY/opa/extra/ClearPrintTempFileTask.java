/*
 * Trims the print temporary folder on a background thread in two passes. First it deletes files
 * last modified before the day that lies one week back. Then, if the remaining files still exceed
 * 50 MB, it deletes the oldest until the total drops below that. A file named by the
 * download_cache_ignored_file string resource is skipped in both passes. When done, onPostExecute
 * logs on the UI thread and calls the optional listener set via setListener.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

public class ClearPrintTempFileTask extends AsyncTask<String, String, String> {

	private CacheClearInterface inf;
	private final String TAG = ClearPrintTempFileTask.class.getSimpleName();
	
	private Context context;
	
	//コンストラクタ
	public ClearPrintTempFileTask(Context mContext) {
		context = mContext;
	}
	public void setListener(CacheClearInterface _inf){
		inf = _inf;
	}


	@SuppressLint("SimpleDateFormat")
	@Override
	protected String doInBackground(String... params) {
		
		// キャッシュフォルダの削除
		String storageDir = StorageChecker.getPrintTempFolderPath(context);	// 印刷データ用のキャッシュ
		File dir = new File(storageDir);
		
		// 60*60*1000*24*7 = 604,800,000 ms, which is seven days and still fits in an int.
		Date cutoffDate = new Date(System.currentTimeMillis() - (60*60*1000*24*7)); // 1週間前
		
		// Both dates are formatted as fixed-width yyyyMMdd, so string comparison orders them by
		// day; a file changed on the cutoff day itself is kept.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String cutoffDateStr = sdf.format(cutoffDate);
		
		String ignoredFileName = context.getString(R.string.download_cache_ignored_file);
		
		if(dir.isDirectory()){
			long totalSize = 0;
			File[] fileList = dir.listFiles();
			
			Date modifiedDate = null;
			String modifiedDateStr = "";
			
			for(File file : fileList){
				
				if(file.getName().equals(ignoredFileName)){
					continue;
				}
				
				modifiedDate = new Date(file.lastModified());
				
				modifiedDateStr = sdf.format(modifiedDate);
				
				if(modifiedDateStr.compareTo(cutoffDateStr) < 0){
					//1週間前より前であれば削除する(=キャッシュ期間外)
					Util.deleteFile(file);
				}
				else{
					//キャッシュ期間内のものであれば、現時点でのフォルダ合計サイズに加える
					totalSize += file.length();
				}
			}
			
			final int CACHE_SIZE_LIMIT_FOR_THUMBNAILS = 50; //50MB
			
			// 1024*1024*50 = 52,428,800 bytes; totalSize counts only the files that survived the
			// age pass.
			if(totalSize > (1024 * 1024 * CACHE_SIZE_LIMIT_FOR_THUMBNAILS)){
				//50MBより大きい場合は、最終更新日時の古い順で上限値以下になるように削除する
				
				ArrayList<File> fileArray = new ArrayList<File>();
				// The folder is listed again so that files removed in the age pass are not
				// included.
				for(File file : dir.listFiles()){
					if(file.getName().equals(ignoredFileName)){
						continue;
					}
					fileArray.add(file);
				}
				
				// Sorted by lastModified ascending, so the loop below deletes the oldest file
				// first.
				Collections.sort(fileArray, comparator);
				
				for(int i=0;i<fileArray.size();i++){
					totalSize = totalSize - fileArray.get(i).length();
					Util.deleteFile(fileArray.get(i));
					// The check comes after the delete, so deletion continues until the running
					// total is under the limit. For example, 60 MB of files whose oldest is 12 MB
					// stops after that one file, leaving 48 MB.
					if(totalSize < (1024 * 1024 * CACHE_SIZE_LIMIT_FOR_THUMBNAILS)){
						//50MB未満になった場合は削除を終了
						break;
					}
				}
			}
			
		}
		
		return "";
	}
	
    //Comparatorの実装
	private Comparator<File> comparator = new Comparator<File>() {
		public int compare(File f1, File f2) {
			return (int)(f1.lastModified() - f2.lastModified());
		}
	};
	

	//結果がきたら
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		DebugLog.d(TAG, "clear all old cache.");
		
		if(inf != null){
			inf.clearCache();
		}
	}
}
