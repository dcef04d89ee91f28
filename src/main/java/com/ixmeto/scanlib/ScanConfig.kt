/*
 * Holds on/off options for the scanner screen and carries them between Android components as a
 * Parcelable. Each flag is stored as one byte: 1 for true and 0 for false.
 */
package com.ixmeto.scanlib

import android.os.Parcel
import android.os.Parcelable

data class ScanConfig(val showFlashLight: Boolean = true, val showPhotoAlbum: Boolean = true, val identifyBarcode: Boolean = true, val identifyQrCode: Boolean = true, val singleScan: Boolean = true, val showToolbar: Boolean = true) :
    Parcelable {
    /**
     * Rebuilds a config from a Parcel. The bytes must be read in the same order writeToParcel
     * writes them, and any nonzero byte counts as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (showFlashLight) 1 else 0)
        parcel.writeByte(if (showPhotoAlbum) 1 else 0)
        parcel.writeByte(if (identifyBarcode) 1 else 0)
        parcel.writeByte(if (identifyQrCode) 1 else 0)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScanConfig> {
        override fun createFromParcel(parcel: Parcel): ScanConfig {
            return ScanConfig(parcel)
        }

        override fun newArray(size: Int): Array<ScanConfig?> {
            return arrayOfNulls(size)
        }
    }
}
