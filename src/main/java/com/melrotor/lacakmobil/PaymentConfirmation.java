/*
 * Holds one confirmation row: a login and an integer expiry value.
 */
package com.melrotor.lacakmobil;

public class PaymentConfirmation {
	String login;
	int expired;
}
