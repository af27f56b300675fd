/*
 * Tests the streaming HTTP client and the API service against a local mock server, and checks the
 * JSON that the models produce. Each network test queues a canned JSON reply, runs one call
 * through the `call` helper and checks the recorded request's method, path and User-Agent. The
 * helper also checks that the result was delivered on the main looper. `lastRequest` keeps the
 * most recent recorded request so that a test can still inspect its body after the helper returns.
 * The server is started before each test and shut down after it.
 */
package com.pelrafen.camera

import android.location.Location
import android.os.Looper
import com.alrotec.livestream.model.ApiResult
import com.alrotec.livestream.model.AppVersion
import com.alrotec.livestream.model.Contacts
import com.alrotec.livestream.model.MobileConfiguration
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.pelrafen.camera.api.ApiServiceFactory
import com.pelrafen.camera.api.StreamingApi
import com.pelrafen.camera.api.StreamingClient
import io.reactivex.Single
import java.net.InetAddress
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamingApiTest {
    private val web = MockWebServer()
    private lateinit var baseUrl: String
    /**
     * Set by call, so it only holds a value after the first call in a test.
     */
    private lateinit var lastRequest: RecordedRequest

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        web.start(InetAddress.getLoopbackAddress(), 0)
        // The base ends in "/api/v1/", which is the prefix that call expects in front of every
        // relative path.
        baseUrl = web.url("/api/v1/").toString()
    }

    @After
    fun stopServer() = web.shutdown()

    /** Answers the next request with the reply, runs the call and checks what was sent. */
    private fun <T> call(reply: String, method: String, path: String, source: () -> Single<T>): T {
        web.enqueue(MockResponse().setBody(reply))
        var onMainThread = false
        // test() subscribes at once, and doOnSuccess records whether the value arrived on the main
        // looper's thread.
        val observer = source().doOnSuccess { onMainThread = Looper.myLooper() == Looper.getMainLooper() }.test()
        waitUntil { observer.valueCount() + observer.errorCount() > 0 }
        observer.assertNoErrors()
        // takeRequest blocks until a request has been recorded; by now the reply has arrived, so
        // the request is already queued.
        lastRequest = web.takeRequest()
        assertEquals(method, lastRequest.method)
        // The recorded path includes the query string, so percent-encoding and parameter order are
        // checked too, e.g. "dev 1" must be sent as "dev%201".
        assertEquals("/api/v1/$path", lastRequest.path)
        assertEquals("camera-test", lastRequest.getHeader("User-Agent"))
        assertTrue(onMainThread)
        // With no errors and a nonzero count, the observer holds at least one value here.
        return observer.values()[0]
    }

    @Test
    fun clientSendsEachCallToTheServerAndDeliversTheReplyOnTheMainThread() {
        val client = StreamingClient(OkHttpClient(), Executors.newSingleThreadExecutor(), baseUrl, "camera-test")
        val ok = """{"status":200}"""
        val location = Location("test").apply { latitude = 55.75; longitude = 37.5; accuracy = 5f }
        val configuration = MobileConfiguration().apply { os = "Android 15"; platform = MobileConfiguration.PlatformType.ANDROID }

        call(ok, "POST", "livestream/user/connect/dev%201") { client.connect("dev 1", configuration).singleOrError() }
        // The JSON is parsed into trees before comparing, so key order and whitespace in the sent
        // body do not matter.
        assertEquals(JsonParser().parse("""{"os":"Android 15","platform":"ANDROID"}"""), JsonParser().parse(lastRequest.body.readUtf8()))
        call(ok, "POST", "livestream/user/disconnect/dev1") { client.disconnect("dev1").singleOrError() }
        call(ok, "POST", "livestream/user/ping/dev1") { client.ping("dev1").singleOrError() }
        val streamId = call("""{"status":200,"result":{"url":"rtmp://127.0.0.1/live","streamId":"s1"}}""",
            "GET", "livestream/input/push/rtmp/dev1") { client.getPushUrl("dev1") }
        assertEquals("s1", streamId)
        // The floats are written as Kotlin prints them, so an accuracy of 5f becomes "5.0", while
        // the Int battery level below stays "80".
        call(ok, "POST", "livestream/sensor/gps/dev1?lat=55.75&lon=37.5&accuracy=5.0") { client.gps("dev1", location) }
        call(ok, "POST", "livestream/sensor/viewpoint/dev1?x=1.0&y=2.0&z=3.0") { client.viewpoint("dev1", floatArrayOf(1f, 2f, 3f)) }
        call(ok, "POST", "livestream/sensor/acceleration/dev1?x=0.5&y=9.8&z=0.0") { client.acceleration("dev1", floatArrayOf(0.5f, 9.8f, 0f)) }
        val battery = call("""{"status":202}""", "POST", "livestream/sensor/battery/dev1?level=80") { client.battery("dev1", 80) }
        // The 202 reply shows that the result carries the server's status rather than a fixed
        // value.
        assertEquals(202, battery.status)
    }

    @Test
    fun lookupsParseTheirReplies() {
        val api = ApiServiceFactory().createService(StreamingApi::class.java, OkHttpClient(),
            Executors.newSingleThreadExecutor(), baseUrl, "camera-test")
        val protocols = call("""{"status":200,"took":3,"total":2,"result":["rtmp","rtsp"]}""",
            "GET", "livestream/input/list/dev1") { api.protocols("dev1") }
        assertEquals(listOf("rtmp", "rtsp"), protocols.results)
        assertEquals(2, protocols.total)
        assertEquals(3, protocols.took)
        call("""{"status":200,"total":1,"result":["rtmp://127.0.0.1/view"]}""", "GET",
            "livestream/input/view/rtmp/user/dev1") { api.view("user", "dev1") }
        val contacts = call("""{"status":200,"result":{}}""", "GET", "livestream/alarm/contacts") { api.contacts() }
        // Even an empty result object must parse into a Contacts instance.
        assertTrue(contacts.result is Contacts)
        val buttons = call("""{"status":200,"total":1,"result":["fire"]}""", "GET", "livestream/alarm/buttons") { api.buttons() }
        assertEquals(listOf("fire"), buttons.results)
    }

    @Test
    fun modelsWriteTheirJsonShapes() {
        // Only fields marked with @Expose are written, and Gson leaves out null fields by default,
        // so single has no total or took key.
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        fun assertJson(expected: String, model: Any) = assertEquals(JsonParser().parse(expected), gson.toJsonTree(model))

        assertJson("""{"status":200,"result":"x"}""", ApiResult.single("x"))
        assertJson("""{"status":404,"error":"missing"}""", ApiResult.error(404, "missing"))
        assertJson("""{"status":200,"total":2,"result":["a","b"]}""", ApiResult.some(2, listOf("a", "b")))
        // With three arguments, some takes took first and total second: 7 becomes took and 1
        // becomes total.
        assertJson("""{"status":200,"took":7,"total":1,"result":["a"]}""", ApiResult.some(7, 1, listOf("a")))
        assertJson("""{"api":"v1","service":"livestream","version":"1.1.0","build-by":"ci","build-date":"2021-04-23"}""",
            AppVersion.create("v1", "livestream", "1.1.0", "ci", "2021-04-23"))
    }
}
