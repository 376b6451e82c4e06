/*
 * Runs the first step of a purchase: the user picks a region, toggles articles loaded for it, and
 * enters seller and phone numbers. The spinner holds the region; location updates and scanned QR
 * codes can also set it, and a selection reloads the list through LoadProduktLista. The buy button
 * builds an order string and hands it to SendHttpReservation, whose reply becomes an OrderStatus
 * that either opens Steg2 or shows an error dialog. produktList and clickable are shared by the UI
 * callbacks and the tasks' UI-thread callbacks.
 */
package se.lorsania.faktum.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

import se.lorsania.faktum.android.R;
import se.lorsania.faktum.android.Steg2;
import se.lorsania.faktum.android.Utils;
import se.lorsania.faktum.android.data.OrderStatus;
import se.lorsania.faktum.android.data.Produkt;

public class Steg1Fragment extends SherlockFragment {

	EditText seller_id;
	EditText buyer_tel;
	ImageView check1;
	ImageView check2;
	Spinner spinner;
	View kop_btn;
	View prod1;
	View prod2;
	View steg1;
	TextView prodtxt1;
	TextView prodtxt2;
	TextView prodpris1;
	TextView prodpris2;
	/**
	 * Lets only one reservation request run at a time; cleared on the buy click and set again when
	 * the reply is handled or the fragment resumes.
	 */
	boolean clickable = true;

	/**
	 * Articles for the current region in server order; only the first two get rows, check boxes
	 * and prices on screen.
	 */
	List<Produkt> produktList = new ArrayList<Produkt>();

	LayoutInflater inflater;

	final int QR_SCAN_REQUEST = 10;

	/**
	 * Spinner position picked from the location, 0 or 1; it keeps its previous value when the fix
	 * is near neither city.
	 */
	int gpsRegion = 0;

