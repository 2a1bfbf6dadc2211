// Stand-in for React Native's DefaultNewArchitectureEntryPoint (no Maven artifact is served): see
// README, stubs/. The app runs on the old architecture, so Fabric stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled: Boolean = false
}
