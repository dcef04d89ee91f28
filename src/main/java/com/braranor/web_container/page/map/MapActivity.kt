/*
 * Hosts a map screen that reads a search radius from the launch intent, hands the map view, search
 * field and progress bar to a MyAMapHelper, and forwards each lifecycle callback to it. readIntent
 * runs before the helper is built and initialised, so the shared MapConst.circleRadius value is
 * set first; the POI list gets its vertical layout manager before setRecyclerView hands it over.
 */
package com.braranor.web_container.page.map

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braranor.web_container.R

class MapActivity : AppCompatActivity() {
    /**
     * Created in onCreate; the other lifecycle overrides rely on that having happened first.
     */
    private lateinit var myMapHelper: MyAMapHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        readIntent()
        myMapHelper = MyAMapHelper()
        myMapHelper.init(
            applicationContext,
            findViewById(R.id.mapView),
            findViewById(R.id.etSearch),
            findViewById(R.id.progressBar),
            savedInstanceState
        )
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        myMapHelper.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        myMapHelper.onPause()
    }

    override fun onResume() {
        super.onResume()
        myMapHelper.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the helper add its own state to the bundle that later returns as savedInstanceState
        // in init.
        myMapHelper.onSaveInstanceState(outState)
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rvPoi).apply {
            layoutManager = LinearLayoutManager(this@MapActivity).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
        }
        myMapHelper.setRecyclerView(this, findViewById(R.id.rvPoi))
    }

    private fun readIntent() {
        // Reset on every launch because circleRadius is shared static state and would otherwise
        // keep an earlier screen's value.
        MyAMapHelper.MapConst.circleRadius = 500.0
        val extras = intent?.extras ?: return
        // Missing extras, missing jumpParams or a null parse keep the default of 500.0. A
        // radius of "1200" gives 1200.0, and a non-numeric one such as "abc" falls back to 500.0.
        SelectMapPointBean.parse(extras.getString("jumpParams") ?: return)?.run {
            MyAMapHelper.MapConst.circleRadius = try {
                radius.toDouble()
            } catch (e: Exception) {
                500.0
            }
        }
    }
}
