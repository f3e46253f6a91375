/*
 * Drives the VkId plugin through Capacitor's real bridge inside a Robolectric activity. Each test
 * posts messages as the page's JS would and takes the callback the plugin passed to
 * VKID.authorize(). It then feeds that callback a sign-in outcome and compares the exact
 * fromNative() script the bridge ran. An outcome arriving after the activity restarts is held
 * until getPendingAuth() reads it once; later reads report pending false.
 */
package ru.telvavel.fashion

import android.content.pm.PackageInfo
import android.os.Looper.getMainLooper
import com.getcapacitor.MessageHandler
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.VKIDUser
import com.vk.id.auth.VKIDAuthCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class VkIdPluginTest {
    // Capacitor reads the installed WebView's version, which Robolectric leaves unset.
    init { ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "w"; versionName = "140" }) }
    /**
     * JUnit builds a new instance per test, so each test gets a fully set-up activity whose bridge
     * and WebView already exist.
     */
    private val app = buildActivity(MainActivity::class.java).setup()
    private val web = shadowOf(app.get().bridge.webView)
    private val token = AccessToken("tok-1", 42, null, VKIDUser("Ivan", "Petrov", "i@p.ru"))
    private val data = """"success":true,"data":{"access_token":"tok-1","user_id":42,"first_name":"Ivan","last_name":"Petrov","email":"i@p.ru"}"""
    private val nothingKept = """"success":true,"data":{"pending":false}"""

    // Posts what the page's JS posts, waits for done(), returns what the bridge last ran in the WebView.
    private fun js(id: Int, method: String, done: () -> Boolean = { "\"$id\"" in web.lastEvaluatedJavascript.orEmpty() }): String {
        (web.getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage("""{"callbackId":"$id","pluginId":"VkId","methodName":"$method","options":{}}""")
        // Idles the looper each round because the reply can take several turns. After 500 rounds
        // of 10 ms, about 5 s, it returns whatever ran last, so a timeout surfaces as a failed
        // assertion rather than a hang.
        for (i in 1..500) { shadowOf(getMainLooper()).idle(); if (done()) break; Thread.sleep(10) }
        return web.lastEvaluatedJavascript.orEmpty()
    }

    // Calls login() and returns the callback that the plugin handed to VKID.authorize().
    private fun login(id: Int): VKIDAuthCallback {
        // Cleared so the wait below ends only once this call reaches authorize(), not on a
        // callback left by an earlier login.
        VKID.instance.callback = null
        js(id, "login") { VKID.instance.callback != null }
        return VKID.instance.callback!!
    }

    /**
     * Builds the exact script Capacitor runs to settle a call; reply(1, "login", data) is what a
     * successful login with id 1 must produce.
     */
    private fun reply(id: Int, method: String, body: String) =
        """window.Capacitor.fromNative({"save":false,"callbackId":"$id","pluginId":"VkId","methodName":"$method",$body})"""

    private fun failed(code: String, message: String) = """"success":false,"error":{"message":"$message","code":"$code"}"""

    /**
     * Idles first so the script triggered by onAuth or onFail has run before it is read.
     */
    private fun lastReply(): String { shadowOf(getMainLooper()).idle(); return web.lastEvaluatedJavascript }

    @Test fun loginResolvesWithToken() {
        login(1).onAuth(token)
        assertEquals(reply(1, "login", data), lastReply())
        assertEquals(reply(2, "getPendingAuth", nothingKept), js(2, "getPendingAuth"))
    }

    /**
     * FailedOAuth maps to vk_oauth_failed and keeps its text. Canceled with a null description
     * gives user_cancelled with an empty message. An unlisted subclass gives vk_unknown; call ids
     * run 0 to 2.
     */
    @Test fun loginRejectsWithMappedCodeAndDescription() {
        listOf(VKIDAuthFail.FailedOAuth("state mismatch") to failed("vk_oauth_failed", "state mismatch"),
            VKIDAuthFail.Canceled(null) to failed("user_cancelled", ""),
            object : VKIDAuthFail("odd") {} to failed("vk_unknown", "odd")).forEachIndexed { id, (fail, body) ->
            login(id).onFail(fail)
            assertEquals(reply(id, "login", body), lastReply())
        }
    }

    @Test fun outcomeAfterRestartWaitsForGetPendingAuth() {
        var auth = login(1)
        // After the restart, the outcome is asserted through getPendingAuth (id 2) rather than on
        // login call 1, and a second read (id 3) finds nothing kept.
        app.pause().stop().restart().resume()
        auth.onAuth(token)
        assertEquals(reply(2, "getPendingAuth", data), js(2, "getPendingAuth"))
        assertEquals(reply(3, "getPendingAuth", nothingKept), js(3, "getPendingAuth"))
        auth = login(4)
        app.pause().stop().restart().resume()
        // A failure is held the same way, here as vk_api_failed with its description.
        auth.onFail(VKIDAuthFail.FailedApiCall("api down"))
        assertEquals(reply(5, "getPendingAuth", failed("vk_api_failed", "api down")), js(5, "getPendingAuth"))
    }
}
