/*
 * Relaunches itself once. The first instance starts a copy in a new task, flagged with
 * from_landing, and finishes. The copy sees the flag and opens EULAActivity if it is the root of
 * its task; otherwise it just finishes.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LandingActivity extends Activity
{
	private final String INTENT_KEY_FROM_LANDING = "from_landing";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			boolean fromLanding = extras.getBoolean(INTENT_KEY_FROM_LANDING, false);
			extras.clear();
			if (fromLanding)
			{
				if (isTaskRoot())
				{
					/* いちばん最初なのでアプリ立ち上げ */
					startApp();
					return;
				}
				finish();
				return;
			}
		}

		launch();
		finish();
	}

	private void startApp()
	{
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String curName = getApplicationContext().getPackageName();
		intent.setClassName(curName, curName + "." + EULAActivity.class.getSimpleName());
		startActivity(intent);
	}

	private void launch()
	{
		String curName = getApplicationContext().getPackageName();

		Intent intent = new Intent();
		// NO_ANIMATION hides the hop between the two instances.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(curName, curName + "." + LandingActivity.class.getSimpleName());
		intent.putExtra(INTENT_KEY_FROM_LANDING, true);
		startActivity(intent);
	}
}
