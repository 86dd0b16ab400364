/*
 * A plain enum of five constants with no fields or methods.
 */
package com.melrotor.lacakmobil;

public enum FinishType { None, Map, Navigation, Add, SavePhone };
