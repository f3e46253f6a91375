// Stand-in for the VK ID SDK (see VKID.kt): the callback that receives the sign-in outcome.
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)
    fun onFail(fail: VKIDAuthFail)
}

class VKIDAuthParams {
    class Builder { fun build() = VKIDAuthParams() }
}
