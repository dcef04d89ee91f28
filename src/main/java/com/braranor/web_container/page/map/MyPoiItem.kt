/*
 * One search result row: title, secondary text and its map coordinates.
 */
package com.braranor.web_container.page.map

import com.amap.api.maps.model.LatLng

data class MyPoiItem(val address: String, val subTitle: String, val curLatLng: LatLng)
