/*
 * Runs the sign-in screen and everything needed before an account session can begin. It restores
 * the saved account, country and automatic-login choice into the form. It reads a "From" launch
 * extra to decide whether to sign in at once, show a push dialog or follow a shared-album link. A
 * login first resolves the NBE and OPA servers for the chosen country, then may compare the
 * server's config version with the app version. It next fetches both API lists, posts the login
 * XML, then may fetch landing settings and post the device token before opening the next screen.
 * Registration, password reminder and help share the server-resolution step through a type code;
 * the retry interfaces replay each action once the network is back.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIApiListManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlGenerator;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.CAPIXmlParserException;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.GetSettingTask;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.GetXMLTask;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi.PostXMLTask;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CiGProgressDialog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CommonDialogFragment;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.CountrySelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.LoginEditText;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview.LoginTab;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.CacheClearInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.CacheTask;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.LanguageSelector;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.NetworkMessageManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.NetworkStateChecker;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.OpaManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.RetryConnectionInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.SettingManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.StorageChecker;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * The class keeps one flow state across asynchronous callbacks: the encrypted credentials, the
 * fetched API-list XML, the launch-source flags and the pending serial-registration result, all
 * written and read by the methods below.
 */
@SuppressLint("HandlerLeak")
@SuppressWarnings("deprecation")
public class LoginActivity extends CapiActivity
{
    /**
     * Serves as the log tag throughout and is also what getSimpleName reports for this screen.
     */
    private final String TAG = LoginActivity.class.getSimpleName();
    /**
     * API id looked up in CAPIApiListManager once the API lists have been parsed; capiLogin posts
     * the login XML to the server returned for it.
     */
    private static final String CAPI_LOGIN = "CAP-API0100";
    /**
     * The password reminder needs no request of its own: capiPWReminder opens the server path
     * listed for this id in a browser, with locale suffixes added.
     */
    private static final String CAPI_PWREMINDER = "NBE-API0013";
    /**
     * capiRegister posts the registration XML to the server listed for this id and opens the URL
     * that comes back.
     */
    private static final String CAPI_REGISTER = "CAP-API0122";
    /**
     * Placed in front of the bare host of the OPA server to build the config, hooks, device-token
     * and help URLs, so those requests use this scheme whatever scheme the OPA server value has.
     */
    private static final String HTTP_SCHEME = "https://";
    /**
     * Query-suffix keys handed to Util.addSuffix by addLocale and addLangToUrl.
     */
    private static final String LOCALE_SUFFIX_LANGUAGE = "language";
    private static final String LOCALE_SUFFIX_COUNTRY = "country";
    /**
     * Element read, with an empty namespace, from the settings XML by parseServerVersion; its text
     * is parsed as a double.
     */
    private static final String SETTING_XML_TAG = "versionForAndroid";
    /**
     * Request code for SerialRegisterActivity; onActivityResult records a result only for this
     * code together with RESULT_OK.
     */
    private static final int SUB_ACTIVITY_SERIAL_REGISTER = 1001;

    // Version
    private static final int VERSION_INITIAL_APP = 17;
    /**
     * Server version assumed when the config fetch answers 404. Because 16 is below
     * VERSION_INITIAL_APP (17), a 404 always ends in dialog 1202 and no login: 404 gives a server
     * version of 16, and 16 < 17.
     */
    private static final int VERSION_PREVIOUS = 16;
    
    // Progress Dialog
    private CiGProgressDialog progressDialog;
    /**
     * Kept apart from progressDialog because getRunnableWhenConnExit closes only progressDialog.
     * The cache dialog therefore closes only through the CacheTask listener in onCreate or in
     * onDestroy.
     */
    private CiGProgressDialog progressDialogClearCache;
    
    // XML
    private String xmlNBE = "";
    /**
     * Raw API-list responses. capi0000 resets both to empty, and processAfterApiList treats empty
     * as still pending. So a stale list from an earlier attempt cannot satisfy a new one.
     */
    private String xmlOPA = "";
    
    /**
     * Carried from capi0000 through executeCapi0001 into the switch in processAfterApiList.
     * TYPE_HELP never reaches the API lists because capi0000 opens the help page for it directly.
     */
    private final int TYPE_LOGIN = 1;
    private final int TYPE_REGISTER = 2;
    private final int TYPE_PWREMINDER = 3;
    private final int TYPE_HELP = 4;
    
    private final int PROGRESS_DIALOG_LOGIN = 0;
    private final int PROGRESS_DIALOG_REGISTER = 1;
    
    // Retry Connection
    private RetryConnectionInterface retryLogin;
    /**
     * Each retry first checks connectivity. When offline, it shows the no-connection dialog and
     * registers itself through BaseActivity.setRetryConnection, so a retry from that dialog
     * re-enters the same path. When online, it clears the registered retry before starting.
     */
    private RetryConnectionInterface retryAutoLogin;
    private RetryConnectionInterface retryForcedAutoLogin;
    private RetryConnectionInterface retryRegister;
    private RetryConnectionInterface retryPWReminder;
    private RetryConnectionInterface retryHelp;
    
    /**
     * Encrypted copies written by login() and read after the API lists arrive. capiLogin decrypts
     * them to build the request and passes them on to setTemporaryLoginInfo and updateUserInfo.
     */
    private String loginEncodedAccount = "";
    private String loginEncodedPassword = "";
    /**
     * "00" is the country code meaning unspecified; every action button checks for it before going
     * online.
     */
    private String loginCountry = "00";
    private boolean loginAuto = false;
    
    // CiGWW Redirect Flag from CiGCW
    private boolean bFromCW = false;
    
    // Push(GCM) Redirect Flag
    private boolean bFromGCM = false;
    /**
     * Set from the "From" extra in onStart. processAfterLogin reads them in order, CW first, then
     * the two push flags, then BROWSER, to pick the screen shown after sign-in.
     */
    private boolean bFromGCM_NOPOPUP = false;
    
    // share Album Check flg
    private boolean bFromBROWSER = false;
    /**
     * Filled from the launch extras. The area chooses the share server in
     * checkAppAndServerVersion; the album, language, access place, page and password go to
     * openShareAlbum after login.
     */
    private String shareAlbumArea = "", shareAlbumLanguage = "", shareAlbumCountry = "", shareAlbumId = "",
            shareAlbumAccessPlace = "", shareAlbumPage = "", shareAlbumPassword = "";
    
    // URL referred when an error occurs.
    private String errUrl = "";
    
    /**
     * -1 means no pending result. onActivityResult sets it, and onStart acts on it once and puts
     * it back to -1 so the same result is not handled twice.
     */
    private int serialRegisterResult = -1;
    
