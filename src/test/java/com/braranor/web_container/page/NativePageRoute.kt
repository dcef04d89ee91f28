package com.braranor.web_container.page

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talderex.lib_offline_res_match.context.ContextDep
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Opens a native page as the web container does (sample://nativePage with its jumpParams); returns the started intent. */
fun routeTo(page: NativePageRegister.PrePageName, args: Any? = null): Intent {
    val app = RuntimeEnvironment.getApplication()
    ContextDep.init(app)
    assertTrue(PageRouter.openPageByUrl("sample://nativePage", PageRouter.generateParamMap(page.name, args)))
    return shadowOf(app).nextStartedActivity
}

/** Writes a PNG holding a QR code of [text] (drawn from ZXing's matrix; needs native graphics). */
fun qrPng(text: String, file: File): File {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
    val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
    for (x in 0 until 240) for (y in 0 until 240) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
