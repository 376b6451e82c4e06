/*
 * Checks step 1: the products of the default region, and switching region by the spinner, by a
 * network location near Malmö and by a scanned QR code. It also toggles a product and scans a QR
 * code the app rejects. scan draws a real QR image into a camera frame, so QrScan's own decoding
 * runs.
 */
package se.lorsania.faktum.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class Steg1Test extends AppRun {

	@Test
	public void startShowsGoteborgsProducts() throws Exception {
		MainActivity main = startMain();
		// Göteborg is expected as the spinner's choice on start.
		assertEquals("G\u00f6teborg", ((Spinner) main.findViewById(R.id.spinner1)).getSelectedItem());
		assertEquals("Faktum tidning #12", text(main, R.id.s1_prodtext1));
		assertEquals("50 kr", text(main, R.id.s1_pris1));
		assertEquals("kalendrar", text(main, R.id.s1_prodtext2));
		assertEquals("100 kr", text(main, R.id.s1_pris2));
	}

	@Test
	public void otherRegionLoadsItsProducts() throws Exception {
		final MainActivity main = startMain();
		((Spinner) main.findViewById(R.id.spinner1)).setSelection(1);
		waitFor(() -> text(main, R.id.s1_prodtext2).equals("Faktum bok"));
		assertEquals("40 kr", text(main, R.id.s1_pris1));
	}

	@Test
	public void locationNearMalmoPicksSkane() throws Exception {
		final MainActivity main = startMain();
		Location malmo = new Location(LocationManager.NETWORK_PROVIDER);
		// Coordinates near Malmö, from which the app is expected to choose the spinner's second
		// region.
		malmo.setLatitude(55.6);
		malmo.setLongitude(13.0);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(malmo);
		waitFor(() -> text(main, R.id.s1_prodtext2).equals("Faktum bok"));
		assertEquals(1, ((Spinner) main.findViewById(R.id.spinner1)).getSelectedItemPosition());
		// Pausing must remove the app's location listener, which the count of 0 checks.
		run.pause();
		assertEquals(0, shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
	}

	@Test
	public void checkTogglesProduct() throws Exception {
		MainActivity main = startMain();
		ImageView check = (ImageView) main.findViewById(R.id.s1_check2);
		check.performClick();
		assertEquals(R.drawable.check_yes, shadowOf(check.getDrawable()).getCreatedFromResId());
		check.performClick();
		assertEquals(R.drawable.check_no, shadowOf(check.getDrawable()).getCreatedFromResId());
	}

	/** Scans a QR code of the text from MainActivity's menu and hands the result back to step 1. */
	static void scan(MainActivity main, String qr) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_scan);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		QrScan scan = Robolectric.buildActivity(QrScan.class, started.intent).setup().get();
		// The frame size comes from Robolectric's camera parameters, so the code fits whatever
		// preview size they report.
		Camera.Size size = scan.camera.getParameters().getPreviewSize();
		int side = Math.min(size.width, size.height);
		BitMatrix code = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, side, side);
		// Same size as an NV21 frame: width times height bytes of luminance, then half that again
		// for colour. QrScan reads only the first part.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 255 is white in luminance. Dark modules are set to 0 at index y times width plus x, from
		// the top left corner.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (code.get(x, y))
					frame[y * size.width + x] = 0;
		// Feeds the frame to QrScan's preview callback as the camera would, so QrScan sets its
		// result.
		shadowOf(scan.camera).invokePreviewCallback(frame);
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		// The result is handed back by hand, since Robolectric does not pass results between
		// activities on its own.
		shadowOf(main).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		waitFor(() -> true);
	}

	@Test
	public void qrScanFillsSellerAndRegion() throws Exception {
		final MainActivity main = startMain();
		scan(main, "https://example.org/s?sid=123&region=2");
		assertEquals("123", text(main, R.id.s1_idnummer));
		assertEquals(1, ((Spinner) main.findViewById(R.id.spinner1)).getSelectedItemPosition());
		waitFor(() -> text(main, R.id.s1_prodtext2).equals("Faktum bok"));
	}

	@Test
	public void qrWithoutQueryShowsError() throws Exception {
		MainActivity main = startMain();
		scan(main, "https://example.org/s");
		// A QR text with no query string is expected to open the "error1" dialog.
		assertEquals("Scannade du r\u00e4tt QR kod? F\u00f6rs\u00f6k igen.", PurchaseTest.message(PurchaseTest.dialog(main, "error1")));
	}
}
