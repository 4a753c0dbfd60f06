/*
 * Static helpers for the Bluetooth screen. One finds the list item that wraps a given device; the
 * others request pairing and A2DP connect or disconnect by invoking methods through reflection.
 * bondDevice catches failures and reports false, while connect and disconnect let reflection
 * exceptions reach the caller.
 */
package com.bribero.microphonemicannouncer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class COM_BRIBERO_BluetoothUtil {

    private static final String TAG = "BluetoothUtil";

    /**
     * Matches with BluetoothDevice.equals, which compares hardware addresses, so a device object
     * taken from a broadcast finds an item built from a different instance. Returns null for null
     * or empty input, or when nothing matches.
     */
    public static COM_BRIBERO_BluetoothItem getBluetoothItem(ArrayList<COM_BRIBERO_BluetoothItem> items, BluetoothDevice device) {

        if (device == null || items == null || items.size() == 0) {
            return null;
        }

        for (COM_BRIBERO_BluetoothItem item : items) {
            if (item.getDevice().equals(device)) {
                return item;
            }
        }

        return null;
    }

    public static boolean bondDevice(BluetoothDevice device) {
        try {
            // createBond is looked up by name on the runtime class and invoked with no arguments;
            // its boxed Boolean result is returned, and any exception thrown yields false.
            Method createbondMethod = device.getClass().getMethod("createBond");
            Boolean returnValue = (Boolean) createbondMethod.invoke(device);
            if (returnValue) {
                Log.d(TAG, "openSelectionMenu: 方法调用成功");
            } else {
                Log.d(TAG, "openSelectionMenu: 方法调用失败");
            }
            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean removeBond(BluetoothDevice device) {
        boolean returnValue = false;
        try {
            Class cl = Class.forName("android.bluetooth.BluetoothDevice");
            Method removeBondMethod = cl.getMethod("removeBond");
            removeBondMethod.setAccessible(true);
            returnValue = (Boolean) removeBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * getDeclaredMethod only finds connect(BluetoothDevice) declared on btClass itself, not an
     * inherited one, so the caller passes the proxy's runtime class. setAccessible permits
     * invoking a non-public method, and lookup or invocation exceptions propagate.
     */
    public static boolean connect(Class btClass, BluetoothProfile bluetoothA2DP,BluetoothDevice bluetoothDevice) throws Exception {

        boolean result = false;
        Class[] parameterType = new Class[]{BluetoothDevice.class};
        Method method_connect = btClass.getDeclaredMethod("connect",parameterType);

        // 设置 Accessible 属性为 true
        method_connect.setAccessible(true);

        result = (Boolean) method_connect.invoke(bluetoothA2DP,bluetoothDevice);

        return result;
    }

    /**
     * Mirrors connect, looking up and invoking disconnect(BluetoothDevice) on the proxy, with the
     * same exception behaviour.
     */
    public static boolean disconnect(Class btClass,BluetoothProfile bluetoothA2DP, BluetoothDevice bluetoothDevice) throws Exception {

        boolean result = false;
        Class[] parameterType = new Class[]{BluetoothDevice.class};
        Method method_disconnect = btClass.getDeclaredMethod("disconnect",parameterType);

        // 设置 Accessible 属性为 true
        method_disconnect.setAccessible(true);

        result = (Boolean) method_disconnect.invoke(bluetoothA2DP,bluetoothDevice);

        return result;
    }

}
