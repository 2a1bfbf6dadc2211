/*
 * Android activity that hands a stored string back to another activity which started it for a
 * result. onCreate reads the "type" and "key" extras. A "get" request then looks the key up
 * through storage.sharedPreferences and returns it in a "value" extra with RESULT_OK. Any other
 * type sets RESULT_CANCELED, and every path calls finish inside onCreate.
 */
package com.dalvanex.datastore

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import storage.sharedPreferences

class DataStoreActivity : Activity() {

    private val tag = "DataStoreActivity"
    private val action = "com.dalvanex.datastore.DataStoreActivity"

    private fun cancelResult(activity: DataStoreActivity) {
        activity.setResult(Activity.RESULT_CANCELED)
    }

    private fun returnStoredValue(key: String) {
        sharedPreferences(this)?.let {
            // A key that is not stored comes back as the default value with RESULT_OK, not as a
            // cancel.
            var value = it.getString(key, "")
            Log.d(tag, "Got value '$value' for key '$key'")
            Intent(action).let { i ->
                i.putExtra("value", value)
                setResult(RESULT_OK, i)
            }
        } ?: run {
            // Runs only when sharedPreferences returns null, because the let branch always yields
            // a non-null Unit.
            this.let(::cancelResult)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Finishing here sets no result, so the caller gets the platform default, RESULT_CANCELED.
        if (intent.getStringExtra("type") == null) return finish()
        
        var key = intent.getStringExtra("key")
        if (key == null) return finish()

        when (intent.getStringExtra("type")!!) {
            "get" -> returnStoredValue(key)
            else -> cancelResult(this@DataStoreActivity)
        }

        finish()
    }
}
