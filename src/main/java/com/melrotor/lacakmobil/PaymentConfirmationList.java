/*
 * Lazily creates a single shared list of PaymentConfirmation entries, kept in insertion order. get
 * returns the live list, so every caller sees and changes the same contents.
 */
package com.melrotor.lacakmobil;

import java.util.LinkedList;
import java.util.List;

public class PaymentConfirmationList {
	private static PaymentConfirmationList instance;
	private List<PaymentConfirmation> list;
	
	private PaymentConfirmationList() {
		list = new LinkedList<PaymentConfirmation>();
	}

	public static PaymentConfirmationList getInstance() {
		if (instance == null)
			instance = new PaymentConfirmationList();
		return instance;
	}
	
	public void add(PaymentConfirmation data) {
		list.add(data);
	}
	
	public void clear() {
		list.clear();
	}
	
	public List<PaymentConfirmation> get() {
		return list;
	}
}
