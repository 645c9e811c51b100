/*
 * Stand-in for one Bluetooth LE sensor (test scope; no sensor is in range here). It plays the
 * sensor on Robolectric's Bluetooth shadows: its advertisements reach the app's scan callback, it
 * answers connectGatt with a service holding the read (notify), configure and device-name
 * characteristics, keeps every text that the app writes, sends state packets in 20-byte chunks,
 * and can hold or refuse a connection and drop one.
 */
package com.sellatia.connectset

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class SensorStandIn(address: String, name: String?, private val serviceDataUuid: Int) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    val written = mutableListOf<Pair<UUID, String>>()
    var holdsConnection = false
    var refusesConnection = false
    var gatt: BluetoothGatt? = null
    private lateinit var appCallback: BluetoothGattCallback

    private val service = BluetoothGattService(uuid("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val readCharacteristic = BluetoothGattCharacteristic(uuid("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    private val clientConfiguration = BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"),
        BluetoothGattDescriptor.PERMISSION_WRITE)

    private val recorder = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            appCallback.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(gatt, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            appCallback.onDescriptorWrite(gatt, descriptor, status)
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            written += characteristic.uuid to String(characteristic.value)
            appCallback.onCharacteristicWrite(gatt, characteristic, status)
        }
    }

    init {
        shadowOf(device).setName(name)
        readCharacteristic.addDescriptor(clientConfiguration)
        service.addCharacteristic(readCharacteristic)
        for (writable in listOf("6e400002-b5a3-f393-e0a9-e50e24dcca9e", "00002a00-0000-1000-8000-00805f9b34fb")) {
            service.addCharacteristic(BluetoothGattCharacteristic(uuid(writable),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            gatt = newGatt
            val shadowGatt = shadowOf(newGatt)
            appCallback = shadowGatt.gattCallback
            shadowGatt.setGattCallback(recorder)
            shadowGatt.addDiscoverableService(service)
            shadowGatt.allowCharacteristicNotification(readCharacteristic)
            if (refusesConnection) {
                recorder.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            } else if (!holdsConnection) {
                newGatt.connect()
            }
        }
    }

    /** One advertisement with these service data bytes, heard at this RSSI. */
    fun advertise(rssi: Int, vararg data: Int) {
        val serviceData = byteArrayOf((3 + data.size).toByte(), 0x16, serviceDataUuid.toByte(), (serviceDataUuid shr 8).toByte()) +
            ByteArray(data.size) { data[it].toByte() }
        val result = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6) + serviceData), rssi, 0L)
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Answers a held connection. */
    fun answer() = gatt!!.connect()

    /** Sends a state packet in chunks of 20 bytes, if the app turned notifications on. */
    fun send(packet: String) {
        if (!clientConfiguration.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
        packet.toByteArray().toList().chunked(20).forEach {
            readCharacteristic.value = it.toByteArray()
            appCallback.onCharacteristicChanged(gatt!!, readCharacteristic)
        }
    }

    /** The sensor goes out of range. */
    fun drop() = recorder.onConnectionStateChange(gatt!!, 8, BluetoothProfile.STATE_DISCONNECTED)

    private fun uuid(text: String) = UUID.fromString(text)
}
