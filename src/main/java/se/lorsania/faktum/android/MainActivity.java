/*
 * Sets up step 1's action bar with the logo and no title, and routes its menu. The scan item has
 * the step 1 fragment start QrScan for a result, while the about and Klarna items open Info and
 * KlarnaInfo without one.
 */
package se.lorsania.faktum.android;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * First step of a purchase. The main layout holds Steg1Fragment, which does the work.
 */
public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Request code passed with the QrScan Intent; it comes back with the result in the fragment's
	 * onActivityResult.
	 */
	final int QR_SCAN_REQUEST = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getSupportActionBar().setLogo(R.drawable.faktum_high);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu show.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_scan:
			// Started through the fragment, so the result reaches Steg1Fragment.onActivityResult.
			getSupportFragmentManager().findFragmentById(R.id.steg1_fragment)
					.startActivityForResult(new Intent(this, QrScan.class), QR_SCAN_REQUEST);
			return true;
		case R.id.menu_om:
			startActivity(new Intent(this, Info.class));
			return true;
		case R.id.menu_klarna_info:
			startActivity(new Intent(this, KlarnaInfo.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
