/*
 * Drives a place-picking map screen in which an AMap MapView, a search field and a result list
 * work together, so that moving the map or typing a keyword runs a nearby POI search and lists the
 * matches. init must run first, then setRecyclerView, and the host activity forwards its lifecycle
 * to onPause, onResume, onSaveInstanceState and onDestroy. When the camera stops after a drag, its
 * centre goes into searchLatlonPoint and geoAddress reverse-geocodes it. That callback then calls
 * doSearchQuery, whose results updateListView turns into rows. Picking a row moves the camera
 * without restarting that chain, and the place is accepted only within circleRadius of the latest
 * location fix.
 */
package com.braranor.web_container.page.map

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.braranor.web_container.R
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.TranslateAnimation
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import java.util.ArrayList

class MyAMapHelper {
    /**
     * Shared drawing and zoom settings. circleRadius is used both to draw the range circle and to
     * reject picks in setRecyclerView, so changing it changes both.
     */
    object MapConst {
        const val defaultMapZoom = 15f
        var circleRadius = 500.0
        /**
         * Context.getColor(int) exists only from API 23, so older devices read the colour through
         * the resources lookup instead.
         */
        val circleFillColor =
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                ContextDep.context().getColor(R.color.map_fill)
            else ContextDep.context().resources.getColor(R.color.map_fill)
        val circleStrokeColor = Color.parseColor("#eeeeee")
        const val circleStrokeWidth = 1f
    }

