/*
 * Callback interface whose single method is handed a DialogAction.
 */
package com.melrotor.lacakmobil;

public interface AlertInterface {
    public void onDismiss(DialogAction action);
}
