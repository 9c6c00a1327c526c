package com.syleno.blesdk.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import com.syleno.blesdk.enumerations.BleError
import com.syleno.blesdk.enumerations.BleSignalStrength

/**
 * All members are abstract, so an implementer must override each one, even if unused. Command
 * results arrive parsed as BleResponse through onPeripheralNotify, whose command byte can be
 * mapped with toBleInternalCommand. The vehicle status and stats methods receive the raw string
 * instead.
 */
abstract class BlePeripheralCallback {

    /**
     * implement callback for connected specific peripheral devices
     */
    abstract fun onPeripheralConnected(peripheral: BlePeripheral)

    /**
     * implement callback for disconnected specific peripheral devices
     */
    abstract fun onPeripheralDisconnected(peripheral: BlePeripheral)

    /**
     * implement callback for BLE Signal update for the tracking of peripheral device
     */
    abstract fun onPeripheralSignalUpdate(strength: BleSignalStrength)

    /**
     * implement callback for when writing data onto characteristics
     */
    abstract fun onPeripheralWrite(
            peripheral: BlePeripheral,
            characteristic: BluetoothGattCharacteristic, status: Int
    )

    /**
     * implement callback for received feedback from subscribed/readable characteristics
     */
    abstract fun onPeripheralNotify(command: Byte, response: BleResponse)

    /**
     * implement callback when lock state of the car is identified
     * Locked = BleResponse.VehicleState.Locked
     * Unlocked = BleResponse.VehicleState.Unlocked
     */
    abstract fun onPeripheralGetVehicleStatus(command: Byte, message: String)

    /**
     * implement callback when vehicle stats have been received
     */
    abstract fun onPeripheralGetVehicleStats(command: Byte, message: String)

    /**
     * implement callback for handling any error that has occurred
     */
    abstract fun onError(bleError: BleError)

}
