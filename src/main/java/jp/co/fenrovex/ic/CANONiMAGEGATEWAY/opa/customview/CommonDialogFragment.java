/*
 * Builds every modal dialog the app shows from a single integer id. Each static newInstance
 * overload stores the id and any extra data in the fragment arguments: a selection limit,
 * tab-separated URLs, sizes, or message and button texts. onCreateDialog switches on that id to
 * build a CiGAlertDialog or a specialised dialog. onResume switches on the id again to fill in or
 * replace text and buttons that depend on the host activity's current state, such as its latest
 * CAPI error, upload source and retry flag, and clears that flag at the end when the host is a
 * BaseActivity. Button behaviour comes from listeners set through the setters before the dialog is
 * created, except for the few ids that wire their own handlers to CWManager, the host BaseActivity
 * or CommonDialogListener.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

import java.net.HttpURLConnection;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.BaseActivity;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.ImageSelectorActivity;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.CWManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.NetworkMessageManager;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.UploadConfirmInterface;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

/**
 * A DialogFragment whose look and buttons are chosen entirely by the "id" argument. Every
 * newInstance overload marks the fragment non-cancelable, and DIALOG_COMPLETE_PRINT_DOWNLOAD is
 * the only case that makes its dialog cancelable again.
 */
public class CommonDialogFragment extends DialogFragment {
	/**
	 * Listener for the primary button of most dialogs. It is read only inside onCreateDialog, so
	 * setOnOkClickListener must run before the dialog is created. It is a plain field, not part of
	 * the arguments bundle.
	 */
	private View.OnClickListener okClickListener = null;
	/**
	 * Used only by DIALOG_CLOUDSYNC_DOWNLOAD, for its full-size button.
	 */
	private View.OnClickListener fullSizeClickListener = null;
	/**
	 * Wired only for DIALOG_ERROR_NOCONNECTION, DIALOG_MUTABLE_CONFIRM,
	 * DIALOG_CONFIRM_SERVER_VERSION_LESSTHAN and DIALOG_OPEN_SHARE_ALBUM. Other negative buttons
	 * get a null listener or none at all.
	 */
	private View.OnClickListener cancelClickListener = null;
	
	/**
	 * Handed to the UploadConfirmDialog built for DIALOG_START_UPLOAD, and used by no other id.
	 */
	private UploadConfirmInterface uploadConfirmInterface = null; 
	
	/**
	 * Argument key for the selection limit shown by DIALOG_SELECTION_OVER and
	 * DIALOG_CW_SELECTION_OVER. If it is absent, Bundle.getInt returns 0, and the title then shows
	 * "0".
	 */
	public static final String BUNDLE_KEY_MAX_SELECTION = "MaxSelection";

	/**
	 * Dialog ids are stored under "id" and matched by both switch statements. Any two ids used as
	 * case labels must have different values, because duplicate case labels do not compile.
	 */
	public static final int DIALOG_SELECTION_OVER = 1001;
	public static final int DIALOG_COUNT_OVER = 1102;
	public static final int DIALOG_NOTEXIST = 1103;
	public static final int DIALOG_FIRST_SHOW = 3001;
	public static final int DIALOG_COMFIRM_MOVIE_DOWNLOAD = 4002;




	public static final int DIALOG_ALERT_ALBUM_SELECT = 5001;
	public static final int DIALOG_ALERT_URL_COPY = 5002;



	
	public static final int DIALOG_CONFIRM_COUNTRY = 1000;

	public static final int DIALOG_CONFIRM_CAPI_TANDC_ERR = 1203;
	public static final int DIALOG_CONFIRM_CAPI_UN_MIGRATION = 1204;
	public static final int DIALOG_CONFIRM_CAPI_UN_AGREEMENT = 1205;

	public static final int DIALOG_START_UPLOAD = 2000;
	public static final int DIALOG_COMPLETE_UPLOAD = 2001;
	public static final int DIALOG_RELOGIN = 4006;
	
	public static final int DIALOG_PROFILE_MAINTENANCE = 4007;
	public static final int DIALOG_PROFILE_ERROR = 4008;
	
	public static final int DIALOG_CW_SELECTION_OVER = 1002;
	public static final int DIALOG_CW_FILE_NOT_EXIST = 1003;
	
	public static final int DIALOG_SERIES_NOT_SELECTED = 1301;
	public static final int DIALOG_SERIES_ERROR_HTTP_404 = 1302;

	public static final int DIALOG_ERROR_CLOUDSYNC_DOWNLOAD_404 = 6003;
	public static final int DIALOG_ERROR_DOWNLOAD_404 = 6005;
	
	public static final int DIALOG_ERROR_CAPI = 60;
	
	public static final int DIALOG_MUTABLE_CONFIRM = 4009;

	public static final int DIALOG_COMPLETE_PRINT_DOWNLOAD = 4010;
	public static final int DIALOG_ALERT_NO_EASY_PHOTO_PRINT = 4011;
	
	public static final int DIALOG_CLOUDSYNC_DOWNLOAD = 4012;
	public static final int DIALOG_CLOUDSYNC_DOWNLOAD_SUCCESS = 4013;
	
	public static final int DIALOG_CLOUDSYNC_DOWNLOAD_SUCCESS_GCM = 4014;
	public static final int DIALOG_ALERT_CHECKBOX = 4015;
	
	public static final int DIALOG_OPEN_SHARE_ALBUM = 4018;


	public static final int DIALOG_ALERT = 1;

	public static final int DIALOG_ERROR_CONNECTION = 40;
	public static final int DIALOG_ERROR_TIMEOUT = 41;
	/**
	 * The HTTP ids equal their status codes, so onResume can pass the id straight to
	 * NetworkMessageManager.getHttpErrorCause and getHttpErrorMeasures.
	 * DIALOG_SERIES_ERROR_HTTP_404 borrows the 404 value in the same way.
	 */
	public static final int DIALOG_ERROR_HTTP_404 = HttpURLConnection.HTTP_NOT_FOUND; // 404
	public static final int DIALOG_ERROR_HTTP_500 = HttpURLConnection.HTTP_INTERNAL_ERROR; // 500
	public static final int DIALOG_ERROR_HTTP_503 = HttpURLConnection.HTTP_UNAVAILABLE; // 503
	public static final int DIALOG_ERROR_XMLPARSE = 50;
	public static final int DIALOG_ERROR_IFVERSION = 6001;
	public static final int DIALOG_ERROR_UPLOAD_XMLPARSE = 6002;
	public static final int DIALOG_ERROR_MEMBER_TYPE = 70;
	/**
	 * Shows the CiGVersionDialog, whose text comes from getVersion.
	 */
	public static final int DIALOG_VERSION = 2;
	
	public static final int DIALOG_SHARE_ALBUM_PARAM_ERROR = 4019;
	
	public static final int DIALOG_ERROR_NOCONNECTION = 30;
	public static final int DIALOG_CONFIRM_SERVER_VERSION_LESSTHAN = 1201;
	public static final int DIALOG_CONFIRM_SERVER_VERSION_NOEXIST = 1202;
	
