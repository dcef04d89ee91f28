/*
 * Draws the activity's decor view into an ARGB bitmap, then paints each showing dialog centred
 * over a half-transparent dark layer. The image is saved as a PNG, and the visible text is
 * collected in view-tree order. Tests search the returned text for labels.
 */
package com.ixmeto.mixture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Prints what the screen shows (the activity and the dialogs over it) and writes it as target/<name>.png. */
object Screen {

  fun show(name: String, activity: Activity): String {
    val decor = activity.window.decorView
    // createBitmap rejects a zero size, which a decor view has before layout.
    val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    decor.draw(canvas)
    val lines = mutableListOf("[${activity.javaClass.simpleName}]")
    texts(decor, lines)
    ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
      val view = dialog.window!!.decorView
      // A dialog window that has not been laid out is measured at most the bitmap's size, then
      // placed at its measured size.
      if (view.width == 0) {
        view.measure(View.MeasureSpec.makeMeasureSpec(bmp.width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(bmp.height, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
      }
      canvas.drawColor(Color.argb(128, 0, 0, 0))
      canvas.save()
      // Centres the dialog. For example, a 720-wide bitmap and a 600-wide dialog give an x offset
      // of 60.
      canvas.translate((bmp.width - view.width) / 2f, (bmp.height - view.height) / 2f)
      view.draw(canvas)
      canvas.restore()
      lines += "[dialog]"
      texts(view, lines)
    }
    File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val text = lines.joinToString("\n")
    println("SCREEN $name (${bmp.width}x${bmp.height}, target/$name.png)\n$text")
    return text
  }

  private fun texts(view: View, out: MutableList<String>) {
    if (view.visibility != View.VISIBLE) return
    // Keeps only the first trimmed line of each non-blank text.
    if (view is TextView && view.text.isNotBlank()) out += view.text.toString().trim().lines().first()
    // One-based page number out of the count. Item 0 of 3 prints <pages: 1/3>.
    if (view is ViewPager2) out += "<pages: ${view.currentItem + 1}/${view.adapter?.itemCount}>"
    if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
  }
}
