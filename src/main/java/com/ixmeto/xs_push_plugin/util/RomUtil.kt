package com.ixmeto.xs_push_plugin.util

import android.os.Build

/** Tells the phone maker's ROM from Build.MANUFACTURER and Build.BRAND. */
object RomUtil {

    fun isMiui(): Boolean = isMaker("xiaomi", "redmi")

    fun isOppo(): Boolean = isMaker("oppo", "realme", "oneplus")

    fun isVivo(): Boolean = isMaker("vivo")

    private fun isMaker(vararg names: String): Boolean =
        names.any { Build.MANUFACTURER.equals(it, true) || Build.BRAND.equals(it, true) }
}
