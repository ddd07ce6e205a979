/*
 * Shows the license agreement and records acceptance in the default shared preferences under a key
 * that includes the app's version code, so each new version code asks again. onCreate either shows
 * dialog 4014 when StartFrom is "Gcm", whose OK button leads to login, or loads or requests a
 * Firebase token and goes straight to login when the agreement is already stored. onStart reads
 * upload or share-album extras from the intent and wires the agree button to pick the next screen:
 * upload when a file path is present, StartShareAlbumActivity when From is BROWSER, otherwise
 * login. Cookies are cleared only on the two onCreate paths to login, not after the agree button.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * EULAを表示し、同意を取得する
 * 
 * 
 */
public class EULAActivity extends BaseActivity {
	private static final String TAG = EULAActivity.class.getSimpleName();

	// 同意を保持するためのキー
	protected static final String KEY_EULA = "EULA";

	/**
	 * Application context set in onCreate and used by the dialog listener, the token task and the
	 * agreement checks.
	 */
	Context context;

	/**
	 * Value of the StartFrom extra; "Gcm" selects the dialog path and sends From GCM_NOPOPUP to
	 * login instead of APP_START.
	 */
	private String startFrom;
	/**
	 * Device token, read from preferences in onCreate or filled in later by the background task in
	 * regist_id.
	 */
	public String token;

	/**
	 * The running token task, set back to null when it finishes.
	 */
	AsyncTask<Void, Void, String> registtask = null;
	
	/**
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウトファイルの設定
		setContentView(R.layout.eula);
        context = getApplicationContext();
        Intent intent = getIntent();
        if (intent != null) {
            startFrom = intent.getStringExtra("StartFrom");
        }else {
            startFrom = "";
        }
        // This path skips both the token lookup and the agreement check; OK clears cookies, opens
        // login and finishes.
        if(startFrom != null && "Gcm".equals(startFrom)) {
            CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(4014);
            commonDialogFragment.setOnOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAllCookies(context);
                    moveToLogin();
                    finish();
                }
            });
            FragmentManager fragmentManager = getSupportFragmentManager();
            commonDialogFragment.show(fragmentManager,"dialog");
        } else{
            // リモート通知のためのデバイストークン取得（取得済みなら保持している値を取得）
            this.token = getRegistrationId(this.context);
            if (Util.isNullOrEmpty(this.token)) {
                regist_id();
            }
            // When the agreement is already stored, login opens directly and this activity
            // finishes without the user seeing the agreement.
            if (hasAgreedToEULA(this.context)) {
                removeAllCookies(this.context);
                moveToLogin();
                finish();
            }
        }

	}


	/**
	 * 
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The container is hidden whenever the agreement is stored, for example while the Gcm
		// dialog is still waiting for OK.
		if (hasAgreedToEULA(context)) {
			findViewById(R.id.eula_container)
					.setVisibility(View.GONE);
		} else {
			findViewById(R.id.eula_container)
					.setVisibility(View.VISIBLE);
		}


		// Defaults are empty strings; when extras exist, a missing key reads as null, which the
		// later isNullOrEmpty checks treat the same as empty.
		String area = "";
		String language = "";
		String country = "";
		String albumid = "";
		String ac__ = "";
		String page = "";
		String pass = "";
		String from = "";
		String filePath = "";

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			filePath = bundle.getString(Intent.EXTRA_TEXT);

			area = bundle.getString("area");
			language = bundle.getString("language");
			country = bundle.getString("country");
			albumid = bundle.getString("album");
			ac__ = bundle.getString("ac__");
			page = bundle.getString("page");
			pass = bundle.getString("pass");

			from = bundle.getString("From");

			// All values were already copied into locals, so clearing the bundle does not change
			// them.
			if (!Util.isNullOrEmpty(filePath) || !Util.isNullOrEmpty(from)) {
				bundle.clear();
			}
		}
		DebugLog.d(TAG, "area = " + area + "; language = " + language + "; country = " + country + "; albumid = " + albumid + "; ac__ = " + ac__ + "; from = " + from);

		// Final copies let the click listener below capture the values.
		final String filePath_ = filePath;
		final String from_ = from;
		final String area_ = area;
		final String language_ = language;
		final String country_ = country;
		final String albumid_ = albumid;
		final String accessPlace_ = ac__;
		final String page_ = page;
		final String pass_ = pass;

		((Button) findViewById(R.id.eula_yes))
				.setOnClickListener(new View.OnClickListener() {

					// The agreement is stored before navigating; a file path takes priority over
					// the BROWSER flag, and any other case goes to login.
					public void onClick(View v) {
						// EULAの同意
						agreeToEULA(getApplicationContext());

						// 次画面へ遷移する
						if (Util.isNullOrEmpty(filePath_)) {
							if (!Util.isNullOrEmpty(from_) && "BROWSER".equals(from_)) {
								moveStartShareAlbum(area_, language_, country_, albumid_, accessPlace_, page_, pass_);
							} else {
								moveToLogin();
							}
						} else {
							moveToUpload(filePath_);
						}
						finish();
					}
				});

		((Button) findViewById(R.id.eula_no))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Declining stores nothing, so the agreement is shown again on the next
						// start.
						finish();
					}
				});

		
	}

	// //////////////////// EULA処理(begin) /////////////////////////

	/**
	 * EULA同意処理.
	 * 
	 * @param context
	 */
	protected static void agreeToEULA(Context context) {
		// commit writes synchronously, so the key is set before the next screen starts.
		SharedPreferences.Editor eula = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		eula.putBoolean(KEY_EULA + getEULASuffix(context), true);
		eula.commit();
	}

