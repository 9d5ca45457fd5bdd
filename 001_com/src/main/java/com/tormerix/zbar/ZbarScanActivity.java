package com.tormerix.zbar;

import com.tormerix.zxing.MipcaActivityCapture;

/**
 * The scan screen ScanBinder.startScanZbar opens: the same screen, decoding with ZXing.
 */
public class ZbarScanActivity extends MipcaActivityCapture {
}
