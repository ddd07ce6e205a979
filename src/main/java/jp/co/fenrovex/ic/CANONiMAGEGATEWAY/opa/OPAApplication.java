/*
 * Runs when the process starts: CWManager's startApp, then clearCount; onTerminate mirrors this
 * with stopApp and clearCount.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.app.Application;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.CWManager;

public class OPAApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		CWManager.getInstance().startApp();

		/* カウント情報をクリア */
		CWManager.getInstance().clearCount();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();

		CWManager.getInstance().stopApp();
		CWManager.getInstance().clearCount();
	}
}
