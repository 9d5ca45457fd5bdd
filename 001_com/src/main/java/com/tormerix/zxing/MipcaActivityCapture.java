/*
 * Runs one scan: onCreate loads the layout and arms the timeout, surfaceCreated opens the camera
 * and starts the preview, and each frame goes through onPreviewFrame to the reader. Every exit (a
 * decoded frame, the timeout, back, a camera failure, destruction) goes through end, whose mEnded
 * flag lets only the first one send a broadcast; releaseCamera runs when the surface or the
 * activity goes away.
 */
package com.tormerix.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.MResource;

/**
 * 扫码界面: shows the camera preview and decodes its frames with ZXing. It answers ScanBinder once,
 * with the broadcast BarcodeResultAction: extra "code" holding the decoded text, or no code when
 * the time (GlobalTransData.ScanTimeout, in ms) runs out, on back, or when the camera cannot open.
 * Then it finishes.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Created with the activity on the main thread, so the timeout runs there too.
	 */
	private final Handler mHandler = new Handler();
	private final MultiFormatReader mReader = new MultiFormatReader();
	private Camera mCamera;
	/**
	 * Preview size read once when the camera opens; every frame is wrapped with it.
	 */
	private int mWidth, mHeight;
	private boolean mEnded = false;

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			LogUtil.i(getClass(), "扫码超时");
			end(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A layout or view id of 0 means the resource was not found by name; the scan then answers
		// at once with no code.
		int layout = MResource.getIdByName(this, "layout", "tormerix_scan");
		int preview = MResource.getIdByName(this, "id", "scan_preview");
		if (layout == 0 || preview == 0) {
			end(null);
			return;
		}
		setContentView(layout);
		((SurfaceView) findViewById(preview)).getHolder().addCallback(this);
		mHandler.postDelayed(mTimeout, GlobalTransData.getInstance().ScanTimeout);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() returns null when there is no back-facing camera; the
			// NullPointerException that follows, like any open or preview failure, lands in the
			// catch and ends the scan with no code.
			mCamera = Camera.open();
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mWidth = size.width;
			mHeight = size.height;
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			LogUtil.e(getClass(), "摄像头打开失败: " + e);
			end(null);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/** Decodes one preview frame (NV21: its first width*height bytes are the luminance). */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames can still arrive between end and the camera's release; they are dropped.
		if (mEnded) {
			return;
		}
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mWidth, mHeight, 0, 0, mWidth, mHeight, false);
			// decodeWithState throws a ReaderException when the frame holds no readable code, so
			// only a decoded text reaches end.
			end(mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText());
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			// Clears the reader's state after every frame, found or not.
			mReader.reset();
		}
	}

	@Override
	public void onBackPressed() {
		end(null);
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		// Sends the no-code answer when the activity is destroyed before any other end; after an
		// earlier end this does nothing.
		end(null);
		super.onDestroy();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared before stopping so no frame reaches a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/** Sends the one answer (code null: none) and finishes. */
	private void end(String code) {
		if (mEnded) {
			return;
		}
		mEnded = true;
		mHandler.removeCallbacks(mTimeout);
		LogUtil.i(getClass(), "扫码结束: " + code);
		Intent intent = new Intent("BarcodeResultAction");
		if (code != null) {
			intent.putExtra("code", code);
		}
		sendBroadcast(intent);
		finish();
	}
}
