/*
 * Builds a GET URL from the base URL plus the query parameters added so far, sends it
 * asynchronously on one OkHttp client shared by all instances, and passes the response body to the
 * callback after Gson parses it. The target type is the type argument that the callback's class
 * declares for ResponseCallback. Read errors and parse errors both reach onFailure as an
 * IOException. Any HTTP status reaches onSuccess with its code, so callers check the code
 * themselves.
 */
package com.talderex.lib_offline_res_match.util

import com.google.gson.Gson
import com.google.gson.JsonParseException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 简单的 GET 请求: Https(url).addParam(k, v).get(callback),
 * 响应体用 Gson 解析成 callback 声明的类型 T.
 */
class Https(private val url: String) {

    /**
     * Insertion order is kept, so query parameters appear in the order addParam was called. A
     * repeated key overwrites the earlier value but keeps its original position.
     */
    private val params = LinkedHashMap<String, String>()

    fun addParam(key: String, value: String): Https {
        params[key] = value
        return this
    }

    fun <T> get(callback: ResponseCallback<T>) {
        // toHttpUrl throws IllegalArgumentException for a malformed URL, and it does so directly
        // from get. Any query already in the URL is kept, and added parameters are percent-encoded
        // and appended after it.
        val httpUrl = url.toHttpUrl().newBuilder().apply {
            params.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val request = Request.Builder().url(httpUrl).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onFailure(request, e)
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body gives a null entity rather than a failure.
                val entity: T? = try {
                    response.body?.string()?.let { gson.fromJson<T>(it, entityType(callback)) }
                } catch (e: IOException) {
                    callback.onFailure(request, e)
                    return
                } catch (e: JsonParseException) {
                    // Wrapping the exception means callers only ever see IOException; Gson's
                    // JsonSyntaxException is a JsonParseException, so it is caught here too.
                    callback.onFailure(request, IOException(e))
                    return
                }
                callback.onSuccess(request, response, entity, response.code)
            }
        })
    }

    /**
     * 取 callback 实现的 ResponseCallback<T> 中的 T
     */
    private fun entityType(callback: ResponseCallback<*>): Type {
        // Walks the callback's class and then its superclasses, checking only the interfaces each
        // one implements directly. For example, object : ResponseCallback<List<Item>> yields
        // List<Item>. A callback with no parameterized ResponseCallback in that chain falls
        // through to Any.
        var cls: Class<*>? = callback.javaClass
        while (cls != null) {
            cls.genericInterfaces.forEach {
                if (it is ParameterizedType && it.rawType == ResponseCallback::class.java) {
                    return it.actualTypeArguments[0]
                }
            }
            cls = cls.superclass
        }
        return Any::class.java
    }

    interface ResponseCallback<T> {
        fun onSuccess(request: Request?, response: Response?, entity: T?, code: Int)
        fun onFailure(request: Request?, exception: IOException?)
    }

    companion object {
        /**
         * The client is created on the first request, not when the class loads.
         */
        private val client by lazy { OkHttpClient() }
        private val gson = Gson()
    }
}
