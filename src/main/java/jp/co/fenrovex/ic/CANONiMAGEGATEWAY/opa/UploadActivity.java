/*
 * Receives text shared into the app through EXTRA_TEXT and routes it into the upload flow. The
 * activity removes the text from its intent once read, so a later onStart on the same intent does
 * nothing. It then requires an accepted EULA, no running upload or download service and no modal
 * dialog. Next the CWManager singleton parses the text, and the interface version it yields must
 * not be newer than this app's IFVersion resource. Parse or version errors set an error type in
 * CWManager and show a dialog unless the app is already running. On success it opens LoginActivity
 * (From=CW) when no user id is stored, or AlbumActivity with FromCW=true.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.List;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.DownloadService;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.UploadService;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.CWManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class UploadActivity extends FragmentActivity {
    private static final String TAG = UploadActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
    }

    @Override
    protected void onStart() {
        // Also reached from onNewIntent; unlike the album activity, missing extras or text return
        // without finish().
        super.onStart();
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        DebugLog.d(TAG, "extras is not null");
        
        String sharedText = extras.getString(Intent.EXTRA_TEXT);
        if (Util.isNullOrEmpty(sharedText)) {
            return;
        } else {
            // Removing the text means a repeat onStart, such as returning to this activity, stops
            // at the empty check instead of parsing again.
            getIntent().removeExtra(Intent.EXTRA_TEXT);
        }

        if (!EULAActivity.hasAgreedToEULA(this)) {
            // The shared text is carried to the EULA screen under EXTRA_TEXT so the upload can
            // resume after agreement.
            startEULA(sharedText);
            finish();
            return;
        }
        
        DebugLog.d(TAG, "dump active services");
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Same service scan as for shared albums: a running upload or download service of this
        // package ends the request silently.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        int sv_size = services.size();
        for (int i = 0; i < sv_size; i++) {
            if (services.get(i).service.getPackageName().equals(getPackageName())) {
                String name = services.get(i).service.getShortClassName();
                DebugLog.d(TAG, name);
                if (name.contains(UploadService.class.getSimpleName())) {
                    DebugLog.d(TAG, "CiG app is uploading. not responded.");
                    finish();
                    return;
                } else if (name.contains(DownloadService.class.getSimpleName())) {
                    DebugLog.d(TAG, "CiG app is downloading. not responded.");
                    finish();
                    return;
                }
            }
        }

        CWManager cwManager = CWManager.getInstance();
        // CiG 内の他のダイアログ表示中であれば終了
        if (cwManager.isModal()) {
            DebugLog.d(TAG, "CiG app is modal. not responded.");
            finish();
            return;
        }

        try {
            // Any exception from parse is treated as an XML parse error, and dialog 50 is shown
            // when the app is not already running.
            cwManager.parse(sharedText);
        } catch (Exception e) {
            DebugLog.d(TAG, "CW parse error");
            cwManager.setErrorType(CWManager.CW_ERROR_XMLPARSE);
            // With the app running and a non-zero count, the error type is left in CWManager for
            // the running screens to report.
            if (cwManager.isAppRunning() && (cwManager.getCount() != 0)) {
                finish();
            } else {
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(50);
                dialog.setOnOkClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CWManager.getInstance().clearErrorType();
						startLogin();
					}
                });
                dialog.show(getSupportFragmentManager(), "dialog");
            }
            // Returns without finish() so the dialog stays until OK clears the error and opens
            // login.
            return;
        }

        // The version parsed from the shared text is checked against this app's resource; a
        // failure uses dialog 6001 with the same running-app rule as parse errors.
        if (!isValidIFVersion(cwManager.getIFVersion())) {
            DebugLog.d(TAG, "invalid if version");
    		cwManager.setErrorType(CWManager.CW_ERROR_IFVERSION);
            // 既にアプリが起動していたらアクティビティ終了
            if (cwManager.isAppRunning() && (cwManager.getCount() != 0)) {
                finish();
            } else {
            	CommonDialogFragment dialog = CommonDialogFragment.newInstance(6001);
            	dialog.setOnOkClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CWManager.getInstance().clearErrorType();
						startLogin();
					}
				});
            	dialog.show(getSupportFragmentManager(), "dialog");
            }

            return;
        }
        CAPIManager capim = CAPIManager.getInstance();
        // Empty user id means login is needed first; "From"="CW" goes with that intent.
        if (Util.isNullOrEmpty(capim.getUserId())) {
            Intent intent = new Intent();
            intent.putExtra("From", "CW");
            // CLEAR_TOP removes any activities above an existing instance of the target in the
            // task before it receives the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String packageName = getApplicationContext().getPackageName();
            intent.setClassName(packageName, packageName + "." + LoginActivity.class.getSimpleName());
            startActivity(intent);
        } else  {
        	Intent intent = new Intent();
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.putExtra("FromCW", true);
        	String packageName = getApplicationContext().getPackageName();
        	intent.setClassName(packageName, packageName + "." + AlbumActivity.class.getSimpleName());
        	startActivity(intent);
        }
    }

    @Override 
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("AppRunning", CWManager.getInstance().isAppRunning());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CWManager.getInstance().startApp();
    }

    private void startEULA(String sharedText) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
        String packageName = getApplicationContext().getPackageName();
        intent.setClassName(packageName, packageName + "." + EULAActivity.class.getSimpleName());        
        startActivity(intent);
    } 

    private void startLogin() {
        Intent intent = new Intent();
        String packageName = getApplicationContext().getPackageName();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClassName(packageName, packageName + "." + LoginActivity.class.getSimpleName());
        startActivity(intent);
    }

    /**
     * @brief IFバージョンをチェックする
     * @param [in] ifversion IFバージョン
     * @return true IFバージョンが正しい, false IFバージョンが正しくない
     */
    private boolean isValidIFVersion(String ifversion) {
        // Both versions are parsed as doubles and the shared one must be less than or equal to the
        // app's: with IFVersion "1.2", "1.1" and "1.2" pass and "1.3" fails.
        boolean ret = false;
        double app_version = 0.0;
        double if_version = 0.0;
        try {
            String ver_str = getString(R.string.IFVersion);
            app_version = Double.valueOf(ver_str);
            if_version = Double.valueOf(ifversion);
            if (if_version <= app_version) {
                ret = true;
            }
        } catch (NumberFormatException e) {
            // A value that is not a number in either string makes the version invalid instead of
            // throwing.
            ret = false;
        }
        return ret;
    }
}
