/*
 * Checks after unzipping that pkg.unzipPath contains exactly one subdirectory and that it is named
 * dist, logging each child and the verdict. The result is only logged: the chain continues whether
 * or not the structure is correct.
 */
package com.talderex.lib_offline_res_match.core.handler

import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import java.io.File

/**
 * 原始包结构检查器
 * 用于检查从服务器请求下来的压缩包
 * 结构的完整性。
 */
class ResStructureCheckHandler : ResHandler() {

    override fun handle(chain: ResHandlerChain) {
        ResUpdateController.log("=========================")
        ResUpdateController.log("检查离线包的内部结构结束${chain.pkg.unzipPath}")
        // 1. 解压完成后校验解压目录内是否只有一个名为 dist 的文件夹
        var structCorrect: Boolean // 结构是否正确
        val fileRoot = File(chain.pkg.unzipPath)
        if (!fileRoot.exists() || !fileRoot.isDirectory) {
            structCorrect = false
        } else {
            val rootSonArr = fileRoot.listFiles()

            // 得到目录下的所有目录集合
            val dirList = mutableListOf<File>().apply {
                for (file in rootSonArr) {
                    ResUpdateController.log("检索到子节点 ${file.name} 是否是目录：${file.isDirectory}")
                    if (file.isDirectory) {
                        this.add(file)
                    }
                }
            }
            // Plain files are ignored: {dist/, index.html} passes, while {dist/, assets/}, a
            // missing root or a non-directory root fails.
            structCorrect = dirList.isNotEmpty() && dirList.size == 1 && dirList[0].name =="dist"
        }


        if (structCorrect) {
            ResUpdateController.log("确定离线包内只有一个名为dist目录")
        } else {
            ResUpdateController.log("确定离线包内并非只有一个名为dist目录，结构错误, 可能导致页面访问异常")
        }
        ResUpdateController.log("=========================")
        // 调用下一个链条
        callNextHandler(chain)
    }
}
