// Stand-in for Google ML Kit barcode-scanning 16.x/17.0 (com.google.mlkit.vision.barcode, not served
// on Maven Central; an on-device ML engine): one detected code, only the members this app calls.
package com.google.mlkit.vision.barcode;

public class Barcode {

    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_QR_CODE = 256;

    private final String mDisplayValue;

    /** A detected code whose text is {@code displayValue}. */
    public Barcode(String displayValue) {
        mDisplayValue = displayValue;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }
}
