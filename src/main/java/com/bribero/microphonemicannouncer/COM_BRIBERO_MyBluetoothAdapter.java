/*
 * Backs an expandable list of Bluetooth devices with two groups of COM_BRIBERO_BluetoothItem rows.
 * The constructor keeps the item lists taken from the group maps by reference. So addBondedItem,
 * addAvailiableItem and removeFromAvailableToBonded change the same lists that getChildrenCount
 * and getChildView read, then call notifyDataSetChanged to redraw. Alongside these it keeps
 * separate BluetoothDevice lists. They are filled from the items at construction, updated only by
 * removeFromAvailableToBonded, and read by callers through the two getters.
 */
package com.bribero.microphonemicannouncer;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expandable list with two groups. Group 0 holds bonded items and group 1 holds available items.
 * Each group map keeps its title under GROUP_NAME_KEY and an ArrayList of COM_BRIBERO_BluetoothItem
 * under CHILD_DATA_KEY.
 */
public class COM_BRIBERO_MyBluetoothAdapter extends BaseExpandableListAdapter {
    public static String CHILD_DATA_KEY = "CHILD_DATA_KEY";
    public static String GROUP_NAME_KEY = "GROUP_NAME_KEY";
    public static String GROUP_TITLE_AVAILIABLE_TO_MATCH = "可用设备";
    public static String GROUP_TITLE_ALREADY_MATCH = "已配对";
    /**
     * One map per group, in display order. Index 0 is read as bonded and index 1 as available. Any
     * further maps are shown, but the add and move methods never update them.
     */
    private List<HashMap<String, Object>> mGroupData;
    private ArrayList<COM_BRIBERO_BluetoothItem> mBondedItems;
    private ArrayList<COM_BRIBERO_BluetoothItem> mAvailableItems;
    /**
     * The device lists are created at field initialisation, so they exist and stay empty even when
     * groupData has fewer than two maps.
     */
    private ArrayList<BluetoothDevice> mAvailableDevices= new ArrayList<>();
    private ArrayList<BluetoothDevice> mBondedDevices= new ArrayList<>();

