package com.melrotor.lacakmobil;

/**
 * Callback run when the confirm button of a payment row is pressed.
 */
public interface PaymentInfoInterface {
	void onConfirm(VehicleItem item);
}
