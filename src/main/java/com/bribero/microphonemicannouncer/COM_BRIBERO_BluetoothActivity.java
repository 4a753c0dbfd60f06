/*
 * Lists paired and newly discovered Bluetooth devices in a two-group expandable list, and lets the
 * user pair an unpaired device or connect a paired one over A2DP. onCreate registers three
 * broadcast receivers, then either asks the system to enable Bluetooth or goes straight to the
 * location-permission check. Only once permission is granted does setupView build the list and
 * discovery start. Discovery, bond-state and ACL broadcasts, plus the A2DP proxy obtained in
 * onStart, update shared device lists and item states and then refresh the adapter. Each pair or
 * connect request arms a timer that reverts the item's state if no success broadcast arrives in
 * time.
 */
package com.bribero.microphonemicannouncer;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class COM_BRIBERO_BluetoothActivity extends AppCompatActivity {

    /**
     * Null until setupView runs; receivers and the proxy callback can fire before that, for
     * example while the permission dialog is open.
     */
    public COM_BRIBERO_MyBluetoothAdapter mAdapter;
    private static final int REQUEST_ENABLE_BT = 1001;
    private static final int ACCESS_FINE_LOCATION_CODE = 2001;
    public static final String TAG = COM_BRIBERO_BluetoothActivity.class.getName();

    /**
     * Devices reported by discovery; together with mBondedDevices it filters repeated ACTION_FOUND
     * broadcasts for the same device.
     */
    ArrayList<BluetoothDevice> mAvailableDevices = new ArrayList<>();
    /**
     * This same list object is placed as the second group's child data in getGroupData, so changes
     * here show up after notifyDataSetChanged.
     */
    ArrayList<COM_BRIBERO_BluetoothItem> mAvailableItems = new ArrayList<>();
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.com_bribero_activity_bluetooth);

        // Receivers are registered before any enable or permission prompt, so bond and connection
        // broadcasts arriving early are still delivered; onDestroy unregisters all three.
        registerBroadcastReceiver();
        bluetoothIsAvailable();
    }

    private void registerBroadcastReceiver() {
        //注册广播
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        IntentFilter bondStateFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mBondedBTReceiver, bondStateFilter);

        IntentFilter connectedStateFilter = new IntentFilter();
        connectedStateFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        connectedStateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(mConncectedStateReceiver, connectedStateFilter);
    }

    private BroadcastReceiver mBondedBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bondState = device.getBondState();

            // BOND_BONDING marks the matching available item with bond state 3, which
            // openSelectionMenu treats as neither paired (1) nor unpaired (2), so clicks on it do
            // nothing while pairing runs.
            switch (bondState){
                case BluetoothDevice.BOND_BONDING:
                    COM_BRIBERO_BluetoothItem item = COM_BRIBERO_BluetoothUtil.getBluetoothItem(mAvailableItems, device);
                    if(item != null){
                        item.setBondState(3);
                        mAdapter.notifyDataSetChanged();
                        Log.d(TAG, "onReceive: 更新了连接的状态为 已经配对");
                    }
                    break;
                case BluetoothDevice.BOND_BONDED:
                    // BOND_BONDED moves the item into the paired group and records the device, so
                    // later ACTION_FOUND broadcasts for it are ignored by mReceiver.
                    Toast.makeText(COM_BRIBERO_BluetoothActivity.this, "bond_success", Toast.LENGTH_LONG).show();
                    // No list exists before setupView, e.g. when location permission was refused.
                    if(mAdapter != null){
                        mAdapter.removeFromAvailableToBonded(device);
                    }
                    mBondedDevices.add(device);
                    break;
            }
        }
    };


    /**
     * Paired devices: refilled by checkOutBondedDevices, appended to by the bond receiver, and
     * consulted by the discovery receiver.
     */
    ArrayList<BluetoothDevice> mBondedDevices = new ArrayList<>();
    /**
     * Replaced in getGroupData by the list that becomes the first group's child data, so lookups
     * by the connection receiver and proxy callback find the items actually shown.
     */
    ArrayList<COM_BRIBERO_BluetoothItem> mBondedItems = new ArrayList<>();

    private BroadcastReceiver mConncectedStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // item is null for devices not in the paired group, in which case only
            // mConnectedDevices changes.
            COM_BRIBERO_BluetoothItem item = COM_BRIBERO_BluetoothUtil.getBluetoothItem(mBondedItems, bluetoothDevice);

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

                // The contains check keeps each device at most once, since the proxy callback also
                // adds connected devices.
                if (!mConnectedDevices.contains(bluetoothDevice)) {
                    mConnectedDevices.add(bluetoothDevice);
                }
                if(item != null){
                    // Connect state 1 is what openSelectionMenu and the timeout treat as
                    // connected; 2 means not connected, and a click then starts a connect.
                    item.setConnectState(1);
                    mAdapter.notifyDataSetChanged();
                }
                Log.d("aaa", bluetoothDevice.getName() + " ACTION_ACL_CONNECTED");
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                if (mConnectedDevices.contains(bluetoothDevice)) {
                    mConnectedDevices.remove(bluetoothDevice);
                }
                if(item != null){
                    item.setConnectState(2);
                    mAdapter.notifyDataSetChanged();
                    Log.d(TAG, "onReceive: 更新了连接的状态为 没有链接");
                }

                Log.d("aaa", bluetoothDevice.getName() + " ACTION_ACL_DISCONNECTED");
            }
        }
    };
    /**
     * Kept free of duplicates by both the ACL receiver and the A2DP proxy callback.
     */
    ArrayList<BluetoothDevice> mConnectedDevices = new ArrayList<>();

    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {

                // openSelectionMenu needs this proxy to issue a connect; it stays null until this
                // callback runs.
                mBluetoothA2dp = (BluetoothA2dp) proxy;
                Log.d(TAG, "onServiceConnected: ");

                // Seeds state for devices that were already connected when the screen opened,
                // because their ACL_CONNECTED broadcasts were sent before registration.
                List<BluetoothDevice> devices = mBluetoothA2dp.getConnectedDevices();
                for (BluetoothDevice device : devices) {
                    if (!mConnectedDevices.contains(device)) {
                        mConnectedDevices.add(device);
                    }
                    //检查是不是已经配对的连接 如果是 更新状态 否则不管
                    COM_BRIBERO_BluetoothItem item = COM_BRIBERO_BluetoothUtil.getBluetoothItem(mBondedItems, device);
                    if(item != null){
                        item.setConnectState(1);
                        if(mAdapter != null){
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = null;
                Log.d(TAG, "onServiceDisconnected: ");
            }
        }
    };
    BluetoothA2dp mBluetoothA2dp;

    @Override
    public void onStart() {
        super.onStart();
        // The proxy is requested on every start and released on every stop, so it is held only
        // while the activity is visible.
        startConnect();
    }
    @Override
    public void onStop() {
        super.onStop();
        closeConnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mConncectedStateReceiver);
        unregisterReceiver(mReceiver);
        unregisterReceiver(mBondedBTReceiver);
        // Stopping the timers here keeps their tasks from touching items or posting to the UI
        // thread after the activity is destroyed.
        for (COM_BRIBERO_TimerUtil timer : myTimers) {
            timer.stop();
        }
    }

    /**
     * If Bluetooth is off, the system enable dialog is shown, and onActivityResult continues to
     * requestPermission only on RESULT_OK. A refusal leaves the screen without a list.
     */
    private void bluetoothIsAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothState = bluetoothAdapter.isEnabled();

        if (!bluetoothState) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            requestPermission();
        }
    }

    /**
     * Both branches end in setupView followed by discovery, either directly or through
     * onRequestPermissionsResult once the user grants access.
     */
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(COM_BRIBERO_BluetoothActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(COM_BRIBERO_BluetoothActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_CODE);
        } else {
            setupView();
            startSearchingBluetoothDevices();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    requestPermission();
                }
            default:
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_CODE: {
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated like a denial: no list is built and no discovery starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setupView();
                    startSearchingBluetoothDevices();
                } else {
                    Toast.makeText(COM_BRIBERO_BluetoothActivity.this, "cannot_use_bluetooth", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    private void startSearchingBluetoothDevices() {
        // startDiscovery returns false when discovery cannot start; results arrive asynchronously
        // as ACTION_FOUND broadcasts handled by mReceiver.
        boolean flag = mBluetoothAdapter.startDiscovery();
        if (!flag) {
            Log.d(TAG, "startSearchingBluetoothDevices: ");

        } else {
            Log.d(TAG, "startSearchingBluetoothDevices: ");
        }
    }

    public void stopSearchingBluetoothDevices() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // A device is added once and only if not already paired; bond state 2 marks it
                // unpaired, so a click starts bonding.
                if (!mAvailableDevices.contains(device) && !mBondedDevices.contains(device)) {
                    mAvailableDevices.add(device);
                    mAdapter.addAvailiableItem(new COM_BRIBERO_MybluetoothItemCOMKRNOX(device, 2));
                } else if (!action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                        && action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    stopSearchingBluetoothDevices();
                }
            }
        }
    };

    /**
     * Runs only after Bluetooth is on and permission is granted, and it creates mAdapter, so code
     * reached earlier must cope with a null adapter.
     */
    private void setupView() {

        setupActionBar();
        setupListView();
    }

    private void setupActionBar() {

        ImageView backImageButton = findViewById(R.id.bluetooth_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToRootActivity();
            }
        });

        ImageView refreshImageButton = findViewById(R.id.refresh_image_button);
        refreshImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });
    }

    public void backToRootActivity() {
        finish();
    }

    private void setupListView() {
        ExpandableListView myExpandableListView = findViewById(R.id.my_expandableListView);

        // getGroupData reads the paired set at this moment; later pairings reach the list through
        // the bond receiver.
        mGroupData = getGroupData();
        mAdapter = new COM_BRIBERO_MyBluetoothAdapter(mGroupData);
        myExpandableListView.setAdapter(mAdapter);

        myExpandableListView.setGroupIndicator(null);
        myExpandableListView.setDivider(null);
        myExpandableListView.setChildIndicator(null);

        // Every group is expanded, and the group-click listener returns true to consume clicks, so
        // groups never collapse.
        for (int i = 0; i < mGroupData.size(); i++) {
            myExpandableListView.expandGroup(i);
        }

        myExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        myExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                if (mGroupData != null) {
                    // Child lists are stored under CHILD_DATA_KEY as Object, hence the cast; group
                    // 0 holds paired items and group 1 available ones.
                    openSelectionMenu(((ArrayList<COM_BRIBERO_BluetoothItem>) mGroupData.get(groupPosition)
                            .get(COM_BRIBERO_MyBluetoothAdapter.CHILD_DATA_KEY))
                            .get(childPosition));
                }
                return false;
            }
        });
    }

    /**
     * Acts on item state. Paired and not connected (bond 1, connect 2) starts an A2DP connect;
     * unpaired (bond 2) starts bonding; connected items and items mid-pairing (bond 3) are
     * ignored. Each started operation arms a BLUETOOTH_CONNECT_TIMEOUT timer that reverts the
     * state unless a success broadcast arrived first.
     */
    public void openSelectionMenu(final COM_BRIBERO_BluetoothItem item) {

        final BluetoothDevice device = item.getDevice();

        if (device != null) {
            if (item.getBondState() == 1) {
                if (item.getConnectState() == 2) {
                    try {
                        // A true result only means the request was issued through the proxy; the
                        // actual outcome arrives later as ACL_CONNECTED.
                        if(COM_BRIBERO_BluetoothUtil.connect(mBluetoothA2dp.getClass(), mBluetoothA2dp, device))
                        {
                            // State 3 marks the item as connecting, and clicks ignore it until the
                            // receiver or the timer sets 1 or 2.
                            item.setConnectState(3);
                            mAdapter.notifyDataSetChanged();
                            myTimer = new COM_BRIBERO_TimerUtil(BLUETOOTH_CONNECT_TIMEOUT, new COM_BRIBERO_TimerUtil.Task() {
                                @Override
                                public void run() {
                                    // When the timer fires, updateBluetoothItemState reverts the
                                    // item to 2 unless the ACL receiver has set 1 meanwhile.
                                    updateBluetoothItemState(item);
                                }
                            });
                            myTimer.start();
                            myTimers.add(myTimer);
                        }else{
                            Toast.makeText(this, "connect_fail", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (item.getConnectState() == 1) {
                }

            }
            //没有配对状态(连接的状态就是没有连接)
            else if (item.getBondState() == 2) {
                // true only means pairing has started; the result comes through mBondedBTReceiver.
                boolean bondResult = COM_BRIBERO_BluetoothUtil.bondDevice(device);
                if (!bondResult) {
                    Toast.makeText(this, "bond_failure", Toast.LENGTH_LONG).show();
                    return;
                }

                myTimer = new COM_BRIBERO_TimerUtil(BLUETOOTH_CONNECT_TIMEOUT, new COM_BRIBERO_TimerUtil.Task() {
                    @Override
                    public void run() {
                        // If pairing has not produced bond state 1 by now, the item falls back to
                        // 2 so it can be clicked again; the refresh is posted with runOnUiThread
                        // so the adapter is touched on the UI thread whichever thread the timer
                        // uses.
                        if (item.getBondState() != 1) {
                            item.setBondState(2);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
                myTimer.start();
                myTimers.add(myTimer);

            }
        }
    }
    /**
     * 10 * 1000 = 10000, the delay passed to both the pairing and the connect timeouts.
     */
    private static final long BLUETOOTH_CONNECT_TIMEOUT = 10 * 1000;
    /**
     * Holds only the most recently created timer; myTimers keeps all of them.
     */
    private COM_BRIBERO_TimerUtil myTimer;
    // Every connect and pairing timeout keeps running for its own item; onDestroy stops them.
    private final ArrayList<COM_BRIBERO_TimerUtil> myTimers = new ArrayList<>();

    /**
     * Does nothing when the item is already connected (1). Otherwise it resets the item to 2 and
     * shows connect_fail. Without an adapter the state still changes but nothing is shown.
     */
    public void updateBluetoothItemState(COM_BRIBERO_BluetoothItem item) {
        if (item.getConnectState() != 1) {
            item.setConnectState(2);

            if (mAdapter != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(COM_BRIBERO_BluetoothActivity.this, "connect_fail", Toast.LENGTH_LONG).show();
                    }
                });

            }
        }
    }

    private void startConnect() {
        //获取bluetoothA2dp代理, onServiceConnected 方法是代理成功之后运行
        mBluetoothAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.A2DP);
    }
    private void closeConnect() {
        // Releases the proxy obtained in startConnect.
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
    }


    /**
     * Builds one item with bond state 1 per paired device and refills mBondedDevices. With no
     * paired devices, mBondedDevices is left as it was and an empty list is returned.
     */
    private ArrayList<COM_BRIBERO_BluetoothItem> checkOutBondedDevices() {

        /*设置数据源*/
        //查看自己已经配对的设备

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        ArrayList<COM_BRIBERO_BluetoothItem> listResults = new ArrayList<>();

        if (pairedDevices.size() > 0) {
            mBondedDevices.clear();
            for (BluetoothDevice device : pairedDevices) {
                if (!mBondedDevices.contains(device)) {
                    mBondedDevices.add(device);
                    listResults.add(new COM_BRIBERO_MybluetoothItemCOMKRNOX(device, 1));
                }
                Log.d(TAG, "checkOutBondedDevices: " + device.getName() + "\n" + device.getAddress());
            }
        }

        return listResults;
    }

    /**
     * Two maps, each holding a group name and a child list: index 0 is paired, index 1 is
     * available.
     */
    public List<HashMap<String, Object>> mGroupData;

    private List<HashMap<String, Object>> getGroupData() {
        List<HashMap<String, Object>> groupData = new ArrayList<>();
        // Reassigning mBondedItems here makes the receivers search the same list object that the
        // first group displays.
        mBondedItems = checkOutBondedDevices();

        HashMap<String, Object> map = new HashMap<>();
        map.put(COM_BRIBERO_MyBluetoothAdapter.GROUP_NAME_KEY, "paired_devices");
        map.put(COM_BRIBERO_MyBluetoothAdapter.CHILD_DATA_KEY, mBondedItems);

        HashMap<String, Object> map2 = new HashMap<>();
        map2.put(COM_BRIBERO_MyBluetoothAdapter.GROUP_NAME_KEY, "available_devices");
        map2.put(COM_BRIBERO_MyBluetoothAdapter.CHILD_DATA_KEY, mAvailableItems);

        groupData.add(map);
        groupData.add(map2);

        return groupData;
    }

    /**
     * Clearing the discovered devices lets rediscovered devices pass mReceiver's duplicate check
     * again; the paired group is left untouched.
     */
    public void refreshData() {
        mAvailableDevices.clear();
        mAvailableItems.clear();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        startSearchingBluetoothDevices();
    }

    public static final String CONNECTED_DEVICES_KEY = "CONNECTED_DEVICES_KEY";



}
