// Stand-in for the VK ID SDK, which no reachable registry serves: its names, and an authorize()
// that keeps the callback so that a test can hand it the sign-in outcome, as the sign-in page would.
package com.vk.id

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

class VKID {
    var callback: VKIDAuthCallback? = null
    fun authorize(owner: LifecycleOwner, callback: VKIDAuthCallback, params: VKIDAuthParams) { this.callback = callback }
    companion object {
        lateinit var instance: VKID
        fun init(context: Context) { instance = VKID() }
    }
}

class VKIDUser(val firstName: String, val lastName: String, val email: String? = null, val phone: String? = null)
class AccessToken(val token: String, val userID: Long, val idToken: String?, val userData: VKIDUser?)

abstract class VKIDAuthFail(val description: String?) {
    class Canceled(d: String?) : VKIDAuthFail(d)
    class NoBrowserAvailable(d: String?) : VKIDAuthFail(d)
    class FailedOAuth(d: String?) : VKIDAuthFail(d)
    class FailedApiCall(d: String?) : VKIDAuthFail(d)
    class FailedRedirectActivity(d: String?) : VKIDAuthFail(d)
}
