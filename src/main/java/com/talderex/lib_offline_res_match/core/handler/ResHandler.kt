/*
 * Chain-of-responsibility base for package processing. Each ResHandlerChain holds a fixed index,
 * and callNextHandler builds a new chain over the same list and package with index + 1. Handlers
 * pass results forward through fields on the shared pkg. endProcess hands the outcome to
 * ResUpdateController.tryNext instead of advancing.
 */
package com.talderex.lib_offline_res_match.core.handler

import com.talderex.lib_offline_res_match.bean.OfflinePackages
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController

/**
 * 处理者
 */
abstract class ResHandler {
    // 链式调用处理
    class ResHandlerChain(
        val handlerList: List<ResHandler>,
        val pkg: OfflinePackages,
        val index: Int = 0
    ) {
        fun proceed() {
            // index must lie inside handlerList, so the last handler has to finish with endProcess
            // rather than callNextHandler.
            val handler = handlerList[index]
            // 处理事务
            handler.handle(this)
        }
    }

    abstract fun handle(chain: ResHandlerChain)

    fun callNextHandler(chain: ResHandlerChain) {
        ResHandlerChain(
            chain.handlerList,
            chain.pkg,
            chain.index + 1
        ).proceed()
    }
    /**
     * 0- 链条结束时交给控制器处理接下来的包
     */
    fun endProcess(chain: ResHandlerChain, success: Boolean) {
        ResUpdateController.tryNext(chain.pkg, success)
    }

    /**
     * 进度
     */
    open fun onProgress(chain: ResHandlerChain, progress: Int) {
    }

}
