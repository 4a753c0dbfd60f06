/*
 * Sets all three protected fields of the base item, so every new item starts in connect state 2,
 * whatever bond state the caller passes.
 */
package com.bribero.microphonemicannouncer;

import android.bluetooth.BluetoothDevice;

/**
 * The list item the Bluetooth screen creates; it starts not connected (2).
 */
public class COM_BRIBERO_MybluetoothItemCOMKRNOX extends COM_BRIBERO_BluetoothItem {

    public COM_BRIBERO_MybluetoothItemCOMKRNOX(BluetoothDevice device, int bondState) {
        this.device = device;
        this.bondState = bondState;
        this.connectState = 2;
    }
}
