/*
 * Collects optional lambdas that a screen fills in and passes to
 * ConnectionManager.registerListener. The manager's GATT callback then calls them as connections,
 * descriptor writes, characteristic writes and notifications complete.
 */
package com.sellatia.connectset

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

// The callbacks that ConnectionManager calls on every registered listener; unset ones are skipped.
class ConnectionEventListener {
    var onConnectionSetupComplete: ((BluetoothGatt) -> Unit)? = null
    /**
     * Fired instead of onDisconnect when the link drops while connectionState is still
     * "Connecting". That includes a failed service discovery, after which the manager disconnects.
     */
    var onConnectionFailed: ((BluetoothGatt) -> Unit)? = null
    var onDisconnect: ((BluetoothDevice) -> Unit)? = null
    var onCharacteristicRead: ((BluetoothDevice, BluetoothGattCharacteristic) -> Unit)? = null
    /**
     * Called only for writes that report GATT_SUCCESS; a failed write just lets the queue move on.
     */
    var onCharacteristicWrite: ((BluetoothDevice, BluetoothGattCharacteristic) -> Unit)? = null
    var onCharacteristicChanged: ((BluetoothDevice, BluetoothGattCharacteristic) -> Unit)? = null
    var onNotificationsEnabled: ((BluetoothDevice, BluetoothGattCharacteristic) -> Unit)? = null
    var onNotificationsDisabled: ((BluetoothDevice, BluetoothGattCharacteristic) -> Unit)? = null
}
