/*
 * Shows live status from a connected temperature or door sensor and sends it configuration
 * commands. onCreate reads the device and a "temp" or "door" type from the intent, picks the
 * matching layout, registers a ConnectionEventListener and enables notifications on the read
 * characteristic. Notification chunks are joined in notificationsPackage until a closing chunk
 * arrives. The joined packet is then split on spaces and its fields are posted to the views. The
 * save button turns filled-in fields into writes through ConnectionManager, and the stepper
 * buttons move indexes into resource string arrays. The intentionallyDisconnecting flag separates
 * user-initiated closes from unexpected link loss.
 */
package com.sellatia.connectset

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID

class SetDevice : AppCompatActivity() {
    /**
     * Set from the intent in onCreate and passed to every ConnectionManager call.
     */
    private lateinit var device: BluetoothDevice
    /**
     * Set to true before the sleep, disconnect and back paths. When it is true, onDisconnect skips
     * its error toast and disconnectFromDevice shows the "disconnecting" toast instead.
     */
    var intentionallyDisconnecting = false
    /**
     * Holds "temp" or "door", and any other intent value is forced to "door". It selects the
     * layout, the packet parser and which buttons are wired.
     */
    lateinit var sensorType : String
    /**
     * Kept in step with the notification enable and disable callbacks.
     */
    var notifyingCharacteristics = mutableListOf<UUID>()
    /**
     * Gathers the ASCII text of every chunk from a start chunk up to a closing chunk. A new start
     * chunk replaces whatever partial packet it held.
     */
    var notificationsPackage = ""
    /**
     * The last completed packet with CR and LF removed, so single spaces are the only separators
     * left.
     */
    var notifications = ""
    /**
     * Index into transmitPowerArray, kept within 0..9 by the plus and minus buttons. It starts at
     * 7 and cancel resets it to 7. The power field stays empty until a stepper is pressed, so save
     * sends no power command before then.
     */
    private var powerPosition = 7
    /**
     * Index into advertisingTypeArray, where -1 means nothing is chosen yet. Plus moves it within
     * 0..2, and minus cannot take it below 0.
     */
    private var typePosition = -1
    /**
     * Both arrays are filled in onCreate before any stepper can be tapped.
     */
    private var advertisingTypeArray = arrayOf<String>()
    private var transmitPowerArray = arrayOf<String>()

