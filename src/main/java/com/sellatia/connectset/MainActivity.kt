/*
 * Runs a Bluetooth LE scan, keeps each advertising device whose service data matches one of three
 * configured UUIDs, and lists those devices in a RecyclerView. Each row decodes its device's
 * service data into a temperature, door, magnetic, version, battery or input reading as it is
 * bound. The scan callback, the adapter and the connect button share `scanResults` and the
 * per-address maps, and all of these are cleared together when a scan starts. Tapping connect
 * stores the device in `chosenDevice` and hands it to `ConnectionManager`, whose listener events
 * open `SetDevice` or close the progress dialog. An NFC tag carrying a MAC address restarts the
 * scan and highlights the matching row.
 */
package com.sellatia.connectset

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.toast

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Holds at most one entry, the device whose connect button was last pressed. It is cleared
         * before each add and in onResume. It sits in the companion so closeDialog and the
         * connection listener can compare against it.
         */
        var chosenDevice = mutableListOf<ScanResult>()
        val progressDialog = CustomProgressDialog()

        /**
         * Dismisses the dialog first, then acts on the state string. "Connecting" only ends the
         * pending operation. "Connected" also tears down the link to chosenDevice[0], so a device
         * must have been chosen. Any other state just dismisses the dialog.
         */
        fun closeDialog() {
            progressDialog.dialog.dismiss()
            when (ConnectionManager.connectionState) {
                "Connecting" -> {
                    ConnectionManager.signalEndOfOperation()
                }
                "Connected" -> {
                    ConnectionManager.signalEndOfOperation()
                    ConnectionManager.teardownConnection(chosenDevice[0].device)
                }
            }
        }
    }

    /**
     * Lazy, so the system service is looked up only on first use, after the Activity has a
     * context.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    private val bleScanner by lazy {
        bluetoothAdapter.bluetoothLeScanner
    }

    /**
     * Milliseconds between the last two advertisements of whichever known device reported most
     * recently. It is overwritten on every repeat callback, and the per-device value is copied
     * into scanResultsInterval.
     */
    var advertisingInterval = 0L
    private var isScanning = false
    private var nfcAdapter: NfcAdapter? = null
    private var nfcPendingIntent: PendingIntent? = null
    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) // SCAN_MODE_LOW_LATENCY --> best for fast scanning / apps need to be in the foreground
        .build()
    private val scanResults = mutableListOf<ScanResult>() // set of all devices scanned
    /**
     * The maps from here to scanResultsType are keyed by device address. A key is created for each
     * of them whenever a device is appended to scanResults, and all of them are cleared together
     * in startBleScan.
     */
    private var scanResultsTimestamp = mutableMapOf<String, Long>()
    private var scanResultsInterval = mutableMapOf<String, Long>()
    private var scanResultsTemperature = mutableMapOf<String, String>()
    internal var scanResultsType = mutableMapOf<String, String>() // store type of device
    /**
     * MAC address read from an NFC tag. The row with this address is highlighted, and stopBleScan
     * resets it so the highlight goes away on the next bind.
     */
    private var macAddress: String = ""

    @SuppressLint("MissingPermission") // checking for permissions occurs before
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Matches on address so repeated advertisements from one device update its row instead
            // of adding a duplicate.
            val indexQuery = scanResults.indexOfFirst { it.device.address == result.device.address }

            if (indexQuery != -1) { // A scan result already exists with the same address
                scanResults[indexQuery] = result
                // Example: a stored timestamp of 10000 and a current time of 10250 give 250, shown
                // as "250 ms". The !! relies on a timestamp being written whenever a result is
                // appended.
                advertisingInterval = System.currentTimeMillis() - scanResultsTimestamp[result.device.address]!!
                scanResultsInterval[result.device.address] = advertisingInterval
                scanResultsTimestamp[result.device.address] = System.currentTimeMillis()

                // Rebinding the row makes bindData decode the fresh advertisement again.
                scan_results_recycler_view.adapter!!.notifyItemChanged(indexQuery)
            } else {
                // Only unseen devices are filtered. A device whose service data string contains
                // none of the three UUID strings is never stored, so it is rechecked on each of
                // its callbacks.
                val serviceData = result.scanRecord!!.serviceData.toString()
                if (serviceData.contains(getString(R.string.uuid_format_minew)) or serviceData.contains(getString(R.string.uuid_format_artronic)) or serviceData.contains(
                        getString(R.string.uuid_format_ella)
                    )) {
                    scanResults.add(result)
                    scanResultsTimestamp[result.device.address] = System.currentTimeMillis()
                    // An interval of 0 is shown until a second advertisement arrives. An empty
                    // temperature is shown as not read, and an empty type is filled in by
                    // bindData.
                    scanResultsInterval[result.device.address] = 0
                    scanResultsTemperature[result.device.address] = ""
                    scanResultsType[result.device.address] = ""
                    // The result was appended, so its index is size - 1.
                    scan_results_recycler_view.adapter!!.notifyItemInserted(scanResults.size - 1) // last item
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Only a toast. isScanning stays as it was, so the button label does not change.
            toast(getString(R.string.scanning_failed))
        }
    }

    // struct to record GATT connection events associated with a device
    private val connectionEventListener by lazy {
        // Receives GATT events from ConnectionManager. It is registered in onResume and
        // unregisters itself once setup completes.
        ConnectionEventListener().apply {
            // Passes the device and its decoded type (for example "temp" or "door") to SetDevice.
            // It only proceeds when the dialog was not canceled and the event is for the chosen
            // device. Otherwise closeDialog ends or tears down the connection.
            onConnectionSetupComplete = { gatt ->
                val intent = Intent(this@MainActivity, SetDevice::class.java).apply {
                    putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.device)
                    putExtra("type", scanResultsType[gatt.device.address])
                }

                if (!progressDialog.isProgressDialogCanceled && (chosenDevice[0].device == gatt.device)) {
                    progressDialog.dialog.dismiss()
                    startActivity(intent)
                } else {
                    closeDialog()
                }

                ConnectionManager.unregisterListener(this)
            }

            // Retries while fewer than 4 attempts are counted and the dialog is still open.
            // connectToDevice resets the counter to 0, so the limit applies per click. The failure
            // toast is posted to the UI thread.
            onConnectionFailed = { gatt ->
                if ((ConnectionManager.numberOfConnectionAttempt < 4) && !progressDialog.isProgressDialogCanceled) {
                    ConnectionManager.connect(gatt.device, this@MainActivity)
                } else {
                    runOnUiThread {
                        if (!progressDialog.isProgressDialogCanceled && (chosenDevice[0].device == gatt.device)) {
                            toast(getString(R.string.connection_failed))
                        }
                    }
                }
            }

            onDisconnect = {
                if (progressDialog.isProgressDialogCanceled) {
                    runOnUiThread {
                        if (!progressDialog.isProgressDialogCanceled) toast(getString(R.string.connection_failed))
                    }
                }
            }
        }
    }

    /**
     * A getter, so each read checks the current permission state, including a grant made after
     * launch.
     */
    private val isLocationPermissionGranted
        get() = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * The flag is set immediately, while the label change is posted to the UI thread.
     */
    private fun setScanning(value: Boolean) {
        isScanning = value
        runOnUiThread {
            scan_button.text = if (value) getString(R.string.stop_scan) else getString(R.string.start_scan)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)
        // Runs before the listeners are set, because the scan callback and startBleScan
        // dereference the adapter with !!.
        setRecyclerView() // display devices found on scan

        scan_button.setOnClickListener {
            if (isScanning) {
                stopBleScan()
            } else {
                startBleScan()
            }
        }

        // Any running BLE scan is stopped first. A valid tag later restarts it through
        // processNdefMessages.
        nfc_button.setOnClickListener {
            if (isScanning) stopBleScan()
            startNFCScan()
        }

        // Renders the version label in small text followed by "1.0".
        application_version_number.text = Html.fromHtml("<small>" + getString(R.string.app_verison) + " </small>1.0")
    }

    /**
     * With no adapter, it only shows a toast. A disabled adapter still gets foreground dispatch,
     * with a warning toast. The SINGLE_TOP intent and the null filters send every tag discovered
     * while this activity is in front to onNewIntent of this same instance.
     */
    private fun startNFCScan(){
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        if (nfcAdapter == null) {
            val message = getString(R.string.nfc_not_supported)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        } else {
            if (!nfcAdapter!!.isEnabled) {
                val message = getString(R.string.nfc_disabled)
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            } else {
                val message = getString(R.string.nfc_scanning)
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
            nfcPendingIntent = PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)
            nfcAdapter!!.enableForegroundDispatch(this, nfcPendingIntent, null, null)
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered on every resume, so connection events reach this screen again
        // after returning from SetDevice.
        ConnectionManager.registerListener(connectionEventListener)

        // enable bluetooth if disabled
        if (!bluetoothAdapter.isEnabled) {
            promptEnableBluetooth()
        }

        // Clears any earlier choice so stale devices are not compared in the listener after
        // returning.
        if (chosenDevice.size > 0) {
           chosenDevice.clear()
        }
    }

    override fun onStop() {
        super.onStop()
        // Scanning stops whenever the activity is no longer visible. The low-latency mode is meant
        // for foreground use.
        if (isScanning) {
            stopBleScan()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // NFC foreground dispatch delivers tag intents here.
        processIntent(intent)
    }

    /*******************************************
     * Location permission-related functions
     *******************************************/

    private fun requestLocationPermission() {
        // Does nothing when the permission is already granted. Otherwise it shows a dialog that
        // cannot be dismissed, and its OK button requests the permission with code 2, which
        // onRequestPermissionsResult handles.
        if (isLocationPermissionGranted) {
            return
        }
        runOnUiThread {
            alert {
                title = getString(R.string.location_required_title)
                message = getString(R.string.location_required_message)
                isCancelable = false
                positiveButton(android.R.string.ok) {
                    this@MainActivity.requestPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        2
                    )
                }
            }.show()
        }
    }

    private fun setRecyclerView() {
        // RecyclerView: itterate over list of elements
        // no need to create all views (recycles views already created)
        scan_results_recycler_view.hasFixedSize() // doesn't change size of list dynamically
        scan_results_recycler_view.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The adapter keeps a reference to scanResults itself, so the notify calls elsewhere
        // describe changes to the very list it reads.
        scan_results_recycler_view.adapter = ScanResultAdapter(scanResults, R.layout.row_scan_result)

        val animator: RecyclerView.ItemAnimator? = scan_results_recycler_view.itemAnimator
        // Disabling change animations makes the frequent notifyItemChanged calls rebind rows in
        // place, without a cross-fade.
        if (animator is SimpleItemAnimator) {
            animator.supportsChangeAnimations = false
        }
    }

    /**
     * Request code 1 links this request to onActivityResult.
     */
    private fun promptEnableBluetooth() {
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refusal prompts again, so the dialog reappears until Bluetooth is turned on.
        if ((requestCode == 1) and (resultCode != Activity.RESULT_OK)) { promptEnableBluetooth() }
    }

    internal fun Activity.requestPermission(permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    private fun Context.hasPermission(permissionType: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permissionType) ==
                PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults) // requestCode: 2
        when (requestCode) {
            2 -> {
                // An empty result array, as from an interrupted request, gives null rather than
                // DENIED, so the scan is attempted. startBleScan then rechecks the permission and
                // asks again if it is still missing.
                if (grantResults.firstOrNull() != PackageManager.PERMISSION_DENIED) {
                    startBleScan()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // A denial shows the non-cancelable rationale dialog again, which asks for the
                    // permission again on OK. A permanent denial does not, so the dialog stops.
                    requestLocationPermission()
                }
            }
        }
    }

    @SuppressLint("MissingPermission") // checking for permissions occurs before
    private fun stopBleScan() {
        // Clearing the address here removes the NFC highlight from later binds.
        macAddress = ""
        bleScanner.stopScan(scanCallback)
        setScanning(false)
    }

    @SuppressLint("MissingPermission") // checking for permissions occurs before
    private fun startBleScan() {
        if (!isLocationPermissionGranted) {
            requestLocationPermission()
        } else {
            scanResults.clear()
            scanResultsTimestamp.clear()
            scanResultsInterval.clear()
            scanResultsTemperature.clear()
            scanResultsType.clear()
            // scanResults.add(result) in onScanResult --> add elements in list to recycle
            scan_results_recycler_view.adapter!!.notifyDataSetChanged() // notify the view of the data changes
            bleScanner.startScan(null,  scanSettings,  scanCallback) // start scan
            setScanning(true)
        }
    }

    // returns the contents between the braces of the service data entry in ScanRecord.toString(),
    // e.g. "<uuid>=[11, 31, -1, 103, ...]"
    private fun parseScanRecord(scanRecord: ScanRecord): String {
        // Splits on the label preceded by a space and takes the text after it. Splitting that text
        // on braces yields an empty string before "{", so index 1 is the entry itself. If the
        // label is absent, decoded[1] throws, which is why bindData calls this only when
        // serviceData is non-empty.
        val s = scanRecord.toString()
        val decoded = s.split(" " + getString(R.string.service_data_label) + "=")
        return decoded[1].split("{", "}")[1]
    }

    /**
     * Returns data, type, magnetic value, version, battery voltage and input state, in that order,
     * and callers pick fields by position and cast them. -1000.0 marks a missing reading. Fewer
     * than 9 fields returns all defaults with an empty type.
     */
    private fun parse_data_artronic(s: String): Array<Any> {
        var data = -1000.0
        var data_mag = -1000.0
        var type = ""

        // Wraps the split fields in a one-element list, so dataStrings[0] is the list of fields.
        // Every field after the first keeps the leading space left by ", ", hence the replace
        // calls.
        val dataStrings = listOf(s.split(","))
        var version = -1.0
        var battery = 0.0
        var input = -1

        if (dataStrings[0].size < 9) {
            return arrayOf(data,type,data_mag,version,battery,input)
        }

        // Field 8 is read as an unsigned byte and divided by 10, for example "12" gives 1.2 and
        // "-126" gives 130, then 13.0.
        version = dataStrings[0][8].replace(" ","").toByte().toUByte().toDouble()/10

        // The battery needs at least 11 fields. Field 9 is the high byte, for example "12", "-128"
        // gives 12*256+128 = 3200, then 3.2 V after round(…, 2). Values above 32767 are
        // reinterpreted as signed through toShort.
        if (dataStrings[0].size > 10) {
            val batteryLevelMSB = dataStrings[0][9].replace(" ","").toByte()
            val batteryLevelLSB = dataStrings[0][10].replace(" ","").toByte()
            val batt = batteryLevelMSB.toUByte().toInt() * 256 + batteryLevelLSB.toUByte().toInt()
            battery = if (batt > 32767){
                round(batt.toShort().toDouble() / 1000, 2)
            } else{
                round(batt.toDouble() / 1000, 2)
            }
        }

        // Field 3 maps 0 or 1 to 0, 2 or 3 to 1, and anything else to -1.
        input = if((dataStrings[0][3].replace(" ","").toInt() == 0) or (dataStrings[0][3].replace(" ","").toInt() == 1)) {
            0}
        else if((dataStrings[0][3].replace(" ","").toInt() == 2) or (dataStrings[0][3].replace(" ","").toInt() == 3)) {
            1}
        else{
            -1
        }

        // Field 0 has no leading space, so it is compared without replace. Example: fields 1 and 2
        // of "9", "-60" give 9*256+196 = 2500, which is 25.0. "-1", "-100" gives 65436, which
        // becomes -100 through toShort, so -1.0.
        if (dataStrings[0][0] == "17"){ // Temp
            type = "temp"
            val temp1 = dataStrings[0][1].replace(" ","").toByte()
            val temp2 = dataStrings[0][2].replace(" ","").toByte()
            val temp = temp1.toUByte().toInt() * 256 + temp2.toUByte().toInt()
            data = if (temp > 32767){
                temp.toShort().toDouble() / 100
            } else{
                temp.toDouble() / 100
            }
        }
        else if(dataStrings[0][0] == "-96"){ // Door
            type = "door"
            // Field 3 of 1 or 3 gives 0.0, which bindData shows as open, and any other value gives
            // 1.0, shown as closed. Fields 6 and 7 form a signed big-endian value in hundredths.
            // The size check of 9 guarantees these indexes exist.
            data = if((dataStrings[0][3].replace(" ","").toInt() == 1) or (dataStrings[0][3].replace(" ","").toInt() == 3)) {
                0.0}
            else{
                1.0
            }
            val magn1 = dataStrings[0][6].replace(" ","").toByte()
            val magn2 = dataStrings[0][7].replace(" ","").toByte()
            val magn = magn1.toUByte().toInt() * 256 + magn2.toUByte().toInt()
            data_mag = if (magn > 32767){
                magn.toShort().toDouble() / 100
            } else{
                magn.toDouble() / 100
            }
        }
        return arrayOf(data,type,data_mag,version,battery,input)
    }

    /**
     * Returns the temperature and the fixed type "temp". The reading stays -1000.0 unless there
     * are at least 5 fields, field 0 is "-95" and field 1 is "1" or "19".
     */
    private fun parse_data_minew(s: String): Array<Any> {
        var temp = -1000.0
        val type = "temp"

        val dataStrings = listOf(s.split(","))

        if((dataStrings[0].size > 4) && (dataStrings[0][0].replace(" ","")=="-95") and
            ((dataStrings[0][1].replace(" ","") == "1") or (dataStrings[0][1].replace(" ","") == "19"))){ // Temp
             // 8.8 fixed point: field 3 is the signed integer part, field 4 the unsigned fraction
             // in 256ths. For example "25", "-128" gives 25.5.
             temp = (dataStrings[0][3].replace(" ","").toDouble()*256 + dataStrings[0][4].replace(" ","").toByte().toUByte().toDouble())/256
        }
        return arrayOf(temp,type)
    }

    /**
     * Little-endian, the reverse of the artronic order: field 1 is the high byte and field 0 the
     * low byte. For example "-60", "9" gives 9*256+196 = 2500, which is 25.0. Fewer than 2 fields
     * returns -1000.0.
     */
    private fun parse_data_ella(s: String): Array<Any> {
        var temp = -1000.0
        val type = "temp"

        val dataStrings = listOf(s.split(","))

        if (dataStrings[0].size < 2) {
            return arrayOf(temp,type)
        }

        val temp1 = dataStrings[0][1].replace(" ","").toByte()
        val temp2 = dataStrings[0][0].replace(" ","").toByte()
        val temp_int = temp1.toUByte().toInt() * 256 + temp2.toUByte().toInt()
        temp = if (temp_int > 32767) temp_int.toShort().toDouble() / 100 else temp_int.toDouble() / 100

        return arrayOf(temp,type)
    }

    /**
     * The item count follows the live list passed in from setRecyclerView, so no data is copied
     * here.
     */
    inner class ScanResultAdapter(
        private val items: List<ScanResult>,
        private val itemLayout: Int
    ) : RecyclerView.Adapter<ViewHolder>() {

        // instantiate and hold the views
        // Like a LayoutInflater counterpart
        // save views in memory so that fewer views will be created
        // ViewHolders provide reference to views for each data item
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // instance of each item in the grid
            val view = LayoutInflater.from(parent.context ).inflate(itemLayout, parent, false)
            return ViewHolder(view)
        }

        // each item to the data
        // e.g; recyclerview displays boxes and each box has a number

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.bindData(item)
        }

        override fun getItemCount() = items.size

    }

    // refers to each item's Views
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The connect button is looked up once per holder and reused on every rebind.
         */
        private val buttonConnect: ImageButton = itemView.findViewById(R.id.connect_button)

        /**
         * Runs on every bind, which means on each advertisement from a known device. It is the
         * only place that fills scanResultsType and scanResultsTemperature with real values.
         */
        @SuppressLint("MissingPermission")
        fun bindData(result: ScanResult) {
            itemView.findViewById<TextView>(R.id.device_name).text = result.device.name ?: "Unnamed device"
            itemView.findViewById<TextView>(R.id.mac_address).text = result.device.address

            // Outside the highlight, only the two exact normal night and day uiMode values set a
            // background. Other uiMode values leave the background as it was.
            if(result.device.address == macAddress) { itemView.backgroundColor = Color.parseColor("#3383E5") } else {
                when(applicationContext.resources.configuration.uiMode) {
                    (Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL)  -> itemView.backgroundColor = Color.parseColor("#000000")
                    (Configuration.UI_MODE_NIGHT_NO or Configuration.UI_MODE_TYPE_NORMAL)  -> itemView.backgroundColor = Color.parseColor("#FFFFFF")
                }
            }
            itemView.findViewById<TextView>(R.id.signal_strength).text = "${result.rssi} dBm"
            // Shows "0" until the device has advertised twice.
            itemView.findViewById<TextView>(R.id.advertising_interval).text = "${scanResultsInterval[result.device.address]} " + getString(
                R.string.ms)

            // -1000.0 means no reading, matching the parsers' default.
            var dataRead = -1000.0
            val scanRec = result.scanRecord!!
            // An empty service data map prints as "{}", and such rows skip all decoding.
            if(scanRec.serviceData.toString() != "{}") {
                val parsedScanRec: String = parseScanRecord(scanRec)
                // For example "<uuid>=[1, 0, 0]" splits into "<uuid>=", "1, 0, 0" and a trailing
                // empty string, so index 1 is the payload and index 0 without "=" is the UUID.
                val uuidSplit = parsedScanRec.split('[',']')
                val dataRec = uuidSplit[1] // e.g. 1, 0, 0
                val uuid = uuidSplit[0].replace("=","")

                if(uuid == getString(R.string.uuid_format_artronic)) {
                    dataRead = parse_data_artronic(dataRec)[0] as Double
                } else if(uuid == getString(R.string.uuid_format_ella)) {
                    dataRead = parse_data_ella(dataRec)[0] as Double
                }  else if(uuid == getString(R.string.uuid_format_minew)) {
                    dataRead = parse_data_minew(dataRec)[0] as Double
                }

                // The stored type is what onConnectionSetupComplete puts in the "type" extra.
                if(uuid == getString(R.string.uuid_format_artronic)) {
                    scanResultsType[result.device.address] = parse_data_artronic(dataRec)[1] as String
                } else if(uuid == getString(R.string.uuid_format_ella)) {
                    scanResultsType[result.device.address] = parse_data_ella(dataRec)[1] as String
                }  else if(uuid == getString(R.string.uuid_format_minew)) {
                    scanResultsType[result.device.address] = parse_data_minew(dataRec)[1] as String
                }

                // A door sensor shows its magnetic value here, while the temperature branch below
                // overwrites this view for temperature sensors.
                if (uuid == getString(R.string.uuid_format_artronic) && scanResultsType[result.device.address] == "door") {
                    itemView.findViewById<TextView>(R.id.temp_magn).text = "${parse_data_artronic(dataRec)[2]} mT"
                } else { itemView.findViewById<TextView>(R.id.temp_magn).text = ""}

                if (uuid == getString(R.string.uuid_format_artronic)) {
                    itemView.findViewById<TextView>(R.id.version_number).text = "v" + parse_data_artronic(dataRec)[3]
                } else { itemView.findViewById<TextView>(R.id.version_number).text = ""}

                if (uuid == getString(R.string.uuid_format_artronic)) {
                    itemView.findViewById<TextView>(R.id.battery_level).text =  "${parse_data_artronic(dataRec)[4]} V"
                } else { itemView.findViewById<TextView>(R.id.battery_level).text = ""}

                if (uuid == getString(R.string.uuid_format_artronic)) {
                    itemView.findViewById<TextView>(R.id.input_state).text = parse_data_artronic(dataRec)[5].toString()
                } else { itemView.findViewById<TextView>(R.id.input_state).text = ""}
            }

            // A new reading is stored as a string rounded to 2 places. Without a new reading, the
            // last stored value is kept.
            if(scanResultsType[result.device.address]== "temp") {
                itemView.findViewById<TextView>(R.id.door).text = ""

                if (dataRead != -1000.0) {
                    scanResultsTemperature[result.device.address] = round(dataRead, 2).toString()
                }
                // without a new reading the previous temperature is shown
                itemView.findViewById<TextView>(R.id.temp_magn).text =
                    if (scanResultsTemperature[result.device.address] == "") getString(R.string.not_read) else
                        scanResultsTemperature[result.device.address] + " \u00b0C"

            } else if(scanResultsType[result.device.address]== "door") {

                // Only 0.0 and 1.0 change the text. The -1000.0 default leaves the door view as it
                // was.
                when(dataRead) {
                    0.0 ->  itemView.findViewById<TextView>(R.id.door).text = getString(R.string.open)
                    1.0 ->  itemView.findViewById<TextView>(R.id.door).text = getString(R.string.closed)
                }
            }

            // Disconnects and removes every GATT in ConnectionManager's map first. A new
            // connection starts only when the state string is "Disconnected"; otherwise the user
            // is asked to try again.
            buttonConnect.setOnClickListener {
                if (ConnectionManager.deviceGattMap.size > 0) {
                    for ((key, value) in ConnectionManager.deviceGattMap) {
                        value.disconnect()
                        ConnectionManager.deviceGattMap.remove(key)
                    }
                }

                if(ConnectionManager.connectionState != "Disconnected") { // only try to connect if Disconnected
                    toast(getString(R.string.try_again))
                } else {
                    if (chosenDevice.size > 0) chosenDevice.clear()
                    chosenDevice.add(result)
                    connectToDevice(result)
                }
            }
        }
    }

    /**
     * Resets the attempt counter that onConnectionFailed checks against 4. The dialog is shown
     * before the scan stops, so the user sees progress at once. Stopping the scan before
     * connecting means no scan runs while the connection is made.
     */
    @SuppressLint("MissingPermission") // checking for permissions occurs before
    private fun connectToDevice(result: ScanResult) {
        ConnectionManager.numberOfConnectionAttempt = 0
        progressDialog.show(this, getString(R.string.connecting), result) // called from onClick function so use "this"
        if (isScanning) { stopBleScan() } // stop scanning BLE devices
        ConnectionManager.connect(result.device, this)
    }

    private fun processIntent(checkIntent: Intent) {
        // Only NDEF discoveries are handled; any other action is ignored.
        if (checkIntent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
            val parcelables = checkIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (parcelables != null) {
                // Each parcelable is cast to NdefMessage, so a different type would throw here.
                processNdefMessages(Array(parcelables.size) { parcelables[it] as NdefMessage })
            }
        }
    }

    /**
     * Every message is handled in turn, so with several valid tags the last address wins and the
     * scan restarts for each one.
     */
    private fun processNdefMessages(ndefMessages: Array<NdefMessage>) {
        for (currentMessage: NdefMessage? in ndefMessages) {
            if (currentMessage != null) {

                val ndefMessage = currentMessage.toByteArray()
                // The payload is taken as text with its first 7 characters discarded.
                val payloadText = toAscii(ndefMessage).drop(7)

                // A length of 22 leaves 17 characters after "MAC: ", the length of a
                // colon-separated six-byte address such as "AA:BB:CC:DD:EE:FF".
                if (payloadText.startsWith("MAC: ") and (payloadText.length == 22)) {
                    macAddress = payloadText.replace("MAC: ", "")
                    toast(getString(R.string.mac_address_found))
                    // Restarting clears the list, so the tagged device reappears highlighted once
                    // it advertises again.
                    startBleScan()
                } else {
                    toast(getString(R.string.mac_address_not_found))
                }
            }
        }
    }
}
