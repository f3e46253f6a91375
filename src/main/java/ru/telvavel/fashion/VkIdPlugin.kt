/*
 * Runs VK ID authorization from a JavaScript call and hands its outcome back to the web layer.
 * login keeps the call alive, saves it on the bridge and starts authorization on the UI thread.
 * The callback turns a token into a JSObject, or a failure into a slug and a message. That outcome
 * goes to the saved call unless the restart flag is set; otherwise it is parked in volatile
 * fields. getPendingAuth later reads those fields and clears them, so each parked outcome is
 * delivered once.
 */
package ru.telvavel.fashion

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

private const val TAG = "VkIdPlugin"

/**
 * Capacitor-плагин для нативной авторизации через VK ID SDK.
 * Регистрируется под именем "VkId", JS-сторона: Capacitor.Plugins.VkId
 *
 * Методы:
 *   login()          — запускает VK ID авторизацию, резолвит данные пользователя
 *   getPendingAuth() — возвращает токен, сохранённый до появления JS-моста
 *
 * После рестарта WebView (нет savedCall) результат сохраняется в pendingResult
 * и доставляется через getPendingAuth().
 */
@CapacitorPlugin(name = "VkId")
class VkIdPlugin : Plugin() {

    /**
     * Holds a successful result that was not sent to the saved call; login and getPendingAuth
     * clear it.
     */
    @Volatile private var pendingResult: JSObject? = null
    /**
     * getPendingAuth rejects with the message as the text and the slug as the code.
     */
    @Volatile private var pendingError: Pair<String, String>? = null  // (slug, message)
    /**
     * While true, onAuth and onFail skip the saved call and park their outcome in the pending
     * fields.
     */
    @Volatile private var webViewRestarted = false

    override fun handleOnResume() {
        super.handleOnResume()
        // Флаг webViewRestarted здесь не сбрасывается
    }

    /**
     * A start that comes after login but before a callback has stored anything sets the flag, so
     * that callback then parks its outcome.
     */
    override fun handleOnStart() {
        super.handleOnStart()
        // Если к моменту onStart ни результат, ни ошибка не пришли,
        // считаем, что WebView был перезапущен
        if (pendingResult == null && pendingError == null) {
            webViewRestarted = true
            Log.d(TAG, "handleOnStart: webViewRestarted=true")
        }
    }

    @PluginMethod
    fun login(call: PluginCall) {
        // Without an attached activity the call is rejected at once and no state is touched.
        val activity = activity ?: return call.reject("activity_unavailable")
        // Clearing here stops an earlier attempt's outcome from being returned by getPendingAuth.
        pendingResult = null
        pendingError = null
        webViewRestarted = false

        // Keep-alive plus saveCall lets the asynchronous callback find this call later by its
        // callbackId.
        call.setKeepAlive(true)
        bridge.saveCall(call)
        val callId = call.callbackId
        Log.d(TAG, "login() started, callId=$callId")

        val authCallback = object : VKIDAuthCallback {

            override fun onAuth(accessToken: AccessToken) {
                // Only the first 8 characters of the token are logged.
                Log.d(TAG, "onAuth fired, token=${accessToken.token.take(8)}..., webViewRestarted=$webViewRestarted")
                val data = JSObject().apply {
                    put("access_token", accessToken.token)
                    put("user_id", accessToken.userID)
                    // Name fields are added only when user data is present; email, phone and
                    // id_token are added only when non-null.
                    accessToken.userData?.let { ud ->
                        put("first_name", ud.firstName)
                        put("last_name", ud.lastName)
                        ud.email?.let { put("email", it) }
                        ud.phone?.let { put("phone", it) }
                    }
                    accessToken.idToken?.let { put("id_token", it) }
                }
                // После рестарта WebView сохранённый вызов не используется
                val saved = if (!webViewRestarted) bridge.getSavedCall(callId) else null
                Log.d(TAG, "onAuth: getSavedCall=${if (saved != null) "found" else "null (restarted=$webViewRestarted)"}")
                if (saved != null) {
                    // Turning keep-alive off and releasing the call stops the bridge from holding
                    // it after this single reply.
                    saved.setKeepAlive(false)
                    saved.resolve(data)
                    bridge.releaseCall(saved)
                    Log.d(TAG, "onAuth: resolved via savedCall")
                } else {
                    pendingResult = data
                    Log.d(TAG, "onAuth: stored in pendingResult")
                    // The call is released even when the restart flag made the callback skip it,
                    // so it does not stay on the bridge.
                    bridge.getSavedCall(callId)?.let { bridge.releaseCall(it) }
                }
            }

            override fun onFail(fail: VKIDAuthFail) {
                Log.d(TAG, "onFail fired: $fail, webViewRestarted=$webViewRestarted")
                // Each listed failure type maps to a fixed slug, and any other type becomes
                // vk_unknown.
                val slug = when (fail) {
                    is VKIDAuthFail.Canceled -> "user_cancelled"
                    is VKIDAuthFail.NoBrowserAvailable -> "no_browser"
                    is VKIDAuthFail.FailedOAuth -> "vk_oauth_failed"
                    is VKIDAuthFail.FailedApiCall -> "vk_api_failed"
                    is VKIDAuthFail.FailedRedirectActivity -> "redirect_failed"
                    else -> "vk_unknown"
                }
                // A null description becomes an empty string, so reject always receives a message.
                val description = fail.description ?: ""
                val saved = if (!webViewRestarted) bridge.getSavedCall(callId) else null
                Log.d(TAG, "onFail: slug=$slug, getSavedCall=${if (saved != null) "found" else "null (restarted=$webViewRestarted)"}")
                if (saved != null) {
                    saved.setKeepAlive(false)
                    saved.reject(description, slug)
                    bridge.releaseCall(saved)
                    Log.d(TAG, "onFail: rejected via savedCall")
                } else {
                    pendingError = Pair(slug, description)
                    Log.d(TAG, "onFail: stored in pendingError")
                    bridge.getSavedCall(callId)?.let { bridge.releaseCall(it) }
                }
            }
        }

        // authorize() runs on the UI thread.
        activity.runOnUiThread {
            VKID.instance.authorize(
                activity,
                authCallback,
                VKIDAuthParams.Builder().build()
            )
        }
    }

    @PluginMethod
    fun getPendingAuth(call: PluginCall) {
        // Both fields are read once into locals, so the checks and the value that is delivered
        // come from the same snapshot.
        val result = pendingResult
        val error = pendingError
        Log.d(TAG, "getPendingAuth: result=${result != null}, error=${error?.first}")
        // A stored result takes precedence over a stored error, and only the one that is delivered
        // is cleared.
        if (result != null) {
            pendingResult = null
            call.resolve(result)
        } else if (error != null) {
            pendingError = null
            call.reject(error.second, error.first)
        } else {
            // When nothing is stored, the call resolves with pending false instead of rejecting.
            call.resolve(JSObject().apply { put("pending", false) })
        }
    }
}
