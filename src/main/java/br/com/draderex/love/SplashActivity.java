/*
 * Locks the screen to portrait, then starts LoveActivity and finishes itself, so pressing back
 * never returns to this screen.
 */
package br.com.draderex.love;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, LoveActivity.class);
		startActivity(intent);
		finish();
	}
}
