// Stand-in for king (jenly1314) MLKit 1.0.x barcode-scanning (com.king.mlkit.vision.barcode, not
// served on Maven Central): the barcode scan activity, with no camera. A caller (a test) delivers a
// decoded code with deliverScanResult(text), which reaches onScanResultCallback while analysis is on.
package com.king.mlkit.vision.barcode;

import com.google.mlkit.vision.barcode.Barcode;
import com.king.mlkit.vision.camera.AnalyzeResult;
import com.king.mlkit.vision.camera.BaseCameraScanActivity;

import java.util.Collections;
import java.util.List;

public abstract class BarcodeCameraScanActivity extends BaseCameraScanActivity<List<Barcode>> {

    /** The camera saw a code whose text is {@code text}. */
    public void deliverScanResult(String text) {
        List<Barcode> barcodes = Collections.singletonList(new Barcode(text));
        getCameraScan().deliverResult(new AnalyzeResult<>(null, barcodes));
    }
}
