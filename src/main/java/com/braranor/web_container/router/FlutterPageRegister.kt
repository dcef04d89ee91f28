/*
 * Keeps a set of registered page paths; reg adds one, duplicates are ignored, and the in operator
 * checks membership.
 */
package com.braranor.web_container.router

// flutter静态注册页面列表
object FlutterPageRegister {
    private val set = mutableSetOf<String>()

    fun reg(path: String) {
        this.set.add(path)
    }

    internal operator fun contains(path: String): Boolean {
        return this.set.contains(path)
    }
}
