/*
 * Ends the chain by passing the package's temp project folder to
 * TempActiveOperatorUtil.transTempOfflineIntoActiveOneByOne and reporting its Boolean result
 * through endProcess. It never calls callNextHandler.
 */
package com.talderex.lib_offline_res_match.core.handler

import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.TempActiveOperatorUtil
import java.io.File

/**
 * 临时事务处理器
 * 该环节主要用于各种“向内部transfer数据“的情况
 * 1- 临时包转为有效的包
 */
class TempTransHandler : ResHandler() {

    override fun handle(chain: ResHandlerChain) {
        val pkgName = chain.pkg.manifest.projectName
        // 是否有包被转换过
        val transferred = TempActiveOperatorUtil
            .transTempOfflineIntoActiveOneByOne(File(OfflinePkgSaveSpUtil.getTempDir()+"/${pkgName}"))
        endProcess(chain, transferred)
    }
}
