/*
 * Checks the shared key-value store from both sides: JS through the DataStore module's promises,
 * and other apps through DataStoreActivity's result. A value JS sets must be readable both ways.
 * JS calls are expected to reject once no activity is current, and the activity answers only
 * requests of type get.
 */
package com.dalvanex.datastore

import android.app.Activity
import android.content.Intent
import com.dalvanex.TestApp
import com.dalvanex.TestPromise
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    @get:Rule
    val app = TestApp()

    /** Another app asks DataStoreActivity, as its startActivityForResult would. */
    private fun askActivity(type: String, key: String): ShadowActivity {
        // The request is only these two extras; the shadow activity then holds the result code and
        // intent the activity finished with.
        val intent = Intent().putExtra("type", type).putExtra("key", key)
        return shadowOf(app.launch(DataStoreActivity::class.java, intent).get())
    }

    private fun DataStoreModule.get(key: String) = TestPromise().also { getString(key, it) }

    @Test
    fun valuesSetFromJsAreReadByJsAndByOtherApps() {
        // launch returns the TestApp, so the module is looked up on the app it just started.
        val store = app.launch().module<DataStoreModule>("DataStore")
        for ((key, value) in mapOf("token" to "abc123", "driver" to "Ana Lima")) {
            val set = TestPromise().also { store.setString(key, value, it) }
            assertEquals(true, set.resolved)
            assertEquals(value, store.get(key).resolved)

            val result = askActivity("get", key)
            assertEquals(Activity.RESULT_OK, result.resultCode)
            assertEquals(value, result.resultIntent.getStringExtra("value"))
        }
        // A key that was never set reads as an empty string, both from JS and from
        // DataStoreActivity.
        assertEquals("", store.get("unknown").resolved)
        assertEquals("", askActivity("get", "unknown").resultIntent.getStringExtra("value"))
    }

    @Test
    fun jsCallsRejectWithoutACurrentActivity() {
        val store = app.launch().module<DataStoreModule>("DataStore")
        // Destroying the only launched activity leaves the module with no current activity for the
        // two calls below.
        app.controller.pause().stop().destroy()

        assertEquals("Shared preferences not available", store.get("token").rejected)
        val set = TestPromise().also { store.setString("token", "abc", it) }
        assertEquals("Shared preferences not available", set.rejected)
    }

    @Test
    fun otherAppsGetCanceledForAnyTypeButGet() {
        // Any type other than get, set included, is expected to cancel rather than store a value.
        assertEquals(Activity.RESULT_CANCELED, askActivity("set", "token").resultCode)
    }
}
