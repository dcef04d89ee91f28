/*
 * Sends runnables to one lazily created, process-wide cached pool, which reuses idle threads and
 * starts new ones without an upper limit.
 */
package com.talderex.lib_offline_res_match.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 全局共用的后台线程池
 */
class ThreadPool private constructor() {

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun execute(r: Runnable) {
        executor.execute(r)
    }

    companion object {
        private val INSTANCE by lazy { ThreadPool() }

        @JvmStatic
        fun getInstance(): ThreadPool = INSTANCE
    }
}
