/*
 * Takes a request to open a shared album, which arrives either as a VIEW intent or as an intent
 * whose "From" extra is "BROWSER", and decides whether to act on it. It checks the request in a
 * fixed order: extras present, EULA accepted, no upload or download service of this package
 * running, no modal dialog in CWManager, and the required parameters present. Any failed check
 * finishes the activity or shows an error dialog. If no user is logged in, it clears WebView
 * cookies and forwards every parameter to LoginActivity. Otherwise it stores an open-album request
 * and the comma-joined parameters in the CWManager singleton and finishes. onNewIntent reruns the
 * same checks against each new intent.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.DownloadService;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm.UploadService;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.CWManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class StartShareAlbumActivity extends FragmentActivity {

    private static final String TAG = StartShareAlbumActivity.class.getSimpleName();

    /**
     * Application context, set again on every onStart and passed to removeAllCookies.
     */
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_share_album);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every start and is also called from onNewIntent, so each check reads
        // whichever intent is current; each rejecting branch calls finish() except the
        // missing-parameter dialog branch.
        context = getApplicationContext();
        String action = getIntent().getAction();
        Bundle extras = getIntent().getExtras();
        // Without extras none of the album parameters can be read, so the request is dropped.
        if (extras == null) {
            finish();
            return;
        }
        String from = extras.getString("From");   
        // The request is accepted when the action is VIEW or when "From" equals "BROWSER", the
        // value that startEULA and moveToLogin put on the intents they send.
        if(! ((Intent.ACTION_VIEW.equals(action)) || 
            ((from != null) && ("BROWSER".equals(from))))){
            finish();
            return;
        }

        String area = extras.getString("area");
        String language = extras.getString("language");
        String country = extras.getString("country");
        String albumid = extras.getString("album");
        String ac__ = extras.getString("ac__");
        String page = extras.getString("page");
        String pass = extras.getString("pass");
        // The pass value is replaced by **** only when it is non-empty; null or empty values are
        // logged as they are.
        DebugLog.d(TAG, "area = " + area + "; language = " + language + "; country = " + country
        		+ "; albumid = " + albumid + "; ac__ = " + ac__ + "; page = " + page
        		+ "; pass = " + (Util.isNullOrEmpty(pass) ? pass : "****"));

        if (!EULAActivity.hasAgreedToEULA(this)) {
        	// startEULA passes on the same extras with From=BROWSER, so the request can come back
        	// here and pass the action check after the EULA is accepted.
        	startEULA(area, language, country, albumid, ac__, page, pass);
        	finish();
        	return;
        }
        
        DebugLog.d(TAG, "dump active services");
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only services of this package are checked, and the match uses contains on the short
        // class name; the first upload or download service found ends the request without any
        // message.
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
        
        // 必ず含む URL パラメータの値がない場合
        if (Util.isNullOrEmpty(area) || Util.isNullOrEmpty(language) || Util.isNullOrEmpty(country) || Util.isNullOrEmpty(albumid)) {
        	cwManager.setErrorType(CWManager.CW_ERROR_SHARE_ALBUM_PARAM);
            // 既にアプリが起動していたらアクティビティ終了
            if (cwManager.isAppRunning() && (cwManager.getCount() != 0)) {
                finish();
            } else {
            	CommonDialogFragment dialog = CommonDialogFragment.newInstance(4019);
            	dialog.setOnOkClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CWManager.getInstance().clearErrorType();
						startLogin();
					}
				});
                dialog.show(getSupportFragmentManager(), "dialog");
            }
            // The dialog branch returns without finish() so the dialog stays on this activity
            // until OK is pressed.
            return;
        }

        // ログインしていなかった場合はログインする
        CAPIManager capim = CAPIManager.getInstance();
        // An empty user id from CAPIManager is taken as "not logged in".
        if (Util.isNullOrEmpty(capim.getUserId())) {
        	// Every WebView cookie is removed before the login screen starts.
        	removeAllCookies(context);
        	
        	moveToLogin(area, language, country, albumid, ac__, page, pass);        	
        } else {
    		cwManager.setErrorType(CWManager.CW_OPEN_SHARE_ALBUM);
    		// Comma-joined, page and pass always at their places (empty when absent). For example,
    		// area "x", language "en", country "US", album "42", ac__ "k" and page "2" give
    		// "x,en,US,42,k,2,".
    		cwManager.setDialogParam(area + "," + language + "," + country + "," + albumid + "," + ac__
    				+ "," + ((page != null) ? page : "")
    				+ "," + ((pass != null) ? pass : ""));
        }
        // Both the login branch and the stored-request branch end here.
        finish();
    } 

    /**
     * page and pass are added only when non-empty, so LoginActivity finds them absent rather than
     * empty.
     */
    private void moveToLogin(String area, String language, String country, String albumid, String ac__, String page, String pass) {
    	Intent intent = new Intent();
    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	String packageName = getApplicationContext().getPackageName();
    	intent.setClassName(packageName, packageName + "." + LoginActivity.class.getSimpleName());
    	intent.putExtra("From", "BROWSER");
    	intent.putExtra("area", area);
    	intent.putExtra("language", language);
    	intent.putExtra("country", country);
    	intent.putExtra("album", albumid);
    	intent.putExtra("ac__", ac__);
    	if ((page != null) && (page.length() > 0)) {
    		intent.putExtra("page", page);
    	}
    	if ((pass != null) && (pass.length() > 0)) {
    		intent.putExtra("pass", pass);
    	}
    	startActivity(intent);
    }
    
    private void removeAllCookies(Context context) {
        // Creates the CookieSyncManager instance before CookieManager is used, as the older
        // WebView cookie API requires.
        CookieSyncManager.createInstance(context);
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
    }

    /**
     * Carries the same extras as moveToLogin so the album request survives the EULA step, but
     * without the no-animation flag.
     */
    private void startEULA(String area, String language, String country, String albumid, String ac__, String page, String pass) {
        Intent intent = new Intent();
        intent.putExtra("From", "BROWSER");
    	intent.putExtra("area", area);
    	intent.putExtra("language", language);
    	intent.putExtra("country", country);
    	intent.putExtra("album", albumid);
    	intent.putExtra("ac__", ac__);
    	if ((page != null) && (page.length() > 0)) {
    		intent.putExtra("page", page);
    	}
    	if ((pass != null) && (pass.length() > 0)) {
    		intent.putExtra("pass", pass);
    	}
        String packageName = getApplicationContext().getPackageName();
        intent.setClassName(packageName, packageName + "." + EULAActivity.class.getSimpleName());        
        startActivity(intent);
    }
    
    /**
     * Opens login with no extras; used after the missing-parameter dialog, so no album request is
     * carried on.
     */
    private void startLogin() {
    	Intent intent = new Intent();
    	String packageName = getApplicationContext().getPackageName();
    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	intent.setClassName(packageName, packageName + "." + LoginActivity.class.getSimpleName());        
    	startActivity(intent);
    }

    @Override 
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before onStart so getIntent() returns the new intent and not the one
        // this activity was first started with.
        setIntent(intent);
        onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores CWManager's running flag in the saved state; the restore override does not read
        // this key back.
        outState.putBoolean("AppRunning", CWManager.getInstance().isAppRunning());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // On restore, CWManager is marked as started through startApp().
        CWManager.getInstance().startApp();        
    }

}
