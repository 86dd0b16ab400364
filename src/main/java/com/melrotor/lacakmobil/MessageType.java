/*
 * Four constants that label vehicle update and confirmation-check messages.
 */
package com.melrotor.lacakmobil;

public enum MessageType {
	VehicleUpdate,
	VehicleUpdating,
	VehicleCar,
	ConfirmationCheck;
}
