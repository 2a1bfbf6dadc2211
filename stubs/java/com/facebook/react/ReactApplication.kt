// Stand-in for React Native's ReactApplication (no Maven artifact is served): see README, stubs/.
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost
}
