/*
 * Carries one set of vehicle readings and warning flags as nullable fields, so each value can be
 * absent independently of the others.
 */
package com.syleno.blesdk.enumerations

data class GetVehicleStats(
    val batteryVoltage: Int?,
    val vehicleSpeed: Int?,
    val rpm: Int?,
    val oilTmp: Int?,
    val ignition: Boolean?,
    val turnSignal: String?,
    val parkingBrake: Boolean?,
    val brakePedal: Boolean?,
    val engineOil: Boolean?,
    val brakePad: Boolean?,
    val battery: Boolean?,
    val parkingLamp: Boolean?,
    val headLamp: Boolean?,
    val reverseGear: Boolean?
)
