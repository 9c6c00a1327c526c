package com.syleno.blesdk.bluetooth

import com.syleno.blesdk.enumerations.BleError

/**
 * onDiscoverPeripheral fires for every result when no names are given;
 * onDiscoverSpecificPeripheral fires only on a name match.
 */
abstract class BleCentralCallback {

    /**
     * implement callback function when scan for all BLE peripherals in this device
     */
    abstract fun onDiscoverPeripheral(peripheral: BlePeripheral)

    /**
     * implement callback function when scan for single BLE peripherals in this device
     */
    abstract fun onDiscoverSpecificPeripheral(peripheral: BlePeripheral)

    /**
     * implement callback function when error is occurred
     */
    abstract fun onError(bleError: BleError)
}
