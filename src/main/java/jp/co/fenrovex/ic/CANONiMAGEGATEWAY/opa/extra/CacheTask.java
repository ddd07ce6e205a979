/*
 * Deletes the contents of the cache folder on a background thread, then logs on the UI thread and
 * notifies the listener registered through setListener. The String params and the result are not
 * used.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class CacheTask extends AsyncTask<String, String, String> {

	private CacheClearInterface inf;
	private final String TAG = CacheTask.class.getSimpleName();
	
	private Context context;
	
	//コンストラクタ
	public CacheTask(Context mContext) {
		context = mContext;
	}
	public void setListener(CacheClearInterface _inf){
		inf = _inf;
	}


	@Override
	protected String doInBackground(String... params) {
		
		String storageDir = StorageChecker.getCacheFolderPath(context);
		File dir = new File(storageDir);
		
		StorageChecker.clearDirectoryRecursive(context, dir);
		
		return "";
	}
	

	//結果がきたら
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		DebugLog.d(TAG, "clear all old cache.");
		
		// The listener is optional; with none set, the task only clears the folder and logs.
		if(inf != null){
			inf.clearCache();
		}
	}
}
