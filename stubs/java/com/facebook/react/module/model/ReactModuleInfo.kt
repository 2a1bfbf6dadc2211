// Stand-in for React Native's ReactModuleInfo (no Maven artifact is served): see README, stubs/.
package com.facebook.react.module.model

class ReactModuleInfo(
    val name: String,
    val className: String,
    val canOverrideExistingModule: Boolean,
    val needsEagerInit: Boolean,
    val hasConstants: Boolean,
    val isCxxModule: Boolean,
    val isTurboModule: Boolean,
)
