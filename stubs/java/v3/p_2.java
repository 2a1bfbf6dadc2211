// Stand-in for Google Play services' LocationServices, under the name the app gives it (the served
// client needs the Play services app): see README, stubs/.
package v3;

import android.content.Context;
import com.google.android.gms.location.FusedLocationProviderClient;

public final class p_2 {
  private p_2() {}

  public static FusedLocationProviderClient a(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
