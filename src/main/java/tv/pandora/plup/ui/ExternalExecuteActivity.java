/*
 * Entry point for outside launches: passes the incoming data URI to MainActivity with CLEAR_TOP
 * and SINGLE_TOP, but only when no broadcast is running, and always finishes itself at once.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tv.pandora.plup.PlupApplication;

//외부실행
public class ExternalExecuteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isRecoding = ((PlupApplication) getApplication()).isBroadcasting();
		// 방송중이 아닐 때만 메인 화면을 띄움
		if (!isRecoding) {
			launchMainActivity();
		}
		finish();
	}

	private void launchMainActivity() {
		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.setData(getIntent().getData());
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainIntent);
	}
}