	// picks the data region closest to the current location
	LocationListener locListener = new LocationListener() {
		// distanceBetween writes metres into results[0], so each test means within 100 km. The
		// second test runs last and wins when both match, and a changed spinner position reloads
		// the list through the spinner listener.
		public void onLocationChanged(Location location) {
			double gbgLat = 57.7000;
			double gbgLong = 11.96600;
			double mlmLat = 55.583333;
			double mlmLong = 13.033333;

			float[] results = new float[1];
			Location.distanceBetween(location.getLatitude(),
					location.getLongitude(), gbgLat, gbgLong, results);
			if (results[0] < 100000) {
				gpsRegion = 0; // Close to Gothenburg
			}

			Location.distanceBetween(location.getLatitude(),
					location.getLongitude(), mlmLat, mlmLong, results);
			if (results[0] < 100000) {
				gpsRegion = 1; // Close to Malmö
			}
			spinner.setSelection(gpsRegion);
		}

		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.steg1, container);
		this.inflater = inflater;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// region spinner setup
		spinner = (Spinner) view.findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.region_lista,
						R.layout.faktum_spinner_item);
		adapter.setDropDownViewResource(R.layout.faktum_simplespinner_dropdown_item);
		spinner.setAdapter(adapter);

		// Buy button setup
		kop_btn = view.findViewById(R.id.s1_buy);
		// The order is built here on the UI thread before the task starts, and later taps are
		// ignored until onPostExecute or onResume sets clickable back.
		kop_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clickable) {
					clickable = false;

					new SendHttpReservation().execute(buildProduktOrder());
				}
			}
		});

		seller_id = (EditText) view.findViewById(R.id.s1_idnummer);
		buyer_tel = (EditText) view.findViewById(R.id.s1_mobilnummer);

		// A number saved under the tele preference prefills the phone field; an empty stored value
		// leaves the field as it is.
		String tel = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("tele", "");
		if (!tel.equals("")) {
			buyer_tel.setText(tel);
		}

		steg1 = view.findViewById(R.id.s1_steg1);
		prod1 = view.findViewById(R.id.s1_prod1);
		prod2 = view.findViewById(R.id.s1_prod2);
		check1 = (ImageView) view.findViewById(R.id.s1_check1);
		check2 = (ImageView) view.findViewById(R.id.s1_check2);
		prodtxt1 = (TextView) view.findViewById(R.id.s1_prodtext1);
		prodtxt2 = (TextView) view.findViewById(R.id.s1_prodtext2);
		prodpris1 = (TextView) view.findViewById(R.id.s1_pris1);
		prodpris2 = (TextView) view.findViewById(R.id.s1_pris2);

	}

	@Override
	public void onResume() {
		super.onResume();

		clickable = true;

		// get location for data region autoselect
		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		long minTime = 10000;
		float minDistance = 1.f;
		// Network-based fixes at most every 10 s or 1 m of movement; onPause removes the listener,
		// so fixes arrive only while the fragment is resumed.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, minTime, minDistance,
				locListener);

		// The selected label picks the article database: the Göteborg entry loads faktum and every
		// other entry loads skane. The listener is set anew on each resume.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (spinner.getSelectedItem().equals("G\u00f6teborg"))
					new LoadProduktLista().execute("faktum");
				else
					new LoadProduktLista().execute("skane");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Tapping flips the selected flag on the article itself and redraws; taps do nothing while
		// the list has no article for that row.
		check1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (produktList.size() > 0) {
					produktList.get(0).selected = !produktList.get(0).selected;
					redrawProduktLista();
				}
			}
		});
		check2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (produktList.size() > 1) {
					produktList.get(1).selected = !produktList.get(1).selected;
					redrawProduktLista();
				}
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE))
				.removeUpdates(locListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Expects qr_data to be a URL whose query holds key=value pairs: sid fills the seller
		// field, and region is 1-based, so region=2 selects spinner position 1 and loads that
		// list. Missing extras, no query, a pair without a value or a non-numeric region throws,
		// and any exception shows the rescan message.
		if (requestCode == QR_SCAN_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					String[] params = data.getExtras().getString("qr_data")
							.split("\\?")[1].split("&");

					for (int i = 0; i < params.length; i++) {
						String[] temp = params[i].split("=");
						if (temp[0].equalsIgnoreCase("sid"))
							seller_id.setText(temp[1]);
						if (temp[0].equalsIgnoreCase("region")) {

							spinner.setSelection(Integer.parseInt(temp[1]) - 1);
							if (spinner.getSelectedItem().equals("G\u00f6teborg"))
								new LoadProduktLista().execute("faktum");
							else
								new LoadProduktLista().execute("skane");
						}
					}
				} catch (Exception e) {
					showError("Scannade du r\u00e4tt QR kod? F\u00f6rs\u00f6k igen.");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showError(final String error) {
		// Posted to the UI thread so it may be called from any thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				KlarnaErrorDialogFragment kedf = new KlarnaErrorDialogFragment(
						"QR error", error);
				kedf.show(getActivity().getSupportFragmentManager(), "error1");
			}
		});
	}

	public class LoadProduktLista extends
			AsyncTask<String, Integer, List<Produkt>> {
		@Override
		protected List<Produkt> doInBackground(String... params) {
			// params[0] is the database name chosen from the spinner label; a failed download
			// gives an empty list, which hides both article rows.
			String url = "http://shop.example/articles.php?db=" + params[0];
			String prodString = Utils.stringFromUrl(url);
			if (prodString == null)
				return new ArrayList<Produkt>();

			return Utils.parseJson(prodString);
		}

		@Override
		protected void onPostExecute(List<Produkt> result) {
			updateProduktList(result);
		}
	}

	/**
	 * Replaces the whole list, so earlier articles and their selections are dropped, then redraws.
	 */
	public void updateProduktList(List<Produkt> prodList) {
		produktList.clear();
		produktList.addAll(prodList);
		redrawProduktLista();
	}

	/**
	 * With an empty list both rows hide; otherwise row one always shows and row two only when a
	 * second article exists. ID 1 is shown as a numbered issue built from nummer, every other ID
	 * by its produkt name, and prices get a kr suffix.
	 */
	public void redrawProduktLista() {
		if (produktList.isEmpty()) {
			prod1.setVisibility(View.GONE);
			prod2.setVisibility(View.GONE);
			return;
		}
		prod1.setVisibility(View.VISIBLE);
		Produkt p1 = produktList.get(0);
		if (p1.selected)
			check1.setImageResource(R.drawable.check_yes);
		else
			check1.setImageResource(R.drawable.check_no);
		if (p1.ID.equals("1"))
			prodtxt1.setText("Faktum tidning #" + p1.nummer);
		else
			prodtxt1.setText(p1.produkt);

		prodpris1.setText(p1.pris + " kr");

		if (produktList.size() > 1) {
			prod2.setVisibility(View.VISIBLE);
			Produkt p2 = produktList.get(1);
			if (p2.selected)
				check2.setImageResource(R.drawable.check_yes);
			else
				check2.setImageResource(R.drawable.check_no);

			if (p2.ID.equals("1"))
				prodtxt2.setText("Faktum tidning #" + p2.nummer);
			else
				prodtxt2.setText(p2.produkt);

			prodpris2.setText(p2.pris + " kr");
		} else {
			prod2.setVisibility(View.GONE);
		}
	}

	public class SendHttpReservation extends
			AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// The product order string, built on the UI thread by the buy button
			String order = params[0];
			EasyTracker.getTracker().trackEvent("Mobilkop", "Kop", order, 1l);

			// 1 for the Göteborg entry and 2 for every other entry, sent as the city field.
			int region = getRegionId();

			// Base 64 encode it so critical meta characters are escaped
			String base64Order = "";
			try {
				base64Order = Base64.encodeToString(order.getBytes("UTF-8"),
						Base64.DEFAULT);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(
					"https://shop.example/reserve.php");

			// Example: 0701234567 becomes 46701234567, +46701234567 becomes 46701234567, and any
			// other form is sent as typed.
			String tel = buyer_tel.getText().toString();
			// Strip a leading + and replace a leading 0 with the 46 country code.
			if (tel.startsWith("+")) {
				tel = tel.substring(1, tel.length());
			} else if (tel.startsWith("0")) {
				tel = tel.substring(1, tel.length());
				tel = "46" + tel;
			}

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				nameValuePairs.add(new BasicNameValuePair("tel", tel));
				nameValuePairs.add(new BasicNameValuePair("art", base64Order));
				nameValuePairs.add(new BasicNameValuePair("sid", seller_id
						.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("city", region + ""));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				// The body is read into a string before the finally block shuts the connection
				// manager down. Any non-200 status or I/O failure falls through to the empty
				// string.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return Utils.convertStreamToString(response.getEntity()
							.getContent());
				}

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String value) {
			// An empty or malformed reply leaves stat null and takes the error branch, where the
			// dialog falls back to its server error text because stat is passed as the message.
			OrderStatus os = new OrderStatus(value);

			clickable = true;
			// Only a stat of reserverad, in any letter case, counts as success; the whole
			// OrderStatus goes to Steg2 as a Serializable extra.
			if ("reserverad".equalsIgnoreCase(os.stat)) {
				Intent intent = new Intent(getActivity(), Steg2.class);
				intent.putExtra("order", os);
				startActivity(intent);
			} else {
				KlarnaErrorDialogFragment kedf = new KlarnaErrorDialogFragment(
						os.error, os.stat);
				kedf.show(getActivity().getSupportFragmentManager(), "kedf");
			}
		}
	}

	/**
	 * @return A separated string with the desired products
	 */
	private String buildProduktOrder() {
		// Concatenates the segments of every selected article in list order, so two selected
		// articles give two segments each ending in $$$; with nothing selected the result is
		// empty.
		StringBuffer sb = new StringBuffer();

		for (Produkt prod : produktList) {
			if (prod.selected) {
				sb.append(prod.getOrderString());
			}
		}

		return sb.toString();

	}

	private int getRegionId() {
		return spinner.getSelectedItem().equals("G\u00f6teborg") ? 1 : 2;
	}

	@SuppressWarnings("unused")
	private String getMyPhoneNumber() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getActivity().getSystemService(
				Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}
}
