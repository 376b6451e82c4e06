/*
 * Confirms a purchase. It reads a serialized OrderStatus from the "order" extra, saves its phone
 * number to the default shared preferences under "tele", and shows the ordered article names. A
 * shared SmsReceiver is given this activity and is registered only while the activity is resumed,
 * and updatePin lets outside callers fill in the PIN field. Pressing confirm runs
 * SendHttpActivation, which posts the order and PIN. On an "activated" reply it opens Steg3 with
 * the server's parsed status; otherwise it shows an error dialog.
 */
package se.lorsania.faktum.android;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import se.lorsania.faktum.android.data.OrderStatus;
import se.lorsania.faktum.android.data.Produkt;
import se.lorsania.faktum.android.fragments.KlarnaErrorDialogFragment;

public class Steg2 extends SherlockFragmentActivity {
	
	OrderStatus os;
		
	TextView pin, confirm;
	Button cancel_btn;
	View konf_btn;
	SmsReceiver sms;
	
	/**
	 * Guards against a second submission: a click clears it before starting the request, and
	 * onPostExecute and onResume set it back. Until then, further taps are ignored.
	 */
	boolean clickable = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steg2);
		
		// Paired with activityStop in onStop for analytics screen tracking.
		EasyTracker.getInstance().activityStart(this);
		
		getSupportActionBar().setLogo(R.drawable.faktum_high);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		
		// Needs the intent to carry extras with an "order" entry; without any extras, getExtras
		// returns null and this line throws.
		os = (OrderStatus)extras.getSerializable("order");
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsPutter = prefs.edit();
		
		prefsPutter.putString("tele", os.phone);
		prefsPutter.commit();
		
		pin = (TextView)findViewById(R.id.s2_pin);
		
		konf_btn = findViewById(R.id.s2_confirm);
		konf_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickable) {
					clickable = false;
					
					EasyTracker.getTracker().trackEvent("Mobilkop", "Bekrafta kop", getArticleString(os.articles), 1L);

					(new SendHttpActivation()).execute("");
				}		
			}
		});
		
		cancel_btn = (Button)findViewById(R.id.s2_cancel);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pin.setText("");
				finish();				
			}
		});
		
		confirm = (TextView)findViewById(R.id.s2_confirm_text);
		String confirmTxt = this.getString(R.string.confirm_thankyou);
		confirm.setText(String.format(confirmTxt,getArticleString(os.articles)));
		
		// A single shared receiver instance is used, not one per activity, and it gets a reference
		// to this activity.
		sms = SmsReceiver.getInstance();
		sms.setSteg2act(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		clickable = true;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Registered in onResume and unregistered in onPause so the two calls always pair up;
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(sms, filter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(sms);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Joins article names with ", " and leaves a space after each name, so "Tidning" and
	 * "Kalender" give "Tidning , Kalender ". An empty list gives "".
	 */
	public String getArticleString(List<Produkt> artiklar) {
		String str = "";
		int count = 0;
		
		for(Produkt p : artiklar) {
			if(count > 0) str += ", ";
			str += p.articleName+" ";
			count++;
		}
		
		return str;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.steg2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu2_om:
			Intent infoIntent = new Intent(this, Info.class);
			startActivity(infoIntent);
			return true;
		case R.id.menu2_klarna:
			Intent intent = new Intent(this, FaktumWebview.class);
			intent.putExtra("url", "https://online.klarna.com/mobile_terms_se.yaws");
			startActivity(intent);
			return true;
		// Up finishes the activity and still passes the item on to the superclass, whose result is
		// returned.
		case android.R.id.home:
			finish();
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Left empty so the back key does nothing here; the cancel button and the up button are what
	 * finish this screen.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	public void updatePin(String pinStr) {
		pin.setText(pinStr);
	}
	
	/**
	 * Sends the activation request off the UI thread; the returned string is handled by
	 * onPostExecute on the UI thread.
	 */
	public class SendHttpActivation extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost("https://orders.example/activate.php");

		    try {
		        // Six form fields are sent: tel, art, sid, city, rno, and pin, which is read from
		        // the PIN field at send time.
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("tel", os.phone));
		        nameValuePairs.add(new BasicNameValuePair("art", os.articlesRaw));
		        nameValuePairs.add(new BasicNameValuePair("sid", os.sid));
		        nameValuePairs.add(new BasicNameValuePair("city", os.city));
		        nameValuePairs.add(new BasicNameValuePair("rno", os.rno));
		        nameValuePairs.add(new BasicNameValuePair("pin", pin.getText().toString()));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		        HttpResponse response = httpclient.execute(httppost);
		        
		        // Only a 200 response returns the body; any other status, or a protocol or I/O
		        // error, falls through to the empty string below.
		        if(response.getStatusLine().getStatusCode() ==  HttpStatus.SC_OK){
		            return Utils.convertStreamToString(response.getEntity().getContent());
		        } 
		    } catch (ClientProtocolException e) {

		    } catch (IOException e) {

		    } finally {
		        // Runs on every path, including after the return inside try, so the client's
		        // connections are released each time.
		        httpclient.getConnectionManager().shutdown();
		    }
			
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Even an empty result is parsed. Any stat other than "activated" opens the error
			// dialog, which shows R.string.server_fel when there is no stat. This local os hides
			// the field, so Steg3 receives the server's status, not the one passed in.
			OrderStatus os = new OrderStatus(result);
			clickable = true;
			
			if("activated".equalsIgnoreCase(os.stat)) {
				Intent klarnaIntent = new Intent(Steg2.this, Steg3.class);
				klarnaIntent.putExtra("order", os);
				Steg2.this.startActivity(klarnaIntent);
			}
			else {
				KlarnaErrorDialogFragment kedf = new KlarnaErrorDialogFragment(os.error, os.stat);
				kedf.show(getSupportFragmentManager(), "kedf2");
			} 		    
		}
	}
}
