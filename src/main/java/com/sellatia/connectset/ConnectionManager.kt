/*
 * Public calls wrap GATT work in lambdas on operationQueue, and doNextOperation runs them one at a
 * time, keeping the running one in pendingOperation. A lambda either calls signalEndOfOperation
 * itself or leaves the queue blocked until the matching callback ends it. It ends itself when the
 * device, characteristic or descriptor is missing or a GATT call returns false. The callback also
 * fills or clears deviceGattMap and connectionState. It moves the queue on before telling the
 * listeners, so a listener can queue new work at once.
 */
package com.sellatia.connectset

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArraySet

/**
 * One GATT connection at a time. Its operations (connect, notifications, writes, disconnect) run
 * from a queue, one after another: each ends in its GATT callback through signalEndOfOperation.
 */
@SuppressLint("MissingPermission") // the scan that found the device checked the permissions
object ConnectionManager {
    /**
     * The Bluetooth-standard Client Characteristic Configuration descriptor; writing it makes the
     * peripheral start or stop sending notifications.
     */
    private val CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * onConnectionStateChange compares against the exact string "Connecting" to choose between the
     * failure event and the disconnect event, so these spellings must stay in step.
     */
    var connectionState = "Disconnected" // "Connecting" while a connect runs, "Connected" once set up
        private set
    /**
     * Raised when a queued connect actually runs, not when it is queued; nothing in this object
     * resets it.
     */
    var numberOfConnectionAttempt = 0
    /**
     * A device is added only after service discovery succeeds, so isConnected stays false while
     * connecting. Writes or notification changes for a device not yet added end at once and do
     * nothing.
     */
    val deviceGattMap = ConcurrentHashMap<BluetoothDevice, BluetoothGatt>()
    private val listeners = CopyOnWriteArraySet<ConnectionEventListener>()
    private val operationQueue = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * Non-null while an operation waits for its GATT callback; doNextOperation starts nothing
     * until signalEndOfOperation clears it.
     */
    private var pendingOperation: (() -> Unit)? = null

    fun registerListener(listener: ConnectionEventListener) = listeners.add(listener)

    fun unregisterListener(listener: ConnectionEventListener) = listeners.remove(listener)

    fun isConnected(device: BluetoothDevice) = deviceGattMap.containsKey(device)

    /**
     * autoConnect is false. The operation ends either in onServicesDiscovered or in the failure
     * branch of onConnectionStateChange.
     */
    fun connect(device: BluetoothDevice, context: Context) = enqueueOperation {
        connectionState = "Connecting"
        numberOfConnectionAttempt++
        device.connectGatt(context, false, callback)
    }

    fun teardownConnection(device: BluetoothDevice) = enqueueOperation {
        // With no mapped gatt nothing will call back, so the operation ends here; otherwise it
        // ends when onConnectionStateChange reports the drop.
        deviceGattMap[device]?.disconnect() ?: signalEndOfOperation()
    }

    fun enableNotifications(device: BluetoothDevice, uuid: UUID) =
        writeNotificationState(device, uuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

    fun disableNotifications(device: BluetoothDevice, uuid: UUID) =
        writeNotificationState(device, uuid, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)

    fun writeCharacteristic(device: BluetoothDevice, uuid: UUID, text: String) = enqueueOperation {
        val gatt = deviceGattMap[device]
        val characteristic = gatt?.let { findCharacteristic(it, uuid) }
        // Kotlin's toByteArray encodes UTF-8, so "SLEEP" is sent as five bytes.
        characteristic?.value = text.toByteArray()
        // None of these cases gets an onCharacteristicWrite, so the operation must end now or the
        // queue would stall. A write that does start ends in that callback.
        if (gatt == null || characteristic == null || !gatt.writeCharacteristic(characteristic)) signalEndOfOperation()
    }

    /**
     * Called from GATT callbacks as well as from lambdas. The lock keeps it from starting an
     * operation while enqueueOperation is starting another. With nothing pending, it just starts
     * the next queued operation.
     */
    @Synchronized
    fun signalEndOfOperation() {
        pendingOperation = null
        doNextOperation()
    }

    private fun writeNotificationState(device: BluetoothDevice, uuid: UUID, value: ByteArray) = enqueueOperation {
        val gatt = deviceGattMap[device]
        val characteristic = gatt?.let { findCharacteristic(it, uuid) }
        val descriptor = characteristic?.getDescriptor(CLIENT_CONFIGURATION_UUID)
        descriptor?.value = value
        // ENABLE_NOTIFICATION_VALUE gives true; any other value, such as
        // DISABLE_NOTIFICATION_VALUE, gives false.
        val enable = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        // By short-circuit order, the descriptor is written only if the local notification switch
        // succeeded. On any failure no onDescriptorWrite will come, so the operation ends here.
        if (gatt == null || descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable) ||
            !gatt.writeDescriptor(descriptor)) signalEndOfOperation()
    }

