/*
 * Shows a static information screen whose text comes from an HTML string resource with colored,
 * clickable links, and closes itself when the action bar's up button is pressed.
 */
package se.lorsania.faktum.android;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class Info extends SherlockActivity {

	TextView howTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		getSupportActionBar().setLogo(R.drawable.faktum_high);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Html.fromHtml(this.getString(R.string.info_hur1));
		
		howTxt = (TextView)findViewById(R.id.info_how);
		howTxt.setLinkTextColor(Color.parseColor("#FFEC008C"));
		// Without this movement method, taps on the link spans do nothing and the links are only
		// colored.
		howTxt.setMovementMethod(LinkMovementMethod.getInstance());
		howTxt.setText(Html.fromHtml(this.getString(R.string.info_hur1)));
		// Linkify.ALL also turns plain web addresses, e-mail addresses, phone numbers and map
		// addresses found in the text into links.
		Linkify.addLinks(howTxt, Linkify.ALL);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.info, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up button is handled here; it finishes the activity and returns to whichever
		// screen started it.
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
