/*
 * Shows a receipt for an activated order. It reads the OrderStatus from the "order" extra, fills
 * in the seller, phone, invoice and up to two product lines with their summed price, and stamps
 * the current device time. Leaving goes through closeReceipt, which shows a warning dialog
 * carrying an intent for MainActivity instead of finishing directly. The back key is disabled.
 */
package se.lorsania.faktum.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import se.lorsania.faktum.android.data.OrderStatus;
import se.lorsania.faktum.android.data.Produkt;
import se.lorsania.faktum.android.fragments.FaktumWarningDialogFragment;

public class Steg3 extends SherlockFragmentActivity {
	
	OrderStatus os;
	
	Button exit;
	TextView prod1_txt, prod1_pris, prod2_txt, prod2_pris, summa, seller, buyer, datum, faktura;
	View prod1, prod2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steg3);
		
		// Paired with activityStop in onStop for analytics screen tracking.
		EasyTracker.getInstance().activityStart(this);
		
		getSupportActionBar().setLogo(R.drawable.faktum_high);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		
		os = (OrderStatus)extras.getSerializable("order");
		
		seller = (TextView)findViewById(R.id.s3_seller);
		buyer = (TextView)findViewById(R.id.s3_buyer);
		datum = (TextView)findViewById(R.id.s3_date);
		faktura = (TextView)findViewById(R.id.s3_invoice);
		
		prod1 = findViewById(R.id.s3_prod1);
		prod2 = findViewById(R.id.s3_prod2);
		
		prod1_txt = (TextView)findViewById(R.id.s3_prod1_txt);
		prod1_pris = (TextView)findViewById(R.id.s3_prod1_pris);
		
		prod2_txt = (TextView)findViewById(R.id.s3_prod2_txt);
		prod2_pris = (TextView)findViewById(R.id.s3_prod2_pris);
		
		summa = (TextView)findViewById(R.id.s3_total_pris);
		
		populateProductFields(os.articles);
		
		seller.setText("S\u00e4ljare: "+os.sid);
		buyer.setText("Tel: "+os.phone);
		faktura.setText("Faktura: "+os.invoice);
		
		// The time shown is the device clock when the receipt opens: a four-digit year, month and
		// day run together, then hours and minutes.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm");
		datum.setText(sdf.format(new Date()));
		
		exit = (Button)findViewById(R.id.s3_exit);
		exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeReceipt();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.steg3, menu);
		return true;
	}
	
	/**
	 * Needs at least one product, since get(0) throws on an empty list, and shows at most two; any
	 * further products are neither shown nor counted. Prices must be plain numbers such as
	 * "99.50", because parseDouble throws otherwise.
	 */
	private void populateProductFields(List<Produkt> prodList) {
		Produkt p1, p2;
		double totalPris = 0;
		
		p1 = prodList.get(0);
		
		prod1_txt.setText(p1.articleName);
		prod1_pris.setText(p1.pris);
		totalPris += Double.parseDouble(p1.pris);
		
		if(prodList.size() > 1) {
			prod2.setVisibility(View.VISIBLE);
			p2 = prodList.get(1);
			prod2_txt.setText(p2.articleName);
			prod2_pris.setText(p2.pris);
			totalPris += Double.parseDouble(p2.pris);
		}
		else 
			prod2.setVisibility(View.GONE);
		
		// For prices "99.50" and "49" the total is 148.5, printed as "148.50". String.format uses
		// the default locale, so a Swedish device prints "148,50".
		summa.setText(String.format("%.2f", totalPris));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu3_om:
			Intent infoIntent = new Intent(this, Info.class);
			startActivity(infoIntent);
			return true;
		case R.id.menu3_klarna:
			Intent intent = new Intent(this, FaktumWebview.class);
			intent.putExtra("url", "https://online.klarna.com/mobile_terms_se.yaws");
			startActivity(intent);
			return true;
		// Up goes through the same warning dialog as the exit button and does not finish the
		// activity itself.
		case android.R.id.home:
			closeReceipt();
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Empty so the back key does nothing on the receipt.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	/**
	 * The dialog receives the warning text and the MainActivity intent; what happens on confirm is
	 * up to the dialog.
	 */
	private void closeReceipt() {
		Intent s1Int = new Intent(this, MainActivity.class);
		
		FaktumWarningDialogFragment fwdf = new FaktumWarningDialogFragment("0", getString(R.string.kvitto_exit_warning), s1Int);
		fwdf.show(getSupportFragmentManager(), "fwdf");
	}
}
