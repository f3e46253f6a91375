/*
 * Initializes the VK ID SDK once, when the application process starts.
 */
package ru.telvavel.fashion

import android.app.Application
import com.vk.id.VKID

class FashionApp : Application() {
    override fun onCreate() {
        super.onCreate()
        VKID.init(this)
    }
}