    /**
     * Searches every service in the order gatt.services lists them and returns the first
     * characteristic with that UUID. It returns null if none matches, which ends the calling
     * operation.
     */
    private fun findCharacteristic(gatt: BluetoothGatt, uuid: UUID) =
        gatt.services.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid }

    @Synchronized
    private fun enqueueOperation(operation: () -> Unit) {
        // If an operation is pending, the new one only waits and starts from a later
        // signalEndOfOperation.
        operationQueue.add(operation)
        doNextOperation()
    }

    /**
     * Called only under the lock of the two synchronized methods, and the lambda runs under that
     * lock too. A lambda that ends at once re-enters signalEndOfOperation, which the reentrant
     * monitor allows, so a run of failing operations drains recursively.
     */
    private fun doNextOperation() {
        if (pendingOperation != null) return
        val operation = operationQueue.poll() ?: return
        pendingOperation = operation
        operation()
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A successful connect is not yet usable: discovery must finish first. The connect
            // operation stays pending until onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
                return
            }
            // Every other status or state closes the gatt and ends the pending operation. That
            // covers a requested disconnect, a refused connect and a failed discovery.
            gatt.close()
            // Read before connectionState is reset below, since afterwards it would always be
            // "Disconnected".
            val wasConnecting = connectionState == "Connecting"
            deviceGattMap.remove(gatt.device)
            connectionState = "Disconnected"
            // Advanced before the listeners run, so a listener's retry connect starts at once
            // instead of waiting behind this operation.
            signalEndOfOperation()
            if (wasConnecting) {
                listeners.forEach { it.onConnectionFailed?.invoke(gatt) }
            } else {
                listeners.forEach { it.onDisconnect?.invoke(gatt.device) }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Leads back into onConnectionStateChange, where the state is still "Connecting"
                // and so becomes onConnectionFailed.
                gatt.disconnect()
                return
            }
            // Mapped before signalEndOfOperation, so writes queued behind the connect find the
            // gatt when they start.
            deviceGattMap[gatt.device] = gatt
            connectionState = "Connected"
            signalEndOfOperation()
            listeners.forEach { it.onConnectionSetupComplete?.invoke(gatt) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val characteristic = descriptor.characteristic
                // Reads back the value writeNotificationState set before the write.
                if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    listeners.forEach { it.onNotificationsEnabled?.invoke(gatt.device, characteristic) }
                } else {
                    listeners.forEach { it.onNotificationsDisabled?.invoke(gatt.device, characteristic) }
                }
            }
            // Ends the operation whatever the status, so a failed descriptor write does not stall
            // the queue.
            signalEndOfOperation()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listeners.forEach { it.onCharacteristicWrite?.invoke(gatt.device, characteristic) }
            }
            signalEndOfOperation()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notifications arrive outside the queue and never end an operation.
            listeners.forEach { it.onCharacteristicChanged?.invoke(gatt.device, characteristic) }
        }
    }
}
