package com.prilavo.stocktracker

import android.view.View
import com.prilavo.stocktracker.data.AppConfig
import com.prilavo.stocktracker.ui.LoginActivity
import com.prilavo.stocktracker.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app starts in its host, fetches its pay config, and a signed-in user skips login. */
@RunWith(RobolectricTestRunner::class)
class StartTest : BackendTest() {
    @Test
    fun startShowsLoginAndFetchesPayConfig() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_submit)!!.visibility)
        // waitUntil keeps running the main looper until the config fetch has filled in the WeChat
        // id; the Alipay id is then checked once, without waiting.
        TestBackend.waitUntil { AppConfig.wechatAppId.isNotEmpty() }
        assertTrue(AppConfig.alipayAppId.isNotEmpty())
    }

    @Test
    fun signedInUserSkipsLogin() {
        TestBackend.signUp()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // nextStartedActivity takes the intent Robolectric recorded from startActivity; the
        // session stored by signUp makes the login screen start MainActivity at once.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
    }
}
