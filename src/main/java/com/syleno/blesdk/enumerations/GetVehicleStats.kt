package com.syleno.blesdk.enumerations

/**
 * Every reading is nullable, so callers must handle each one being absent.
 */
data class GetVehicleStats(
    val odometer: Int?,
    val engineHours: Int?,
    val engineRPM: Int?,
    val fuelLevel: Int?,
    val hazardsIsOn: Boolean?,
    val indicators: String?,
    val brakesIsActive: Boolean?,
    val handBrakeIsActive: Boolean?,
    val lightsIsOn: Boolean?,
    val driverDoorIsOpen: Boolean?,
    val passengerDoorIsOpen: Boolean?,
    val driverSeatbeltIsEngage: Boolean?,
    val passengerSeatbeltIsEngage: Boolean?,
    val hornIsActive: Boolean?
)
