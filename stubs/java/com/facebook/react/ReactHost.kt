// Stand-in for React Native's ReactHost, the new architecture's host (no Maven artifact is
// served): see README, stubs/. The app runs on ReactNativeHost; nothing is asked of this one.
package com.facebook.react

interface ReactHost
