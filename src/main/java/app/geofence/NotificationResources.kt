/*
 * Exposes the app's notification icon drawable id to geofence code.
 */
package app.geofence

import com.dalvanex.dalvanex.R

object NotificationResources {
    val ICON = R.drawable.notification_icon
}
