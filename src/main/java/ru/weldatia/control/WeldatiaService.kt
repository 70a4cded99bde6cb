package ru.weldatia.control

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID

private const val START = "ru.weldatia.control.START"
private const val STOP = "ru.weldatia.control.STOP"
private const val NOTIFICATION_ID = 1
private const val CHANNEL_ID = "weldatia_connection"
/**
 * This is the standard Serial Port Profile UUID for RFCOMM links.
 */
private val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

/**
 * BLUETOOTH_CONNECT exists only from API 31; earlier versions count as granted.
 */
internal fun Context.hasBluetoothPermission(): Boolean =
    Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.BLUETOOTH_CONNECT
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Null when the device has no Bluetooth service or adapter.
 */
@Suppress("DEPRECATION")
internal fun Context.adapter(): BluetoothAdapter? =
    getSystemService(BluetoothManager::class.java)?.adapter
