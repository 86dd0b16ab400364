/*
 * HttpEngine passes the exception message here instead of showing its own alert.
 */
package com.melrotor.lacakmobil;

public interface HttpErrorInterface {
	void onError(String message);
}
