/*
 * Adds two headers to every outgoing request: a sanitized default User-Agent on each call, and a
 * sanitized Bearer Authorization header only when UserPrefs holds a non-empty access token.
 */
package com.lornera.petmemo.net.http

import com.lornera.petmemo.net.api.ApiConfig
import com.lornera.petmemo.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 全局通用请求头拦截器。
 *
 * 用途：
 * 1) 统一设置 User-Agent。
 * 2) 已登录（有 accessToken）时自动加 Authorization。
 *
 * 注意：
 * - 这里只做“请求头注入”，保持拦截器职责单一。
 */
class CommonHeaderInterceptor : Interceptor {

    /** 拦截请求并补齐通用请求头。 */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // header() replaces any User-Agent that the call or an earlier interceptor already set,
        // rather than adding a second one.
        val newRequestBuilder = request.newBuilder()
            // 防止非法字符导致 OkHttp Headers.checkValue(...) 直接抛出 IllegalArgumentException
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.sanitizeHeaderValue(ApiConfig.USER_AGENT_DEFAULT))

        // Read on each request rather than cached, so the header follows whatever UserPrefs
        // returns at send time.
        val token = UserPrefs.accessToken
        if (!token.isNullOrEmpty()) {
            newRequestBuilder.header(
                ApiConfig.HEADER_AUTHORIZATION,
                ApiConfig.sanitizeHeaderValue(ApiConfig.BEARER_PREFIX + token)
            )
        }

        return chain.proceed(newRequestBuilder.build())
    }
}
