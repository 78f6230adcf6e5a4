/*
 * Base class for the Robolectric UI tests. Each test runs MainActivity under Compose testing
 * against a local MockWebServer, whose dispatcher answers from a route table and records every
 * request. startBackend points Backend.BASE at the server and resets the VPN state before anything
 * is launched. A test then registers routes with ok, fail or plain, launches the activity, drives
 * it with click, type and waitFor, and inspects what was sent with body. stopBackend waits for
 * idle, closes every scenario that was launched and shuts the server down.
 */
package com.renvarix.accelerator

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.Session
import com.renvarix.accelerator.vpn.VpnState
import com.renvarix.accelerator.vpn.VpnStats
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.test.StandardTestDispatcher
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The app against a MockWebServer backend: routes are "METHOD /path", or "METHOD /path Bearer x" for one
 * access token, → response; every request is kept.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    // A standard test dispatcher resumes the screens' coroutines on the main thread after their IO,
    // as on a device (toasts need it); "xlarge" rather than w/h qualifiers, with which a dialog
    // holding a text field never gets idle under Robolectric.
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    val server = MockWebServer()
    /**
     * Keys are "METHOD /path", or that followed by " Bearer token". Registering the same key again
     * replaces the earlier response. The map is concurrent because the server dispatches on its
     * own thread.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    /**
     * Requests are recorded in arrival order, which requests.last() and body rely on.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Builds a new Session object each time it is read.
     */
    val session: Session get() = Session(app)

    @Before
    fun startBackend() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The query string is dropped, so /s/t2?client=app matches the route "GET /s/t2".
                val route = "${request.method} ${request.path!!.substringBefore('?')}"
                // The token-specific key is tried first, then the plain route, then a 404. For
                // example, "GET /api/v1/subscription/token Bearer acc-1" wins over "GET
                // /api/v1/subscription/token". Without an Authorization header, the first lookup
                // uses a key ending in "null".
                return routes["$route ${request.getHeader("Authorization")}"] ?: routes[route] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // server.url("/") ends in a slash, which is trimmed so the base has none.
        Backend.BASE = server.url("/").toString().trimEnd('/')
        // VpnState and VpnStats are process-wide, so values left by an earlier test are reset
        // here.
        VpnState.running.value = false; VpnState.busy.value = false; VpnState.error.value = null
        VpnStats.reset()
    }

    /**
     * Every scenario created by launch is kept here, including several in one test, so that
     * stopBackend can close them.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** Lets animations end and closes the activities, so that no composition of this test outlives it. */
    @After
    fun stopBackend() {
        compose.waitForIdle()
        launched.forEach { it.close() }
        server.shutdown()
    }

    /**
     * This is the backend envelope. code 0 with data carries a success; fail sends code 1, data
     * null and the message the screens then show.
     */
    fun ok(route: String, data: String) = plain(route, """{"code":0,"message":"ok","data":$data}""")
    /**
     * The message is inserted as-is into the JSON string.
     */
    fun fail(route: String, message: String) = plain(route, """{"code":1,"message":"$message","data":null}""")
    fun plain(route: String, body: String) { routes[route] = MockResponse().setBody(body) }
    /**
     * Returns the body of the last request for the route, ignoring the query, and throws if there
     * was none. readUtf8 consumes the Okio buffer, so a second call for the same request gets an
     * empty string.
     */
    fun body(route: String): String =
        requests.last { "${it.method} ${it.path!!.substringBefore('?')}" == route }.body.readUtf8()

    /**
     * Writes the tokens straight into the session without any request, so routes keyed to Bearer
     * acc-1 match the app's calls.
     */
    fun signIn() { session.accessToken = "acc-1"; session.refreshToken = "ref-1"; session.email = "me@example.com" }
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    /**
     * Succeeds once any node with exactly this text exists, and fails after 5 seconds otherwise.
     */
    fun waitFor(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * After the wait, onNodeWithText needs exactly one match, so a text shown twice makes the
     * click fail.
     */
    fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }
    /**
     * Matches the editable node whose texts include label, as a labelled text field does.
     */
    fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    fun startedActivity(): Intent {
        // Peeking waits without consuming. nextStartedActivity then removes the intent from
        // Robolectric's queue, so each intent is returned once.
        compose.waitUntil(5000) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }
    /**
     * Only the latest toast is compared, so a later toast hides an earlier one.
     */
    fun waitToast(text: String) = compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == text }
}
