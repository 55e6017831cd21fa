/*
 * Reads the battery state from the system's sticky battery-changed broadcast. Nothing is cached,
 * so every property read queries the system again and reflects that moment.
 */
package app.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryStatus @javax.inject.Inject constructor(private val context: Context) {

    val isCharging: Boolean
        get() {
            // A null receiver registers nothing and only returns the last sticky battery intent,
            // or null if there is none; in that case charging is reported as false.
            val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (batteryStatus != null) {
                val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL) {
                    return true
                }

                // Used only when the status is neither charging nor full. USB or AC power still
                // counts as charging, while any other plug value, including the -1 default, gives
                // false.
                val chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                return chargePlug == BatteryManager.BATTERY_PLUGGED_USB || chargePlug == BatteryManager.BATTERY_PLUGGED_AC
            }

            return false
        }

    val batteryLevel: Float
        get() {
            val intent = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val batteryStatus = context.registerReceiver(null, intent)

            return if (batteryStatus != null) {
                val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

                // Gives a fraction rather than a percentage, e.g. level 57 on scale 100 gives
                // 0.57; -1.0 means no battery intent was available.
                level / scale.toFloat()
            } else -1.0f
        }
}
