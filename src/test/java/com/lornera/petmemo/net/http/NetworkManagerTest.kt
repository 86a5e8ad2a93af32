/*
 * Checks that services created by NetworkManager send requests to the configured base URL with a
 * fixed User-Agent, and add an Authorization header only once UserPrefs holds an access token. A
 * MockWebServer records each request so its path and headers can be read back. The test resets
 * NetworkManager and initialises it against that server before creating the service. The teardown
 * resets it again so later tests do not inherit this base URL.
 */
package com.lornera.petmemo.net.http

import com.lornera.petmemo.util.UserPrefs
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    /**
     * The relative path "ping" resolves against the "/api/" base, giving the "/api/ping" path
     * asserted below.
     */
    interface PingApi {
        @GET("ping")
        fun ping(): Call<ResponseBody>
    }

    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() {
        server.shutdown()
        NetworkManager.resetForTest()
    }

    @Test
    fun serviceSendsUserAgentAndBearerOnlyWithToken() {
        // The application already initialised it with the production base; point it here.
        NetworkManager.resetForTest()
        NetworkManager.init(RuntimeEnvironment.getApplication(), server.url("/api/").toString())
        val api = NetworkManager.createService<PingApi>()

        server.enqueue(MockResponse().setBody("ok"))
        api.ping().execute()
        val anonymous = server.takeRequest()
        assertEquals("/api/ping", anonymous.path)
        assertEquals("PetMemo/1.0 (com.anji.tongcepetloghub; Android)", anonymous.getHeader("User-Agent"))
        assertNull(anonymous.getHeader("Authorization"))

        UserPrefs.accessToken = "t0k"
        server.enqueue(MockResponse().setBody("ok"))
        api.ping().execute()
        assertEquals("Bearer t0k", server.takeRequest().getHeader("Authorization"))
    }
}