    public COM_BRIBERO_MyBluetoothAdapter(List<HashMap<String, Object>> groupData){
        mGroupData = groupData;
        // Each map must hold a non-null list under CHILD_DATA_KEY, since the loops over it have no
        // null check. With only one map, mAvailableItems stays null and addAvailiableItem then
        // does nothing.
        for(int i= 0; i<groupData.size(); i++){
            if(i==0){
                mBondedItems= (ArrayList<COM_BRIBERO_BluetoothItem>) groupData.get(0).get(CHILD_DATA_KEY);
                mBondedDevices.clear();
                for(COM_BRIBERO_BluetoothItem bondedItem: mBondedItems){
                    mBondedDevices.add(bondedItem.getDevice());
                }
            }else if(i==1){
                mAvailableItems=  (ArrayList<COM_BRIBERO_BluetoothItem>) groupData.get(1).get(CHILD_DATA_KEY);
                mAvailableDevices.clear();
                for(COM_BRIBERO_BluetoothItem availableItem: mAvailableItems){
                    mAvailableDevices.add(availableItem.getDevice());
                }
            }
        }
    }
    @Override
    public int getGroupCount() {
        return mGroupData!=null? mGroupData.size():0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reads the live list from the group map, so items added through the add methods are
        // counted on the next redraw. A missing list counts as zero children.
        ArrayList<COM_BRIBERO_BluetoothItem> itemList= (ArrayList<COM_BRIBERO_BluetoothItem>) mGroupData.get(groupPosition).get(CHILD_DATA_KEY);
        return itemList!=null? itemList.size():0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView textView= null;
        if(convertView==null){
            convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.com_bribero_setting_group_item, null);
            textView= convertView.findViewById(R.id.setting_group_textView);
            convertView.setTag(textView);
        }else{
            textView= (TextView) convertView.getTag();
        }
        // An empty or missing title leaves the text the view already had, which for a recycled
        // view is the previous group's title.
        String groupName= (String) mGroupData.get(groupPosition).get(GROUP_NAME_KEY);
        if(!TextUtils.isEmpty(groupName)){
            textView.setText(groupName);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder viewHolder= null;
        if(convertView==null){
            convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.com_bribero_setting_child_item, null);
            viewHolder= new ViewHolder();
            viewHolder.textView= convertView.findViewById(R.id.setting_child_textView);
            viewHolder.tipTextView=convertView.findViewById(R.id.state_tv);
            convertView.setTag(viewHolder);
        }else{
            viewHolder= (ViewHolder) convertView.getTag();
        }
        ArrayList<COM_BRIBERO_BluetoothItem> itemList= (ArrayList<COM_BRIBERO_BluetoothItem>) mGroupData.get(groupPosition).get(CHILD_DATA_KEY);
        COM_BRIBERO_BluetoothItem item= itemList.get(childPosition);
        BluetoothDevice device= item.getDevice();
        if(device!=null){
            String deviceName= device.getName();
            // Falls back to the hardware address when the name is empty or null, and shows the
            // literal text null if both are empty. When the device itself is null, the row text is
            // left as it was.
            if(TextUtils.isEmpty(deviceName)){
                deviceName= device.getAddress();
            }
            if(!TextUtils.isEmpty(deviceName)){
                viewHolder.textView.setText(deviceName);
            }else{
                viewHolder.textView.setText("null");
            }
        }
        // Bond and connect states use the item's own numbering (1, 2, 3)
        if(item.getBondState()== 1){
            viewHolder.tipTextView.setVisibility(View.GONE);
            if(item.getConnectState()== 1){
                viewHolder.tipTextView.setVisibility(View.VISIBLE);
                viewHolder.tipTextView.setText("bluetooth_connected");
            }else if(item.getConnectState()== 2){
                viewHolder.tipTextView.setVisibility(View.GONE);
            }else if(item.getConnectState()== 3) {
                viewHolder.tipTextView.setVisibility(View.VISIBLE);
                viewHolder.tipTextView.setText("bluetooth_connecting");
            }
        }else if(item.getBondState()== 2){
            viewHolder.tipTextView.setVisibility(View.GONE);
        }else if(item.getBondState()== 3){
            viewHolder.tipTextView.setVisibility(View.VISIBLE);
            viewHolder.tipTextView.setText("bluetooth_bonding");
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ViewHolder{
        View view;
        TextView textView;
        TextView tipTextView;
    }

    public void addBondedItem(COM_BRIBERO_BluetoothItem bluetoothItem){
        addDevices(mBondedItems, bluetoothItem);
    }

    public void addAvailiableItem(COM_BRIBERO_BluetoothItem bluetoothItem){
        addDevices(mAvailableItems, bluetoothItem);
    }

    /**
     * Skips an item the list already contains, judged by the item's equals, but still calls
     * notifyDataSetChanged. A null item or null list is ignored without a redraw. Only the item
     * list changes here; the device lists returned by the getters keep their contents.
     */
    private void addDevices(ArrayList<COM_BRIBERO_BluetoothItem> itemList, COM_BRIBERO_BluetoothItem item){
        if(item!=null && itemList!=null){
            if(!itemList.contains(item)){
                itemList.add(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Moves the available item that matches device into the bonded group, gives it bond state 1,
     * and keeps both device lists in step. If no matching item is found, nothing changes. Every
     * add is guarded by contains, and an item already in the bonded list keeps its existing bond
     * state.
     */
    public void removeFromAvailableToBonded(BluetoothDevice device){
        COM_BRIBERO_BluetoothItem bluetoothItem=
                COM_BRIBERO_BluetoothUtil.getBluetoothItem(mAvailableItems, device);
        if(bluetoothItem!=null){
            if(mAvailableDevices.contains(device)){
                mAvailableDevices.remove(device);
            }
            if(mAvailableItems.contains(bluetoothItem)){
                mAvailableItems.remove(bluetoothItem);
            }
            if(!mBondedDevices.contains(device)){
                mBondedDevices.add(device);
            }
            if(!mBondedItems.contains(bluetoothItem)){
                bluetoothItem.setBondState(1);
                mBondedItems.add(bluetoothItem);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so a caller's changes alter what later
     * moves check against.
     */
    public ArrayList<BluetoothDevice> getAvailableDevices(){
        return mAvailableDevices;
    }
    public ArrayList<BluetoothDevice> getBondedDevices(){
        return mBondedDevices;
    }
}
