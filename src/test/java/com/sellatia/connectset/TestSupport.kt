/*
 * Shared helpers for the Robolectric tests. launchMain resets the ConnectionManager singleton by
 * reflection and starts MainActivity. rows reads the scan list after layout, and View.text reads a
 * TextView by id.
 */
package com.sellatia.connectset

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Starts the app through its launcher intent, Bluetooth on, with ConnectionManager (a singleton) reset. */
fun launchMain(locationGranted: Boolean = true): ActivityController<MainActivity> {
    // The names must match ConnectionManager's private fields exactly, or getDeclaredField throws.
    // Both fields hold collections and are emptied in place.
    for (name in listOf("listeners", "operationQueue")) (managerField(name).get(ConnectionManager) as MutableCollection<*>).clear()
    managerField("pendingOperation").set(ConnectionManager, null)
    // connectionState has a private setter, so reflection puts it back.
    managerField("connectionState").set(ConnectionManager, "Disconnected")
    ConnectionManager.deviceGattMap.clear()
    val app = RuntimeEnvironment.getApplication()
    if (locationGranted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    // Starts through the package's launcher intent, so the activity gets the same intent as a
    // launch from the app icon.
    return Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
}

private fun managerField(name: String) = ConnectionManager::class.java.getDeclaredField(name).apply { isAccessible = true }

/** The list's rows as the screen lays them out. */
fun MainActivity.rows(): List<View> {
    ShadowLooper.idleMainLooper()
    val list = findViewById<RecyclerView>(R.id.scan_results_recycler_view)
    // Without a measure and layout the RecyclerView creates no children. Only rows that fit in the
    // 4000-pixel height are returned.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * Throws if the view has no TextView with that id.
 */
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