	public static final int DIALOG_DISK_OVER = 1101;
	public static final int DIALOG_ALERT_CAPACITY_OVER = 4001;
	public static final int DIALOG_ALERT_NO_EXTERNAL_STORAGE = 4004;
	public static final int DIALOG_ERROR_CW_IFVERSION = 10000;
	public static final int DIALOG_ERROR_CW_XMLPARSE = 10001;
	public static final int DIALOG_ALERT_NO_MOV_CONVERTER = 4005;

	/**
	 * create new instance
	 */
	public static CommonDialogFragment newInstance(int t) {
		// Stores only the id. Ids whose code reads "urls" (DIALOG_COMFIRM_MOVIE_DOWNLOAD,
		// DIALOG_ALERT_NO_MOV_CONVERTER, DIALOG_CLOUDSYNC_DOWNLOAD) need the overloads that take
		// urls, since split is called on that string.
		CommonDialogFragment dialogFragment = new CommonDialogFragment();
		Bundle args = new Bundle();
		
		args.putInt("id", t);
		dialogFragment.setArguments(args);
		// DialogFragment.setCancelable(false) stops the back key and outside touches from
		// dismissing the dialog. Closing is left to the button handlers.
		dialogFragment.setCancelable(false);
		return dialogFragment;
	}

	/**
	 * create new instance
	 */
	public static CommonDialogFragment newInstance(int t, int maxSelect) {
		CommonDialogFragment dialogFragment = new CommonDialogFragment();
		Bundle args = new Bundle();
		
		args.putInt("id", t);
		// For example, newInstance(DIALOG_SELECTION_OVER, 20) later passes "20" with MNA02_016 to
		// BaseActivity.replaceMessage to build the title.
		args.putInt(BUNDLE_KEY_MAX_SELECTION, maxSelect);
		dialogFragment.setArguments(args);
		dialogFragment.setCancelable(false);
		return dialogFragment;
	}

	public static CommonDialogFragment newInstance(int t, String urls) {
		CommonDialogFragment dialogFragment = new CommonDialogFragment();
		Bundle args = new Bundle();
		
		args.putInt("id", t);
		// urls is one string of tab-separated entries. onResume splits it on "\t" for
		// DIALOG_COMFIRM_MOVIE_DOWNLOAD and DIALOG_ALERT_NO_MOV_CONVERTER to count entries.
		args.putString("urls", urls);
		dialogFragment.setArguments(args);
		dialogFragment.setCancelable(false);
		return dialogFragment;
	}

	public static CommonDialogFragment newInstance(int t, String urls, long originSize, long standardSize) {
		CommonDialogFragment dialogFragment = new CommonDialogFragment();
		Bundle args = new Bundle();
		
		args.putInt("id", t);
		args.putString("urls", urls);
		// Both sizes are passed unchanged to Util.formatSize to label the
		// DIALOG_CLOUDSYNC_DOWNLOAD buttons. onCreateDialog reads them together with "urls".
		args.putLong("originSize", originSize);
		args.putLong("standardSize", standardSize);
		dialogFragment.setArguments(args);
		dialogFragment.setCancelable(false);
		return dialogFragment;
	}

    /**
     * create new instance
     */
    public static CommonDialogFragment newInstance(int t, String msg, String cancelbtn, String okbtn) {
        CommonDialogFragment dialogFragment = new CommonDialogFragment();
        Bundle args = new Bundle();

        args.putInt("id", t);
        // These three strings are read only by DIALOG_MUTABLE_CONFIRM, as its title, negative
        // label and positive label.
        args.putString("message", msg);
        args.putString("cancelButtonTitle", cancelbtn);
        args.putString("okButtonTitle", okbtn);
        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }

    /**
     * create new instance
     */
    public static CommonDialogFragment newInstance(int t, String msg, String checkboxMsg) {
        CommonDialogFragment dialogFragment = new CommonDialogFragment();
        Bundle args = new Bundle();

        args.putInt("id", t);
		args.putString("message", msg);
        // Read only by DIALOG_ALERT_CHECKBOX, whose OK handler reports the checkbox state to the
        // host.
        args.putString("checkboxMsg", checkboxMsg);
        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }

