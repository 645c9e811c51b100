/*
 * Robolectric tests for connecting from the scan list and for the SetDevice screen that opens
 * afterwards. The tests set SensorStandIn flags and call answer, send and drop on it. They then
 * compare its written list of UUID and text pairs with what was expected. Connects and writes pass
 * through the real ConnectionManager queue, so these tests also check its ordering.
 */
package com.sellatia.connectset

import android.bluetooth.BluetoothDevice
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SensorScreenTest {
    /**
     * The characteristic every settings command in these tests is written to, as the expected
     * written pairs show.
     */
    private val configure = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    /**
     * The Bluetooth-standard Device Name characteristic; a new name is written here rather than
     * sent as a command.
     */
    private val deviceName = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb")
    /**
     * Advertisement bodies that follow the signal strength. With this one the connect intent
     * carries type "temp"; with the next, the screen has no temperature view.
     */
    private val temperatureSensor = intArrayOf(17, 9, -60, 0, 0, 0, 0, 0, 10)
    private val doorSensor = intArrayOf(-96, 0, 0, 1, 0, 0, 4, -46, 10)
    private lateinit var main: MainActivity
    private lateinit var sensor: SensorStandIn

    @Before
    fun start() {
        main = launchMain().get()
        sensor = SensorStandIn("AA:BB:CC:DD:EE:10", "Sensor", 0xFFF0)
    }

    private fun tapConnect(advertisement: IntArray) {
        main.findViewById<Button>(R.id.scan_button).performClick()
        sensor.advertise(-60, *advertisement)
        // There is exactly one row because exactly one advertisement was sent after the scan
        // started.
        main.rows().single().findViewById<ImageButton>(R.id.connect_button).performClick()
    }

    private fun openSensorScreen(advertisement: IntArray): ActivityController<SetDevice> {
        tapConnect(advertisement)
        // Uses the intent MainActivity started once connected; if no connection completed,
        // nextStartedActivity is null.
        return Robolectric.buildActivity(SetDevice::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun SetDevice.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun SetDevice.tap(id: Int) = findViewById<android.view.View>(id).performClick()
    private fun SetDevice.shown(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun connectButtonShowsTheDialogStopsTheScanAndOpensTheSensorScreen() {
        tapConnect(temperatureSensor)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Connecting", dialog.findViewById<TextView>(R.id.progress_title).text)
        // By the time the connect finished, the dialog was dismissed and the scan stopped.
        assertFalse(dialog.isShowing)
        assertEquals("Start scan", main.findViewById<Button>(R.id.scan_button).text)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SetDevice::class.java.name, intent.component!!.className)
        assertEquals(sensor.device, intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE))
        assertEquals("temp", intent.getStringExtra("type"))
        assertEquals("Connected", ConnectionManager.connectionState)
    }

    @Test
    fun aRefusedConnectionIsTriedFourTimesThenFails() {
        sensor.refusesConnection = true
        tapConnect(temperatureSensor)
        // Four connectGatt calls are made, each gatt closed by the failure branch of
        // onConnectionStateChange, before the failure toast.
        assertEquals(4, shadowOf(sensor.device).bluetoothGatts.size)
        assertTrue(shadowOf(sensor.device).bluetoothGatts.all { shadowOf(it).isClosed })
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast())
        assertEquals("Disconnected", ConnectionManager.connectionState)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aPendingConnectionBlocksAnotherAndCancellingItTearsItDown() {
        sensor.holdsConnection = true
        tapConnect(temperatureSensor)
        // A second tap while the first connect is still pending is refused with a toast.
        main.rows().single().findViewById<ImageButton>(R.id.connect_button).performClick()
        assertEquals("Busy, try again", ShadowToast.getTextOfLatestToast())

        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.progress_cancel).performClick()
        // The cancel button goes through the dialog's cancel listener to MainActivity.closeDialog.
        // Idling lets posted work run before the sensor answers.
        ShadowLooper.idleMainLooper()
        // The late answer must not leave a connection: the gatt ends closed and no screen opens.
        sensor.answer()
        assertEquals("Disconnected", ConnectionManager.connectionState)
        assertTrue(shadowOf(sensor.gatt).isClosed)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun writesQueuedBehindAPendingConnectionRunInOrder() {
        sensor.holdsConnection = true
        tapConnect(temperatureSensor)
        ConnectionManager.writeCharacteristic(sensor.device, configure, "FIRST")
        ConnectionManager.writeCharacteristic(sensor.device, configure, "SECOND")
        // Both writes were queued behind the pending connect. They start only after service
        // discovery maps the gatt, and run in the order queued.
        sensor.answer()
        assertEquals(listOf(configure to "FIRST", configure to "SECOND"), sensor.written)
    }

    @Test
    fun sensorScreenJoinsChunkedStatePacketsOfATemperatureSensor() {
        val screen = openSensorScreen(temperatureSensor).get()
        assertEquals("AA:BB:CC:DD:EE:10", screen.shown(R.id.address))
        sensor.send("TSTATE 85 -40 480000 1.2.0 1 -10.25 3012\r\n")
        // The expected texts fix the conversions, for example 480000 shown as 480 s and 3012 as
        // 3.01 V under 85%.
        assertEquals(listOf("-40 dBm", "480 s", "v1.2.0", "1", "-10.25 \u00b0C", "85%\n3.01 V"),
            listOf(R.id.trx_power_notifiable, R.id.advertising_period_notifiable, R.id.firmware_version_t,
                R.id.input_state_notifiable, R.id.temperature_notifiable, R.id.battery_level_notifiable).map { screen.shown(it) })
    }

    @Test
    fun doorSensorScreenShowsTenFieldPacketsAndIgnoresOtherCounts() {
        val screen = openSensorScreen(doorSensor).get()
        assertNull(screen.findViewById(R.id.temperature_notifiable))
        sensor.send("DSTATE 90 -4 5000 2.0 0 12.34 1 1.5 2950\r\n")
        // An eight-field packet must change nothing, so every view still shows the ten-field
        // packet sent first.
        sensor.send("DSTATE 1 2 3 4 5 6 0 8\r\n")
        assertEquals(listOf("-4 dBm", "5 s", "v2.0", "0", "12.34 mT\nTH: 1.5", "closed", "90%\n2.95 V"),
            listOf(R.id.trx_power_notifiable, R.id.advertising_period_notifiable, R.id.firmware_version_d, R.id.input_state_notifiable,
                R.id.magnetic_field_notifiable, R.id.door_state_notifiable, R.id.battery_level_notifiable).map { screen.shown(it) })
    }

    @Test
    fun saveWritesEachFilledSettingAndCancelClearsThem() {
        val screen = openSensorScreen(temperatureSensor).get()
        screen.type(R.id.new_name, "Kitchen")
        screen.type(R.id.advertising_interval, "480")
        // From empty fields, one tap on power plus gives TXPOWER 3 and two taps on type plus give
        // ADVTYPE 1, as the expected writes show.
        screen.tap(R.id.power_plus_button)
        screen.tap(R.id.type_plus_button)
        screen.tap(R.id.type_plus_button)
        screen.tap(R.id.save_button)
        // Only filled settings are written: the name to the Device Name characteristic first, then
        // each command in this order.
        assertEquals(listOf(deviceName to "Kitchen", configure to "ADVINTERVAL 480", configure to "TXPOWER 3", configure to "ADVTYPE 1"),
            sensor.written)
        assertEquals("Sent to the sensor", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("", "", "", ""), listOf(R.id.new_name, R.id.advertising_interval, R.id.transmit_power_edittext,
            R.id.advertising_type_edittext).map { screen.shown(it) })

        screen.type(R.id.new_name, "Hall")
        screen.tap(R.id.power_minus_button)
        // Cancel empties the fields and resets the power stepping, so the plus tap below gives 3
        // dBm again.
        screen.tap(R.id.cancel_button_temp)
        assertEquals(listOf("", ""), listOf(R.id.new_name, R.id.transmit_power_edittext).map { screen.shown(it) })
        screen.tap(R.id.power_plus_button)
        assertEquals("3 dBm", screen.shown(R.id.transmit_power_edittext))
    }

    @Test
    fun badIntervalsAndThresholdsAreRefusedWithTheirOwnToast() {
        val screen = openSensorScreen(doorSensor).get()
        for ((field, text, toast) in listOf(
            Triple(R.id.advertising_interval, "481", "The interval is at most 480"),
            Triple(R.id.advertising_interval, "1.5", "The interval must be a whole number"),
            Triple(R.id.threshold, "19.85", "The threshold is at most 19.84"),
            Triple(R.id.threshold, "-20.01", "The threshold is at least -20.0"),
            Triple(R.id.threshold, "low", "The threshold must be a number"))) {
            screen.type(field, text)
            screen.tap(R.id.save_button)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // Emptying the field keeps each case to one bad value, and none of them writes
            // anything.
            screen.type(field, "")
        }
        assertTrue(sensor.written.isEmpty())
        // The upper bound itself is accepted and sent as typed.
        screen.type(R.id.threshold, "19.84")
        screen.tap(R.id.save_button)
        assertEquals(listOf(configure to "THRESHOLD 19.84"), sensor.written)
    }

    @Test
    fun sleepButtonSendsTheSensorToSleepAndClosesTheScreen() {
        val screen = openSensorScreen(temperatureSensor).get()
        screen.tap(R.id.button_sleep)
        // Sleep sends one command, shows a toast and finishes the screen.
        assertEquals(configure to "SLEEP", sensor.written.single())
        assertEquals("The sensor goes to sleep", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun disconnectButtonTearsTheConnectionDownAndClosesTheScreen() {
        val controller = openSensorScreen(temperatureSensor)
        controller.get().tap(R.id.button_disconnect)
        assertTrue(controller.get().isFinishing)
        assertEquals("Disconnecting", ShadowToast.getTextOfLatestToast())
        // The gatt is already closed right after the tap; the state is checked only once the
        // screen is destroyed.
        assertTrue(shadowOf(sensor.gatt).isClosed)
        controller.pause().stop().destroy()
        assertEquals("Disconnected", ConnectionManager.connectionState)
    }

    @Test
    fun backTurnsNotificationsOffAndTearsDownWithoutTheErrorToast() {
        val controller = openSensorScreen(temperatureSensor)
        val readSensor = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        // Once open, the screen has notifications on for one characteristic only.
        assertEquals(listOf(readSensor), controller.get().notifyingCharacteristics)
        controller.get().onBackPressed()
        controller.pause().stop()
        assertTrue(controller.get().notifyingCharacteristics.isEmpty())
        // The latest toast is still "Disconnecting", so the error for an unasked disconnect was
        // not shown on back.
        assertEquals("Disconnecting", ShadowToast.getTextOfLatestToast())
        assertEquals("Disconnected", ConnectionManager.connectionState)
    }

    @Test
    fun aConnectionLostUnaskedShowsTheErrorAndClosesTheScreen() {
        val screen = openSensorScreen(temperatureSensor).get()
        // A link lost without the user asking shows the error toast and closes the screen.
        sensor.drop()
        assertEquals("The sensor disconnected", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
