/*
 * Tells BaseActivity dialogs what a button does after being pressed.
 */
package com.melrotor.lacakmobil;

public enum DialogAction { None, Finish, Add, Retry };
