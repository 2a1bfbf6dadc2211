// Stand-in for React Native's DefaultReactHost (no Maven artifact is served): see README, stubs/.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
    fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        object : ReactHost {}
}
