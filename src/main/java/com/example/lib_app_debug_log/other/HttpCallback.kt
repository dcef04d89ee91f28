package com.example.lib_app_debug_log.other

/**
 * Receives a request result; onFailure may get a null exception.
 */
interface HttpCallback<T> {
    //http 请求成功
    fun onSuccess(result: T?)

    //http 请求失败
    fun onFailure(exception: Exception?)
}
