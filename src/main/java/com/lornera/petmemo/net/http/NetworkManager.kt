/*
 * Holds the app-wide network stack. init builds one lenient Gson, one OkHttpClient with fixed
 * timeouts and interceptors, and two Retrofit instances that share that client and Gson: one on
 * the base URL passed in and one on the business base URL. The service factories and gson() throw
 * IllegalStateException until init has run, so init must be called first. The synchronized init
 * together with the volatile flag makes the one-time setup visible to other threads.
 */
package com.lornera.petmemo.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lornera.petmemo.net.api.ApiConfig
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络管理器（全局单例）。
 *
 * 使用 object + lateinit + 同步初始化方法。
 * 在 Application.onCreate() 中尽早调用 NetworkManager.init(context)。
 *
 * 设计点：
 * 1) OkHttpClient 只创建一次，两个 Retrofit 共用同一个连接池与拦截器。
 * 2) retrofit 指向传入的 Base URL，businessRetrofit 指向 ApiConfig.BUSINESS_BASE_URL。
 */
object NetworkManager {

    /** 全局 OkHttpClient 单例。 */
    private lateinit var okHttpClient: OkHttpClient

    /** 全局 Retrofit 单例（init 传入的 baseUrl）。 */
    private lateinit var retrofit: Retrofit

    /** 业务 Retrofit（ApiConfig.BUSINESS_BASE_URL）。 */
    private lateinit var businessRetrofit: Retrofit

    /** 共享 Gson，用于 Retrofit 与业务侧解析。 */
    private lateinit var gson: Gson

    /** 是否已初始化（避免重复 init）。 */
    @Volatile
    private var initialized: Boolean = false

    /**
     * 初始化方法。
     *
     * @param context  建议传 Application Context
     * @param baseUrl  接口服务器地址
     * @param enableLog 是否启用日志拦截器
     */
    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = ApiConfig.BASE_URL,
        enableLog: Boolean = true
    ) {
        // Repeat calls return here, so arguments passed to a second init, such as a different
        // baseUrl or enableLog, have no effect.
        if (initialized) return

        gson = GsonBuilder()
            .setLenient()
            .create()

        // OkHttp 拦截器按“越靠前的越先执行”顺序添加
        val interceptors = mutableListOf<Interceptor>()
        if (enableLog) {
            // It is added before CommonHeaderInterceptor, so as an application interceptor it
            // receives the request before the User-Agent and Authorization headers are set.
            interceptors += HttpLogger()
        }
        interceptors += CommonHeaderInterceptor()

        val okHttpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        for (interceptor in interceptors) {
            okHttpClientBuilder.addInterceptor(interceptor)
        }

        okHttpClient = okHttpClientBuilder.build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        businessRetrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.BUSINESS_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // The flag is set last, so if a builder throws earlier (for example on a malformed
        // baseUrl), it stays false and a later init starts again from scratch.
        initialized = true
    }

    /**
     * 创建接口的代理实现。
     *
     * @param serviceClass 接口 Class
     * @return 通过 Retrofit.create 生成的接口实现
     */
    fun <T> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /** Kotlin 友好的泛型版本。 */
    inline fun <reified T> createService(): T = createService(T::class.java)

    /** 创建业务接口（petmemo/v1）。 */
    fun <T> createBusinessService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return businessRetrofit.create(serviceClass)
    }

    inline fun <reified T> createBusinessService(): T = createBusinessService(T::class.java)

    @Synchronized
    fun resetForTest() {
        // This only clears the flag; the old client and Retrofit instances stay in place until the
        // next init rebuilds and reassigns all four lateinit fields.
        initialized = false
    }

    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
