/*
 * Bundles one navigation tab's title and text-colour ids, icon drawable, optional fragment and
 * mutable unread count.
 */
package com.ixmeto.mixture.ui.view.navigation

import android.graphics.drawable.StateListDrawable

import androidx.fragment.app.Fragment

class TabTitle (
    val titleName: Int,
    val textColorStateList: Int,
    val drawable: StateListDrawable,
    val fragment: Fragment?,
    var unReadCount: Int
) {
    /**
     * Returns false when either int id is zero.
     */
    fun check(): Boolean {
        if (titleName == 0 || textColorStateList == 0) {
            return false
        }
        return true
    }
}