	/**
	 * EULA同意チェック(同意済みかどうか).
	 * @return
	 */
	protected static boolean hasAgreedToEULA(Context context) {
		SharedPreferences eula = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The default false means a missing key, including one written under an older version
		// code, counts as not agreed.
		return eula.getBoolean(KEY_EULA + getEULASuffix(context), false);
	}

    /**
     * ログイン画面へ遷移する
     */
    private void moveToLogin() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        String packageName = getApplicationContext().getPackageName();
        intent.setClassName(packageName, packageName
                + "." + LoginActivity.class.getSimpleName());
        if(startFrom != null && "Gcm".equals(startFrom)) {
            intent.putExtra("From", "GCM_NOPOPUP");
        }else {
            intent.putExtra("From", "APP_START");
        }
        startActivity(intent);
    }

    /**
     * アップロード画面へ遷移する
     */
    private void moveToUpload(String filePath) {

        Intent intent = new Intent();
        // The intent uses ACTION_SEND, text/plain and EXTRA_TEXT, the same extra that onStart
        // reads the file path from.
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // パッケージ名を取得
        String packageName = getPackageName();
        intent.setClassName(packageName, packageName
                + "." + UploadActivity.class.getSimpleName());
        intent.putExtra(Intent.EXTRA_TEXT, filePath);
        startActivity(intent);
    }

    /**
     * 共有アルバムで遷移する
     */
    private void moveStartShareAlbum(String area, String language, String country, String albumid, String ac__, String page, String pass) {

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // パッケージ名を取得
        String packageName = getApplicationContext().getPackageName();
        intent.setClassName(packageName, packageName
                + "." + StartShareAlbumActivity.class.getSimpleName());
        intent.putExtra("From","BROWSER");
        intent.putExtra("area", area);
        intent.putExtra("language", language);
        intent.putExtra("country", country);
        intent.putExtra("album", albumid);
        intent.putExtra("ac__", ac__);
        // page and pass are added only when non-empty, so the next activity sees them as absent
        // otherwise.
        if (page != null && page.length() > 0) {
            intent.putExtra("page", page);
        }
        if (pass != null && pass.length() > 0) {
            intent.putExtra("pass", pass);
        }
        startActivity(intent);
    }
    
    /**
     * パッケージバージョンベースのEULA同意キーの接尾辞の決定
     * @param context
     * @return
     */
    private static String getEULASuffix(Context context) {
        try {
            // For example, version code 12 gives the suffix "_12" and the key "EULA_12"; if the
            // package info cannot be read, the suffix is only "_".
            return "_"
                + context.getPackageManager().getPackageInfo(
                                                             context.getPackageName(),
                                                             PackageManager.GET_ACTIVITIES).versionCode;
        } catch (Exception e) {
            return "_";
        }
    }

	// //////////////////// EULA処理(end) /////////////////////////
    /**
     * Cookieクリアメソッド.
     *
     * @param context Context
     */
    private void removeAllCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.removeAllCookie();
    }

    private String getRegistrationId(Context context) {
        SharedPreferences prefs = getSharedPreferences("0", MODE_PRIVATE);
        // Key "900" holds the token and key "901" holds the version code it was stored under;
        // storeRegistrationId writes both.
        String registrationId = prefs.getString("900", "");
        if (Util.isNullOrEmpty(registrationId)) {
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not used.
        int registeredVersion = prefs.getInt("901", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is rethrown as an unchecked exception rather than returned as a
            // value.
            throw new RuntimeException("package not found : " + e);
        }
    }

    private void regist_id() {
        if (Util.isNullOrEmpty(this.token)) {
            registtask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                    FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                    // The field is written on the background thread; onCreate does not wait for
                    // this result.
                    token = instanceID.getToken();

                    DebugLog.d(TAG,"device token obtained");
                    storeRegistrationId(context, token);
                    } catch (Exception ex) {
                        // Any failure is only logged; nothing is stored, so the next start tries
                        // again.
                        DebugLog.d(TAG,"Failed get token.",ex);
                    }

                    return null;
                }
                @Override
                protected void onPostExecute(String msg) {
                    registtask = null;
                }
            };
            registtask.execute(null, null, null);
        }
    }

    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getSharedPreferences("0", MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("900", regId);
        editor.putInt("901", appVersion);
        editor.commit();
    }

    @Override
    public boolean isModalByNow() {
        boolean b = false;

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment d = fragmentManager.findFragmentByTag("dialog");
        // Modal only while a fragment tagged "dialog" is attached to this activity, as the Gcm
        // path's dialog is.
        if ((d != null) && (d.getActivity() == this)) {
            b = true;
        }
        return b;
    }
}
