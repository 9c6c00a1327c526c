@file:JvmName("ContextKt")

package com.syleno.blesdk.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

private fun Context.isGranted(permission: String): Boolean =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * From Android 12 the runtime scan and connect permissions, before it the install-time BLUETOOTH
 * and BLUETOOTH_ADMIN.
 */
fun Context.hasBlePermissions(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        isGranted(Manifest.permission.BLUETOOTH_SCAN) && isGranted(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        isGranted(Manifest.permission.BLUETOOTH) && isGranted(Manifest.permission.BLUETOOTH_ADMIN)
    }

fun Context.hasLocationPermissions(): Boolean =
    isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

fun Context.areLocationServicesEnabled(): Boolean {
    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}

fun Context.checkBluetoothPermission(onGranted: () -> Unit, onDenied: () -> Unit) {
    if (hasBlePermissions()) onGranted() else onDenied()
}
