/*
 * Keeps one process-wide, mutable map from string keys to handlers that take an argument map and a
 * string reply callback.
 */
package com.braranor.web_container.core

class MethodInterceptor {
    /**
     * 注册过滤链
     */
    companion object{
        val filterActionMap = mutableMapOf<String,((args:Map<String,Any>,reply:(result:String)->Unit)->Unit)>()
    }
}
