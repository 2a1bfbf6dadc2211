// Stand-in for React Native's ReactModuleInfoProvider (no Maven artifact is served): see README, stubs/.
package com.facebook.react.module.model;

import java.util.Map;

public interface ReactModuleInfoProvider {
  Map<String, ReactModuleInfo> getReactModuleInfos();
}
