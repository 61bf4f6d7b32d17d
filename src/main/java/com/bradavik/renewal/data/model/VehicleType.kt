/*
 * Vehicle categories, with OTHER covering anything not listed.
 */
package com.bradavik.renewal.data.model

enum class VehicleType { MOTOR_BIKE, CAR, THREE_WHEELER, VAN, LORRY, BUS, OTHER }
