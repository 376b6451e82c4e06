/*
 * Drives whole purchases against the running ShopServer and checks both the screens and what the
 * server recorded, such as the SMS it sent and whether reserve.php came over TLS. The helpers
 * click through step 1, find dialog fragments by tag, build SMS PDUs and broadcast the server's
 * last text. All tests in the class share one server, so its counters and reservations carry over
 * between them.
 */
package se.lorsania.faktum.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.lorsania.faktum.android.data.OrderStatus;
import se.lorsania.faktum.stub.ShopServer;

public class PurchaseTest extends AppRun {

	/** Buys both products of step 1 and returns the activity it started, or null. */
	static Intent buy(final MainActivity main, String seller, String phone) throws Exception {
		main.findViewById(R.id.s1_check1).performClick();
		main.findViewById(R.id.s1_check2).performClick();
		((EditText) main.findViewById(R.id.s1_idnummer)).setText(seller);
		((EditText) main.findViewById(R.id.s1_mobilnummer)).setText(phone);
		main.findViewById(R.id.s1_buy).performClick();
		final Intent[] started = new Intent[1];
		// Stops at whichever comes first, a started activity or the "kedf" dialog.
		// getNextStartedActivity takes the Intent off Robolectric's queue, so it is kept in the
		// array for the return.
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null || dialog(main, "kedf") != null);
		return started[0];
	}

	static Dialog dialog(FragmentActivity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// When no fragment has the tag this gives null, so the waits keep polling.
		return fragment == null ? null : fragment.getDialog();
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.fa_message)).getText().toString();
	}

	/** A GSM SMS-DELIVER PDU with the text in UCS-2. */
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(0x04);
		// The address length counts digits, not bytes: 11 for "46700000000".
		pdu.write(from.length());
		pdu.write(0x91);
		// An odd digit count is padded with F. Each pair is written low nibble first, so "46"
		// becomes 0x64.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		pdu.write(0);
		pdu.write(0x08);
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00 });
		// The length byte counts octets, two per character: "Din PIN-kod: 1234" is 17 characters
		// and gives 34.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	/** Delivers the gateway's last text to the phone. */
	static void deliverSms() throws Exception {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu("46700000000", shop.sms.lastText()) });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		// An always-true condition just idles the main looper once, so the broadcast reaches its
		// receiver before the test reads the screen.
		waitFor(() -> true);
	}

	static Steg2 steg2(String seller) throws Exception {
		Intent reserved = buy(startMain(), seller, "0701234567");
		assertEquals(Steg2.class.getName(), reserved.getComponent().getClassName());
		// The Intent that step 1 started is replayed into a new Steg2, since Robolectric does not
		// launch started activities by itself.
		return Robolectric.buildActivity(Steg2.class, reserved).setup().get();
	}

	@Test
	public void buyReservesAndOpensSteg2WithTheOrder() throws Exception {
		Steg2 steg2 = steg2("123");
		// The app sends the number rewritten from 0701234567 to 46701234567, and the server texts
		// whatever number it received.
		assertEquals("46701234567", shop.sms.sent.get(shop.sms.sent.size() - 1)[0]);
		assertTrue(shop.reservedOverTls);
		assertEquals(String.format(steg2.getString(R.string.confirm_thankyou), "Faktum #12 , Faktum Kalender "),
				text(steg2, R.id.s2_confirm_text));
		assertEquals("46701234567", PreferenceManager.getDefaultSharedPreferences(steg2).getString("tele", ""));
		// A fresh step 1 is expected to fill in the number from the "tele" preference the purchase
		// saved.
		assertEquals("46701234567", text(startMain(), R.id.s1_mobilnummer));
	}

	@Test
	public void buyWithoutSellerShowsServersMessage() throws Exception {
		MainActivity main = startMain();
		assertEquals(null, buy(main, "", "0701234567"));
		assertEquals("S\u00e4ljarens ID saknas.", message(dialog(main, "kedf")));
		// recreate checks that the error dialog and its text survive a configuration change.
		run.recreate();
		assertEquals("S\u00e4ljarens ID saknas.", message(dialog(run.get(), "kedf")));
	}

	@Test
	public void smsPinThenConfirmShowsReceipt() throws Exception {
		final Steg2 steg2 = steg2("123");
		deliverSms();
		// The PIN field must hold the digits from the text, which proves the SMS path reached step
		// 2.
		assertEquals(shop.sms.lastText().replace("Din PIN-kod: ", ""), text(steg2, R.id.s2_pin));
		steg2.findViewById(R.id.s2_confirm).performClick();
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(steg2).getNextStartedActivity()) != null);
		OrderStatus order = (OrderStatus) started[0].getSerializableExtra("order");
		ActivityController<Steg3> receipt = Robolectric.buildActivity(Steg3.class, started[0]).setup();
		Steg3 steg3 = receipt.get();
		assertEquals("S\u00e4ljare: 123", text(steg3, R.id.s3_seller));
		assertEquals("Tel: 46701234567", text(steg3, R.id.s3_buyer));
		assertEquals("Faktura: " + order.invoice, text(steg3, R.id.s3_invoice));
		assertEquals("Faktum #12", text(steg3, R.id.s3_prod1_txt));
		assertEquals("Faktum Kalender", text(steg3, R.id.s3_prod2_txt));
		assertEquals("100.00", text(steg3, R.id.s3_prod2_pris));
		assertEquals(String.format("%.2f", 150.0), text(steg3, R.id.s3_total_pris));

		steg3.findViewById(R.id.s3_exit).performClick();
		waitFor(() -> true);
		// The "fwdf" dialog opened by exit is looked up after recreate, so it must survive the
		// change before its positive button starts step 1.
		receipt.recreate();
		steg3 = receipt.get();
		((AlertDialog) dialog(steg3, "fwdf")).getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(MainActivity.class.getName(), shadowOf(steg3).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPinShowsError() throws Exception {
		final Steg2 steg2 = steg2("123");
		String pin = shop.sms.lastText().replace("Din PIN-kod: ", "");
		((EditText) steg2.findViewById(R.id.s2_pin)).setText(pin.equals("0000") ? "1111" : "0000");
		steg2.findViewById(R.id.s2_confirm).performClick();
		waitFor(() -> dialog(steg2, "kedf2") != null);
		assertEquals("Fel PIN-kod. F\u00f6rs\u00f6k igen.", message(dialog(steg2, "kedf2")));
	}

	@Test
	public void cancelClearsPinAndCloses() throws Exception {
		Steg2 steg2 = steg2("123");
		deliverSms();
		steg2.findViewById(R.id.s2_cancel).performClick();
		assertEquals("", text(steg2, R.id.s2_pin));
		assertTrue(steg2.isFinishing());
	}

	@Test
	public void shopDownHidesProductsAndShowsErrors() throws Exception {
		// Stopping the server makes every request fail. The finally block starts a fresh one, so
		// later tests and stopShop still have a running server.
		shop.stop();
		try {
			final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(() -> main.findViewById(R.id.s1_prod1).getVisibility() == View.GONE);
			assertEquals(null, buy(main, "123", "0701234567"));
			assertEquals(main.getString(R.string.server_fel), message(dialog(main, "kedf")));
			final Steg2 steg2 = Robolectric.buildActivity(Steg2.class, ScreensTest.order()).setup().get();
			steg2.findViewById(R.id.s2_confirm).performClick();
			waitFor(() -> dialog(steg2, "kedf2") != null);
			assertEquals(main.getString(R.string.server_fel), message(dialog(steg2, "kedf2")));
		} finally {
			shop = ShopServer.start();
		}
	}
}
