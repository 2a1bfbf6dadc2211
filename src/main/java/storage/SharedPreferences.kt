package storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one store, shared by the DataStore module and DataStoreActivity; null without a context.
 */
fun sharedPreferences(context: Context?): SharedPreferences? =
    context?.getSharedPreferences("DalvaNexDataStore", Context.MODE_PRIVATE)
