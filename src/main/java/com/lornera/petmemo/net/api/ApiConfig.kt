package com.lornera.petmemo.net.api

/**
 * 网络层全局常量（常量集中）。
 *
 * 说明：
 * 1) 该文件只放“不会变化或应由团队统一维护”的常量，避免散落在业务代码中。
 * 2) BASE_URL 以 /api/ 结尾（Retrofit 对 baseUrl 末尾是否带 / 有要求）。
 * 3) 这里先把超时、以及通用 Header 的默认值集中起来，后续要改只改这里即可。
 *
 * 本地 debug / release / 宠物 Tab 追加接口 各一个 Base 常量。
 */
object ApiConfig {

    /** 本地 debug 联调用的 Base。 */
    const val DEBUG_BASE_URL = "https://api.petmemo.example/api/"

    /** 线上 Base，HTTPS。 */
    const val RELEASE_BASE_URL = "https://api.petmemo.example/api/"

    /** 业务统一出口 Base。 */
    const val BUSINESS_BASE_URL = "https://api.petmemo.example/api/petmemo/v1/"

    /** 宠物 Tab 追加接口 Base URL。 */
    const val PET_BASE_URL = "https://api.petmemo.example/api/child/v1/"

    /** 默认 Base URL（等价于 Release）。 */
    const val BASE_URL = RELEASE_BASE_URL

    /** 当前使用的 Base：不论 isDebug 取值，都返回 BASE_URL。 */
    fun currentBaseUrl(isDebug: Boolean): String = BASE_URL

    /**
     * Per-stage limits in seconds. CALL_TIMEOUT_SECONDS caps the whole call, so a request can fail
     * at 30s even when each connect, read and write stays under its own limit.
     */
    const val CONNECT_TIMEOUT_SECONDS: Long = 10
    const val READ_TIMEOUT_SECONDS: Long = 15
    const val WRITE_TIMEOUT_SECONDS: Long = 15
    const val CALL_TIMEOUT_SECONDS: Long = 30

    const val CODE_SUCCESS: Int = 0
    const val CODE_SUCCESS_V2: Int = 1
    const val CODE_HTTP_OK: Int = 200

    /**
     * Treats 0, 1 and 200 as success. A null code matches none of them, so it returns false.
     */
    fun isSuccessV2(code: Int?): Boolean = code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    /**
     * Accepts only 1; a 0 or 200 that isSuccessV2 passes fails here.
     */
    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2

    const val HEADER_USER_AGENT: String = "User-Agent"
    const val HEADER_AUTHORIZATION: String = "Authorization"

    const val BEARER_PREFIX: String = "Bearer "

    const val USER_AGENT_DEFAULT: String = "PetMemo/1.0 (com.anji.tongcepetloghub; Android)"

    /** 将控制字符与非 ASCII 字符替换为 '_'，保证可作为 HTTP 头的值。 */
    fun sanitizeHeaderValue(value: String): String = buildString(value.length) {
        value.forEach { ch ->
            val code = ch.code
            // Works per UTF-16 unit, so the output length always equals the input length. For
            // example "宠物" becomes "__", and a tab (0x09) or DEL (0x7F) also becomes '_'.
            append(if (code < 0x20 || code >= 0x7F) '_' else ch)
        }
    }
}
