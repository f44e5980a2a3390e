/*
 * Closes itself when the blocked-user finish action is broadcast. onCreate registers the receiver
 * and onDestroy unregisters it, so the registration lasts only while the activity exists.
 */
package tv.pandora.plup.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class BlockUserActivity extends ActionBarActivity {

	//차단 시청자 액티비티 종료 브로드캐스트를 받으면 액티비티를 종료한다.
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("tv.pandora.plup.ACTION_BLOCKUSER_ACTIVITY_FINISH")) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		registerReceiver(finishReceiver, new IntentFilter("tv.pandora.plup.ACTION_BLOCKUSER_ACTIVITY_FINISH"));

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// This must stay paired with the registration in onCreate, because unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(finishReceiver);

		super.onDestroy();
	}
}
