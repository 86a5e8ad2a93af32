/*
 * Logs each OkHttp call at debug level: method and URL before it is sent, then status code, URL
 * and elapsed milliseconds after. A call that throws is logged with its exception and rethrown, so
 * callers still get the error.
 */
package com.lornera.petmemo.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/** 打印每次请求的方法、地址、状态码与耗时。 */
class HttpLogger : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Log.d(TAG, "<-- HTTP FAILED: ${request.url} $e")
            throw e
        }
        val tookMs = (System.nanoTime() - start) / 1_000_000
        Log.d(TAG, "<-- ${response.code} ${request.url} (${tookMs}ms)")
        return response
    }

    private companion object {
        const val TAG = "HttpLogger"
    }
}
