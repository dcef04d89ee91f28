// Stand-in for the Flutter embedding (not served on Maven Central): only the members this app calls.
package io.flutter.embedding.android;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** A splash screen that shows a drawable; the stand-in only keeps what it is given. */
public class DrawableSplashScreen implements SplashScreen {

    private final Drawable drawable;
    private final ImageView.ScaleType scaleType;
    private final long crossfadeDurationInMillis;

    public DrawableSplashScreen(Drawable drawable, ImageView.ScaleType scaleType, long crossfadeDurationInMillis) {
        this.drawable = drawable;
        this.scaleType = scaleType;
        this.crossfadeDurationInMillis = crossfadeDurationInMillis;
    }
}
