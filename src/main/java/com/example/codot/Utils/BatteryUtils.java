/*
 * Reads the battery charge as a whole percentage for the player's info message.
 */
package com.example.codot.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONObject;

import java.util.Collections;

public class BatteryUtils {

    /** {"batteryLevel": percentage} from the sticky battery intent, or null when there is none. */
    public static JSONObject getBatteryStatus(Context context) {
        // A null receiver registers nothing and just returns the last sticky battery intent.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division truncates: level 87 of scale 200 gives 8700/200 = 43.
        return new JSONObject(Collections.singletonMap("batteryLevel", level * 100 / scale));
    }
}
