/*
 * Robolectric tests that drive MainActivity through its views. They cover the Bluetooth enable
 * prompt, the location permission flow, the scan list rows built from SensorStandIn
 * advertisements, and NFC tag handling. Each test starts from launchMain, which resets the shared
 * ConnectionManager. Each reads the list through rows(), which idles the main looper and lays the
 * list out first.
 */
package com.sellatia.connectset

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Parcelable
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the default adapter's current scanner.
     */
    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
    private fun MainActivity.scanButton() = findViewById<Button>(R.id.scan_button)

    @Test
    fun startShowsTheMainScreenAndAsksForBluetoothUntilItIsOn() {
        val main = launchMain().get()
        assertEquals("Start scan", main.scanButton().text)
        assertEquals("NFC", main.findViewById<Button>(R.id.nfc_button).text)
        assertEquals(0, main.rows().size)
        assertEquals("Version 1.0", main.findViewById<TextView>(R.id.application_version_number).text.toString())

        // launchMain switched Bluetooth on; switching it off before setting up a second activity
        // makes that activity ask to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val off = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val ask = off.nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)
        // A refusal must make the app ask again, this time through a plain startActivity rather
        // than for a result.
        off.receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, off.nextStartedActivity.action)
    }

    @Test
    fun scanAsksForLocationThenListsKnownSensorsOneRowEachUntilTappedAgain() {
        val main = launchMain(locationGranted = false).get()
        main.scanButton().performClick()
        // With location not granted, tapping scan first shows an explaining alert. Its positive
        // button leads to the permission request, which is posted, hence the looper idle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The test grants the permission and then delivers the result to the activity by hand.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Stop scan", main.scanButton().text)
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanner.activeScans.single().scanSettings()!!.scanMode)

        val minew = SensorStandIn("AA:BB:CC:DD:EE:01", "Minew", 0xFFE1)
        minew.advertise(-60, -95, 1, 100, 21, 0)
        // This advertisement must produce no row: the list stays at the single row for the first
        // sensor, asserted below.
        SensorStandIn("AA:BB:CC:DD:EE:02", "Heart rate", 0x180D).advertise(-50, 1, 2)
        Thread.sleep(100) // the app times advertisements with System.currentTimeMillis
        // A second packet from the same address updates its row in place. The interval is timed
        // between the two packets, so it is at least the 100 ms slept.
        minew.advertise(-61, -95, 1, 100, 22, 0)
        val row = main.rows().single()
        assertEquals("AA:BB:CC:DD:EE:01", row.text(R.id.mac_address))
        assertEquals("-61 dBm", row.text(R.id.signal_strength))
        assertTrue(row.text(R.id.advertising_interval).removeSuffix(" ms").toLong() >= 100)
        assertEquals("22.0 \u00b0C", row.text(R.id.temp_magn))

        main.scanButton().performClick()
        assertEquals("Start scan", main.scanButton().text)
        // A second tap stops the scan and unregisters its callback.
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun refusedLocationAsksAgainAndScanStopsOnLeavingOrShowsItsFailure() {
        val controller = launchMain(locationGranted = false)
        val main = controller.get()
        val location = Manifest.permission.ACCESS_FINE_LOCATION
        main.scanButton().performClick()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With the rationale flag set, a denial shows a new alert. With it cleared, the denial is
        // treated as final and no new alert appears.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(location, true)
        main.onRequestPermissionsResult(2, arrayOf(location), intArrayOf(PackageManager.PERMISSION_DENIED))
        val second = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(second !== first && second.isShowing)
        assertEquals("Start scan", main.scanButton().text)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(location, false) // denied for good
        main.onRequestPermissionsResult(2, arrayOf(location), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === second)

        shadowOf(app).grantPermissions(location)
        main.scanButton().performClick()
        // Reports a failure through the one registered callback; the app answers with a toast.
        scanner.scanCallbacks.single().onScanFailed(2)
        assertEquals("Scanning failed", ShadowToast.getTextOfLatestToast())
        // Leaving the screen must stop a running scan.
        controller.pause().stop()
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun rowShowsAnArtronicTemperatureSensorsAdvertisement() {
        val main = launchMain().get()
        main.scanButton().performClick()
        SensorStandIn("AA:BB:CC:DD:EE:03", "Fridge", 0xFFF0).advertise(-70, 17, 9, -60, 2, 0, 0, 0, 0, -106, 12, -72)
        val row = main.rows().single()
        // The assertions fix every field of one row, including an empty door field and a battery
        // voltage with two decimals.
        assertEquals(listOf("Fridge", "AA:BB:CC:DD:EE:03", "-70 dBm", "0 ms", "25.0 \u00b0C", "", "v15.0", "3.26 V", "1"),
            listOf(R.id.device_name, R.id.mac_address, R.id.signal_strength, R.id.advertising_interval, R.id.temp_magn,
                R.id.door, R.id.version_number, R.id.battery_level, R.id.input_state).map { row.text(it) })
    }

    @Test
    fun eachSensorKindIsReadByItsOwnRules() {
        val main = launchMain().get()
        main.scanButton().performClick()
        // A device with no advertised name is listed as "Unnamed device".
        SensorStandIn("AA:BB:CC:DD:EE:04", null, 0xFFF0).advertise(-70, 17, -1, -100, 0, 0, 0, 0, 0, 10)
        SensorStandIn("AA:BB:CC:DD:EE:05", "Door", 0xFFF0).advertise(-70, -96, 0, 0, 1, 0, 0, 4, -46, 10)
        SensorStandIn("AA:BB:CC:DD:EE:06", "Short", 0xFFF0).advertise(-70, 17, 9, -60)
        SensorStandIn("AA:BB:CC:DD:EE:07", "Ella", 0x2A6E).advertise(-70, -60, 9)
        SensorStandIn("AA:BB:CC:DD:EE:08", "Minew", 0xFFE1).advertise(-70, -95, 1, 100, -1, -128)
        SensorStandIn("AA:BB:CC:DD:EE:09", "Minew info", 0xFFE1).advertise(-70, -95, 8, 100)
        // Rows follow the order in which devices first advertised, so the indexes below match the
        // SensorStandIn lines above.
        val rows = main.rows()
        assertEquals("Unnamed device", rows[0].text(R.id.device_name))
        assertEquals("-1.0 \u00b0C", rows[0].text(R.id.temp_magn))
        assertEquals(listOf("12.34 mT", "open", "0"), listOf(R.id.temp_magn, R.id.door, R.id.input_state).map { rows[1].text(it) })
        assertEquals("", rows[2].text(R.id.temp_magn))
        assertEquals("25.0 \u00b0C", rows[3].text(R.id.temp_magn))
        assertEquals("-0.5 \u00b0C", rows[4].text(R.id.temp_magn))
        assertEquals("not read", rows[5].text(R.id.temp_magn))
    }

    @Test
    fun nfcTagNamesTheSensorToHighlight() {
        // The NFC feature is declared before launch so that NfcAdapter.getDefaultAdapter returns
        // an adapter for the activity.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val controller = launchMain()
        val main = controller.get()
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true)
        main.scanButton().performClick()
        main.findViewById<Button>(R.id.nfc_button).performClick()
        // Tapping NFC stops a running scan and hands tag discovery to this activity.
        assertEquals("Start scan", main.scanButton().text)
        assertEquals("Hold the sensor's NFC tag to the phone", ShadowToast.getTextOfLatestToast())
        assertEquals(main, shadowOf(NfcAdapter.getDefaultAdapter(main)).enabledActivity)

        // newIntent delivers the tag as a foreground NFC dispatch would; the text after "MAC: "
        // names the sensor to highlight.
        controller.newIntent(tag("MAC: AA:BB:CC:DD:EE:0A"))
        assertEquals("Sensor found", ShadowToast.getTextOfLatestToast())
        SensorStandIn("AA:BB:CC:DD:EE:0B", "Other", 0xFFE1).advertise(-70, -95, 1, 100, 20, 0)
        SensorStandIn("AA:BB:CC:DD:EE:0A", "Tagged", 0xFFE1).advertise(-70, -95, 1, 100, 20, 0)
        // Only the tagged address gets the highlight colour. Other rows stay white, and rows keep
        // their advertising order.
        assertEquals(listOf(Color.WHITE, Color.parseColor("#3383E5")), main.rows().map { (it.background as ColorDrawable).color })

        // A text record without an address is reported, not ignored.
        controller.newIntent(tag("Hello"))
        assertEquals("No sensor address on this tag", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nfcButtonReportsAMissingOrSwitchedOffReader() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val main = launchMain().get()
        // Without NFC hardware the button reports that. With hardware but the adapter left
        // disabled, it reports NFC as off.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        main.findViewById<Button>(R.id.nfc_button).performClick()
        assertEquals("NFC is not supported on this device", ShadowToast.getTextOfLatestToast())
        ShadowNfcAdapter.setNfcHardwareExists(true)
        main.findViewById<Button>(R.id.nfc_button).performClick()
        assertEquals("NFC is off", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Wraps one NDEF text record, language "en", in an ACTION_NDEF_DISCOVERED intent, as a tag
     * read would arrive.
     */
    private fun tag(text: String) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf<Parcelable>(NdefMessage(NdefRecord.createTextRecord("en", text))))
}