    /**
     * Builds the layout, wires every button and link, creates the retry interfaces, starts any
     * cache clearing and fills the form from saved preferences. Click listeners read the retry
     * fields only when tapped, so creating the retries after the listeners is enough.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        // Starts with the input form visible and the automatic-login panel hidden; onStart or a
        // retry switches to the panel when a login begins by itself.
        switchLoginView(false);
        
        // set pw reminder link
        setPWReminderLink();
        
        // set help link
        setHelpLink();
        
        // set UI for tablet.
        if (isTablet())
        {
            // exchange logo image to tablet version.
            ImageView imageView = (ImageView) this.findViewById(R.id.imageView_login_logo);
            imageView.setImageResource(R.drawable.header_logo_n);
            
            RelativeLayout relativeLayoutLogo = (RelativeLayout) this.findViewById(R.id.relativeLayout_login_logo);
            ViewGroup.MarginLayoutParams marginParamsLogo = (ViewGroup.MarginLayoutParams) relativeLayoutLogo
                    .getLayoutParams();
            marginParamsLogo.setMargins(0, 0, 0,
                    (int) getResources().getDimension(R.dimen.header_logo_bottom_margin_tablet));
            relativeLayoutLogo.setLayoutParams(marginParamsLogo);
            
            // set login area margins
            int width = getResources().getDisplayMetrics().widthPixels;
            int widthLogin = (int) getResources().getDimension(R.dimen.login_area_width_tablet);
            // Centres the fixed-width login area by padding both sides, for example width 1280 and
            // login width 800 give (1280 - 800) / 2 = 240 pixels on each side.
            // onConfigurationChanged repeats this because the width changes on rotation.
            int sideMargin = (width - widthLogin) / 2;
            LinearLayout llLogin = (LinearLayout) this.findViewById(R.id.LinearLayoutLogin);
            llLogin.setPadding(sideMargin, 0, sideMargin, 0);
            
            // set registration button height
            Button buttonRegistration = (Button) this.findViewById(R.id.button_registration);
            ViewGroup.LayoutParams buttonParams = buttonRegistration.getLayoutParams();
            buttonParams.height = (int) getResources().getDimension(R.dimen.registration_button_height_tablet);
            buttonRegistration.setLayoutParams(buttonParams);
            
            // set bottom area top margin
            RelativeLayout relativeLayoutBottom = (RelativeLayout) this.findViewById(R.id.relativeLayout_login_bottom);
            ViewGroup.MarginLayoutParams marginParamsBottom = (ViewGroup.MarginLayoutParams) relativeLayoutBottom
                    .getLayoutParams();
            marginParamsBottom.setMargins(0,
                    (int) getResources().getDimension(R.dimen.login_bottom_top_margin_tablet), 0, 0);
            relativeLayoutBottom.setLayoutParams(marginParamsBottom);
            
            // set check box and password reminder layout
            TextView textViewPasswordReminder = (TextView) findViewById(R.id.textView_password_reminder);
            LinearLayout linearLayoutCheckBox = (LinearLayout) findViewById(R.id.linearLayout_checkBox_login);
            RelativeLayout.LayoutParams linearLayoutCheckBoxParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Rebuilds the check box and reminder-link params from scratch so that on tablets they
            // sit on one row, the check box on the left and the link on the right.
            linearLayoutCheckBoxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            linearLayoutCheckBox.setLayoutParams(linearLayoutCheckBoxParams);
            RelativeLayout.LayoutParams passwordReminderParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            passwordReminderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            passwordReminderParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // An anchor of 0 leaves these rules unset, so only right alignment and vertical
            // centring place the reminder link.
            passwordReminderParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            passwordReminderParams.addRule(RelativeLayout.BELOW, 0);
            textViewPasswordReminder.setLayoutParams(passwordReminderParams);
        }
        
        // version button
        View versionButton = findViewById(R.id.button_login_version);
        versionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shows the common dialog with id 2 under the shared "dialog" tag, which
                // isModalByNow looks for.
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(2);
                dialog.show(getSupportFragmentManager(), "dialog");
            }
        });
        
        // set help link
        View helpButton = findViewById(R.id.button_help);
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String selected = getSelectedCountry();
                // if country or area is not specified.
                if (selected != null && "00".equals(selected))
                {
                    CommonDialogFragment dialog = CommonDialogFragment.newInstance(1000);
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
                else
                {
                    // Goes through retryHelp so the connectivity check and the later retry
                    // registration apply.
                    retryHelp.RetryConnection();
                }
            }
        });
        
        View linkToCanonId = findViewById(R.id.button_canon_id);
        linkToCanonId.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCanonIdLink();
            }
        });
        
        // setup click listener (for buttons and links).
        LoginTab loginTab = (LoginTab) this.findViewById(R.id.loginTab_login);
        loginTab.setLoginListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String selected = getSelectedCountry();
                // if country or area is not specified.
                if (selected == null || "00".equals(selected))
                {
                    CommonDialogFragment dialog = CommonDialogFragment.newInstance(1000);
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
                // if country or area is specified.
                else
                {
                    String account = getAccount();
                    String password = getPassword();
                    String country = selected;
                    boolean auto = isAutomaticallyLoginChecked();
                    
                    // Validation reads the form values now, while retryLogin reads them again when
                    // it starts the login.
                    if (!preLoginValidate(account, password, country, auto))// login parameter check before CAPI call
                    {
                        return;
                    }
                    
                    bFromBROWSER = false;// A tap on login is an account login, not the share link's.
                    // Goes through the retry wrapper rather than login() directly, so an offline
                    // tap can be replayed from the no-connection dialog.
                    retryLogin.RetryConnection();
                }
            }
        });
        View registration = this.findViewById(R.id.button_registration);
        registration.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String selected = getSelectedCountry();
                // if country or area is not specified.
                if (selected != null && "00".equals(selected))
                {
                    CommonDialogFragment dialog = CommonDialogFragment.newInstance(1000);
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
                // if country or area is specified.
                else
                {
                    retryRegister.RetryConnection();
                }
            }
        });
        
        // setup retry connection listeners.
        retryLogin = new RetryConnectionInterface()
        {
            @Override
            public void addParameter(Map<String, String> map)
            {
            }
            
            @Override
            public void RetryConnection()
            {
                if (!NetworkStateChecker.isConnected(getApplicationContext()))
                {
                    DebugLog.d(TAG, "no connection found.");
                    
                    showErrorNoConnectionDialog();
                    BaseActivity.setRetryConnection(retryLogin);
                    
                }
                else
                {
                    clearRetryConnection();
                    if (bFromBROWSER)// Opened by share url.
                    {
                        switchLoginView(true);
                        
                        checkAppAndServerVersion(shareAlbumCountry);
                    }
                    else
                    {
                        getProgressDialog(PROGRESS_DIALOG_LOGIN).show();

                        login(getAccount(), getPassword(), getSelectedCountry(), isAutomaticallyLoginChecked());
                    }
                }
            }
            
            @Override
            public String getParameter(String key)
            {
                return null;
            }
        };
        // Used for launches that sign in by themselves. The panel is shown before the connectivity
        // check, and the no-connection dialog's cancel brings the form back through
        // switchLoginView(false).
        retryAutoLogin = new RetryConnectionInterface()
        {
            @Override
            public void addParameter(Map<String, String> map)
            {
            }
            
            @Override
            public void RetryConnection()
            {
                switchLoginView(true);
                
                if (!NetworkStateChecker.isConnected(getApplicationContext()))
                {
                    DebugLog.d(TAG, "no connection found.");
                    
                    showErrorNoConnectionDialog();
                    BaseActivity.setRetryConnection(retryAutoLogin);
                    
                }
                else
                {
                    clearRetryConnection();
                    login(getAccount(), getPassword(), getSelectedCountry(), isAutomaticallyLoginChecked());
                }
            }
            
            @Override
            public String getParameter(String key)
            {
                return null;
            }
        };
        // Same as retryAutoLogin, except that the password comes from CAPIManager's temporary
        // login data instead of the form. This lets a login resume after serial registration even
        // when the form holds no password.
        retryForcedAutoLogin = new RetryConnectionInterface()
        {
            @Override
            public void addParameter(Map<String, String> map)
            {
            }
            
            @Override
            public void RetryConnection()
            {
                switchLoginView(true);
                
                if (!NetworkStateChecker.isConnected(getApplicationContext()))
                {
                    DebugLog.d(TAG, "no connection found.");
                    
                    showErrorNoConnectionDialog();
                    BaseActivity.setRetryConnection(retryForcedAutoLogin);
                    
                }
                else
                {
                    clearRetryConnection();
                    
                    // Get temporary login password and decrypt it
                    String encryptedPassword = CAPIManager.getInstance().getTemporaryLoginPassword();
                    String decryptedPassword = SettingManager.decrypt(
                            getApplicationContext(), encryptedPassword);
                    
                    login(getAccount(), decryptedPassword, getSelectedCountry(), isAutomaticallyLoginChecked());
                }
            }
            
            @Override
            public String getParameter(String key)
            {
                return null;
            }
        };
        // Registration, password reminder and help each show the shared progress dialog and then
        // enter capi0000 with their own type.
        retryRegister = new RetryConnectionInterface()
        {
            @Override
            public void addParameter(Map<String, String> map)
            {
            }
            
            @Override
            public void RetryConnection()
            {
                if (!NetworkStateChecker.isConnected(
                        getApplicationContext()))
                {
                    showErrorNoConnectionDialog();
                    BaseActivity.setRetryConnection(retryRegister);
                }
                else
                {
                    clearRetryConnection();
                    getProgressDialog(PROGRESS_DIALOG_REGISTER).show();
                    register(getSelectedCountry());
                }
            }
            
            @Override
            public String getParameter(String key)
            {
                return null;
            }
        };
        retryPWReminder = new RetryConnectionInterface()
        {
            @Override
            public void addParameter(Map<String, String> map)
            {
                
            }
            
            @Override
            public void RetryConnection()
            {
                if (!NetworkStateChecker.isConnected(getApplicationContext()))
                {
                    showErrorNoConnectionDialog();
                    BaseActivity.setRetryConnection(retryPWReminder);
                }
                else
                {
                    clearRetryConnection();
                    getProgressDialog(PROGRESS_DIALOG_REGISTER).show();
                    pwReminder(getSelectedCountry());
                }
            }
            
            @Override
            public String getParameter(String key)
            {
                return null;
            }
        };
        retryHelp = new RetryConnectionInterface()
        {
            @Override
            public void addParameter(Map<String, String> map)
            {
            }
            
            @Override
            public void RetryConnection()
            {
                if (!NetworkStateChecker.isConnected(getApplicationContext()))
                {
                    showErrorNoConnectionDialog();
                    BaseActivity.setRetryConnection(retryHelp);
                }
                else
                {
                    clearRetryConnection();
                    getProgressDialog(PROGRESS_DIALOG_REGISTER).show();
                    showHelp(getSelectedCountry());
                }
            }
            
            @Override
            public String getParameter(String key)
            {
                return null;
            }
        };
        
        // execute cache clear at login screen
        if (StorageChecker.isAnyCacheFile(getApplicationContext()))
        {
            final Dialog ccDialog = getProgressDialogClearCache();
            ccDialog.show();
            
            CacheTask task = new CacheTask(getApplicationContext());
            task.setListener(new CacheClearInterface()
            {
                @Override
                public void clearCache()
                {
                    if (ccDialog.isShowing())
                    {
                        // The dialog is dismissed only if still showing, since onDestroy may
                        // already have closed it.
                        ccDialog.dismiss();
                    }
                }
            });
            task.execute();
        }
        
        // Reflect the information already saved in the inline login area.
        SharedPreferences sp = getSharedPreferences("0", MODE_PRIVATE);
        String account = "";
        String encodedAccount = sp.getString("1", "");
        if (!Util.isNullOrEmpty(encodedAccount))
        {
            account = SettingManager.decrypt(
                    getApplicationContext(), encodedAccount);
        }
        boolean autoLoginChecked = sp.getBoolean("3", false);
        String country = "00";// Default is invalid country code.
        try
        {
            // If key "10" holds a value that is not a String, the ClassCastException is swallowed
            // and the country stays "00", so the user must choose a country again.
            country = sp.getString("10", "00");
        }
        catch (ClassCastException cce)
        {
            // NOP, intended.
        }
        CountrySelector viewCountrySelector = (CountrySelector) findViewById(R.id.countryselector);
        viewCountrySelector.setSelectedCountryCode(country); // country code = "00"...unspecified
        loginTab.setLoginFormAccount(account); // email
        loginTab.setLoginFormChecked(autoLoginChecked); // checkbox
        // If Automatic Login is ON.
        if (autoLoginChecked)
        {
            // The saved password is loaded into the form only while automatic login is on, so
            // turning the check box off hides the stored password on the next start.
            String encodedPassword = sp.getString("2", "");
            if (!Util.isNullOrEmpty(encodedPassword))
            {
                String password = SettingManager.decrypt(
                        getApplicationContext(), encodedPassword);
                loginTab.setLoginFormPassword(password);
            }
        }
        
        // reset flag and store whether this is a tablet.
        SharedPreferences.Editor editor = sp.edit();
        // Clears the flag under "700" and records under "902" whether this device is a tablet;
        // commit writes both synchronously before onCreate returns.
        editor.putBoolean("700", false);
        editor.putBoolean("902", isTablet());
        editor.commit();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // The registration button margin depends on the new screen height, so it is recomputed
        // before the tablet padding.
        setRegistButtonTopMargin();
        
        // update user interface for tablet.
        if (isTablet())
        {
            // set login area margins
            int width = getResources().getDisplayMetrics().widthPixels;
            int widthLogin = (int) getResources().getDimension(R.dimen.login_area_width_tablet);
            int sideMargin = (width - widthLogin) / 2;
            LinearLayout llLogin = (LinearLayout) this.findViewById(R.id.LinearLayoutLogin);
            llLogin.setPadding(sideMargin, 0, sideMargin, 0);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
        // View bottoms are known only after layout, so the margin is recomputed when the window
        // gains focus, once the login area has been measured.
        setRegistButtonTopMargin();
    }
    
    /**
     * Runs on every return to this screen. It wipes the user id, upload id, servers, login
     * language and API list so no earlier session leaks into the next login, and then decides from
     * the launch extras and any serial-registration result whether to sign in by itself.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Init CAPI ID
        CAPIManager.getInstance().setUserId("");
        CAPIManager.getInstance().setUploadId("");
        CAPIManager.getInstance().clearServer();
        CAPIManager.getInstance().clearLoginLanguage();
        CAPIApiListManager.getInstance().clear();
        DebugLog.d(TAG, "onStart() >>>>>>>>>>>>>>>>>>>>>>>> getIntent().getExtras()=" + getIntent().getExtras());
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        boolean bFromLogout = false;
        boolean bFromAPP_START = false;
        boolean bAutoLogin = false;
        if (extras != null)
        {
            String from = extras.getString("From");
            DebugLog.d(TAG, "getIntent().getExtras() from = "+from);
            // When extras exist but carry no "From" value, onStart stops here, before the
            // serial-registration result and any automatic login are handled.
            if(Util.isNullOrEmpty(from))
            	return;
            
            shareAlbumArea = extras.getString("area");
            shareAlbumLanguage = extras.getString("language");
            shareAlbumCountry = extras.getString("country");
            shareAlbumId = extras.getString("album");
            shareAlbumAccessPlace = extras.getString("ac__");
            shareAlbumPage = extras.getString("page");
            shareAlbumPassword = extras.getString("pass");
            extras.clear();
            DebugLog.d(TAG, "shareAlbumArea = " + shareAlbumArea + ";shareAlbumLanguage="+shareAlbumLanguage
            		+ ";shareAlbumCountry="+shareAlbumCountry + ";shareAlbumId="+shareAlbumId
            		+";shareAlbumAccessPlace="+shareAlbumAccessPlace + ";shareAlbumPage="+shareAlbumPage);
            // Login screen came by logout.
            bFromLogout = from.equals("Logout");
            // "AutoLogin" sets the same forced-login path as a successful serial registration,
            // using the temporary password.
            bAutoLogin = from.equals("AutoLogin");
            // Redirect from the CiGCW widget
            bFromCW = from.equals("CW");
            bFromGCM = from.equals("PUSHGCM");
            bFromGCM_NOPOPUP = from.equals("GCM_NOPOPUP");
            bFromBROWSER = from.equals("BROWSER");
            bFromAPP_START = from.equals("APP_START");
            DebugLog.d(TAG, "bFromBROWSER = " + bFromBROWSER);
            // Remove unnecessary information
            intent.removeExtra("From");
            
            // For a push launch, dialog 4014 decides. Its OK starts the automatic login only when
            // credentials are remembered, a password is present, a country is chosen and
            // validation passes. The final check in onStart skips automatic login while bFromGCM
            // is set, so login waits for this OK.
            if (bFromGCM)
            {
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(4014);
                dialog.setOnOkClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        SharedPreferences sp = getSharedPreferences("0", MODE_PRIVATE);
                        boolean isRemember = sp.getBoolean("3", false);
                        String accountValue = getAccount();
                        String passwordValue = getPassword();
                        String countryCodeValue = getSelectedCountry();
                        if (isRemember)
                        {
                            if (!Util.isNullOrEmpty(passwordValue)
                                    && !"00".equals(countryCodeValue))
                            {
                            
                                if (preLoginValidate(accountValue, passwordValue, countryCodeValue,
                                        true))// login parameter check before CAPI call
                                {
                                    retryAutoLogin.RetryConnection();
                                }
                                return;
                            }
                        }
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog");
            }
            // When transitioned from browser.
            if (bFromBROWSER)
            {
            	DebugLog.d(TAG, "retryLogin.RetryConnection()");
            	retryLogin.RetryConnection();
            	return;
            }
        }
        
        // register result
        if (serialRegisterResult == SerialRegisterActivity.RESULT_ERROR_CAPI_OTHERS)
        {
            TextView textViewLoginError = (TextView) this.findViewById(R.id.textView_login_error);
            textViewLoginError.setVisibility(View.VISIBLE);
            textViewLoginError.setText(getString(R.string.MNA07_ERR_002));
            serialRegisterResult = -1;
            return;
        }
        else if (serialRegisterResult == SerialRegisterActivity.RESULT_ERROR_CAPI_AUTHORI)
        {
            TextView textViewLoginError = (TextView) this.findViewById(R.id.textView_login_error);
            textViewLoginError.setVisibility(View.VISIBLE);
            textViewLoginError.setText(getString(R.string.MNA01_ERR_04));
            serialRegisterResult = -1;
            return;
        }
        else if (serialRegisterResult == SerialRegisterActivity.RESULT_ERROR_CAPI_OUT_SERVICE)
        {
            TextView textViewLoginError = (TextView) this.findViewById(R.id.textView_login_error);
            textViewLoginError.setVisibility(View.VISIBLE);
            textViewLoginError.setText(getString(R.string.MNA01_ERR_05));
            serialRegisterResult = -1;
            return;
        }
        else if (serialRegisterResult == SerialRegisterActivity.RESULT_SUCCESS)
        {
            serialRegisterResult = -1;
            bAutoLogin = true;
        }
        else if (serialRegisterResult == SerialRegisterActivity.RESULT_CANCEL)
        {
            TextView textViewLoginError = (TextView) this.findViewById(R.id.textView_login_error);
            textViewLoginError.setVisibility(View.GONE);
            textViewLoginError.setText("");
            serialRegisterResult = -1;
            return;
        }
        
        // Preference Account Information
        SharedPreferences sp = getSharedPreferences("0", MODE_PRIVATE);
        boolean isRemember = sp.getBoolean("3", false);
        String accountValue = getAccount();
        String passwordValue = getPassword();
        String countryCodeValue = getSelectedCountry();
        
        // Use the temporary login password for automatic login
        if (bAutoLogin)
        {
            // Get temporary login password and decrypt it
            String encryptedPassword = CAPIManager.getInstance().getTemporaryLoginPassword();
            passwordValue = SettingManager.decrypt(
                    getApplicationContext(), encryptedPassword);
        }
        
        // To skip the login when the password is already saved.
        if (!isRemember
                || Util.isNullOrEmpty(passwordValue)
                || "00".equals(countryCodeValue)
                || bFromLogout)
        {
            // forced automatic login
            if (bAutoLogin)
            {
                // login parameter check before CAPI call
                if (preLoginValidate(accountValue, passwordValue, countryCodeValue, isRemember))
                {
                    // Authentication to re-attempt to restore the password that was previously obtained
                    retryForcedAutoLogin.RetryConnection();
                }
                return;
            }
            
            switchLoginView(false);
            return;
        }
        
        // login parameter check before CAPI call
        if (!preLoginValidate(accountValue, passwordValue, countryCodeValue, isRemember))
        {
            return;
        }
        
        // Redirect from CiGCW or User open the app briefly
        if (!bFromGCM && (bFromCW || bFromAPP_START))
        {
            // Execute AutoLogin
            retryAutoLogin.RetryConnection();
        }
    }
    
    /**
     * The country choice and the login form contents are written to the bundle so they survive
     * recreation such as rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save Status for screen rotation, etc.
        CountrySelector selectCountryView = (CountrySelector) this
                .findViewById(R.id.countryselector);
        selectCountryView.saveTo(outState);
        LoginTab loginTab = (LoginTab) findViewById(R.id.loginTab_login);
        loginTab.saveTo(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Keep the check box label across the restore
        CheckBox textViewLogin = (CheckBox) this.findViewById(R.id.checkBox_login);
        CharSequence checkBoxLabel = textViewLogin.getText();

        super.onRestoreInstanceState(savedInstanceState);
        // Restore saved start
        textViewLogin.setText(checkBoxLabel);
        CountrySelector selectCountryView = (CountrySelector) this
                .findViewById(R.id.countryselector);
        selectCountryView.restoreFrom(savedInstanceState);
        LoginTab loginTab = (LoginTab) findViewById(R.id.loginTab_login);
        loginTab.restoreFrom(savedInstanceState);
        
        // set PWReminder link
        setPWReminderLink();
        
        // set help link
        setHelpLink();
    }
    
    /**
     * Both dialogs are dismissed here because a dialog still showing when its activity is
     * destroyed leaks its window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Dispose Progress dialog
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        if (progressDialogClearCache != null && progressDialogClearCache.isShowing())
        {
            progressDialogClearCache.dismiss();
        }
    }
    
    /**
     * The whole reminder label becomes one clickable span. LinkMovementMethod is needed for taps
     * on a span to reach onClick, and updateDrawState removes the default underline.
     */
    private void setPWReminderLink()
    {
        // Password Reminder
        TextView passwordReminderLink = (TextView) this.findViewById(R.id.textView_password_reminder);
        String label = getString(R.string.MNA01_013);
        SpannableString content = new SpannableString(label);
        content.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                DebugLog.d(TAG, "View Password Reminder.");
                String selected = getSelectedCountry();
                // if country or area is not specified.
                if (selected != null && "00".equals(selected))
                {
                    CommonDialogFragment dialog = CommonDialogFragment.newInstance(1000);
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
                else
                {
                    retryPWReminder.RetryConnection();
                }
            }
            
            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setUnderlineText(false);
            }
        }, 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        passwordReminderLink.setText(content);
        passwordReminderLink.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * Clears earlier field error marks, then builds one message from the email and password
     * checks. For example, empty email and empty password give MNA01_ERR_01, a line feed and
     * MNA01_ERR_02, with both fields marked. A malformed email with a password gives only
     * MNA01_ERR_03 and marks just the email field. The method returns true only when the message
     * stays empty.
     */
    private boolean preLoginValidate(String email, String pw, String countryCode, boolean auto)
    {
        restoreErrorState();
        String errorMessage = "";
        boolean invalidEmail = false;
        boolean invalidPw = false;
        // if email address is not specified.
        if (email.equals(""))
        {
            invalidEmail = true;
            errorMessage += getString(R.string.MNA01_ERR_01);
        }
        // if email address doesn't match with format.
        else if (!Util.validateMailAddress(email))
        {
            invalidEmail = true;
            errorMessage += getString(R.string.MNA01_ERR_03);
        }
        
        // if password is not specified.
        if (pw.equals(""))
        {
            invalidPw = true;
            // The line feed is added only when an email message is already present, so a
            // password-only error has no leading blank line.
            if (invalidEmail)
            {
                errorMessage += Util.LF;
            }
            errorMessage += getString(R.string.MNA01_ERR_02);
        }
        
        // if user specified invalid value.
        if (!errorMessage.equals(""))
        {
            // As in the other failure paths, postHandlerWhenConnExit is called before the message
            // appears.
            postHandlerWhenConnExit();
            
            showErrorMessage(errorMessage, invalidEmail, invalidPw);
            return false;
        }
        return true;
    }
    
    /**
     * Login
     */
    private void login(String account, String password, String countryCode, boolean auto)
    {
        // Encrypt Account information
        loginEncodedAccount = SettingManager.encrypt(getApplicationContext(), account);
        loginEncodedPassword = SettingManager.encrypt(getApplicationContext(), password);
        loginCountry = countryCode;
        loginAuto = auto;
        // if new login method, the app and server versions are checked first.
        boolean isNewLoginMethod = getResources().getBoolean(
                R.bool.new_login_method);
        capi0000(countryCode, this.TYPE_LOGIN, isNewLoginMethod);
    }
    
    /**
     * Gets the NBE and OPA servers for the country and continues with the given type.
     * 
     * @param isNewLoginMethod
     */
    private void capi0000(final String countryCode, final int type, final boolean isNewLoginMethod)
    {
        xmlNBE = "";
        xmlOPA = "";
        
        CAPIManager manager = CAPIManager.getInstance();
        manager.setCapiListener(new CapiInterfaceHandler()
        {
            @Override
            public void sendNBEandOPA(final String code, final String NBE, final String OPA)
            {
                // checkCapi has already shown the failure to the user when it returns false, so
                // the listener only stops here.
                if (!checkCapi(code, "0000"))
                {
                    return;
                }
                
                if (Util.isNullOrEmpty(NBE))
                {
                    DebugLog.d(TAG, getCapiLogHeader("0000")
                            + "getting NBE server failed.");
                }
                
                if (Util.isNullOrEmpty(OPA))
                {
                    DebugLog.d(TAG, getCapiLogHeader("0000")
                            + "getting OPA server failed.");
                }
                
                // Both servers are required for every type, so either one missing ends the flow
                // with the connection dialog.
                if (Util.isNullOrEmpty(NBE) || Util.isNullOrEmpty(OPA))
                {
                    postHandlerWhenConnExit();
                    showErrorConnectionDialog();
                    return;
                }
                
                // Only login passes true here; register, reminder and help pass false, so only a
                // login is version-checked.
                if (isNewLoginMethod)
                {
                    checkAppAndServerVersion(countryCode);
                }
                else
                {
                    // Help needs only the OPA host and opens its page straight away without
                    // fetching any API list.
                    if (type == TYPE_HELP)
                    {
                        openHelpLink();
                    }
                    else
                    {
                        executeCapi0001(type);
                    }
                }
            }
        });
        
        LanguageSelector ls = LanguageSelector.getInstance();
        manager.getNBEandOPA(ls.getServer(countryCode), getConTimeout(), getSoTimeout());
    }
    
    /**
     * Fetches the settings XML from the OPA host and compares its version with the app version. A
     * login goes on only when the server version is at least 17 and not newer than the app. For a
     * browser launch, the share server for the album's area replaces the OPA server in
     * CAPIManager, so the later API-list and landing requests also go to it.
     */
    private void checkAppAndServerVersion(String countryCode) {
        // Get current OPA server
        String server = CAPIManager.getInstance().getOPA();
        if (bFromBROWSER) {
            server = LanguageSelector.getInstance().getShareServerByArea(shareAlbumArea);
            CAPIManager.getInstance().setOPA(server);
        }
        
        // Stays empty when no server is known or its URL cannot be parsed; the exception is
        // swallowed and the empty URL is handed to the task.
        String configUrl = "";
        try {
            if (!Util.isNullOrEmpty(server)) {
                configUrl = HTTP_SCHEME
                        + (new URL(server)).getHost()
                        + "/"
                        + getString(R.string.url_settings);
            }
            DebugLog.d("config.xml URL ", configUrl);
        } catch (Exception e) {
            // Nothing
        }
        
        final GetSettingTask task = new GetSettingTask(getConTimeout(), getSoTimeout());
        task.setListener(new CapiXmlInterfaceHandler() {
            @Override
            public boolean completeCAPI(int resultCode, String output) {
                DebugLog.d(TAG, resultCode + "");
                boolean flag = false;

                // A 503 is reported as out of service and bypasses the base handler.
                if (resultCode == 503) {
                    // error
                    postHandlerWhenConnExit();
                    
                    // show error messages on screen.
                    NetworkMessageManager messageManager = NetworkMessageManager.getInstance();
                    String message = getString(messageManager.getLoginCapiErrorCause("CAPI_OUT_SERVICE"));
                    showErrorMessage(message);
                    return flag;
                }

                // Holds the version when the config answers 404; no base handling or parsing
                // happens in that case.
                double serverVersionDouble = VERSION_PREVIOUS;

                if (resultCode != 404) {
                    // Any code other than 503 and 404 goes through the base completeCAPI first; a
                    // false result from it ends processing here.
                    flag = super.completeCAPI(resultCode, output);
                    if (!flag) {
                        return flag;
                    }

                    // The task can flag maintenance; that is shown the same way as a 503.
                    if (task.isMaintenance()) // maintenance check
                    {
                        postHandlerWhenConnExit();
                        NetworkMessageManager messageManager = NetworkMessageManager.getInstance();
                        String message = getString(messageManager.getLoginCapiErrorCause("CAPI_OUT_SERVICE"));
                        showErrorMessage(message);
                        return false;
                    }

                    DebugLog.d(TAG, output);

                    // get server version
                    serverVersionDouble = parseServerVersion(output);
                    // parseServerVersion returns -1 for any parse problem, and a negative version
                    // is reported with the XML parse dialog.
                    if (serverVersionDouble < 0.0) {
                        DebugLog.d(TAG, "Server Version " + serverVersionDouble);

                        postHandlerWhenConnExit();
                        showErrorXmlparseDialog();
                        return false;
                    }
                }

                DebugLog.d(TAG, "Server Version " + serverVersionDouble);

                // get application version
                double appVersionDouble = getAppVersion();
                DebugLog.d(TAG, "App Version " + appVersionDouble);
                // A negative app version is also reported with the parse dialog, so no comparison
                // is made without both numbers.
                if (appVersionDouble < 0.0) {
                    postHandlerWhenConnExit();
                    showErrorXmlparseDialog();
                    return false;
                }

                // For example, a server version of 16 gives dialog 1202 and the form. A server of
                // 18 with app 17 gives dialog 1201 offering the store. A server of 17 with app 17
                // saves the version and continues the login.
                if (serverVersionDouble < VERSION_INITIAL_APP)
                {
                    // server version is older than the initial app version.
                    postHandlerWhenConnExit();

                    CommonDialogFragment dialog = CommonDialogFragment.newInstance(1202);
                    dialog.setOnOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchLoginView(false);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "dialog");

                    return false;
                }
                else if (serverVersionDouble - appVersionDouble > 0.0)
                {
                    postHandlerWhenConnExit();

                    // prompt user to upgrade to latest version
                    CommonDialogFragment dialog = CommonDialogFragment.newInstance(1201);
                    dialog.setOnOkClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            switchLoginView(false);
                            
                            // FLAG_ACTIVITY_NEW_TASK opens the store page in its own task; the
                            // form was already brought back just before.
                            String marketUrl = getOwnMarketURL();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    dialog.setOnCancelClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            switchLoginView(false);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
                else
                {
                    // Save Server Version
                    SharedPreferences sp = getSharedPreferences("0", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // Stored as String.valueOf of the double, so a version of 17 is saved as
                    // "17.0".
                    editor.putString("600",
                            String.valueOf(serverVersionDouble));
                    editor.commit();

                    // Always continues as a login, because only logins reach the version check.
                    executeCapi0001(TYPE_LOGIN);
                }
                // Both update-dialog outcomes also return true here, but neither of them continues
                // the login.
                return true;
            }
        });

        task.execute(configUrl);
    }
    
    /**
     * Reads the first SETTING_XML_TAG element from the settings XML after Util.removeBOM and
     * parses it as a double, for example "17" gives 17.0. Any parse exception, missing or empty
     * text, or non-numeric text such as "17a" gives -1, which callers treat as invalid.
     */
    private static double parseServerVersion(String xml)
    {
        List<Pair<String, String>> namespaceIdList = new LinkedList<Pair<String, String>>();
        namespaceIdList.add(new Pair<String, String>("", SETTING_XML_TAG));
        
        CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
        
        try
        {
            xmlManager.parse(Util.removeBOM(xml), namespaceIdList);
        }
        catch (CAPIXmlParserException parserEx)
        {
            return -1;
        }
        
        // Only the first matching element counts; later ones are ignored.
        String serverVersionString = xmlManager.getFirstMatchedString(namespaceIdList.get(0));
        
        if (Util.isNullOrEmpty(serverVersionString))
        {
            return -1;
        }
        DebugLog.d("config.xml version ", serverVersionString);
        
        double serverVersionDouble = -1;
        try
        {
            serverVersionDouble = Double.parseDouble(serverVersionString);
        }
        catch (NumberFormatException e)
        {
            serverVersionDouble = -1;
        }
        
        return serverVersionDouble;
    }
    
    /**
     * Clears the shared API list, then starts both fetches in parallel where needed. The NBE list
     * is fetched unless this is a browser launch, and the OPA list only for logins. Whichever
     * response arrives last drives processAfterApiList past its waiting checks.
     */
    private void executeCapi0001(int type)
    {
        CAPIApiListManager apiListManager = CAPIApiListManager.getInstance();
        apiListManager.clear();
        
        // When logged in from browser, the NBE api list isn't fetched.
        if(!bFromBROWSER)
        {
        	// NBE
            CAPIManager capiManager = CAPIManager.getInstance();
            String NBE = capiManager.getNBE();
            capiApiListNBE(NBE, type);
        }
        
        // OPA
        String OPA = CAPIManager.getInstance().getOPA();
        // Registration and the password reminder need only the NBE list, so they never wait for
        // OPA.
        if (type == TYPE_LOGIN)
        {
            capiApiListOPA(OPA, type);
        }
    }
    
    /**
     * Downloads the NBE API list. A response accepted by the base handler is kept in xmlNBE, and
     * processAfterApiList checks whether everything needed has now arrived.
     */
    private void capiApiListNBE(String server, final int type)
    {
        final GetXMLTask task = new GetXMLTask(getConTimeout(), getSoTimeout());
        task.setListener(new CapiXmlInterfaceHandler()
        {
            @Override
            public boolean completeCAPI(int resultCode, String output)
            {
                DebugLog.d(TAG, getCapiLogHeader("capiApiListNBE") + resultCode);
                
                boolean flag = super.completeCAPI(resultCode, output);
                if (!flag)
                {
                    return flag;
                }
                
                // Must be stored before processAfterApiList runs, so that if this is the second
                // list to arrive, both buffers are filled when checked.
                xmlNBE = output;
                
                // Processing after completion
                processAfterApiList(type);
                
                return flag;
            }
        });
        task.execute(server);
        
        DebugLog.d(TAG, getCapiLogHeader("capiApiListNBE") + "connect to " + server);
    }
    
    /**
     * Same as the NBE fetch but fills xmlOPA; it only runs for logins.
     */
    private void capiApiListOPA(String server, final int type)
    {
        final GetXMLTask task = new GetXMLTask(getConTimeout(), getSoTimeout());
        task.setListener(new CapiXmlInterfaceHandler()
        {
            @Override
            public boolean completeCAPI(int resultCode, String output)
            {
                DebugLog.d(TAG, getCapiLogHeader("capiApiListOPA") + resultCode);
                
                boolean flag = super.completeCAPI(resultCode, output);
                if (!flag)
                {
                    return flag;
                }
                
                xmlOPA = output;
                
                // Processing after completion
                processAfterApiList(type);
                
                return flag;
            }
        });
        task.execute(server);
        
        DebugLog.d(TAG, getCapiLogHeader("capiApiListOPA") + "connect to " + server);
    }
    
    /**
     * Goes on only when every list this type needs has arrived. For a login, the first response to
     * come back finds the other buffer empty and returns; the second finds both filled and parses
     * them. A browser launch needs only OPA.
     */
    private void processAfterApiList(int type)
    {
        // Aborted when either asynchronous processing is not complete
        // When sharing from browser, NBE is skipped.
        if (Util.isNullOrEmpty(xmlNBE) && !bFromBROWSER)
        {
            return;
        }
        // Upon completion of the two API List, the following operations
        if (type == TYPE_LOGIN && Util.isNullOrEmpty(xmlOPA))
        {
            return;
        }
        // result of NBE
        if(!bFromBROWSER)
        {
	        // The NBE list is parsed first, and a failure there stops every type before the OPA
	        // list is looked at.
	        if (!parseCAPI0001(xmlNBE, "capiApiListNBE"))
	        {
	            return;
	        }
        }
        switch (type)
        {
            case TYPE_LOGIN:
                if (parseCAPI0001(xmlOPA, "capiApiListOPA"))
                {
                	DebugLog.d(TAG, "processAfterApiList TYPE_LOGIN bFromBROWSER=" + bFromBROWSER);
                	// From Share Albums. Get CM landings.
                	if(bFromBROWSER)
                	{
	                	
                		// A shared album is opened without an account, so capiLogin is skipped and
                		// the landings are fetched with an empty user id.
                		getCMLandings("");
	                    return;
                	}
                	capiLogin(); // exec capi_0100
                }
                break;
            case TYPE_REGISTER:
                capiRegister();
                break;
            case TYPE_PWREMINDER:
                capiPWReminder();
                break;
            
        }
        return;
    }
    
    /**
     * Parses an API list into the shared CAPIApiListManager, whose getServer later supplies the
     * request paths. It returns true only when the parsed result is CAPI_SUCCESS; a parse
     * exception shows the parse dialog and returns false.
     */
    private boolean parseCAPI0001(String xml, String capiNo)
    {
        boolean checkSuccess = false;
        CAPIApiListManager apiListManager = CAPIApiListManager.getInstance();
        try
        {
            String resultCapi = apiListManager.parseXml(xml);
            
            DebugLog.d(TAG, getCapiLogHeader(capiNo) + resultCapi);
            // is CAPI_SUCCESS ?
            checkSuccess = checkCapi(resultCapi, capiNo);
        }
        catch (CAPIXmlParserException e)
        {
            postHandlerWhenConnExit();
            showErrorXmlparseDialog();
        }
        return checkSuccess;
    }
    
    /**
     * Executes CAP-API0100 (login).
     */
    private synchronized void capiLogin()
    {
        // CAPI_NO_0001= Get the server currently set after execution of
        CAPIApiListManager apiListManager = CAPIApiListManager.getInstance();
        final String serverPath = apiListManager.getServer(CAPI_LOGIN);
        
        DebugLog.d(TAG, "login path : " + serverPath);
        if (Util.isNullOrEmpty(serverPath))
        {
            postHandlerWhenConnExit();
            showErrorConnectionDialog();
            return;
        }
        
        DebugLog.d(TAG, getCapiLogHeader("capiLogin") + "connecting NBE...");
        // set parameters for asynchronous processing.
        final PostXMLTask taskPostXML = new PostXMLTask(getConTimeout(), getSoTimeout());
        taskPostXML.setListener(new CapiXmlInterfaceHandler()
        {
            @Override
            public boolean completeCAPI(int resultCode, String output)
            {
                DebugLog.d(TAG, getCapiLogHeader("capiLogin") + resultCode);
                
                boolean flag = super.completeCAPI(resultCode, output);
                if (!flag)
                {
                    return flag;
                }
                
                CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
                
                // parse login results
                List<Pair<String, String>> namespaceIdList = new LinkedList<Pair<String, String>>();
                // The trailing numbers are the list indexes that the getFirstMatchedString calls
                // below use to pick each value.
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/cap", "code"));//0
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/cap", "user_id"));//1
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/cap", "reqtime"));//2
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/nbe", "member_type"));//3
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/nbe", "country"));//4
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/nbe", "language"));//5
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/cap", "detail_url"));//6
                
                try
                {
                    xmlManager.parse(output, namespaceIdList);
                }
                catch (CAPIXmlParserException e)
                {
                    postHandlerWhenConnExit();
                    showErrorXmlparseDialog();
                    return false;
                }
                String result = xmlManager.getFirstMatchedString(namespaceIdList.get(0));
                
                DebugLog.d(TAG, getCapiLogHeader("capiLogin") + result);
                // Saved before checkCapi because its terms, migration and agreement dialogs open
                // this URL when OK is pressed.
                errUrl = xmlManager.getFirstMatchedString(namespaceIdList.get(6));
                
                if (!checkCapi(result, "capiLogin"))
                {
                    return false;
                }
                CAPIManager capiManager = CAPIManager.getInstance();
                // Save the value of [Login Account] [Password] in memory
                capiManager.setTemporaryLoginInfo(loginEncodedAccount, loginEncodedPassword, xmlManager.getFirstMatchedString(namespaceIdList.get(4)), xmlManager.getFirstMatchedString(namespaceIdList.get(5)));
                
                String userId = xmlManager.getFirstMatchedString(namespaceIdList.get(1));
                DebugLog.d(TAG, getCapiLogHeader("capiLogin") + "userID - " + userId);
                
                // member type check
                String memberType = xmlManager.getFirstMatchedString(namespaceIdList.get(3));
                if (!checkMemberType(memberType))
                {
                    // re-register serial
                    startSerialRegister(xmlManager.getFirstMatchedString(namespaceIdList.get(1)));
                    return false;
                }
                // update user information
                updateUserInfo(loginEncodedAccount, loginEncodedPassword,
                        loginCountry, loginAuto);
                // set user id
                userId = xmlManager.getFirstMatchedString(namespaceIdList.get(1));
                // The user id is kept encrypted in CAPIManager; onStart clears it the next time
                // this screen starts.
                String encodedUserId = SettingManager.encrypt(getApplicationContext(), userId);
                CAPIManager.getInstance().setUserId(encodedUserId);
                // Processing after completion
                // if new login method, CM landings are fetched and processing continues after that
                if (getResources().getBoolean(R.bool.new_login_method))
                {
                    getCMLandings(userId);
                }
                else
                {
                    saveDeviceToken(userId);
                }
                return true;
            }
        });
        
        // Restore encrypted ID and password
        String account = SettingManager.decrypt(
                getApplicationContext(), loginEncodedAccount);
        String password = SettingManager.decrypt(
                getApplicationContext(), loginEncodedPassword);
        // start asynchronous processing
        String xml = CAPIXmlGenerator.getInstance().getXML0100(account, password);
        
        taskPostXML.execute(serverPath, xml, getUserAgent());
        DebugLog.d(TAG, getCapiLogHeader("capiLogin") + "connect to " + serverPath);
    }
    
    /**
     * Fetches the hooks settings from the OPA host and gives them to OpaManager. Maintenance is
     * shown as out of service and a parse failure as the parse dialog. Afterwards a browser launch
     * opens the shared album, while an account login first posts the device token.
     */
    private void getCMLandings(final String userId)
    {
        // Get CM Landings URL
        String server = CAPIManager.getInstance().getOPA();
        String settingsUrl = "";
        try
        {
            if (!Util.isNullOrEmpty(server))
            {
                settingsUrl = HTTP_SCHEME
                        + (new URL(server)).getHost()
                        + "/"
                        + getString(R.string.url_hooks);
            }
            DebugLog.d("landing xml URL ", settingsUrl);
        }
        catch (Exception e)
        {
            // Nothing
        }
        DebugLog.d(TAG, "bFromBROWSER getCMLandings server="+settingsUrl);
        // Get CM Landings to download
        final GetSettingTask task = new GetSettingTask(getConTimeout(),
                getSoTimeout());
        task.setListener(new CapiXmlInterfaceHandler()
        {
            @Override
            public boolean completeCAPI(int resultCode, String output)
            {
                DebugLog.d(TAG, resultCode + "");
                
                // Basic operations
                boolean flag = super.completeCAPI(resultCode,
                        output);
                if (!flag)
                {
                    return flag;
                }
                
                // Feedback is available ?
                if (task.isMaintenance()) // maintenance flag
                {
                    postHandlerWhenConnExit();
                    NetworkMessageManager messageManager = NetworkMessageManager
                            .getInstance();
                    String message = getString(messageManager
                            .getLoginCapiErrorCause("CAPI_OUT_SERVICE"));
                    showErrorMessage(message);
                    return false;
                }
                
                // Parse feedback.
                OpaManager opaManager = OpaManager.getInstance();
                flag = opaManager.parseCMSettings(output);
                if (!flag)
                {
                    postHandlerWhenConnExit();
                    showErrorXmlparseDialog();
                    return false;
                }
                // When shared from the browser.
                if(bFromBROWSER)
                {
                	processAfterLogin("");// Processing after completion
                }else
                {
                	saveDeviceToken(userId);// Processing after completion
                }
                return true;
            }
        });
        task.execute(settingsUrl);
    }
    
    /**
     * Chooses the next screen by launch source. CW restarts the album screen with CLEAR_TOP and
     * the "FromCW" extra, then finishes this one. Push sources open cloud sync, a browser launch
     * opens the shared album, and anything else opens the library. Only the CW path finishes this
     * activity.
     */
    private void processAfterLogin(String userId)
    {
        if (bFromCW) // From Widget
        {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("FromCW", true);
            String self = getApplicationContext().getPackageName();
            intent.setClassName(self, self + "." + AlbumActivity.class.getSimpleName());
            startActivity(intent);
            postHandlerWhenConnExit();
            finish();
        }
        else if (bFromGCM || bFromGCM_NOPOPUP) // Come from GCM Notification.
        {
            openCloudSync(userId);
            postHandlerWhenConnExit();
        }else {
        	if(bFromBROWSER)// come from Share Albums.
        	{
	    		DebugLog.d(TAG, "bFromBROWSER processAfterLogin shareAlbumId=" + shareAlbumId + ";shareAlbumLanguage="+shareAlbumLanguage
	            		+ ";shareAlbumPage="+shareAlbumPage);
	    		openShareAlbum(shareAlbumId,shareAlbumLanguage, shareAlbumAccessPlace,shareAlbumPage,shareAlbumPassword);
	    		postHandlerWhenConnExit();
        	}
        	else
        	{
	            openLibrary(userId);// Normal
	            postHandlerWhenConnExit();
        	}
        }
    }
    
    /**
     * Starts serial registration for the returned user id and waits for its result under
     * SUB_ACTIVITY_SERIAL_REGISTER.
     */
    private void startSerialRegister(String userId)
    {
        Intent intent = new Intent();
        intent.putExtra("UserId", userId);
        String self = getApplicationContext().getPackageName();
        intent.setClassName(self, self + "." + SerialRegisterActivity.class.getSimpleName());
        startActivityForResult(intent, SUB_ACTIVITY_SERIAL_REGISTER);
        postHandlerWhenConnExit();
    }
    
    /**
     * Starts the registration flow.
     */
    private void register(String countryCode)
    {
        // Passes false so registration skips the version check and goes straight to the API lists.
        capi0000(countryCode, this.TYPE_REGISTER, false);
    }
    
    /**
     * Starts the password reminder flow.
     */
    private void pwReminder(String countryCode)
    {
        capi0000(countryCode, this.TYPE_PWREMINDER, false);
    }
    
    private void showHelp(String countryCode)
    {
        capi0000(countryCode, this.TYPE_HELP, false);
    }
    
    /**
     * Executes CAP-API0122 and opens the returned registration page.
     */
    private synchronized void capiRegister()
    {
        // CAPI_NO_0001= Get the server currently set after execution of
        CAPIApiListManager apiListManager = CAPIApiListManager.getInstance();
        final String serverPath = apiListManager.getServer(CAPI_REGISTER);
        
        DebugLog.d(TAG, "register path : " + serverPath);
        if (Util.isNullOrEmpty(serverPath))
        {
            postHandlerWhenConnExit();
            showErrorConnectionDialog();
            return;
        }
        
        DebugLog.d(TAG, getCapiLogHeader("capiRegister") + "connecting Registration Server...");
        // set parameters for asynchronous processing.
        final PostXMLTask taskPostXML = new PostXMLTask(getConTimeout(), getSoTimeout());
        taskPostXML.setListener(new CapiXmlInterfaceHandler()
        {
            @Override
            public boolean completeCAPI(int resultCode, String output)
            {
                DebugLog.d(TAG, getCapiLogHeader("capiRegister") + resultCode);
                
                boolean flag = super.completeCAPI(resultCode, output);
                if (!flag)
                {
                    return flag;
                }
                
                CAPIXmlManager xmlManager = CAPIXmlManager.getInstance();
                
                // parse Register results
                List<Pair<String, String>> namespaceIdList = new LinkedList<Pair<String, String>>();
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/cap", "code"));//0
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/cap", "reqtime"));//1
                namespaceIdList.add(new Pair<String, String>("http://www.imagegateway.net/registration", "open_url"));//2
                
                try
                {
                    xmlManager.parse(output, namespaceIdList);
                }
                catch (CAPIXmlParserException e)
                {
                    postHandlerWhenConnExit();
                    showErrorXmlparseDialog();
                    return false;
                }
                String result = xmlManager.getFirstMatchedString(namespaceIdList.get(0));
                
                DebugLog.d(TAG, getCapiLogHeader("capiRegister") + result);
                
                if (!checkCapi(result, "capiRegister"))
                {
                    return false;
                }
                String openUrl = xmlManager.getFirstMatchedString(namespaceIdList.get(2));
                DebugLog.d(TAG, getCapiLogHeader("capiRegister") + "url - " + openUrl);
                
                // hide progress dialog
                postHandlerWhenConnExit();
                // open the registration site
                Uri uri = Uri.parse(openUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });
        // start asynchronous processing
        taskPostXML.execute(serverPath, CAPIXmlGenerator.getInstance().getXML0122(
                CAPIXmlGenerator.CAPI_0122_REGISTRATION_TYPE,
                getSelectedCountry(), getString(R.string.locale_language)), getUserAgent());
        DebugLog.d(TAG, getCapiLogHeader("capiRegister") + "connect to " + serverPath);
    }
    
    /**
     * Makes no request of its own: the reminder page is the listed server path itself, opened with
     * country and language suffixes. A missing path shows the connection dialog.
     */
    private synchronized void capiPWReminder()
    {
        // set path
        CAPIApiListManager apiListManager = CAPIApiListManager.getInstance();
        String serverPath = apiListManager.getServer(CAPI_PWREMINDER);
        
        if (Util.isNullOrEmpty(serverPath))
        {
            postHandlerWhenConnExit();
            showErrorConnectionDialog();
            return;
        }
        
        // hide progress dialog
        postHandlerWhenConnExit();
        
        // transition to password reminder site for opening.
        Uri uri = Uri.parse(addLocale(serverPath));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    
    /**
     * Adds the country and language from LanguageSelector.getLocale to the URL, the pair's first
     * value under "country" and its second under "language". With no country selected, the URL is
     * returned unchanged.
     */
    private String addLocale(String urlString)
    {
        String countryCode = getSelectedCountry();
        if (Util.isNullOrEmpty(countryCode))
        {
            return urlString;
        }
        
        String lang = getString(R.string.locale_language);
        Pair<String, String> localePair = LanguageSelector.getInstance().getLocale(countryCode,
                lang);
        // add Country code to url
        String transUrl = Util.addSuffix(urlString, LOCALE_SUFFIX_COUNTRY, localePair.first);
        // add Language code to url
        transUrl = Util.addSuffix(transUrl, LOCALE_SUFFIX_LANGUAGE, localePair.second);
        
        return transUrl;
    }
    
    /**
     * Check the value of the CAPI
     * 
     * @param result
     * @param capiNo
     * @return true: Normal(no error), false: Error
     */
    private boolean checkCapi(String result, String capiNo)
    {
        if (result.equals("CAPI_SUCCESS")) // Normal
        {
            return true;
        }
        else
        // error occurred.
        {
            // hide progress dialog
            postHandlerWhenConnExit();
            // get message for error.
            NetworkMessageManager messageManager = NetworkMessageManager.getInstance();
            String message = getString(messageManager.getLoginCapiErrorCause(result));
            
            DebugLog.d(TAG, getCapiLogHeader(capiNo) + message);
            
            if (result.equals("CAPI_AUTHORI_ERR")) // Authorization error
            {
                showErrorMessage(message, true, true);
            }
            else if (result.equals("CAPI_TANDC_ERR")) // Terms and conditions not agreed
            {
            	// These three codes show no message on the form, so any earlier text is cleared
            	// before the dialog appears.
            	clearErrorMessage();
                
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(1203);
                dialog.setOnOkClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        
                        Uri uri = Uri.parse(addLangToUrl(errUrl));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        // Cleared once used so a later dialog cannot open a URL left over from an
                        // earlier reply.
                        errUrl = "";
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog");
                return false;
            }
            else if (result.equals("CAPI_UN_MIGRATION")) // Non-migration devices
            {
            	clearErrorMessage();
                
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(1204);
                dialog.setOnOkClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        
                        Uri uri = Uri.parse(addLangToUrl(errUrl));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        errUrl = "";
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog");
                return false;
            }
            else if (result.equals("CAPI_UN_AGREEMENT")) // agreement error
            {
            	clearErrorMessage();
                
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(1205);
                dialog.setOnOkClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        
                        Uri uri = Uri.parse(addLangToUrl(errUrl));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        errUrl = "";
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog");
                return false;
            }
            else
            {
                showErrorMessage(message);
            }
        }
        return false;
    }
    
    /**
     * Adds only the app's locale language; null or empty URLs are returned unchanged.
     */
    private String addLangToUrl(String url)
    {
        if (url == null || url.length() < 1)
        {
            return url;
        }
        
        // language
        String lang = getString(R.string.locale_language);
        // add Language code to url
        String resultUrl = Util.addSuffix(url, LOCALE_SUFFIX_LANGUAGE, lang);
        return resultUrl;
    }
    
    private void showErrorMessage(String message)
    {
        showErrorMessage(message, false, false);
    }
    
    /**
     * Always brings the form back before showing the message. Because the error text changes the
     * form's height, a one-shot layout listener recomputes the registration button margin and then
     * removes itself. The flags decide which fields get the error look.
     */
    private void showErrorMessage(String message, boolean isSetEmail, boolean isSetPassword)
    {
        switchLoginView(false);
        final TextView textViewLoginError = (TextView) findViewById(R.id.textView_login_error);
        textViewLoginError.setVisibility(View.VISIBLE);
        textViewLoginError.setText(message);
        DebugLog.d(TAG, "showErrorMessage ");
        findViewById(R.id.linearLayout_login).requestFocus();
        textViewLoginError.getViewTreeObserver().addOnGlobalLayoutListener
            (new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    DebugLog.d(TAG, "onGlobalLayout>>>>");
                    setRegistButtonTopMargin();
                    
                    removeOnGlobalLayoutListener(
                            textViewLoginError.getViewTreeObserver(), this);
                }
            });
        if (isSetEmail)
        {
            LoginEditText editTextLoginEmail = (LoginEditText) findViewById(R.id.editText_login_email);
            editTextLoginEmail.setErrorState(LoginEditText.EditText_EMAIL);
        }
        if (isSetPassword)
        {
            LoginEditText editTextLoginPassword = (LoginEditText) findViewById(R.id.editText_login_password);
            editTextLoginPassword.setErrorState(LoginEditText.EditText_PASSWORD);
        }
    }
    
    /**
     * Mirrors showErrorMessage but hides the text, again recomputing the button margin once the
     * layout has changed.
     */
    private void clearErrorMessage()
    {
        switchLoginView(false);
        final TextView textViewLoginError = (TextView) findViewById(R.id.textView_login_error);
        textViewLoginError.setText("");
        textViewLoginError.setVisibility(View.GONE);
        findViewById(R.id.linearLayout_login).requestFocus();
        textViewLoginError.getViewTreeObserver().addOnGlobalLayoutListener
            (new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    DebugLog.d(TAG, "onGlobalLayout>>>>");
                    setRegistButtonTopMargin();
                    
                    removeOnGlobalLayoutListener(
                            textViewLoginError.getViewTreeObserver(), this);
                }
            });
        
    }
    
    private void restoreErrorState()
    {
        LoginEditText editTextLoginEmail = (LoginEditText) findViewById(R.id.editText_login_email);
        editTextLoginEmail.restoreErrorState(LoginEditText.EditText_EMAIL);
        LoginEditText editTextLoginPassword = (LoginEditText) findViewById(R.id.editText_login_password);
        editTextLoginPassword.restoreErrorState(LoginEditText.EditText_PASSWORD);
    }
    
    /**
     * Exactly one of the two panels is visible after each call: the form for false, the
     * automatic-login panel for true.
     */
    private void switchLoginView(boolean isAutoLogin)
    {
        View viewInForm = findViewById(R.id.linearLayout_login);
        View viewInAutoLogin = findViewById(R.id.linearLayout_autologin);
        
        if (isAutoLogin)
        {
            viewInForm.setVisibility(View.GONE);
            viewInAutoLogin.setVisibility(View.VISIBLE);
        }
        else
        {
            viewInForm.setVisibility(View.VISIBLE);
            viewInAutoLogin.setVisibility(View.GONE);
        }
        
    }
    
    // getter
    private String getSelectedCountry()
    {
        // The getters read the live views on every call, so each caller sees the current form
        // contents.
        CountrySelector countrySelector = (CountrySelector) findViewById(R.id.countryselector);
        return countrySelector.getSelectedCountryCode();
    }
    
    private String getAccount()
    {
        LoginTab loginTab = (LoginTab) findViewById(R.id.loginTab_login);
        return loginTab.getAccount();
    }
    
    private String getPassword()
    {
        LoginTab loginTab = (LoginTab) findViewById(R.id.loginTab_login);
        return loginTab.getPassword();
    }
    
    private boolean isAutomaticallyLoginChecked()
    {
        LoginTab loginTab = (LoginTab) findViewById(R.id.loginTab_login);
        return loginTab.isLoginFormChecked();
    }
    
    /**
     * Both overloads create and return the same non-cancelable progressDialog, so the dismissal in
     * getRunnableWhenConnExit also closes dialogs shown through this one.
     */
    protected Dialog getProgressDialog(int dialogFlag)
    {
        if(progressDialog == null)
        {
            progressDialog = new CiGProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        return progressDialog;
    }
    
    /**
     * Get the progress dialog that It use in the processing of the long time
     * 
     * @return progressDialog
     */
    protected Dialog getProgressDialog()
    {
        if (progressDialog == null)
        {
        	progressDialog = new CiGProgressDialog(this);
        	progressDialog.setCancelable(false);
        }
        return progressDialog;
    }
    
    protected Dialog getProgressDialogClearCache()
    {
        if (progressDialogClearCache == null)
        {
            progressDialogClearCache = new CiGProgressDialog(this);
            progressDialogClearCache.setCancelable(false);
        }
        return progressDialogClearCache;
    }
    
    /**
     * Supplies the base class with a runnable that dismisses the shared progress dialog only if it
     * is showing; the cache-clearing dialog is left alone.
     */
    @Override
    protected Runnable getRunnableWhenConnExit()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                Dialog progress = getProgressDialog();
                if (progress.isShowing())
                {
                    progress.dismiss();
                }
            }
        };
    }
    
    /**
     * Reports the screen as busy while either progress dialog shows or a fragment tagged "dialog"
     * belongs to this activity. Every dialog here is shown under that tag, so each counts.
     */
    @Override
    public boolean isModalByNow()
    {
        // Progress Dialog
        if (progressDialog != null && progressDialog.isShowing())
        {
            return true;
        }
        if (progressDialogClearCache != null && progressDialogClearCache.isShowing())
        {
            return true;
        }
        // Alert Dialog
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null && prev.getActivity() == this)
        {
            return true;
        }
        return false;
    }
    
    @Override
    protected String getSimpleName()
    {
        return TAG;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only records the result; onStart acts on it.
        if (requestCode == SUB_ACTIVITY_SERIAL_REGISTER && resultCode == RESULT_OK)
        {
            serialRegisterResult = data.getIntExtra("SerialRegisterResult",
                    -1);
        }
    }
    
    /**
     * Dialog 30 reports the lost connection. Its cancel drops the pending retry and brings the
     * form back, so an automatic-login panel is not left on screen.
     */
    protected void showErrorNoConnectionDialog()
    {
        CommonDialogFragment dialog = createDialog(30);
        dialog.setOnCancelClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearRetryConnection();
                switchLoginView(false);
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Connection and parse errors reported by the shared handlers use this screen's own dialogs,
     * whose OK brings the form back from behind the automatic-login panel.
     */
    @Override
    public void showCigDialog(int id)
    {
        if (id == 40) {
            showErrorConnectionDialog();
        } else if (id == 50) {
            showErrorXmlparseDialog();
        } else {
            super.showCigDialog(id);
        }
    }

    protected void showErrorConnectionDialog() {
        CommonDialogFragment dialog = createDialog(40);
        dialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLoginView(false);
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    protected void showErrorXmlparseDialog()
    {
        CommonDialogFragment dialog = createDialog(50);
        dialog.setOnOkClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchLoginView(false);
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }
    
    /**
     * Posts the area, user id, a device value of "1" and the stored token from preference key
     * "900" as a form body to the OPA host's save-token path. Any HTTP reply, even a non-200 such
     * as 500, goes on to processAfterLogin. Only a timeout (dialog 41) or another exception
     * (dialog 40) stops the flow. With no usable OPA server it returns before any request.
     */
    private void saveDeviceToken(final String userId)
    {
        // OPA URL
        String server = CAPIManager.getInstance().getOPA();
    	if (Util.isNullOrEmpty(server))
        {
            return;
        }
    	
        String baseUrl = "";
    	try
        {
            baseUrl = HTTP_SCHEME + ( new URL(server) ).getHost();
        }
        catch ( Exception e )
        {
            return;
        }
    	
    	// get save device token API URL
    	String url = baseUrl + "/mobile/device/saveToken";
    	// GCM registration id
    	SharedPreferences sp = this.getSharedPreferences("0", MODE_PRIVATE);
        String deviceToken = sp.getString("900", "");
    	
        DebugLog.d(TAG, "Save Device Token Path : " + url);
        DebugLog.d(TAG, "area id: " + String.valueOf(CAPIXmlGenerator.getInstance().getArea()));
        DebugLog.d(TAG, "user id: " + userId);
        
        // Async Task
        new AsyncTask<String, Integer, Pair<Integer, String>>()
        {
            
            // Negative so they can never be confused with a real HTTP status code, which is always
            // positive.
            private final int TIMEOUT_ERROR = -200;
            private final int EXCEPTION_ERROR = -201;
            
            @Override
            protected Pair<Integer, String> doInBackground(String... params)
            {
                HttpURLConnection con = null;
                String result = "";
                
                try
                {
                    con = (HttpURLConnection) (new URL(url)).openConnection();
                    // The read timeout comes from its own resource, while the connect timeout is
                    // the shared one.
                    con.setReadTimeout(getResources().getInteger(R.integer.gcm_socket_timeout));
                    con.setConnectTimeout(getConTimeout());
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    
                    if (!Util.isNullOrEmpty(getUserAgent()))
                    {
                        con.setRequestProperty("User-Agent", getUserAgent());
                    }
                    
                    ContentValues values = new ContentValues();
                    values.put( "area_id", String.valueOf(CAPIXmlGenerator.getInstance().getArea()) );
                    values.put( "user_id", userId );
                    values.put( "device", "1" );
                    values.put( "device_token", deviceToken );
                    
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    // The request body is the query string that
                    // Util.generateQueryFromContentValues builds from these values, written as
                    // UTF-8.
                    writer.write(Util.generateQueryFromContentValues(values));
                    writer.flush();
                    writer.close();
                    os.close();
                    
                    con.connect();
                    
                    int code = con.getResponseCode();
                    
                    // The body is read only for 200; other codes return an empty result string
                    // along with the code.
                    if (code == HttpURLConnection.HTTP_OK)
                    {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                            result += line;
                        }
                        reader.close();
                        
                    }
                    
                    return new Pair<Integer, String>(code, result);
                }catch (InterruptedIOException ie)
                {
                    
                    DebugLog.d(TAG, "timeout", ie);
                    return new Pair<Integer, String>(TIMEOUT_ERROR, result);
                }
                catch (Exception e)
                {
                    
                    DebugLog.d(TAG, "exception", e);
                    return new Pair<Integer, String>(EXCEPTION_ERROR, result);
                }
                finally
                {
                    // The connection is released on every path, including both error returns.
                    if (con != null)
                    {
                        con.disconnect();
                    }
                }
            }
            
            @Override
            protected void onPostExecute(Pair<Integer, String> result)
            {
                
                // Runs on the main thread, so the dialogs and the next screen are handled safely
                // from here.
                int code = result.first.intValue();
                if (code == TIMEOUT_ERROR)
                {
                    postHandlerWhenConnExit();
                    
                    showCigDialog(41);
                }
                else if (code == EXCEPTION_ERROR)
                {
                    postHandlerWhenConnExit();
                    
                    showCigDialog(40);
                }
                else
                {
                    // Processing after completion
                    processAfterLogin(userId);
                }
            }
            
        }.execute(null, null, null);
        
        
    }

    /**
     * Removes a layout listener under the method name that matches the running API level, since
     * the older name is used before Jelly Bean. A null observer is ignored.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static void removeOnGlobalLayoutListener(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener listener)
    {
        if (viewTreeObserver == null)
        {
            return;
        }
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            viewTreeObserver.removeGlobalOnLayoutListener(listener);
        }
        else
        {
            viewTreeObserver.removeOnGlobalLayoutListener(listener);
        }
    }
    
    /**
     * Pushes the registration button to the bottom of the visible area when the content is short.
     * For example, status bar 50, no title bar and screen height 1920 leave 1870. Login bottom
     * 1200 plus minimum margin 40 plus button 120 gives 1360, so the margin becomes 40 + 510 = 550
     * and the button ends at 1870. When the content is taller, the minimum margin is kept.
     */
    private void setRegistButtonTopMargin()
    {
        Rect rect = new Rect();
        Window window = getWindow();
        View contentView = window.getDecorView();
        contentView.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        // The title bar height is the gap between the content view's top and the status bar's
        // bottom; both parts are later subtracted from the screen height.
        int titleBarHeight = contentViewTop - statusBarHeight;
        
        Point screenSize = Util.getWindowSize(getWindowManager().getDefaultDisplay());
        int hMax = screenSize.y;
        int hCaption = statusBarHeight + titleBarHeight;
        int hMaxwithoutCaption = hMax - hCaption;
        
        LinearLayout registBtnLayout = (LinearLayout) this.findViewById(R.id.linearLayout_registration);
        
        LinearLayout loginLayout = (LinearLayout) this.findViewById(R.id.LinearLayoutLogin);
        int loginBottom = loginLayout.getBottom();
        
        int buttonTopMargin = (int) getResources().getDimension(R.dimen.registration_button_min_top_margin);
        int sumHeight = loginBottom + buttonTopMargin;
        
        int buttonHeight = 0;
        if (isTablet()) {
            buttonHeight = (int) getResources().getDimension(R.dimen.registration_button_height_tablet);
        } else {
            buttonHeight = (int) getResources().getDimension(R.dimen.registration_button_height_phone);
        }
        sumHeight += buttonHeight;
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        
        if (sumHeight < hMaxwithoutCaption)
        {
            buttonTopMargin +=  (hMaxwithoutCaption - sumHeight);
            layoutParams.setMargins(0, buttonTopMargin, 0, 0);
        }
        else
        {
            layoutParams.setMargins(0, buttonTopMargin, 0, 0);
        }
        registBtnLayout.setLayoutParams(layoutParams);
    }

    /**
     * Builds the help link like the reminder link: one clickable span over the whole label, no
     * underline, with LinkMovementMethod so taps reach onClick.
     */
    private void setHelpLink() {
        // help
        final String label = getString(R.string.MNA01_022);
        TextView textViewHelp = (TextView) findViewById(R.id.textView_help);
        SpannableString spannableHelp = new SpannableString(label);
        spannableHelp.setSpan(new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                // remove the default underline.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View v) {
                DebugLog.d(TAG, "open help.");

                String selected = getSelectedCountry();
                // if country or area is not specified.
                if (selected != null && "00".equals(selected)) {
                    CommonDialogFragment dialog = CommonDialogFragment.newInstance(1000);
                    dialog.show(getSupportFragmentManager(), "dialog");
                } else {
                    // to help screen.
                    retryHelp.RetryConnection();
                }
            }

        }, 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // set to text view.
        textViewHelp.setText(spannableHelp);
        textViewHelp.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Open browser help connected to specified server.
     */
    private synchronized void openHelpLink() {

        // Full path of help for specific language
        String helpUrl = "";
        // get current OPA server.
        String server = CAPIManager.getInstance().getOPA();
        try {
            // generate help url
            if (!Util.isNullOrEmpty(server)) {
                helpUrl = HTTP_SCHEME + (new URL(server)).getHost() + "/t/help/guide/"
                            + getString(R.string.locale_language)
                            + "#aboutHowToVisit";
            }
            DebugLog.d("Help URL ", helpUrl);
        } catch (Exception e) {
            // Nothing
        }

        if (Util.isNullOrEmpty(helpUrl)) {
            postHandlerWhenConnExit();
            showErrorConnectionDialog();
            return;
        }

        // get help link and transition to help site for opening.
        postHandlerWhenConnExit();
        Uri uri = Uri.parse(helpUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Fills the "{0}" placeholder of the resource URL with the locale language and opens it in a
     * browser; no network lookup is needed first.
     */
    private synchronized void openCanonIdLink() {
        String lang = getResources().getString(R.string.locale_language);
        String canonIdLink = getString(R.string.what_is_canonid_url).replaceAll("\\{0\\}", lang);
        Uri uri = Uri.parse(canonIdLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
