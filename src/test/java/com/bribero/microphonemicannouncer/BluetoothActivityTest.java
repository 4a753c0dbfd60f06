/*
 * Checks the Bluetooth screen against Robolectric's shadow adapter. Each test opens the screen,
 * mostly through launch, then drives it only with broadcasts, taps on rows and simulated time. It
 * reads the results back from freshly built row views and the latest toast. Group 0 holds paired
 * devices and group 1 holds found ones. The A2DP proxy is a Mockito mock whose hidden connect
 * answers true or false, so the connect path can be made to succeed or fail. Bond states change
 * only when a test sets them on a shadow device and broadcasts the change.
 */
package com.bribero.microphonemicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    /**
     * Shadow of the process-wide default adapter, so settings made here are what the activity sees
     * when it asks for the default adapter.
     */
    private final ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
    private final BluetoothDevice paired = device("00:00:00:00:00:01", "Paired speaker");
    private final BluetoothDevice speaker = device("00:00:00:00:00:02", "Speaker");
    /**
     * No name is set, so the found-devices test can check that the row falls back to the address.
     */
    private final BluetoothDevice headset = device("00:00:00:00:00:03", null);
    private final ShadowApplication installer = shadowOf(RuntimeEnvironment.getApplication());
    private COM_BRIBERO_BluetoothActivity activity;
    private ExpandableListView list;

    @Before
    public void grantNormalPermissions() {
        // Only these two are granted for every test. Fine location is left to each test, so the
        // first test can see the runtime request for it.
        installer.grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    @Test
    public void setupAsksToEnableThenForPermissionThenListsBothGroups() {
        radio.setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        // With the radio off, setup is expected to ask for it to be enabled through
        // startActivityForResult rather than build the list, so mAdapter stays null.
        activity = Robolectric.buildActivity(COM_BRIBERO_BluetoothActivity.class).setup().get();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertNull(activity.mAdapter);

        // The radio is switched on before the OK result arrives. The screen should then go on to
        // request fine location, as asserted next.
        radio.setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // 2001 is passed as the request code. A denial must toast and leave the list unbuilt.
        activity.onRequestPermissionsResult(2001, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("cannot_use_bluetooth", ShadowToast.getTextOfLatestToast());
        assertNull(activity.mAdapter);
        // Even with no list built, a bonded broadcast still produces the bond_success toast.
        bondState(speaker, BluetoothDevice.BOND_BONDED);
        assertEquals("bond_success", ShadowToast.getTextOfLatestToast());

        // Granting builds the list with both groups expanded and the bonded device in group 0, and
        // starts discovery.
        activity.onRequestPermissionsResult(2001, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        list = activity.findViewById(R.id.my_expandableListView);
        assertEquals("paired_devices", text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.setting_group_textView));
        assertEquals("available_devices", text(list.getExpandableListAdapter().getGroupView(1, true, null, list), R.id.setting_group_textView));
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
        assertEquals("Paired speaker", name(0, 0));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void foundDevicesAreListedOnceAndRefreshDiscoversAgain() {
        launch(null);
        // speaker is found twice and the already-paired device once more, yet group 1 ends with
        // two rows. Repeated finds and bonded devices are not added again.
        found(speaker);
        found(headset);
        found(speaker);
        found(paired);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("Speaker", name(1, 0));
        assertEquals("00:00:00:00:00:03", name(1, 1));

        // Discovery is cancelled first, so the isDiscovering check after the click proves that
        // refresh started it again. The emptied group shows that refresh also clears the found
        // devices.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        activity.findViewById(R.id.refresh_image_button).performClick();
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found(speaker);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void pairingShowsBondingThenMovesDeviceToPaired() {
        launch(null);
        found(speaker);
        // setCreatedBond(true) makes the shadow's createBond report success. The bond state itself
        // changes only through the broadcasts sent below.
        shadowOf(speaker).setCreatedBond(true);
        tap(1, 0);
        bondState(speaker, BluetoothDevice.BOND_BONDING);
        assertEquals("bluetooth_bonding", tip(1, 0));

        // On BONDED the row leaves group 1 and is added to group 0 after the existing paired
        // device, at child 1, with its tip hidden.
        bondState(speaker, BluetoothDevice.BOND_BONDED);
        assertEquals("bond_success", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("Speaker", name(0, 1));
        assertNull(tip(0, 1));
    }

    @Test
    public void pairingThatCannotStartOrDoesNotFinish() {
        launch(null);
        found(speaker);
        // Without setCreatedBond, createBond reports failure, so this first tap is expected to
        // toast bond_failure at once.
        tap(1, 0);
        assertEquals("bond_failure", ShadowToast.getTextOfLatestToast());

        shadowOf(speaker).setCreatedBond(true);
        tap(1, 0);
        bondState(speaker, BluetoothDevice.BOND_BONDING);
        // Nine seconds into bonding the tip still shows, and by ten seconds it is gone. The screen
        // is therefore expected to drop the bonding state about ten seconds after the tap.
        advance(9000);
        assertEquals("bluetooth_bonding", tip(1, 0));
        advance(1000);
        assertNull(tip(1, 0));
    }

    @Test
    public void connectingShowsConnectingThenConnectedThenNothing() {
        // a2dp(true) makes the hidden connect return true, so the tap shows the connecting tip
        // instead of a failure toast.
        launch(a2dp(true));
        tap(0, 0);
        assertEquals("bluetooth_connecting", tip(0, 0));
        // Only ACL broadcasts move the row on, to connected and then back to no tip.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, paired);
        assertEquals("bluetooth_connected", tip(0, 0));
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, paired);
        assertNull(tip(0, 0));
    }

    @Test
    public void connectRefusedOrTimedOutToastsFailure() {
        launch(a2dp(false));
        // connect answers false here, so the tap toasts at once and no tip remains.
        tap(0, 0);
        assertEquals("connect_fail", ShadowToast.getTextOfLatestToast());
        assertNull(tip(0, 0));

        launch(a2dp(true));
        tap(0, 0);
        // The second launch builds a fresh activity with an accepting proxy. Resetting the toasts
        // means the assertion below passes only if the ten-second timeout itself toasts.
        ShadowToast.reset();
        advance(10000);
        assertEquals("connect_fail", ShadowToast.getTextOfLatestToast());
        assertNull(tip(0, 0));
    }

    @Test
    public void connectTimeoutStillFailsWhenAnotherDeviceIsPairedMeanwhile() {
        launch(a2dp(true));
        found(speaker);
        tap(0, 0);
        shadowOf(speaker).setCreatedBond(true);
        // Starting a bond on another row in between must not keep the first row's ten-second
        // connect timeout from firing.
        tap(1, 0);
        ShadowToast.reset();
        advance(10000);
        assertEquals("connect_fail", ShadowToast.getTextOfLatestToast());
        assertNull(tip(0, 0));
    }

    @Test
    public void deviceConnectedBeforeProxyArrivesShowsConnected() {
        // The proxy already lists paired as connected, so its row should read connected as soon as
        // the proxy arrives, with no ACL broadcast.
        launch(a2dp(false, paired));
        assertEquals("bluetooth_connected", tip(0, 0));
    }

    @Test
    public void backImageClosesTheScreen() {
        launch(null);
        activity.findViewById(R.id.bluetooth_back).performClick();
        assertTrue(activity.isFinishing());
    }

    private static BluetoothDevice device(String address, String name) {
        // Builds a device for the address without a real radio. The name lives on the shadow, so
        // passing null leaves getName null.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** An A2DP proxy whose hidden connect(BluetoothDevice) answers as given. */
    private static BluetoothA2dp a2dp(boolean connectAnswer, BluetoothDevice... connected) {
        // Answers by method name: connect and getConnectedDevices are scripted, and every other
        // call gets Mockito's defaults (false, 0, null, empty list). Matching by name lets the
        // hidden connect be stubbed without naming it at compile time.
        return mock(BluetoothA2dp.class, invocation -> {
            switch (invocation.getMethod().getName()) {
                case "connect": return connectAnswer;
                case "getConnectedDevices": return Arrays.asList(connected);
                default: return RETURNS_DEFAULTS.answer(invocation);
            }
        });
    }

    /** Opens the screen with Bluetooth on, permission granted and one paired device. */
    private void launch(BluetoothA2dp proxy) {
        radio.setEnabled(true);
        // The bonded set is reset on every call, so a test that launches twice starts both screens
        // from the same paired device. With a null proxy, no A2DP proxy is set.
        radio.setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        if (proxy != null) {
            radio.setProfileProxy(BluetoothProfile.A2DP, proxy);
        }
        installer.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup runs create, start and resume, so the list exists by the time launch returns.
        activity = Robolectric.buildActivity(COM_BRIBERO_BluetoothActivity.class).setup().get();
        list = activity.findViewById(R.id.my_expandableListView);
    }

    private void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), device);
    }

    private void bondState(BluetoothDevice device, int state) {
        shadowOf(device).setBondState(state);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED), device);
    }

    private void acl(String action, BluetoothDevice device) {
        broadcast(new Intent(action), device);
    }

    private void broadcast(Intent intent, BluetoothDevice device) {
        // The broadcast goes out through the activity's context, and the main looper is then
        // idled. The paused looper would otherwise hold the delivery, and the assertions would see
        // the old state.
        activity.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int group, int child) {
        // Turns group and child into the flat position that item clicks use. With one paired
        // device and both groups expanded, header 0 sits at position 0, the paired row at 1,
        // header 1 at 2, and the first found row (1, 0) at 3.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, position, 0);
    }

    private String name(int group, int child) {
        return text(row(group, child), R.id.setting_child_textView);
    }

    /** The state tip on a row, or null when it is hidden. */
    private String tip(int group, int child) {
        View row = row(group, child);
        // Both INVISIBLE and GONE count as hidden and give null.
        return row.findViewById(R.id.state_tv).getVisibility() == View.VISIBLE ? text(row, R.id.state_tv) : null;
    }

    private View row(int group, int child) {
        // Builds a new row each time, with no view to reuse, so it reflects the adapter's current
        // data even though the list itself is never laid out again.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void advance(long millis) {
        // Moves the shadow clock forward and runs every main-looper task due within the span,
        // including posted timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
