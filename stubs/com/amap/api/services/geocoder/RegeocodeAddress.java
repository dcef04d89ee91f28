// Stand-in for the AMap search SDK 7.9 (com.amap.api.services): the served jar answers only from
// AMap's own servers, which cannot be reached here, so its calls go to this stand-in instead. The
// places it knows are fed by the caller (PoiSearch.deliverPlaces), as the map service would know them.
// Only the members this app calls.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

    private final String mProvince;
    private final String mCity;
    private final String mDistrict;
    private final String mFormatAddress;

    RegeocodeAddress(String province, String city, String district, String formatAddress) {
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mFormatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return mFormatAddress;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    /** Not known from the fed places. */
    public String getTownship() {
        return "";
    }
}
