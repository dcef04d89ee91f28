/*
 * Exercises the map point picker. Each test routes to the page with a radius bean or none, gives
 * it a location fix or a camera move at 30.0, 120.0, and clicks result rows. setUp grants both
 * location permissions and hands PoiSearch four places due north of that point, at 100, 400, 600
 * and 2000 m, so each radius case falls between two of them. An accepted pick posts
 * "title(city-district-address)" to LOCATION_MAP_SELECTED and finishes the page. A refused pick
 * leaves the setUp marker in place and keeps the page open.
 */
package com.braranor.web_container.page.map

import android.Manifest
import android.app.Application
import android.location.Location
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiSearch
import com.braranor.web_container.R
import com.braranor.web_container.page.routeTo
import com.braranor.web_container.router.NativePageRegister
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapActivityTest {

    private val picked get() = LiveDataBus.get().getAliveOwnerChannel("LOCATION_MAP_SELECTED")

    /**
     * Shifts only the latitude, at 111195 m per degree, so 400 m becomes about 0.0036° and the
     * distance from 30.0, 120.0 is purely north-south.
     */
    private fun place(title: String, metresNorth: Double) =
        PoiItem(title, LatLonPoint(30.0 + metresNorth / 111195.0, 120.0), title, "$title 路 1 号").apply {
            // City and district appear in the posted text and the province does not; for example,
            // 近处 posts "近处(杭州市-西湖区-近处 路 1 号)".
            provinceName = "浙江省"; cityName = "杭州市"; adName = "西湖区"
        }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        ContextDep.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // 2000 m lies beyond the 1000 m search span, so only three rows are expected.
        PoiSearch.deliverPlaces(listOf(place("近处", 100.0), place("中间", 400.0), place("远处", 600.0), place("界外", 2000.0)))
        picked.value = "nothing posted"
    }

    /** Opens the map page with [bean], gives it a location fix (or, without [fix], the user moves the map there); returns it and its result rows. */
    private fun openWithFix(bean: SelectMapPointBean?, fix: Boolean = true): Pair<MapActivity, (String) -> View> {
        val intent = routeTo(NativePageRegister.PrePageName.NATIVE_MAP_SELECTED_POINT, bean)
        val activity = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val map = activity.findViewById<MapView>(R.id.mapView).map
        // With fix, the point arrives as the user's location. Without it, only the map camera
        // moves there, so the page has no fix yet.
        if (fix) map.deliverMyLocationChange(Location("gps").apply { latitude = 30.0; longitude = 120.0 })
        else map.deliverCameraChange(CameraPosition(LatLng(30.0, 120.0), 15f, 0f, 0f))
        ShadowLooper.idleMainLooper()
        // Read after the second drain, so the list reflects the search. The returned function
        // binds a fresh holder for every position and picks the first whose title matches, so a
        // click lands on that row's llItemMain.
        val rv = activity.findViewById<RecyclerView>(R.id.rvPoi)
        // the search lists the places within 1 000 m, nearest first
        assertEquals(3, rv.adapter!!.itemCount)
        // a row as the list binds it, for the place titled title
        return activity to { title ->
            val adapter = rv.adapter as PoiAdapter
            (0 until adapter.itemCount).map { i -> adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) } }
                .first { it.textTitle.text == title }.llItemMain
        }
    }

    @Test
    fun onlyAPlaceWithinTheRadiusIsPicked() {
        // The radius is passed as text and parsed by the page.
        val (activity, row) = openWithFix(SelectMapPointBean("300"))
        // 400 m is beyond the 300 m radius: refused, the page stays
        row("中间").performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        assertEquals("nothing posted", picked.value)
        // 100 m is within it: posted, the page closes
        row("近处").performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertEquals("近处(杭州市-西湖区-近处 路 1 号)", picked.value)
    }

    @Test
    fun aPlaceTappedBeforeTheFirstFixIsNotTaken() {
        val (activity, row) = openWithFix(null, fix = false)
        row("近处").performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        assertEquals("nothing posted", picked.value)
    }

    @Test
    fun aFailedSearchKeepsThePlacesListed() {
        val (activity, _) = openWithFix(null)
        // the search service answers with an error code, as without network
        PoiSearch.deliverErrorCode(1804)
        try {
            // Typing text and sending the IME search action starts a new query, which fails.
            activity.findViewById<EditText>(R.id.etSearch).apply { setText("近") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            ShadowLooper.idleMainLooper()
        } finally {
            PoiSearch.deliverErrorCode(AMapException.CODE_AMAP_SUCCESS)
        }
        // The three rows from the fix survive the failed query.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rvPoi).adapter!!.itemCount)
    }

    @Test
    fun withoutARadiusTheLimitIs500MetresEvenAfterAPageWithOne() {
        // A page with a 100 m radius is opened and closed first, so a leftover 100 m limit would
        // also refuse 中间 at 400 m.
        openWithFix(SelectMapPointBean("100")).first.finish()
        val (activity, row) = openWithFix(null)
        // 远处 at 600 m exceeds the 500 m default and is refused; 中间 at 400 m is within it and is
        // posted.
        row("远处").performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        row("中间").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("中间(杭州市-西湖区-中间 路 1 号)", picked.value)
    }
}
