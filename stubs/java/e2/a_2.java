// Stand-in for React Native's module info provider, under the name the app gives it (no Maven
// artifact is served): see README, stubs/.
package e2;

import com.facebook.react.module.model.ReactModuleInfo;
import java.util.Map;

public interface a_2 {
  Map<String, ReactModuleInfo> getReactModuleInfos();
}
