package com.cloud.tmc.vuid

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.vuid.VuidManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun buildKeepsTheAppAndItsPackageAndWarnsOfAnEmptyAppId() {
        VUID.Builder(app).setAppId("a1").setTest(true).build()
        assertSame(app, VUID.getApplication())
        assertEquals(app.packageName, VuidManager.PACKAGE_NAME)
        assertEquals("a1", VuidManager.getAppId())

        VUID.Builder(app).setAppId("").build()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please set the appId", ShadowToast.getTextOfLatestToast())
    }
}
