/*
 * Asserts nothing, so it fails only when something throws. Its output is the button label, the
 * version line and each row's filled fields.
 */
package com.sellatia.connectset

import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric with a sensor in range, taps Start scan and prints the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = launchMain().get()
        val sensor = SensorStandIn("C3:10:00:00:00:01", "Fridge", 0xFFF0)
        main.findViewById<Button>(R.id.scan_button).performClick()
        // One advertisement after the scan started, giving the single row printed below.
        sensor.advertise(-67, 17, 7, -48, 2, 0, 0, 0, 0, 12, 12, -72)
        println(main.findViewById<Button>(R.id.scan_button).text)
        println(main.findViewById<TextView>(R.id.application_version_number).text)
        for (row in main.rows()) {
            println(listOf(R.id.device_name, R.id.mac_address, R.id.signal_strength, R.id.advertising_interval, R.id.temp_magn,
                R.id.door, R.id.version_number, R.id.battery_level, R.id.input_state).map { row.text(it) }.filter { it.isNotEmpty() })
        }
    }
}
