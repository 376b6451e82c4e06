/*
 * Scans a QR code from the live camera. onResume opens the camera and asks for preview frames,
 * surfaceCreated attaches the preview to the layout's surface and starts it, and onPreviewFrame
 * tries each frame until one decodes. onPause drops the callback, then stops and releases the
 * camera, so it is held only while the screen is in front.
 */
package se.lorsania.faktum.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the back camera's preview and decodes its frames. The first QR code found is returned as
 * "qr_data" with RESULT_OK; back leaves with RESULT_CANCELED.
 */
public class QrScan extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	Camera camera;
	QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_scan);
		((SurfaceView)findViewById(R.id.qr_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPreviewFrame(byte[] frame, Camera cam) {
		// Only the luminance plane is read: the source takes the first width times height bytes of
		// the frame as gray levels. The whole preview is searched from its top left corner, with
		// no crop and no mirroring.
		Camera.Size size = cam.getParameters().getPreviewSize();
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					frame, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			// Clearing the callback first keeps frames still in the queue from decoding again and
			// setting a second result before finish takes effect.
			cam.setPreviewCallback(null);
			Intent data = new Intent();
			data.putExtra("qr_data", text);
			setResult(RESULT_OK, data);
			finish();
		} catch (ReaderException e) {
			// no QR code in this frame
		}
	}
}
