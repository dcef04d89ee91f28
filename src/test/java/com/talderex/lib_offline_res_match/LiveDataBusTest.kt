/*
 * Checks the two kinds of channel that the LiveDataBus singleton hands out by name. Default
 * channels are sticky: a value posted before anyone observes is still given to each owner that
 * subscribes later. Alive-owner channels give each value once, and only to an owner that is
 * started. postValue delivers through the main looper, so every post and subscription is followed
 * by idleMainLooper before anything is asserted. Each test uses its own channel name.
 */
package com.talderex.lib_offline_res_match

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveDataBusTest {

    /**
     * The state is set once at construction and never changes: a CREATED owner is never started,
     * and a RESUMED one is active as soon as it observes.
     */
    private class Owner(state: Lifecycle.State) : LifecycleOwner {
        private val registry = LifecycleRegistry(this).apply { currentState = state }
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun defaultChannelIsStickyAndReachesEveryOwner() {
        // posted with no owner yet: kept and given to each owner that comes later
        LiveDataBus.get().getDefaultChannel<Any>("tryToUpdateApp").postValue("v1")
        ShadowLooper.idleMainLooper()
        val a = mutableListOf<Any?>()
        val b = mutableListOf<Any?>()
        // Both owners subscribe after v1 was posted and must still receive it first.
        LiveDataBus.get().getDefaultChannel("tryToUpdateApp").observe(Owner(Lifecycle.State.RESUMED)) { a.add(it) }
        // The explicit Observer form must behave exactly like the lambda form above.
        LiveDataBus.get().getDefaultChannel("tryToUpdateApp").observe(Owner(Lifecycle.State.RESUMED), Observer { b.add(it) })
        LiveDataBus.get().getDefaultChannel<Any>("tryToUpdateApp").postValue("v2")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<Any?>("v1", "v2"), a)
        assertEquals(listOf<Any?>("v1", "v2"), b)
    }

    @Test
    fun aliveOwnerChannelGivesEachValueOnceToALiveOwner() {
        val first = mutableListOf<Any?>()
        val late = mutableListOf<Any?>()
        val stopped = mutableListOf<Any?>()
        // an owner that is not started gets nothing
        LiveDataBus.get().getAliveOwnerChannel("on_scan_code_result").observe(Owner(Lifecycle.State.CREATED)) { stopped.add(it) }
        // This RESUMED owner is subscribed before the post, so it receives code1.
        LiveDataBus.get().getAliveOwnerChannel("on_scan_code_result").observe(Owner(Lifecycle.State.RESUMED)) { first.add(it) }
        LiveDataBus.get().getAliveOwnerChannel<String>("on_scan_code_result").postValue("code1")
        ShadowLooper.idleMainLooper()
        // an owner arriving after the value was taken does not get it again
        LiveDataBus.get().getAliveOwnerChannel("on_scan_code_result").observe(Owner(Lifecycle.State.RESUMED)) { late.add(it) }
        // Idling after the late subscription gives the channel a chance to replay code1, which it
        // must not do.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<Any?>("code1"), first)
        assertEquals(emptyList<Any?>(), late)
        // a later value is delivered again, once
        LiveDataBus.get().getAliveOwnerChannel<String>("on_scan_code_result").postValue("code2")
        ShadowLooper.idleMainLooper()
        // Dropping code1 must leave exactly one code2 between both lists. For example, first =
        // [code1, code2] with late = [] gives [code2], and so does first = [code1] with late =
        // [code2].
        assertEquals(listOf<Any?>("code2"), (first + late).drop(1))
        // The CREATED owner never received either value.
        assertEquals(emptyList<Any?>(), stopped)
    }

    @Test
    fun aliveOwnerValuePostedWithoutOwnerWaitsForTheFirstOne() {
        // Posted with no observer at all, the value is held until the first owner subscribes.
        LiveDataBus.get().getAliveOwnerChannel("splash_page_next").postValue(1)
        ShadowLooper.idleMainLooper()
        val got = mutableListOf<Any?>()
        LiveDataBus.get().getAliveOwnerChannel("splash_page_next").observe(Owner(Lifecycle.State.RESUMED)) { got.add(it) }
        ShadowLooper.idleMainLooper()
        // The first RESUMED owner receives the held value exactly once.
        assertEquals(listOf<Any?>(1), got)
    }
}