    //Calls different callbacks depending on device type
    private val connectionEventListener: ConnectionEventListener by lazy {
        // Built on first access, which is the registerListener call at the start of onCreate.
        ConnectionEventListener().apply {
            // runOnUiThread posts the toast to the main thread, and finish closes the screen after
            // a disconnect the user did not ask for.
            onDisconnect = {
                if(!intentionallyDisconnecting) {
                    runOnUiThread {
                        Toast.makeText(this@SetDevice, getString(R.string.error_disconnecting), Toast.LENGTH_SHORT).show()
                    }
                    finish()
                }
            }
            onCharacteristicRead = { _, _ ->
            } //unused here
            onCharacteristicWrite = { _, _ ->
            } //unused here
            //Show information in fields
            onCharacteristicChanged = { _, characteristic ->
                //Temperature sensor
                if(sensorType == "temp") {
                    // A chunk containing the state marker starts a new packet and drops any
                    // unfinished one.
                    if (toAscii(characteristic.value).contains(getString(R.string.state_temp))) {
                        //If we know that state packet is coming, begin new packet
                        notificationsPackage = toAscii(characteristic.value)
                    } else {
                        // A chunk ending in CR LF ends the packet; any other chunk is added to it.
                        if (toHexString(characteristic.value).endsWith("0D 0A")) {
                            //Ending packet
                            //Add ending of the package to it
                            notificationsPackage += toAscii(characteristic.value)
                            //Delete double spaces and every other spacing characters for easier splitting
                            notifications = notificationsPackage.replace("\n", "").replace("\r", "")
                            // View updates are posted to the main thread. Packets whose field
                            // count does not match are ignored without any message.
                            runOnUiThread {
                                // Temperature packet fields are: 1 battery percent, 2 transmit
                                // power, 3 advertising period in ms, 4 firmware, 5 input state, 6
                                // temperature and 7 battery mV. The period uses integer division,
                                // so "5000" shows "5 s" and "1500" shows "1 s".
                                if (notifications.split(" ").size == 8) {
                                    findViewById<TextView>(R.id.trx_power_notifiable).setText(notifications.split(" ")[2] + " dBm")
                                    findViewById<TextView>(R.id.advertising_period_notifiable).setText((notifications.split(" ")[3].toInt() / 1000).toString() + " s")
                                    // Field 4 is empty when the packet holds two adjacent spaces,
                                    // because split then yields "" between them.
                                    if (notifications.split(" ")[4] == "") {
                                        //Either old firmware or not available
                                        findViewById<TextView>(R.id.firmware_version_t).text = ""
                                    } else if (notifications.split(" ")[4] != "") {
                                        val firmwareVersion = "v" + notifications.split(" ")[4]
                                        findViewById<TextView>(R.id.firmware_version_t).text = firmwareVersion
                                    }
                                    findViewById<TextView>(R.id.input_state_notifiable).setText(notifications.split(" ")[5])
                                    findViewById<TextView>(R.id.temperature_notifiable).setText(notifications.split(" ")[6] + " \u00b0C")
                                    // Html.fromHtml makes the <br> put the voltage on a second
                                    // line. For example, field 7 "2950" becomes 2.95, which is
                                    // passed to round with 2 places and shown as "2.95 V".
                                    findViewById<TextView>(R.id.battery_level_notifiable).setText(
                                        Html.fromHtml(
                                            notifications.split(" ")[1] +
                                                    "%<br>" + round(notifications.split(" ")[7].toDouble() / 1000, 2) + " V"
                                        )
                                    )
                                }
                            }
                        } else {
                            // A middle chunk, neither start nor end, is appended as is.
                            notificationsPackage += toAscii(characteristic.value)
                        }
                    }
                }

                //Door sensor
                else if(sensorType == "door"){
                    // Same chunk framing as the temperature branch, but keyed on the door state
                    // marker.
                    if(toAscii(characteristic.value).contains(getString(R.string.state_door))){
                        //If we know that state packet is coming, begin new packet
                        notificationsPackage = toAscii(characteristic.value)
                    }else if(toHexString(characteristic.value).endsWith("0D 0A")){
                        //Ending packet
                        //Add ending of the package to it
                        notificationsPackage+= toAscii(characteristic.value)
                        //Delete double spaces and every other spacing characters for easier splitting
                        notifications = notificationsPackage.replace("\n", "").replace("\r", "")
                        runOnUiThread {
                            // Door packet fields are: 1 battery percent, 2 power, 3 period in ms,
                            // 4 firmware, 5 input state, 6 magnetic field in mT, 7 door state, 8
                            // threshold and 9 battery mV.
                            if(notifications.split(" ").size == 10) {
                                findViewById<TextView>(R.id.trx_power_notifiable).setText(notifications.split(" ")[2] + " dBm")
                                findViewById<TextView>(R.id.advertising_period_notifiable).setText((notifications.split(" ")[3].toInt() / 1000).toString() + " s")
                                if (notifications.split(" ")[4] == "") {
                                    //Either old firmware or not available
                                    findViewById<TextView>(R.id.firmware_version_d).text = ""
                                } else if (notifications.split(" ")[4] != "") {
                                    val firmwareVersion = "v" + notifications.split(" ")[4]
                                    findViewById<TextView>(R.id.firmware_version_d).text = firmwareVersion
                                }
                                findViewById<TextView>(R.id.input_state_notifiable).setText(notifications.split(" ")[5])
                                // The threshold is shown in bold on a second line under the field
                                // reading.
                                findViewById<TextView>(R.id.magnetic_field_notifiable).setText(
                                    Html.fromHtml(
                                        notifications.split(" ")[6] +
                                                " mT<br><b>TH: " + notifications.split(" ")[8] + "</b>"
                                    )
                                )
                                // Only "0" and "1" change the door state text. Any other value
                                // leaves the previous text shown.
                                when (notifications.split(" ")[7]) {
                                    "0" -> {
                                        findViewById<TextView>(R.id.door_state_notifiable).setText(getString(R.string.open))
                                    }
                                    "1" -> {
                                        findViewById<TextView>(R.id.door_state_notifiable).setText(getString(R.string.closed))
                                    }
                                }
                                findViewById<TextView>(R.id.battery_level_notifiable).setText(
                                    Html.fromHtml(
                                        notifications.split(" ")[1] +
                                                "%<br>" + round(notifications.split(" ")[9].toDouble() / 1000, 2) + " V"
                                    )
                                )
                            }
                        }
                    }else {
                        //Add information in parts in case of from BT delivered by parts hex
                        notificationsPackage += toAscii(characteristic.value)
                    }
                }
            }
            // This callback and the one below keep notifyingCharacteristics in sync by UUID.
            onNotificationsEnabled = { _, characteristic ->
                notifyingCharacteristics.add(characteristic.uuid)
            }
            onNotificationsDisabled = { _, characteristic ->
                notifyingCharacteristics.remove(characteristic.uuid)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registering forces the lazy listener to be built. Notifications are only enabled by
        // enableNotifyingInformation, after setContentView, so the findViewById calls in the
        // callbacks find the chosen layout.
        ConnectionManager.registerListener(connectionEventListener)
        // Runs after the listener is registered, so the listener already exists when notifications
        // are enabled below.
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        // error throws IllegalStateException when the extra is missing, which ends the activity
        // during creation.
        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            ?: error("Missing BluetoothDevice from MainActivity!")

        sensorType = intent.getStringExtra("type") ?: error("Missing device type from MainActivity!")

        //Set different layout depending on type
        if(sensorType == "temp"){
            // Both layouts must share the IDs used for every type (address, save_button, new_name,
            // advertising_interval, transmit_power_edittext, the power, sleep and disconnect
            // buttons). Only the door layout needs threshold, and only the temp layout needs the
            // advertising type views.
            setContentView(R.layout.activity_set_device)
        }else if(sensorType == "door"){
            setContentView(R.layout.activity_set_device_door)
        }else{
            //Door as default, shouln't occur
            sensorType = "door"
            setContentView(R.layout.activity_set_device_door)
        }

        // Comes after setContentView, so packets that arrive can already find their TextViews.
        enableNotifyingInformation()

        advertisingTypeArray = resources.getStringArray(R.array.advertising_type)
        transmitPowerArray = resources.getStringArray(R.array.transmit_power)

        findViewById<TextView>(R.id.address).text = device.address

        // Each filled field is handled on its own, so one tap can send several writes in this
        // order: name, interval, power, then threshold or advertising type. A field that fails
        // validation does not stop the others.
        findViewById<ImageButton>(R.id.save_button).setOnClickListener {
            // The name is sent without any validation.
            if(findViewById<EditText>(R.id.new_name).text.toString() != ""){
                //New device name
                changeDeviceName()
                Toast.makeText(this, getString(R.string.changes), Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.new_name).setText("")
            }
            if(findViewById<EditText>(R.id.advertising_interval).text.toString() != ""){
                try{
                    // Integers up to 480 are accepted. For example, "500" gives the too-big toast
                    // and keeps the text, while "4.5" or " 60" throw NumberFormatException and
                    // give the integer toast.
                    val number = findViewById<EditText>(R.id.advertising_interval).text.toString().toInt()
                    if(number > 480){
                        Toast.makeText(this, getString(R.string.interval_too_big), Toast.LENGTH_SHORT).show()
                    }else{
                        changeAdvertisingInterval()
                        Toast.makeText(this, getString(R.string.changes), Toast.LENGTH_SHORT).show()
                        findViewById<EditText>(R.id.advertising_interval).setText("")
                    }
                }catch(e : NumberFormatException)//might crash with spaces etc
                {
                    Toast.makeText(this, getString(R.string.number_should_be_integer), Toast.LENGTH_SHORT).show()
                }
            }
            // This field is filled only by the power steppers.
            if(findViewById<TextView>(R.id.transmit_power_edittext).text.toString() != ""){
                changeTransmitPower()
                findViewById<TextView>(R.id.transmit_power_edittext).setText("")
            }
            if(sensorType == "door") {
                if (findViewById<EditText>(R.id.threshold).text.toString() != "") {
                    try {
                        // Accepted thresholds run from -20.0 to 19.84 inclusive. For example,
                        // 19.85 is rejected as too big. changeThreshold sends the raw field text,
                        // not the parsed number.
                        val number = findViewById<EditText>(R.id.threshold).text.toString().toDouble()
                        if (number > 19.84) {
                            Toast.makeText(this, getString(R.string.number_too_big), Toast.LENGTH_SHORT).show()
                        } else if (number < -20.0) {
                            Toast.makeText(this, getString(R.string.number_too_small), Toast.LENGTH_SHORT).show()
                        } else {
                            changeThreshold()
                            Toast.makeText(this, getString(R.string.changes), Toast.LENGTH_SHORT).show()
                            findViewById<EditText>(R.id.threshold).setText("")
                        }
                    } catch (e: NumberFormatException) //might crash with spaces etc
                    {
                        Toast.makeText(this, getString(R.string.input_should_be_number), Toast.LENGTH_SHORT).show()
                    }
                }
            }else if(sensorType == "temp"){
                // The advertising type control exists only in the temperature layout.
                if(findViewById<TextView>(R.id.advertising_type_edittext).text.toString() != "") {
                    changeAdvertisingType()
                    findViewById<TextView>(R.id.advertising_type_edittext).setText("")
                }
            }
        }

        if(sensorType == "door"){
            // Each layout has its own cancel button ID, so only the one matching sensorType is
            // wired.
            findViewById<ImageButton>(R.id.cancel_button_door).setOnClickListener {
                findViewById<EditText>(R.id.new_name).setText("")
                findViewById<EditText>(R.id.advertising_interval).setText("")
                findViewById<EditText>(R.id.threshold).setText("")
                findViewById<TextView>(R.id.transmit_power_edittext).text = ""
                // The door cancel does not touch typePosition, because the door layout has no type
                // control.
                powerPosition = 7
            }
        }else if(sensorType == "temp"){
            findViewById<ImageButton>(R.id.cancel_button_temp).setOnClickListener {
                findViewById<EditText>(R.id.new_name).setText("")
                findViewById<EditText>(R.id.advertising_interval).setText("")
                findViewById<TextView>(R.id.transmit_power_edittext).text = ""
                findViewById<TextView>(R.id.advertising_type_edittext).text = ""
                typePosition = -1
                powerPosition = 7
            }
        }

        if(sensorType == "temp") {
            findViewById<Button>(R.id.type_plus_button).setOnClickListener {
                // A first tap from -1 moves the index to 0 and shows the first entry. It stops at
                // 2.
                if (typePosition < 2) {
                    typePosition++
                    findViewById<TextView>(R.id.advertising_type_edittext).text =
                        advertisingTypeArray[typePosition]
                }
            }
        }

        findViewById<Button>(R.id.power_plus_button).setOnClickListener {
            // From the starting 7, the first tap shows transmitPowerArray[8], and the index stops
            // at 9.
            if(powerPosition < 9) {
                powerPosition++
                findViewById<TextView>(R.id.transmit_power_edittext).text =
                    transmitPowerArray[powerPosition]
            }
        }

        if(sensorType == "temp") {
            findViewById<Button>(R.id.type_minus_button).setOnClickListener {
                // Tapping minus while nothing is chosen (-1) does nothing.
                if (typePosition > 0) {
                    typePosition--
                    findViewById<TextView>(R.id.advertising_type_edittext).text =
                        advertisingTypeArray[typePosition]
                }
            }
        }

        findViewById<Button>(R.id.power_minus_button).setOnClickListener {
            // Stops at index 0. A first tap from 7 shows entry 6.
            if(powerPosition > 0) {
                powerPosition--
                findViewById<TextView>(R.id.transmit_power_edittext).text =
                    transmitPowerArray[powerPosition]
            }
        }

        findViewById<ImageButton>(R.id.button_sleep).setOnClickListener {
            // Set before the sleep command, so the disconnect that may follow does not take the
            // error path.
            intentionallyDisconnecting = true
            putToSleep()
            Toast.makeText(this, getString(R.string.sleep), Toast.LENGTH_SHORT).show()
            // finish leads to onStop, which disables notifications and tears down the connection.
            finish()
        }

        findViewById<ImageButton>(R.id.button_disconnect).setOnClickListener {
            intentionallyDisconnecting = true
            disconnectFromDevice()
            finish()
        }
    }

    /**
     * Any stop, such as going home or the screen turning off, disables notifications, tears down
     * the link and finishes, so this screen never resumes from the background.
     */
    override fun onStop() {
        super.onStop()
        ConnectionManager.disableNotifications(device, UUID.fromString(getString(R.string.uuid_read_sensor)))
        disconnectFromDevice()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tears down a second time only if ConnectionManager still reports the device as
        // connected.
        if(ConnectionManager.isConnected(device)) {
            disconnectFromDevice()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super finishes the activity, but onStop runs later, so the flag is already set when
        // disconnectFromDevice decides which toast to show.
        intentionallyDisconnecting = true
    }

    /**
     * Called from onStop, onDestroy and the disconnect button, so it can run more than once for
     * one screen.
     */
    private fun disconnectFromDevice() {
        if(intentionallyDisconnecting) {
            Toast.makeText(this, getString(R.string.disconnecting), Toast.LENGTH_SHORT).show()
        }
        // The listener is removed before teardownConnection is called.
        ConnectionManager.unregisterListener(connectionEventListener)
        ConnectionManager.teardownConnection(device)
    }

    private fun enableNotifyingInformation(){
        // Notifications on this characteristic carry the state packets parsed by
        // onCharacteristicChanged.
        ConnectionManager.enableNotifications(device, UUID.fromString(getString(R.string.uuid_read_sensor)))
    }

    private fun changeAdvertisingType(){
        // Maps the shown label to option 0, 1 or 2 and writes the command followed by a space and
        // the option. Text that matches no label sends nothing.
        var advertisingType = findViewById<TextView>(R.id.advertising_type_edittext).text.toString()
        var option = "0"
        when (advertisingType) {
            getString(R.string.artronic) -> {
                option = "0"
                ConnectionManager.writeCharacteristic(
                    device,
                    UUID.fromString(getString(R.string.uuid_configure_sensor)),
                    getString(R.string.command_advertising_type) + " " + option
                )
            }
            getString(R.string.ella) -> {
                option = "1"
                ConnectionManager.writeCharacteristic(
                    device,
                    UUID.fromString(getString(R.string.uuid_configure_sensor)),
                    getString(R.string.command_advertising_type) + " " + option
                )
            }
            getString(R.string.minew) -> {
                option = "2"
                ConnectionManager.writeCharacteristic(
                    device,
                    UUID.fromString(getString(R.string.uuid_configure_sensor)),
                    getString(R.string.command_advertising_type) + " " + option
                )
            }
        }
    }

    private fun changeTransmitPower(){
        var power = findViewById<TextView>(R.id.transmit_power_edittext).text.toString()
        // Strips spaces and "dBm" from the stepper label, so a label such as "-4 dBm" is sent as
        // the power command plus " -4".
        val replacedPower = power.replace(" ", "").replace("dBm", "")
        ConnectionManager.writeCharacteristic(device, UUID.fromString(getString(R.string.uuid_configure_sensor)), getString(R.string.command_power) + " " + replacedPower)
    }

    private fun changeThreshold(){
        // Appends the threshold text exactly as typed, after the range check in the save handler.
        ConnectionManager.writeCharacteristic(device, UUID.fromString(getString(R.string.uuid_configure_sensor)), getString(R.string.command_threshold) + " " + findViewById<EditText>(R.id.threshold).text)
    }

    private fun changeAdvertisingInterval(){
        // Appends the interval text as typed. The save handler has already checked that it is an
        // integer no greater than 480.
        ConnectionManager.writeCharacteristic(device, UUID.fromString(getString(R.string.uuid_configure_sensor)), getString(R.string.command_advertising_interval) + " " + findViewById<EditText>(R.id.advertising_interval).text)
    }

    private fun changeDeviceName(){
        // The name goes to its own characteristic as plain text, with no command prefix.
        ConnectionManager.writeCharacteristic(device, UUID.fromString(getString(R.string.uuid_device_name)), findViewById<EditText>(R.id.new_name).text.toString())
    }

    private fun putToSleep(){
        // Sends the sleep command with no argument to the configuration characteristic.
        ConnectionManager.writeCharacteristic(device, UUID.fromString(getString(R.string.uuid_configure_sensor)), getString(R.string.command_sleep))
    }
}
