/*
 * Holds shared preference key names and two interval constants.
 */
package com.ixmeto.commlib.consts

object SpConst {
    const val KEY_AGREE_PRIVACY = "ume_app_agree_privacy_key"
    const val KEY_FIRST_LAUNCH = "ume_app_first_launch_key"
    const val DOUBLE_BACK_EXIT_TIME = 1000
    const val OPEN_FLUTTER_ACTIVITY_INTERVAL = 1000

}
