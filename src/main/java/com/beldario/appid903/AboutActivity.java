/*
 * Shows the about screen, applying the user's saved language to the activity context before the
 * activity is created. It also hides a toggle for turn hints behind a long press on one text view,
 * and the Up button closes the screen.
 */
package com.beldario.appid903;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid903.activities.SubActivity;
import com.beldario.appid903.helper.MyContextWrapper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;

public class AboutActivity extends SubActivity {
	@Override
	protected void attachBaseContext(Context newBase) {

		// Assigned here, before super.attachBaseContext, because this runs before onCreate and the
		// language must be known to build the wrapped context.
		myPreferencesManager = new MyPreferencesManager(newBase);

		String lang = myPreferencesManager.loadStringPreferences("user_lang_pref");
		// An empty preference keeps the system locale; any other value, for example "de", goes
		// through MyContextWrapper.wrap.
		if (!lang.isEmpty()) {
			super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
		} else {
			super.attachBaseContext(newBase);
		}

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		ActionBar b = getSupportActionBar();
		b.setHomeButtonEnabled(true);
		b.setDisplayHomeAsUpEnabled(true);
		b.setTitle(getString(R.string.wiki_about));
		TextView tv = (TextView) findViewById(R.id.textView17);
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Each long press flips the Prefs turn-hint flag and reports the new state in a
				// toast.
				if (Prefs.isTurnEnabled()) {
					Prefs.setIsTurnEnabled(false);
					Toast.makeText(AboutActivity.this, "Turn hints disabled", Toast.LENGTH_LONG).show();
				} else {
					Prefs.setIsTurnEnabled(true);
					Toast.makeText(AboutActivity.this, "Turn hints enabled", Toast.LENGTH_LONG).show();

				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void setActionBarTitle() {
	}

	@Override
	public void setTag() {
		TAG = "AboutActivity";
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
