/*
 * Carries longitude and latitude, both kept as strings rather than numbers.
 */
package com.braranor.web_container.bean

data class GetLocationEntity(val longitude: String, val latitude: String)
