// Stand-in for king (jenly1314) MLKit 1.0.x barcode-scanning (not served on Maven Central):
// BarcodeDecoder.process decodes a still image; the ML Kit engine's work is handed to ZXing core.
// onSuccess gets the codes found (an empty list when none), onFailure a failed decode.
package com.king.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.king.mlkit.vision.camera.analyze.Analyzer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the still bitmap with ZXing rather than ML Kit, so it reports at most one code where ML
 * Kit reports every code found; the only format choice honoured is a lone QR request, and other
 * formats are ignored.
 */
public final class BarcodeDecoder {

    private BarcodeDecoder() {
    }

    public static void process(Bitmap bitmap, Analyzer.OnAnalyzeListener<List<Barcode>> listener,
                               int format, int... formats) {
        List<Barcode> found;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            if (format == Barcode.FORMAT_QR_CODE && (formats == null || formats.length == 0)) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            }
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                Result result = new MultiFormatReader().decode(image, hints);
                found = Collections.singletonList(new Barcode(result.getText()));
            } catch (NotFoundException e) {
                found = Collections.emptyList();
            }
        } catch (RuntimeException e) {
            listener.onFailure();
            return;
        }
        listener.onSuccess(found);
    }
}
