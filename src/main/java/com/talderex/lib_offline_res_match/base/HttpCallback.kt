/*
 * Receives a request's result or its exception; both may be null.
 */
package com.talderex.lib_offline_res_match.base

interface HttpCallback<T> {
    fun onSuccess(data: T?)

    fun onFailure(e: Exception?)
}
