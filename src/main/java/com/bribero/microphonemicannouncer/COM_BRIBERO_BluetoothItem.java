/*
 * Carries one Bluetooth device for the list, with two int states that the list changes through the
 * setters. The device has no setter and is assigned only through the protected field, as the
 * subclass constructor does.
 */
package com.bribero.microphonemicannouncer;

import android.bluetooth.BluetoothDevice;

/**
 * A device in the Bluetooth list with its bond and connect states, numbered as in
 * COM_BRIBERO_BluetoothActivity.
 */
public class COM_BRIBERO_BluetoothItem {
    protected BluetoothDevice device;
    protected int bondState;
    protected int connectState;

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getBondState() {
        return bondState;
    }

    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    public int getConnectState() {
        return connectState;
    }

    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }
}
