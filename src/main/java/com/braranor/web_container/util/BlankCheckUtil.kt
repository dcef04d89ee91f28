/*
 * Detects a blank white X5 page. Two seconds after an accepted call it snapshots the visible
 * WebView into a bitmap half its size, counts pixels that are exactly white, and calls the
 * callback when more than 99 percent are white. Calls within 2000 ms of the last accepted one are
 * dropped. checkTime and whitePixelCount are object-wide state shared by all checks.
 */
package com.braranor.web_container.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

import com.talderex.lib_offline_res_match.util.ThreadPool
import com.braranor.web_container.core.X5WebView

import java.util.Timer
import java.util.TimerTask

object BlankCheckUtil {

    /**
     * Reset to 0 at the start of each count.
     */
    private var whitePixelCount = 0
    var checkTime = 0L

    /**
     * 开始检测
     */
    fun startCheck(activity: Activity?, webView: X5WebView, url: String, callback: () -> Unit) {
        // Throttle: calls accepted at t=1000 and rejected at t=2500 (1500 ≤ 2000), then accepted
        // again at t=3001; the initial 0 lets the first call pass.
        if (System.currentTimeMillis() - checkTime <= 2000) return
        checkTime = System.currentTimeMillis()
        ThreadPool.getInstance()?.execute {
            // The pool thread only schedules the check. The snapshot runs 2000 ms later on a new
            // Timer thread, which ends after the check.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    try {
                        // The check is skipped when the activity is null, destroyed or finishing,
                        // or when the extension is null.
                        activity?.takeIf {
                            !it.isDestroyed && !it.isFinishing
                        }?.let {
                            webView.x5WebViewExtension?.let { extension ->
                                val bitmap = Bitmap.createBitmap(
                                    webView.width / 2,
                                    webView.height / 2,
                                    Bitmap.Config.ARGB_8888
                                )

                                // The bitmap is allocated at half the view's width and height; the
                                // pixel count runs in the snapshot's completion callback.
                                extension.snapshotVisible(
                                    bitmap,
                                    false, false, false, false,
                                    0.5f, 0.5f
                                ) {
                                    checkOnSubThread(bitmap, url, callback)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("X5WebViewTag", e.toString())
                    }
                    // The timer is cancelled after its single run, whether or not a snapshot was
                    // taken.
                    timer.cancel()
                }
            }, 2000)
        }
    }

    private fun checkOnSubThread(bitmap: Bitmap, url: String, callback: () -> Unit) {
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        whitePixelCount = 0
        for (i in 0 until bitmapWidth) {
            for (j in 0 until bitmapHeight) {
                // Only exact opaque white counts; near-white pixels do not.
                if (bitmap.getPixel(i, j) == Color.WHITE) {
                    whitePixelCount++
                }
            }
        }

        if (whitePixelCount > 0) {
            // Example: 540x960 is 518400 pixels, and 514000 white gives a rate of about 99.15, so
            // the callback fires; the rate must exceed 99 strictly.
            val rate = whitePixelCount * 100f / bitmapWidth / bitmapHeight
            Log.d("X5WebViewTag", "手动检测白屏 $url rate:$rate")
            if (rate > 99f) {
                callback()
            }
        }

        // The bitmap is recycled after the count whether or not the callback fired.
        bitmap.recycle()
    }

}
