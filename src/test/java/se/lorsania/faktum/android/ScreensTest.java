/*
 * Checks the screens around the purchase. Each menu item must start the expected activity with the
 * expected address, the web view must load its url, every up arrow must finish its screen, and a
 * product row must render. Steps 2 and 3 are built from the fixed activated order in order(), so
 * no server call is needed.
 */
package se.lorsania.faktum.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.lorsania.faktum.android.data.OrderStatus;
import se.lorsania.faktum.android.data.Produkt;

public class ScreensTest extends AppRun {

	static final String TERMS = "https://online.klarna.com/mobile_terms_se.yaws";

	static String opened(Activity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Gives the started class as a short name such as ".Info", with the url extra added after
		// a space when there is one. getNextStartedActivity removes the Intent, so each call reads
		// the next one.
		return next.getComponent().getShortClassName() + (next.hasExtra("url") ? " " + next.getStringExtra("url") : "");
	}

	static Intent order() {
		// The JSON of an activated order with one article. PurchaseTest reuses it to open step 2
		// while the server is down.
		String json = "{\"stat\":\"activated\",\"city\":\"1\",\"ts\":\"1\",\"phone\":\"46701234567\",\"sid\":\"7\",\"invoice\":\"5000\","
				+ "\"rno\":\"1000\",\"articles\":[{\"id\":\"2\",\"name\":\"Faktum Kalender\",\"price\":\"100.00\"}]}";
		return new Intent().putExtra("order", new OrderStatus(json));
	}

	@Test
	public void mainMenuOpensInfoAndKlarnaInfo() throws Exception {
		MainActivity main = startMain();
		assertEquals(".Info", opened(main, R.id.menu_om));
		assertEquals(".KlarnaInfo", opened(main, R.id.menu_klarna_info));
	}

	@Test
	public void steg2AndSteg3MenusOpenInfoAndTerms() {
		Steg2 steg2 = Robolectric.buildActivity(Steg2.class, order()).setup().get();
		assertEquals(".Info", opened(steg2, R.id.menu2_om));
		assertEquals(".FaktumWebview " + TERMS, opened(steg2, R.id.menu2_klarna));
		Steg3 steg3 = Robolectric.buildActivity(Steg3.class, order()).setup().get();
		assertEquals(".Info", opened(steg3, R.id.menu3_om));
		assertEquals(".FaktumWebview " + TERMS, opened(steg3, R.id.menu3_klarna));
	}

	@Test
	public void webviewLoadsItsUrl() {
		FaktumWebview web = Robolectric.buildActivity(FaktumWebview.class, new Intent().putExtra("url", TERMS)).setup().get();
		// Robolectric's WebView loads nothing; its shadow only records the last url it was asked
		// to load.
		assertEquals(TERMS, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		shadowOf(web).clickMenuItem(android.R.id.home);
		assertTrue(web.isFinishing());
	}

	@Test
	public void infoShowsHowToAndUpClosesInfoAndKlarnaInfo() {
		Info info = Robolectric.buildActivity(Info.class).setup().get();
		assertTrue(text(info, R.id.info_how).startsWith("S\u00e5 k\u00f6per du"));
		KlarnaInfo klarna = Robolectric.buildActivity(KlarnaInfo.class).setup().get();
		for (Activity screen : new Activity[] { info, klarna }) {
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void produktListAdapterRendersARow() throws Exception {
		Produkt prod = new Produkt(new JSONObject("{\"ID\":\"1\",\"produkt\":\"tidningar\",\"pris\":\"50\",\"nummer\":{\"nr\":\"12\"}}"));
		prod.selected = true;
		ProduktListAdapter adapter = new ProduktListAdapter(RuntimeEnvironment.getApplication(), R.layout.product_item, Arrays.asList(prod));
		// A null convertView makes the adapter inflate a new row; the FrameLayout only serves as
		// parent.
		android.view.View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals(1, adapter.getCount());
		// The test expects the row text to differ from the JSON name: "tidningar" with nummer 12
		// shows as "Nordblad tidning #12".
		assertEquals("Nordblad tidning #12", ((TextView) row.findViewById(R.id.pi_prodtext)).getText().toString());
		assertEquals("50", ((TextView) row.findViewById(R.id.pi_pris)).getText().toString());
		assertEquals(R.drawable.check_yes, shadowOf(((android.widget.ImageView) row.findViewById(R.id.pi_check)).getDrawable()).getCreatedFromResId());
	}
}
