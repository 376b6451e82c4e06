/*
 * Hosts one WebView under the app's action bar, with the logo shown and the title hidden. The
 * address comes from the starting Intent, so any screen can reuse it for any page.
 */
package se.lorsania.faktum.android;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the page named by the "url" extra; the action bar up arrow closes it.
 */
public class FaktumWebview extends SherlockActivity {

	WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		getSupportActionBar().setLogo(R.drawable.faktum_high);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		web = (WebView)findViewById(R.id.webview);
		web.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// finish returns to whichever screen started this one; ScreensTest opens it from the
			// Steg2 and Steg3 menus.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
