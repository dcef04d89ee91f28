/*
 * Keeps one lazily created channel per key in each of two concurrent maps, handed out through the
 * process-wide INSTANCE. The same key names different channels in the two maps. The typed
 * overloads only cast the Any? channel, so a mismatched T fails where a value is used, not at
 * lookup.
 */
package com.talderex.lib_offline_res_match.livedatabus

import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ConcurrentHashMap

/**
 * 应用内的消息总线, 按名称取频道:
 * - default 频道: 普通的 MutableLiveData, 保留最后一个值, 每个观察者都会收到
 * - aliveOwner 频道: SingleLiveData, 一个值只交给一个活跃的观察者一次
 * 两种写法都可以: getDefaultChannel("key") 与 getDefaultChannel<T>("key")
 */
class LiveDataBus private constructor() {

    private val defaultChannels = ConcurrentHashMap<String, MutableLiveData<Any?>>()
    private val aliveOwnerChannels = ConcurrentHashMap<String, SingleLiveData<Any?>>()

    /**
     * Both the untyped and the generic version erase to the same JVM signature, so JvmName gives
     * them distinct names.
     */
    @JvmName("getDefaultChannelAny")
    fun getDefaultChannel(key: String): MutableLiveData<Any?> =
        defaultChannels.getOrPut(key) { MutableLiveData() }

    @Suppress("UNCHECKED_CAST")
    fun <T> getDefaultChannel(key: String): MutableLiveData<T> =
        getDefaultChannel(key) as MutableLiveData<T>

    @JvmName("getAliveOwnerChannelAny")
    fun getAliveOwnerChannel(key: String): MutableLiveData<Any?> =
        aliveOwnerChannels.getOrPut(key) { SingleLiveData() }

    @Suppress("UNCHECKED_CAST")
    fun <T> getAliveOwnerChannel(key: String): MutableLiveData<T> =
        getAliveOwnerChannel(key) as MutableLiveData<T>

    companion object {
        private val INSTANCE = LiveDataBus()

        @JvmStatic
        fun get(): LiveDataBus = INSTANCE
    }
}