    /**
     * Set by a row click and cleared after the next camera-change-finish callback, so that a
     * camera move caused by a pick does not re-geocode, re-search and jump the pin.
     */
    var isItemClickAction = false
    private val myLocationStyle : MyLocationStyle by lazy { MyLocationStyle() }
    /**
     * Written on every location change and read by the distance check, so a pick is measured
     * against the most recent fix.
     */
    private lateinit var oriLatLng : LatLng
    private lateinit var mContext: Context
    private lateinit var aMap : AMap
    private lateinit var thisMapView: MapView
    private lateinit var recyclerView : RecyclerView
    private lateinit var mPoiAdapter: PoiAdapter
    private val mPoiItemDataList = ArrayList<MyPoiItem>()
    private lateinit var etSearch : EditText
    private lateinit var progressBar : View
    /**
     * Only ever written, by the reverse-geocode callback.
     */
    private var firstItem: PoiItem? = null
    private var geocoderSearch: GeocodeSearch? = null
    private lateinit var poiSearch: PoiSearch
    private lateinit var query:PoiSearch.Query
    /**
     * Reset to 0 on every search and never advanced, so only the first page of at most 20 results
     * is requested.
     */
    private var currentPage = 0// 当前页面，从0开始计数
    private var zoomInited = false
    private var hasDrawCircle = false
    private var poiItems: List<PoiItem>? = null// poi数据
    /**
     * Keyword for the next search. The result callback empties it, so searches started from camera
     * moves run with an empty keyword inside the search bound.
     */
    private var searchKey = ""
    private var searchType = ""
    /**
     * Centre of the next POI search, taken from the camera target. While it is null, doSearchQuery
     * sends nothing.
     */
    var searchLatlonPoint: LatLonPoint? = null
    private lateinit var locationMarker:Marker
    /**
     * The single location-fix marker, replaced rather than added on each fix.
     */
    private var onlyMarker:Marker? = null
    /**
     * Must run before any other method, because it sets the lateinit map, view and field
     * references that the rest of the class reads.
     */
    fun init(context: Context,mapView: MapView,etSearch: EditText,progressBar: View,savedInstanceState: Bundle?){
        mContext = context
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
        mapView.onCreate(savedInstanceState)
        aMap = mapView.map
        this.etSearch = etSearch
        this.progressBar = progressBar
        // Any editor action starts a search, and only the search action also hides the keyboard.
        // Returning true consumes the action.
        etSearch.setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                // 先隐藏键盘
                KeyboardUtils.hideSoftInput(v)
            }
            searchKey = etSearch.text.toString()
            doSearchQuery()
            true
        }

        thisMapView = mapView
        //缩放
        aMap.uiSettings.isZoomControlsEnabled = false
        //我的位置
        aMap.uiSettings.isMyLocationButtonEnabled = false

        // The circle and the zoom happen only on the first fix through their flags, but the marker
        // moves on every fix.
        aMap.addOnMyLocationChangeListener { location ->
            oriLatLng = LatLng(location.latitude,location.longitude)
            drawCircle(aMap,oriLatLng)
            initZoom(aMap,oriLatLng)
            addMarker(aMap,oriLatLng,oriLatLng)
        }

        //首次加载中心点
        aMap.setOnMapLoadedListener {
            // Runs once the map is loaded, so the camera target can be projected to screen pixels
            // for the centre pin.
            addMarkerInScreenCenter(aMap,null)
        }

        // Location display and the camera listener are installed only after both location
        // permissions are granted. If they are denied, only a toast appears.
        preparePermission {
            // The style is configured before it is handed to the map.
            myLocationStyle.showMyLocation(false)
            myLocationStyle.myLocationType(6);
            aMap.setMyLocationStyle(myLocationStyle)
            aMap.uiSettings.isMyLocationButtonEnabled = true
            // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            aMap.setMyLocationEnabled(true)

            aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChange(cameraPosition: CameraPosition) {

                }
                override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                    // The camera target becomes the next search centre even for moves caused by a
                    // row click.
                    searchLatlonPoint = LatLonPoint(cameraPosition.target.latitude,cameraPosition.target.longitude)
                    Log.d("searchLatlonPoint", "${cameraPosition.target.latitude}-${cameraPosition.target.longitude}")
                    if(!isItemClickAction) {
                        geoAddress()
                        startJumpAnimation()
                    }
                    // Cleared after each finish, so only the first camera stop after a click is
                    // skipped.
                    isItemClickAction = false
                }
            })
        }
    }

    /**
     * Removes the previous marker before adding the new one, so at most one fix marker exists.
     * Only the oriLatLng argument sets the position.
     */
    private fun addMarker(aMap: AMap, oriLatLng: LatLng, currentLatLng: LatLng){
        onlyMarker?.let {
            it.remove()
        }

        onlyMarker =  aMap.addMarker(MarkerOptions().position(LatLng(oriLatLng.latitude,oriLatLng.longitude))
        )
    }



    /**
     * The pin is pinned to the pixel of the current camera centre, so it stays at screen centre
     * while the map moves under it and always marks the next camera target.
     */
    private fun addMarkerInScreenCenter(aMap: AMap,lng: LatLng?) {
        val locationLatLng = aMap.cameraPosition.target
        val screenPosition = aMap.projection.toScreenLocation(locationLatLng)
        locationMarker = aMap.addMarker(MarkerOptions()
            .anchor(0.5f, 0.5f)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_pin)))
        //设置Marker在屏幕上,不跟随地图移动
        locationMarker.setPositionByPixels(screenPosition.x,screenPosition.y)
        // Keeps the pin drawn over markers with a lower z-index.
        locationMarker.setZIndex(1.0f)
    }

    /**
     * Forwards to the MapView, so it needs thisMapView from init.
     */
    fun onDestroy() {
        thisMapView.onDestroy()

    }

    fun onPause() {
        thisMapView.onPause()

    }

    fun onResume() {
        thisMapView.onResume()

    }

    fun onSaveInstanceState(outState: Bundle) {
        thisMapView.onSaveInstanceState(outState)

    }

    /**
     * Drawn once at the first fix. Later fixes move oriLatLng but not the circle.
     */
    private fun drawCircle(aMap: AMap,oriLatLng: LatLng) {
        if(hasDrawCircle){
            return
        }
        hasDrawCircle = true
        aMap.addCircle(CircleOptions()
            .center(oriLatLng)
            .radius(MapConst.circleRadius)
            .fillColor(MapConst.circleFillColor)
            .strokeColor(MapConst.circleStrokeColor)
            .strokeWidth(MapConst.circleStrokeWidth))

    }

    /**
     * Centres and zooms to level 15 only on the first fix, so later fixes never pull the camera
     * away from where the user dragged it.
     */
    private fun initZoom(aMap: AMap,oriLatLng: LatLng){
        if(zoomInited){
            return
        }
        zoomInited = true
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(oriLatLng))
        aMap.moveCamera(CameraUpdateFactory.zoomTo(MapConst.defaultMapZoom))
    }

    /**
     * Rebuilds the list from scratch. Example: 20 results where 3 have empty snippets give 17
     * rows, each with a subtitle of the form city-district-snippet. If every snippet is empty, the
     * list ends up empty and no toast is shown.
     */
    private fun updateListView(result: ArrayList<PoiItem>) {
        mPoiItemDataList.clear()
        for(poiItem in result){
            // snippet 为空的过滤掉
            if(!TextUtils.isEmpty(poiItem.snippet)) {
                Log.d("updateListViewTag",poiItem.cityName+"-"+poiItem.adName)
                val latLonPoint = LatLng(poiItem.latLonPoint.latitude,poiItem.latLonPoint.longitude)
                mPoiItemDataList.add(MyPoiItem("${poiItem.title}","${poiItem.cityName}-${poiItem.adName}-${poiItem.snippet}",latLonPoint))
            }
        }
        mPoiAdapter.notifyDataSetChanged()
        // Scrolls back to the top only when there are rows to show.
        if(mPoiItemDataList.size>0){
            recyclerView.smoothScrollToPosition(0)
        }
    }

    /**
     * Requests coarse and fine location together and calls grantedFunc only from the granted
     * callback.
     */
    private fun preparePermission(grantedFunc:()->Unit){
        PermissionUtils.permission(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).callback(object : PermissionUtils.SimpleCallback {
            override fun onDenied() {
                ToastUtils.showShort("没有定位权限...")
            }

            override fun onGranted() {
                grantedFunc.invoke()
            }
        }).request()
    }

    /**
     * 开始进行poi搜索
     */
    fun doSearchQuery() {
        // Clearing the field here does not change the query, because searchKey was already read
        // from the field by the editor listener.
        etSearch.setText("")
        currentPage = 0
        // The query field is replaced on every call, and the callback compares results against
        // whichever query it holds at that time.
        query = PoiSearch.Query(searchKey, searchType, "")// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setCityLimit(true)
        query.pageSize =20// 设置每页最多返回多少条poiitem
        query.pageNum = currentPage// 设置查第一页

        if (searchLatlonPoint != null) {
            // A new PoiSearch and listener are made for each search. The progress bar is shown
            // after the async call starts and hidden in the callback.
            poiSearch = PoiSearch(mContext, query)
            poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiItemSearched(item: PoiItem?, code: Int) {

                }

                // A failed search (e.g. no network) delivers no result.
                override fun onPoiSearched(result: PoiResult?, code: Int) {
                    progressBar.visibility = View.GONE
                    searchKey = ""
                    if (code == AMapException.CODE_AMAP_SUCCESS) {
                        if (result?.query != null) {
                            // Only results whose query equals the current query field reach the
                            // list, and any others are ignored silently.
                            if (result.query == query) {
                                poiItems = result.pois
                                // An empty or null POI list gives a "no results" toast and leaves
                                // the old rows in place.
                                if (poiItems != null && poiItems!!.size > 0) {
                                    updateListView(poiItems  as ArrayList<PoiItem>)
                                } else {
                                    ToastUtils.showShort("无搜索结果")
                                }
                            }
                        }else{
                            ToastUtils.showShort("无搜索结果")
                        }
                    }
                }

            })
            // Limits the search to a 1000 m radius around searchLatlonPoint.
            poiSearch.bound = PoiSearch.SearchBound(searchLatlonPoint, 1000, true)
            poiSearch.searchPOIAsyn()
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * The GeocodeSearch and its listener are created on first use and reused afterwards. Each call
     * sends one async reverse-geocode for searchLatlonPoint within a 200 m range.
     */
    fun geoAddress() {
        if (geocoderSearch == null) {
            geocoderSearch = GeocodeSearch(mContext)
            geocoderSearch!!.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
                }

                override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                        if (result?.regeocodeAddress != null
                            && result.regeocodeAddress.formatAddress != null
                        ) {
                            // Joins the province, city, district and township strings with no
                            // separator.
                            val addressName = (result.regeocodeAddress.province + result.regeocodeAddress.city + result.regeocodeAddress.district + result.regeocodeAddress.township)
                            firstItem = PoiItem("regeo", searchLatlonPoint, addressName, addressName)
                            // A successful reverse geocode is what starts the nearby POI search
                            // after a camera move. A failure only shows its code and starts no
                            // search.
                            doSearchQuery()
                        }
                    } else {
                        ToastUtils.showShort("error code is $rCode")
                    }
                }
            })
        }
        val point = searchLatlonPoint
        if (point != null) {
            val query = RegeocodeQuery(point, 200f, GeocodeSearch.AMAP)
            geocoderSearch!!.getFromLocationAsyn(query)// 设置异步逆地理编码请求
        }
    }

    fun setRecyclerView(activity: Activity,rvPoi: RecyclerView) {
        // The click handler sets isItemClickAction before moving the camera, so the camera-finish
        // listener skips geocoding for this move.
        mPoiAdapter = PoiAdapter(R.layout.view_holder_result,mPoiItemDataList){
            isItemClickAction = true
            aMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(it.curLatLng, MapConst.defaultMapZoom))
            // Measured from the latest location fix in oriLatLng. The circle stays where the first
            // fix put it. Before the first fix a pick cannot be measured, so it is not taken.
            if(!::oriLatLng.isInitialized) return@PoiAdapter
            // A straight-line distance in metres against circleRadius. Example: with a radius of
            // 500, a place 620 m away is rejected and the camera returns to the fix, while one 300
            // m away is accepted.
            if(AMapUtils.calculateLineDistance(it.curLatLng,oriLatLng)>MapConst.circleRadius){
                ToastUtils.showShort("所选位置超出最大${MapConst.circleRadius}米范围，请选择范围内的点")
                aMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(oriLatLng, MapConst.defaultMapZoom))
                return@PoiAdapter
            }
            // Acceptance closes the picker and posts the text "address(subTitle)" on the
            // LOCATION_MAP_SELECTED channel for whoever observes it.
            activity.finish()
            LiveDataBus.get().getAliveOwnerChannel("LOCATION_MAP_SELECTED").postValue(it.address+"("+it.subTitle+")")
        }
        recyclerView = rvPoi
        rvPoi.adapter = mPoiAdapter
    }

    /**
     * 屏幕中心marker 跳动
     */
    fun startJumpAnimation() {
        // Needs locationMarker, which is set only after the map has loaded.
        val markerLatlng = locationMarker.position
        val screenPosition:Point = aMap!!.projection.toScreenLocation(markerLatlng)
        // The jump target is the point 100 dp above the pin on screen, turned back into map
        // coordinates.
        screenPosition.y -= SizeUtils.dp2px(100f)
        val target = aMap!!.projection.fromScreenLocation(screenPosition)
        //使用TranslateAnimation,填写一个需要移动的目标点
        val animation: Animation = TranslateAnimation(target)
        // The curve rises from 0 at input 0 to 0.5 at input 0.5, then falls back to 0 at input 1.
        // So within 300 ms the pin goes up and comes back down to its starting point.
        animation.setInterpolator { input -> // 模拟重加速度的interpolator
            if (input <= 0.5) {
                (0.5f - 2 * (0.5 - input) * (0.5 - input)).toFloat()
            } else {
                (0.5f - Math.sqrt((input - 0.5f) * (1.5f - input).toDouble())).toFloat()
            }
        }
        //整个移动所需要的时间
        animation.setDuration(300)
        //设置动画
        locationMarker.setAnimation(animation)
        //开始动画
        locationMarker.startAnimation()
    }
}