    /**
	 * create alert dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// This assumes the fragment came from a newInstance overload. A missing "id" reads as 0,
		// which matches no case, so the method returns null.
		int type = getArguments().getInt("id");
		switch (type) {
		case CommonDialogFragment.DIALOG_VERSION:
			CiGVersionDialog cigVersionDialog = new CiGVersionDialog.Builder( getActivity() ).create();
			cigVersionDialog.setVersionInfo( getVersion() );
			cigVersionDialog.setCancelable(false);
			return cigVersionDialog;
			
		case CommonDialogFragment.DIALOG_ERROR_CONNECTION:
		case CommonDialogFragment.DIALOG_ERROR_XMLPARSE:
		case CommonDialogFragment.DIALOG_ERROR_MEMBER_TYPE:
			// These three ids share one creation path, with a title and an OK button. onResume
			// then sets a cause that depends on the id and, if the host asked for a retry, swaps
			// the buttons.
			CiGAlertDialog cigAlertDialog4 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialog4.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialog4.setPositiveButton(R.string.MNA_01, okClickListener);
			cigAlertDialog4.setCancelable(false);
			return cigAlertDialog4;
			
		case CommonDialogFragment.DIALOG_ERROR_HTTP_404:
		case CommonDialogFragment.DIALOG_ERROR_HTTP_500:
		case CommonDialogFragment.DIALOG_ERROR_HTTP_503:
			// Built with a title only. The cause, measures and any retry buttons are added in
			// onResume from NetworkMessageManager, keyed by this same id.
			CiGAlertDialog cigAlertDialogMsg = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogMsg.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialogMsg.setCancelable(false);
			return cigAlertDialogMsg;
			
		case CommonDialogFragment.DIALOG_ERROR_CAPI:
			// The default title only. onResume picks the cause, measures, title override and
			// buttons from the host's latest CAPI error string.
			CiGAlertDialog cigAlertDialogCapi = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogCapi.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialogCapi.setCancelable(false);
			return cigAlertDialogCapi;
			
		case CommonDialogFragment.DIALOG_ERROR_NOCONNECTION:
			CiGAlertDialog cigAlertDialogTitleCause = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleCause.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialogTitleCause.setCause(R.string.MNA_CONN_ERR_02);
			cigAlertDialogTitleCause.setPositiveButton(R.string.MNA_03, okClickListener);
			cigAlertDialogTitleCause.setNegativeButton(R.string.MNA_02, cancelClickListener);
			
			// Reads a one-shot boolean under key "700" in the private preferences file "0".
			// onResume reads the same key for DIALOG_ERROR_CONNECTION and DIALOG_ERROR_TIMEOUT.
			SharedPreferences preferences = getActivity().getSharedPreferences("0", Context.MODE_PRIVATE);
			boolean bNotShowMeasures = preferences.getBoolean("700", false);
			if(true == bNotShowMeasures)
			{
				String messageStr = getString(R.string.MNA_CONN_ERR_03);
				messageStr += "\n" + getString(R.string.MNA06_ERR_01);
				cigAlertDialogTitleCause.setMeasures(messageStr);
				
				// The flag is cleared with a synchronous commit, so the extra line appears once.
				// With the flag true, measures become MNA_CONN_ERR_03 + "\n" + MNA06_ERR_01 and
				// the flag turns false; the next dialog of this kind shows only MNA_CONN_ERR_03.
				SharedPreferences.Editor edt = preferences.edit();
				edt.putBoolean("700", false);
				edt.commit();
			}
			else
			{
				cigAlertDialogTitleCause.setMeasures(R.string.MNA_CONN_ERR_03);
			}
			
			cigAlertDialogTitleCause.setCancelable(false);
			return cigAlertDialogTitleCause;
			
		case CommonDialogFragment.DIALOG_ERROR_TIMEOUT:
			CiGAlertDialog cigAlertDialogTimeOut = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTimeOut.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialogTimeOut.setPositiveButton(R.string.MNA_01, okClickListener);
			cigAlertDialogTimeOut.setCancelable(false);
			return cigAlertDialogTimeOut;
			
		case CommonDialogFragment.DIALOG_SELECTION_OVER:
			CiGAlertDialog cigAlertDialogTitleOnly = new CiGAlertDialog.Builder( getActivity() ).create();
			// The value is 0 when the fragment was built by an overload without maxSelect.
			int max = getArguments().getInt(BUNDLE_KEY_MAX_SELECTION);
			cigAlertDialogTitleOnly.setTitle(((BaseActivity)getActivity()).replaceMessage(R.string.MNA02_016, Integer.toString(max)));
			// Empty cause plus setBorderInVisible is the title-only layout that many cases below
			// repeat.
			cigAlertDialogTitleOnly.setCause("");
			cigAlertDialogTitleOnly.setBorderInVisible();
			cigAlertDialogTitleOnly.setCancelable(false);
			return cigAlertDialogTitleOnly;
			
		case CommonDialogFragment.DIALOG_COUNT_OVER:
			CiGAlertDialog cigAlertDialogTitleCause6 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleCause6.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialogTitleCause6.setCause(R.string.MNA_CONN_ERR_25);
			
			// The cast runs before the null check, so a host that is not a BaseActivity throws
			// ClassCastException here. An upload source of "AlbumShare" swaps the measures text to
			// MNA_CONN_ERR_35.
			BaseActivity baseActivity2 = (BaseActivity) getActivity();
			if(null != baseActivity2 && "AlbumShare".equals(baseActivity2.getUploadFrom()))
			{
				cigAlertDialogTitleCause6.setMeasures(R.string.MNA_CONN_ERR_35);
			}
			else
			{
				cigAlertDialogTitleCause6.setMeasures(R.string.MNA_CONN_ERR_26);
			}

			cigAlertDialogTitleCause6.setCancelable(false);
			return cigAlertDialogTitleCause6;
			
		case CommonDialogFragment.DIALOG_DISK_OVER:
			CiGAlertDialog cigAlertDialogTitleCause3 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleCause3.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialogTitleCause3.setCause(R.string.MNA_CONN_ERR_23);
			
			// This mirrors DIALOG_COUNT_OVER: the measures depend on whether the host's upload
			// source is "AlbumShare".
			BaseActivity baseActivity = (BaseActivity) getActivity();
			if(null != baseActivity && "AlbumShare".equals(baseActivity.getUploadFrom()))
			{
				cigAlertDialogTitleCause3.setMeasures(R.string.MNA_CONN_ERR_35);
			}
			else
			{
				cigAlertDialogTitleCause3.setMeasures(R.string.MNA_CONN_ERR_24);
			}

			cigAlertDialogTitleCause3.setCancelable(false);
			return cigAlertDialogTitleCause3;
			
		case CommonDialogFragment.DIALOG_NOTEXIST:
			CiGAlertDialog cigAlertDialogCauseMeasures = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogCauseMeasures.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialogCauseMeasures.setCause(R.string.MNA02_028);
			cigAlertDialogCauseMeasures.setMeasures(R.string.MNA02_029);
			cigAlertDialogCauseMeasures.setCancelable(false);
			return cigAlertDialogCauseMeasures;
			
			
		case CommonDialogFragment.DIALOG_ALERT_ALBUM_SELECT:
			CiGAlertDialog cigAlertDialog6 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialog6.setTitle(R.string.MNA04_008);
			cigAlertDialog6.setCause("");
			cigAlertDialog6.setBorderInVisible();
			cigAlertDialog6.setCancelable(false);
			return cigAlertDialog6;
			
		case CommonDialogFragment.DIALOG_COMPLETE_PRINT_DOWNLOAD:
			CiGAlertDialog cigAlertDialogPrint = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogPrint.setTitle(R.string.MNA03_003);
			// API 19未満では別メッセージをセットする
			int stringId = R.string.MNA06_002;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				stringId = R.string.MNA06_003;
			}
			// The same stringId fills every literal "{0}" in MNA06_001 and also labels the
			// positive button, so the message and the button always name the same thing.
			// replaceAll treats "$" and "\" in the inserted text as replacement syntax.
			cigAlertDialogPrint.setCause(getString(R.string.MNA06_001).replaceAll("\\{0\\}", getString(stringId)));
			// The one case that makes its dialog cancelable. The negative button has no listener.
			cigAlertDialogPrint.setCancelable(true);
			cigAlertDialogPrint.setPositiveButton(stringId, okClickListener);
			cigAlertDialogPrint.setNegativeButton(R.string.MNA_02, null);
			return cigAlertDialogPrint;
			
		case CommonDialogFragment.DIALOG_ALERT_URL_COPY:
			CiGAlertDialog positiveBtnDlg = new CiGAlertDialog.Builder( getActivity() ).create();
			positiveBtnDlg.setTitle(R.string.MNA06_006);
			positiveBtnDlg.setCause("");
			positiveBtnDlg.setBorderInVisible();
			positiveBtnDlg.setCancelable(false);
			positiveBtnDlg.setPositiveButton(R.string.MNA_01, okClickListener);
			return positiveBtnDlg;

		case CommonDialogFragment.DIALOG_FIRST_SHOW:
			CiGAlertDialog cigAlertDialogTitleOnly8 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleOnly8.setTitle(R.string.MNA02_046);
			cigAlertDialogTitleOnly8.setCause("");
			cigAlertDialogTitleOnly8.setBorderInVisible();
			cigAlertDialogTitleOnly8.setCancelable(false);
			return cigAlertDialogTitleOnly8;
			
		case CommonDialogFragment.DIALOG_COMFIRM_MOVIE_DOWNLOAD:
			CiGAlertDialog cigAlertDialog3 = new CiGAlertDialog.Builder( getActivity() ).create();
			// No title is set here. onResume sets it from the number of tab-separated URLs.
			cigAlertDialog3.setCause("");
			cigAlertDialog3.setBorderInVisible();
			cigAlertDialog3.setPositiveButton(R.string.MNA_01, okClickListener);
			cigAlertDialog3.setNegativeButton(R.string.MNA_02, null);//no need to Listener.
			cigAlertDialog3.setCancelable(false);
			return cigAlertDialog3;

		case CommonDialogFragment.DIALOG_PROFILE_MAINTENANCE:
			CiGAlertDialog cigAlertDialogMaintenance = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogMaintenance.setTitle(R.string.MNA01_ERR_05);
			cigAlertDialogMaintenance.setCause("");
			cigAlertDialogMaintenance.setBorderInVisible();
			cigAlertDialogMaintenance.setPositiveButton(R.string.MNA_01, okClickListener);
			cigAlertDialogMaintenance.setCancelable(false);
			return cigAlertDialogMaintenance;
			
		case CommonDialogFragment.DIALOG_RELOGIN:
			CiGAlertDialog cigAlertDialog5 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialog5.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialog5.setPositiveButton(R.string.MNA_01, okClickListener);
			cigAlertDialog5.setCancelable(false);
			return cigAlertDialog5;
			
		case CommonDialogFragment.DIALOG_MUTABLE_CONFIRM:
            // These values are null unless the fragment was built with newInstance(int, String,
            // String, String).
            String message = getArguments().getString("message");
            String cancelbtn = getArguments().getString("cancelButtonTitle");
            String okbtn = getArguments().getString("okButtonTitle");

            CiGAlertDialog cigAlertDialog2 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialog2.setTitle(message);
			cigAlertDialog2.setCause("");
			cigAlertDialog2.setBorderInVisible();
			cigAlertDialog2.setPositiveButton(okbtn, okClickListener);
			cigAlertDialog2.setNegativeButton(cancelbtn, cancelClickListener);
			cigAlertDialog2.setCancelable(false);
			return cigAlertDialog2;
			
		case CommonDialogFragment.DIALOG_PROFILE_ERROR:
			CiGAlertDialog cigAlertDialogTitleCause2 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleCause2.setTitle(R.string.MNA_CONN_ERR_01);
			cigAlertDialogTitleCause2.setCause(R.string.MNA_WV_ERR_01);
			cigAlertDialogTitleCause2.setPositiveButton(R.string.MNA_01, okClickListener);
			cigAlertDialogTitleCause2.setCancelable(false);
			return cigAlertDialogTitleCause2;
			
		case CommonDialogFragment.DIALOG_START_UPLOAD:
			// The host must be an ImageSelectorActivity, or the cast throws. checkSelectedItemType
			// receives the dialog before the OK interface is attached, and uploadConfirmInterface
			// must already be set through setUploadConfirmInterface.
			ImageSelectorActivity activity = (ImageSelectorActivity)getActivity();
			UploadConfirmDialog uploadConfirmDialog = new UploadConfirmDialog(activity);
			uploadConfirmDialog.setCancelable(false);

			activity.checkSelectedItemType(uploadConfirmDialog);
			
			uploadConfirmDialog.setOkListener(uploadConfirmInterface);
			return uploadConfirmDialog;
			
		case CommonDialogFragment.DIALOG_COMPLETE_UPLOAD:
			CiGAlertDialog cigAlertDialog = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialog.setTitle(R.string.MNA02_011);
			cigAlertDialog.setCause("");
			cigAlertDialog.setBorderInVisible();
			cigAlertDialog.setCancelable(false);
			cigAlertDialog.setPositiveButton(R.string.MNA_01, okClickListener);
			return cigAlertDialog;
	
		case CommonDialogFragment.DIALOG_CONFIRM_SERVER_VERSION_LESSTHAN:
			CiGAlertDialog cigAlertDialogServerVersionLessThan = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogServerVersionLessThan.setTitle(R.string.MNA01_016);
			cigAlertDialogServerVersionLessThan.setCause(R.string.MNA01_017);
			cigAlertDialogServerVersionLessThan.setPositiveButton(R.string.MNA01_018, okClickListener);
			cigAlertDialogServerVersionLessThan.setNegativeButton(R.string.MNA01_019, cancelClickListener);
			return cigAlertDialogServerVersionLessThan;

		case CommonDialogFragment.DIALOG_CONFIRM_SERVER_VERSION_NOEXIST:
			CiGAlertDialog cigAlertDialogServerVersionNoExist = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogServerVersionNoExist.setTitle(R.string.MNA01_014);
			cigAlertDialogServerVersionNoExist.setCause(R.string.MNA01_015);
			cigAlertDialogServerVersionNoExist.setPositiveButton(R.string.MNA_01, okClickListener);
			return cigAlertDialogServerVersionNoExist;

		case CommonDialogFragment.DIALOG_CONFIRM_COUNTRY:
			CiGAlertDialog cigAlertDialogTitleCause5 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleCause5.setCancelable(false);
			cigAlertDialogTitleCause5.setTitle(getString(R.string.MNA01_ERR_07) + "\n" + getString(R.string.MNA01_ERR_08));
			cigAlertDialogTitleCause5.setCause("");
			cigAlertDialogTitleCause5.setBorderInVisible();
			return cigAlertDialogTitleCause5;

		case CommonDialogFragment.DIALOG_CONFIRM_CAPI_TANDC_ERR:
			CiGAlertDialog cigAlertDialogTitleCause1 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleCause1.setTitle(R.string.MNA01_ERR_09);
			cigAlertDialogTitleCause1.setCause("");
			cigAlertDialogTitleCause1.setBorderInVisible();
			cigAlertDialogTitleCause1.setPositiveButton(R.string.MNA_01, okClickListener);
			return cigAlertDialogTitleCause1;

		case CommonDialogFragment.DIALOG_CONFIRM_CAPI_UN_MIGRATION:
			CiGAlertDialog cigAlertDialogTitleCause7 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleCause7.setTitle(R.string.MNA01_ERR_11);
			cigAlertDialogTitleCause7.setCause("");
			cigAlertDialogTitleCause7.setBorderInVisible();
			cigAlertDialogTitleCause7.setPositiveButton(R.string.MNA_01, okClickListener);
			return cigAlertDialogTitleCause7;

		case CommonDialogFragment.DIALOG_CONFIRM_CAPI_UN_AGREEMENT:
			CiGAlertDialog cigAlertDialogTitleCause8 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleCause8.setTitle(R.string.MNA01_ERR_12);
			cigAlertDialogTitleCause8.setCause("");
			cigAlertDialogTitleCause8.setBorderInVisible();
			cigAlertDialogTitleCause8.setPositiveButton(R.string.MNA_01, okClickListener);
			return cigAlertDialogTitleCause8;

		case CommonDialogFragment.DIALOG_CW_SELECTION_OVER:
			CiGAlertDialog cigAlertDialogTitleOnly2 = new CiGAlertDialog.Builder( getActivity() ).create();
			int maxSelect = getArguments().getInt(BUNDLE_KEY_MAX_SELECTION);
			cigAlertDialogTitleOnly2.setTitle(((BaseActivity)getActivity()).replaceMessage(R.string.MNA04_006, Integer.toString(maxSelect)));
			cigAlertDialogTitleOnly2.setCause("");
			cigAlertDialogTitleOnly2.setBorderInVisible();
			cigAlertDialogTitleOnly2.setCancelable(false);
			return cigAlertDialogTitleOnly2;
				
				
		case CommonDialogFragment.DIALOG_CW_FILE_NOT_EXIST:
			CiGAlertDialog cigAlertDialogTitleCause4 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleCause4.setTitle(R.string.MNA04_004);
			cigAlertDialogTitleCause4.setCause(R.string.MNA04_007);
			cigAlertDialogTitleCause4.setCancelable(false);
			return cigAlertDialogTitleCause4;
			
		case CommonDialogFragment.DIALOG_SERIES_NOT_SELECTED:
			CiGAlertDialog cigAlertDialogSeriesNoCause = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogSeriesNoCause.setTitle(getString(R.string.MNA07_ERR_003) + "\n" + getString(R.string.MNA07_ERR_004));
			cigAlertDialogSeriesNoCause.setCause("");
			cigAlertDialogSeriesNoCause.setBorderInVisible();
			return cigAlertDialogSeriesNoCause;
			
		case CommonDialogFragment.DIALOG_SERIES_ERROR_HTTP_404:
			CiGAlertDialog cigAlertDialogSeriesError404 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogSeriesError404.setTitle(R.string.MNA_CONN_ERR_01);
			NetworkMessageManager messageManager = NetworkMessageManager.getInstance();
			cigAlertDialogSeriesError404.setCause(messageManager.getHttpErrorCause(DIALOG_ERROR_HTTP_404));
			cigAlertDialogSeriesError404.setMeasures(messageManager.getHttpErrorMeasures(DIALOG_ERROR_HTTP_404));
			cigAlertDialogSeriesError404.setPositiveButton(R.string.MNA_01, okClickListener);
			return cigAlertDialogSeriesError404;

		case CommonDialogFragment.DIALOG_ERROR_CLOUDSYNC_DOWNLOAD_404:
			CiGAlertDialog cigAlertDialogCloudSyncDownload404 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogCloudSyncDownload404.setTitle(R.string.MNA_04);
			cigAlertDialogCloudSyncDownload404.setCause(R.string.MNA03_017);
			cigAlertDialogCloudSyncDownload404.setCancelable(false);
			return cigAlertDialogCloudSyncDownload404;

		case CommonDialogFragment.DIALOG_ERROR_DOWNLOAD_404:
			CiGAlertDialog cigAlertDialogDownload404 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogDownload404.setTitle(R.string.MNA_04);
			cigAlertDialogDownload404.setCause(R.string.MNA03_019);
			cigAlertDialogDownload404.setCancelable(false);
			return cigAlertDialogDownload404;
			
		case CommonDialogFragment.DIALOG_ERROR_IFVERSION:
			CiGAlertDialog cigAlertDialogMsgIfVersion = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogMsgIfVersion.setTitle(R.string.MNA04_001);
			cigAlertDialogMsgIfVersion.setCause(R.string.MNA04_002);
			cigAlertDialogMsgIfVersion.setMeasures(R.string.MNA04_003);
			cigAlertDialogMsgIfVersion.setCancelable(false);
			cigAlertDialogMsgIfVersion.setPositiveButton(R.string.MNA_01, okClickListener);
			return cigAlertDialogMsgIfVersion;
			
		case CommonDialogFragment.DIALOG_ERROR_CW_IFVERSION:
			CiGAlertDialog cigAlertDialogCwIfVersion = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogCwIfVersion.setTitle(R.string.MNA04_001);
			cigAlertDialogCwIfVersion.setCause(R.string.MNA04_002);
			cigAlertDialogCwIfVersion.setMeasures(R.string.MNA04_003);
			cigAlertDialogCwIfVersion.setCancelable(false);
			// This id and DIALOG_ERROR_CW_XMLPARSE ignore okClickListener. Their positive button
			// only calls CWManager.clearErrorType, so a listener set by the caller has no effect
			// here.
			cigAlertDialogCwIfVersion.setPositiveButton(R.string.MNA_01, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CWManager.getInstance().clearErrorType();
					
				}
			});
			return cigAlertDialogCwIfVersion;
			
		case CommonDialogFragment.DIALOG_ERROR_CW_XMLPARSE:
			CiGAlertDialog cigAlertDialogCwXmlParse = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogCwXmlParse.setTitle(R.string.MNA04_004);
			cigAlertDialogCwXmlParse.setCause(R.string.MNA04_005);
			cigAlertDialogCwXmlParse.setCancelable(false);
			cigAlertDialogCwXmlParse.setPositiveButton(R.string.MNA_01, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CWManager.getInstance().clearErrorType();
					
				}
			});
			return cigAlertDialogCwXmlParse;
			
		case CommonDialogFragment.DIALOG_ERROR_UPLOAD_XMLPARSE:
			CiGAlertDialog cigAlertDialogMsgUpload = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogMsgUpload.setTitle(R.string.MNA04_004);
			cigAlertDialogMsgUpload.setCause(R.string.MNA04_005);
			cigAlertDialogMsgUpload.setCancelable(false);
			cigAlertDialogMsgUpload.setPositiveButton(R.string.MNA_01, okClickListener);
			return cigAlertDialogMsgUpload;
			
		case CommonDialogFragment.DIALOG_ALERT_NO_EASY_PHOTO_PRINT:
			CiGAlertDialog cigAlertDialogTitleOnly3 = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogTitleOnly3.setTitle(R.string.MNA06_004);
			cigAlertDialogTitleOnly3.setCause("");
			cigAlertDialogTitleOnly3.setBorderInVisible();
			cigAlertDialogTitleOnly3.setCancelable(false);
			return cigAlertDialogTitleOnly3;
			
		case CommonDialogFragment.DIALOG_CLOUDSYNC_DOWNLOAD:
			CiGCloudDownloadDialog cigAlertDialogDownload = new CiGCloudDownloadDialog.Builder( getActivity() ).create();
			// urls must be present. Two passes classify the entries with Util.isMov, isMp4 and
			// isM4v. For "A\tB" where only B passes, isContainVideo is true and isAllVideo is
			// false, so both size buttons are shown; if both pass, only the full-size button is
			// shown; if neither passes, the cause is MNA03_014 alone.
			String[] urlsDownload = getArguments().getString("urls").split("\\t");
			long originSize = getArguments().getLong("originSize");
			long standardSize = getArguments().getLong("standardSize");
			boolean isContainVideo = false;
			// Stops at the first entry that any of the three Util checks accepts.
			for(int i=0; i < urlsDownload.length; i++){
				if(Util.isMov(urlsDownload[i])||Util.isMp4(urlsDownload[i])||Util.isM4v(urlsDownload[i])){
					isContainVideo = true;
					break;
				}
			}
			if (isContainVideo){
				boolean isAllVideo = true;
				// Runs only when some video was found, and stops at the first entry that none of
				// the checks accepts.
				for(int i=0; i < urlsDownload.length; i++){
					if(!(Util.isMov(urlsDownload[i])||Util.isMp4(urlsDownload[i])||Util.isM4v(urlsDownload[i]))){
						isAllVideo = false;
						break;
					}
				}
				// When every entry is a video, only the full-size button is offered, labelled with
				// originSize. It fires fullSizeClickListener, and the standard-size button is hidden.
				if(isAllVideo){
					cigAlertDialogDownload.setCause(getString(R.string.MNA03_001));
					String fullSizeButtonString = getString(R.string.MNA03_018).replaceAll("\\{0\\}", Util.formatSize(Long.valueOf(originSize)));
					cigAlertDialogDownload.setFullSizeButton(fullSizeButtonString, fullSizeClickListener);
					cigAlertDialogDownload.hideStandardSizeButton();
				}else{
					// With mixed entries, the cause joins MNA03_012 and MNA03_014, and both
					// buttons use labels with "{0}" replaced by the formatted sizes.
					cigAlertDialogDownload.setCause(getString(R.string.MNA03_012) + getString(R.string.MNA03_014));
					String standardSizeButtonString = getString(R.string.MNA03_016).replaceAll("\\{0\\}", Util.formatSize(standardSize));
					String fullSizeButtonString = getString(R.string.MNA03_015).replaceAll("\\{0\\}", Util.formatSize(originSize));
					cigAlertDialogDownload.setStandardSizeButton(standardSizeButtonString, okClickListener);
					cigAlertDialogDownload.setFullSizeButton(fullSizeButtonString, fullSizeClickListener);
				}
			}else{
				// With no video, the standard-size button fires okClickListener and the full-size
				// button fires fullSizeClickListener.
				cigAlertDialogDownload.setCause(getString(R.string.MNA03_014));
				String standardSizeButtonString = getString(R.string.MNA03_016).replaceAll("\\{0\\}", Util.formatSize(standardSize));
				String fullSizeButtonString = getString(R.string.MNA03_015).replaceAll("\\{0\\}", Util.formatSize(originSize));
				cigAlertDialogDownload.setStandardSizeButton(standardSizeButtonString, okClickListener);
				cigAlertDialogDownload.setFullSizeButton(fullSizeButtonString, fullSizeClickListener);
			}
			// Cancel has a null listener in every branch.
			cigAlertDialogDownload.setNegativeButton(R.string.MNA_02, null);
			cigAlertDialogDownload.setCancelable(false);
			return cigAlertDialogDownload;
			
		case CommonDialogFragment.DIALOG_CLOUDSYNC_DOWNLOAD_SUCCESS:
			CiGAlertDialog cigAlertDialogSuccess = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogSuccess.setTitle(R.string.MNA08_001);
			cigAlertDialogSuccess.setCause("");
			cigAlertDialogSuccess.setBorderInVisible();
			// Unlike the GCM variant below, the OK button here gets no listener.
			cigAlertDialogSuccess.setPositiveButton(R.string.MNA_01, null);
			cigAlertDialogSuccess.setCancelable(false);
			return cigAlertDialogSuccess;
		
		case CommonDialogFragment.DIALOG_CLOUDSYNC_DOWNLOAD_SUCCESS_GCM:
			CiGAlertDialog cigAlertDialogSuccessGcm = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDialogSuccessGcm.setTitle(R.string.MNA_04);
			cigAlertDialogSuccessGcm.setCause(R.string.MNA08_001);
			cigAlertDialogSuccessGcm.setPositiveButton(R.string.MNA_01, okClickListener);
			return cigAlertDialogSuccessGcm;
			
		case CommonDialogFragment.DIALOG_ALERT_CHECKBOX:
            String messsage_check = getArguments().getString("message");
            String checkboxMsg = getArguments().getString("checkboxMsg");
            // Declared final so the click handler can find the checkbox inside this dialog.
            final CiGAlertDialog cigAlertCheckboxDialog = new CiGAlertDialog.Builder( getActivity() ).create();
				// set title
            cigAlertCheckboxDialog.setTitle(messsage_check);
				// set cause
            cigAlertCheckboxDialog.setCause("");
				// set 境界線
            cigAlertCheckboxDialog.setBorderInVisible();
				// set checkbox message
            cigAlertCheckboxDialog.setCheckboxMsg(checkboxMsg);
				// Cancel 不可
            cigAlertCheckboxDialog.setCancelable(false);
				//ボタン追加
            cigAlertCheckboxDialog.setPositiveButton(R.string.MNA_01, new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // The checkbox is looked up when the button is clicked, so its state is
                    // current. The host activity must implement CommonDialogListener, or the cast
                    // throws; it receives "1" when checked and "0" otherwise.
                    CheckBox checkBox = (CheckBox) cigAlertCheckboxDialog.findViewById(R.id.checkBox_alert);
                    CommonDialogListener activity = (CommonDialogListener) getActivity();
                    if(checkBox.isChecked())
                        activity.onFinishCommonDialog("1");
                    else
                        activity.onFinishCommonDialog("0");
                }

            });
			return cigAlertCheckboxDialog;
			
		case CommonDialogFragment.DIALOG_OPEN_SHARE_ALBUM:
			CiGAlertDialog openShareAlbumDialog = new CiGAlertDialog.Builder( getActivity() ).create();
			openShareAlbumDialog.setTitle(R.string.MNA04_009);
			openShareAlbumDialog.setCause("");
			openShareAlbumDialog.setBorderInVisible();
			openShareAlbumDialog.setPositiveButton(R.string.MNA_11, okClickListener);
			openShareAlbumDialog.setNegativeButton(R.string.MNA_02, cancelClickListener);
			openShareAlbumDialog.setCancelable(false);
			return openShareAlbumDialog;
			
		case CommonDialogFragment.DIALOG_SHARE_ALBUM_PARAM_ERROR:
			CiGAlertDialog shareParamErrorDialog = new CiGAlertDialog.Builder( getActivity() ).create();
			shareParamErrorDialog.setTitle(R.string.MNA04_004);
			shareParamErrorDialog.setCause(R.string.MNA04_010);
			shareParamErrorDialog.setPositiveButton(R.string.MNA_01, okClickListener);
			shareParamErrorDialog.setCancelable(false);
			return shareParamErrorDialog;
			
		case CommonDialogFragment.DIALOG_ALERT_CAPACITY_OVER:
			CiGAlertDialog cigAlertDisk = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertDisk.setTitle(R.string.MNA03_005);
			cigAlertDisk.setCause("");
			cigAlertDisk.setBorderInVisible();
			cigAlertDisk.setCancelable(false);
			return cigAlertDisk;
		case CommonDialogFragment.DIALOG_ALERT_NO_EXTERNAL_STORAGE:
			CiGAlertDialog cigAlertNoExternalStorage = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertNoExternalStorage.setTitle(getString(R.string.MNA03_006) + "\n" + getString(R.string.MNA03_007));
			cigAlertNoExternalStorage.setCause("");
			cigAlertNoExternalStorage.setBorderInVisible();
			cigAlertNoExternalStorage.setCancelable(false);
			return cigAlertNoExternalStorage;
			
		case CommonDialogFragment.DIALOG_ALERT_NO_MOV_CONVERTER:
			// No title is set here. onResume picks MNA03_013 or MNA03_008 from the URL count.
			CiGAlertDialog cigAlertNoMovConverter = new CiGAlertDialog.Builder( getActivity() ).create();
			cigAlertNoMovConverter.setCause("");
			cigAlertNoMovConverter.setBorderInVisible();
			cigAlertNoMovConverter.setCancelable(false);
			return cigAlertNoMovConverter;

		default:
			break;
		}
		// Reached for DIALOG_ALERT and any id without a case.
		return null;
	}
	
	/**
	 * Runs each time the fragment resumes, after onCreateDialog. It fills in state-dependent text
	 * and buttons and can overwrite what onCreateDialog set. The casts to CiGAlertDialog hold
	 * because onCreateDialog built a CiGAlertDialog for every id handled here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Dialog dialog = getDialog();
		int id = getArguments().getInt("id");
		
		// The one-shot flag is read once, up front. Only the DIALOG_ERROR_CONNECTION and
		// DIALOG_ERROR_TIMEOUT cases below use it and clear it.
		SharedPreferences preferences = getActivity().getSharedPreferences("0", Context.MODE_PRIVATE);
		boolean bNotShowMeasures = preferences.getBoolean("700", false);
		
		// baseActivity stays null when the host is not a BaseActivity. bAgain is then false, the
		// CAPI text is skipped, and the doAgain flag is not reset.
		BaseActivity baseActivity = null;
		if(getActivity() instanceof BaseActivity) {
			baseActivity = (BaseActivity) getActivity();
		}
		
		boolean bAgain = false;
		if(null != baseActivity) {
			// The retry flag set by the host before showing the dialog. It is cleared at the end
			// of this method, so the retry buttons are applied only on the resume that follows the
			// host setting it.
			bAgain = baseActivity.getDoAgain();
		}
		
		switch (id) {
		case DIALOG_ERROR_IFVERSION:
		case DIALOG_ERROR_UPLOAD_XMLPARSE:
			break;
		case DIALOG_ERROR_HTTP_404:
		case DIALOG_ERROR_HTTP_500:
		case DIALOG_ERROR_HTTP_503:
			CiGAlertDialog cigAlertDialog;
			NetworkMessageManager messageManager;
			
			cigAlertDialog = (CiGAlertDialog)dialog;
			messageManager = NetworkMessageManager.getInstance();
			// Cause and measures come from NetworkMessageManager for the exact status code. For
			// example, id 503 asks for the 503 texts.
			cigAlertDialog.setCause(messageManager.getHttpErrorCause(id));
			cigAlertDialog.setMeasures(messageManager.getHttpErrorMeasures(id));
			// With a retry requested, the buttons become MNA_03 and MNA_02, which call the host's
			// doPositiveClick and doNegativeClick. Otherwise the buttons from onCreateDialog stay.
			if(bAgain) {
				final BaseActivity act = baseActivity;
				cigAlertDialog.setPositiveButton(R.string.MNA_03, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(null != act) {
							act.doPositiveClick();
						}
					}
				});
				cigAlertDialog.setNegativeButton(R.string.MNA_02, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(null != act) {
							act.doNegativeClick();
						}
					}
				});
			}
			break;
		case DIALOG_ERROR_CONNECTION:
			// This shares cause MNA_CONN_ERR_04 with DIALOG_ERROR_XMLPARSE, but also applies the
			// one-shot "700" flag to the measures.
			cigAlertDialog = (CiGAlertDialog)dialog;
			cigAlertDialog.setCause(R.string.MNA_CONN_ERR_04);
			if(true == bNotShowMeasures)
			{
				String messageStr = getString(R.string.MNA_CONN_ERR_05);
				messageStr += "\n" + getString(R.string.MNA06_ERR_01);
				cigAlertDialog.setMeasures(messageStr);
				
				// Clearing the flag means the MNA06_ERR_01 line appears on this resume only. The
				// next resume shows MNA_CONN_ERR_05 alone.
				SharedPreferences.Editor edt = preferences.edit();
				edt.putBoolean("700", false);
				edt.commit();
			}
			else
			{
				cigAlertDialog.setMeasures(R.string.MNA_CONN_ERR_05);
			}

			if(bAgain) {
				final BaseActivity act = baseActivity;
				cigAlertDialog.setPositiveButton(R.string.MNA_03, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(null != act) {
							act.doPositiveClick();
						}
					}
				});
				cigAlertDialog.setNegativeButton(R.string.MNA_02, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(null != act) {
							act.doNegativeClick();
						}
					}
				});
			}
			break;
		case DIALOG_ERROR_TIMEOUT:
			// Same flag handling as DIALOG_ERROR_CONNECTION, with the timeout cause
			// MNA_CONN_ERR_06.
			cigAlertDialog = (CiGAlertDialog)dialog;
			cigAlertDialog.setCause(R.string.MNA_CONN_ERR_06);
			if(true == bNotShowMeasures)
			{
				String messageStr = getString(R.string.MNA_CONN_ERR_05);
				messageStr += "\n" + getString(R.string.MNA06_ERR_01);
				cigAlertDialog.setMeasures(messageStr);

				SharedPreferences.Editor edt = preferences.edit();
				edt.putBoolean("700", false);
				edt.commit();
			}
			else
			{
				cigAlertDialog.setMeasures(R.string.MNA_CONN_ERR_05);
			}

			if(bAgain) {
				final BaseActivity act = baseActivity;
				cigAlertDialog.setPositiveButton(R.string.MNA_03, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(null != act) {
							act.doPositiveClick();
						}
					}
				});
				cigAlertDialog.setNegativeButton(R.string.MNA_02, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(null != act) {
							act.doNegativeClick();
						}
					}
				});
			}
			break;
		case DIALOG_ERROR_XMLPARSE:
			// No one-shot flag here: the measures are always MNA_CONN_ERR_05.
			cigAlertDialog = (CiGAlertDialog)dialog;
			cigAlertDialog.setCause(R.string.MNA_CONN_ERR_04);
			cigAlertDialog.setMeasures(R.string.MNA_CONN_ERR_05);
			if(bAgain) {
				final BaseActivity act = baseActivity;
				cigAlertDialog.setPositiveButton(R.string.MNA_03, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(null != act) {
							act.doPositiveClick();
						}
					}
				});
				cigAlertDialog.setNegativeButton(R.string.MNA_02, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(null != act) {
							act.doNegativeClick();
						}
					}
				});
			}
			break;
		case DIALOG_ERROR_CAPI:
			// When the host is not a BaseActivity, nothing is set, and the dialog keeps only its
			// title from onCreateDialog.
			cigAlertDialog = (CiGAlertDialog)dialog;
			if(null != baseActivity) {
				messageManager = NetworkMessageManager.getInstance();
				// Generic texts are set first, and the error-specific branches below override
				// parts of them. For example, "CAPI_TIME_OUT_ALBUM" with upload source
				// "AlbumShare" ends with title MNA_CONN_ERR_01, cause MNA_CONN_ERR_33 and empty
				// measures.
				cigAlertDialog.setCause(messageManager.getCapiErrorCause(baseActivity.getLatestCapiError()));
				cigAlertDialog.setMeasures(messageManager.getCapiErrorMeasures(baseActivity.getLatestCapiError()));
				
				if("CAPI_OUT_SERVICE".equals(baseActivity.getLatestCapiError()))
				{
					cigAlertDialog.setTitle(R.string.MNA_04);
				}
				else if("CAPI_TIME_OUT_ALBUM".equals(baseActivity.getLatestCapiError()))
				{
					if("AlbumShare".equals(baseActivity.getUploadFrom()))
					{
						cigAlertDialog.setTitle(R.string.MNA_CONN_ERR_01);
						cigAlertDialog.setCause(R.string.MNA_CONN_ERR_33);
						cigAlertDialog.setMeasures("");
					}
					else
					{
						cigAlertDialog.setCause(R.string.MNA_CONN_ERR_31);
						cigAlertDialog.setMeasures(R.string.MNA_CONN_ERR_32);
					}
				}		
				else if("CAPI_DELETED_DATA".equals(baseActivity.getLatestCapiError()))
				{
					cigAlertDialog.setTitle(R.string.MNA_CONN_ERR_01);
					cigAlertDialog.setCause(R.string.MNA_CONN_ERR_34);
					cigAlertDialog.setMeasures("");
				}
				else if("CAPI_DISK_OVERFLOW".equals(baseActivity.getLatestCapiError()))
				{
					// For disk and count overflow, only an "AlbumShare" upload source changes the
					// measures, to MNA_CONN_ERR_35. Other sources keep the NetworkMessageManager
					// text.
					if("AlbumShare".equals(baseActivity.getUploadFrom()))
					{
						cigAlertDialog.setMeasures(R.string.MNA_CONN_ERR_35);
					}
				}		
				else if("CAPI_COUNT_OVERFLOW".equals(baseActivity.getLatestCapiError()))
				{
					if("AlbumShare".equals(baseActivity.getUploadFrom()))
					{
						cigAlertDialog.setMeasures(R.string.MNA_CONN_ERR_35);
					}
				}
				
				// Inside this block act is never null, so the retry handlers call it directly.
				if(bAgain) {
					final BaseActivity act = baseActivity;
					cigAlertDialog.setPositiveButton(R.string.MNA_03, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							act.doPositiveClick();
						}
					});
					cigAlertDialog.setNegativeButton(R.string.MNA_02, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							act.doNegativeClick();
						}
					});
				} else {
					// The OK handler reads the CAPI error and upload source when clicked, not when
					// resumed. "CAPI_OUT_SERVICE" logs out and opens login; a timeout reloads for
					// "AlbumDetail" or "AlbumShare"; deleted data opens the library for
					// "AlbumDetail" or reloads for "AlbumShare".
					final BaseActivity act = baseActivity;
					cigAlertDialog.setPositiveButton(R.string.MNA_01, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if("CAPI_OUT_SERVICE".equals(act.getLatestCapiError()))
							{
								act.logout();
								act.openLoginPage();
							} 
							else if("CAPI_TIME_OUT_ALBUM".equals(act.getLatestCapiError()))
							{
								if("AlbumDetail".equals(act.getUploadFrom())
								|| "AlbumShare".equals(act.getUploadFrom()))
								{
									act.reloadPage();
								}
							}
							else if("CAPI_DELETED_DATA".equals(act.getLatestCapiError()))
							{
								if("AlbumDetail".equals(act.getUploadFrom()))
								{
									act.openLibrary();
								}
								else if("AlbumShare".equals(act.getUploadFrom()))
								{
									act.reloadPage();
								}
							}
						}
					});
				}
			}
			break;
		case DIALOG_ERROR_MEMBER_TYPE:
			((CiGAlertDialog)dialog).setCause(R.string.MNA01_ERR_10);
			break;
		case CommonDialogFragment.DIALOG_COMFIRM_MOVIE_DOWNLOAD:
			// String.split drops trailing empty strings, so "a\tb" gives 2 entries and title
			// MNA03_012, while "a" or "a\t" gives 1 entry and title MNA03_001.
			String[] urlsMovie = getArguments().getString("urls").split("\\t");
			cigAlertDialog = (CiGAlertDialog)dialog;
			if(urlsMovie != null && urlsMovie.length > 1) {
				cigAlertDialog.setTitle(getString(R.string.MNA03_012));
			} else {
				cigAlertDialog.setTitle(getString(R.string.MNA03_001));
			}
			break;
		case DIALOG_ALERT_NO_MOV_CONVERTER:
			// Same count rule as above: more than one entry gives MNA03_013, otherwise MNA03_008.
			String[] urlsConvert = getArguments().getString("urls").split("\\t");
			cigAlertDialog = (CiGAlertDialog)dialog;
			if(urlsConvert != null && urlsConvert.length > 1) {
				cigAlertDialog.setTitle(R.string.MNA03_013);
			} else {
				cigAlertDialog.setTitle(R.string.MNA03_008);
			}
			break;
		// These ids need no resume-time changes. Their dialogs are complete after onCreateDialog.
		case DIALOG_ALERT_URL_COPY:
			break;
		case DIALOG_ALERT_CAPACITY_OVER:
			break;
		case DIALOG_SHARE_ALBUM_PARAM_ERROR:
			break;
		case DIALOG_OPEN_SHARE_ALBUM:
			break;
		case DIALOG_ALERT_CHECKBOX:
			break;
		case DIALOG_ALERT_NO_EXTERNAL_STORAGE:
			break;
		default:
			break;
			
		}
		// Resetting the flag means a later resume, for example after returning from another
		// screen, does not rebuild the retry buttons unless the host sets doAgain again.
		if(null != baseActivity) {
			baseActivity.setDoAgain(false);
		}
	}

	private String getVersion(){
		StringBuilder text = new StringBuilder();
		text.append(getString(R.string.app_name));
		text.append(Util.LF);
		text.append(getString(R.string.MNA_07));
		text.append(" ");
		text.append(getVersionName());
		text.append(Util.LF);
		text.append(getString(R.string.copyright));
		return text.toString();
	}
	
	// バージョン名を取得
	protected final String getVersionName() {
		// Returns "" when the package manager cannot find this app's own package, so the version
		// line then ends with the space.
		String name = "";
		try
		{
			PackageManager packageManager = getActivity().getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
			name = info.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
		return name;
	}
	
	/**
	 * Each setter only stores the listener, and onCreateDialog reads it. Calling a setter after
	 * the dialog has been built does not change the buttons already created.
	 */
	public void setOnOkClickListener(View.OnClickListener l) {
		okClickListener = l;
	}
	public void setOnFullSizeClickListener(View.OnClickListener l) {
		fullSizeClickListener = l;
	}
	public void setOnCancelClickListener(View.OnClickListener l) {
		cancelClickListener = l;
	}
	public void setUploadConfirmInterface(UploadConfirmInterface l) {
		uploadConfirmInterface = l;
	}

	/**
	 * Implemented by the host activity of DIALOG_ALERT_CHECKBOX. It receives "1" when the checkbox
	 * was checked at OK time and "0" otherwise.
	 */
	public interface CommonDialogListener
    {
        void onFinishCommonDialog(String inputText);
    }
	
}
