/*
 * Robolectric tests that drive MainActivity the way a user would: through the launcher intent, the
 * options menu, the device dialog, the spinners, the buttons and the slider. They check the views,
 * toasts and menu states, and the frames that reach Lw09StandIn. The static helpers are also
 * imported by SwitchActivityTest. connect() chains pair, start and the dialog's OK, and every UI
 * step ends with idle() because Lw09StandIn posts its connected report to the main looper. Frame
 * checks read Lw09StandIn.received, which pair clears, so each test starts with no frames.
 */
package com.brirefen.lw09bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The MAC that connect() bonds; gatt(MAC, n) looks up the links opened to this device.
     */
    static final String MAC = "00:11:22:33:44:55";
    /**
     * Ordered so that a button's index is the command byte it is expected to send: off is 0, max
     * is 5 and enabledacp is 9 (see commandButtonsSendFrameToGroup).
     */
    static final int[] COMMAND_BUTTONS = {R.id.btn_cmd_off, R.id.btn_cmd_up, R.id.btn_cmd_down,
            R.id.btn_cmd_stepup, R.id.btn_cmd_stepdown, R.id.btn_cmd_max, R.id.btn_cmd_min,
            R.id.btn_cmd_stepdownandoff, R.id.btn_cmd_onandstepup, R.id.btn_cmd_enabledacp};
    /**
     * Every view that must follow the connection state, checked by assertConnected.
     */
    static final int[] CONTROLS = {R.id.btn_cmd_off, R.id.btn_cmd_up, R.id.btn_cmd_down,
            R.id.btn_cmd_stepup, R.id.btn_cmd_stepdown, R.id.btn_cmd_max, R.id.btn_cmd_min,
            R.id.btn_cmd_stepdownandoff, R.id.btn_cmd_onandstepup, R.id.btn_cmd_enabledacp,
            R.id.btn_scene, R.id.slider_dacp, R.id.spinner_mode, R.id.spinner_dali_adr, R.id.spin_scene};

    /** Starts the app as the launcher does, through the manifest's MAIN / LAUNCHER intent. */
    static MainActivity start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolving the class from the launch intent checks that the manifest's launcher entry
        // names a loadable Activity; the cast below fails if that Activity is not MainActivity.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and options menu exist before a test touches them.
        MainActivity main = (MainActivity)Robolectric.buildActivity(activity, launch).setup().get();
        idle();
        return main;
    }

    static void idle()
    {
        // Runs every task queued on the main looper; without it, posted callbacks such as the
        // STATE_CONNECTED report would not yet have run when the next assertion looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu Bluetooth: the device dialog that it opens, or null. */
    static AlertDialog openDeviceDialog(MainActivity main)
    {
        shadowOf(main).clickMenuItem(R.id.action_bt);
        idle();
        // getLatestDialog keeps the last dialog shown in the test, so a click that shows no dialog
        // still returns the earlier one; cancelOrNoPairedLw09LeavesItDisconnected resets it for
        // that reason.
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Pairs the LW09 stand-in, starts the app and connects through menu Bluetooth and OK. */
    static MainActivity connect() throws Exception
    {
        Lw09StandIn.pair("LW09 Kitchen", MAC);
        MainActivity main = start();
        // Row 0 is preselected (asserted in bluetoothListsPairedLw09AndConnects), so OK connects
        // to the only bonded LW09, and press() idles so that the posted connected report is
        // handled.
        press(openDeviceDialog(main), DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    static Menu menu(MainActivity main)
    {
        // A fresh menu is created and prepared on each call, so its enabled flags reflect the
        // activity's current state rather than an earlier menu.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void assertConnected(MainActivity main, String name, boolean connected)
    {
        assertEquals(name, ((TextView)main.findViewById(R.id.txt_bluetooth)).getText().toString());
        // Each control must be enabled exactly when connected is true.
        for (int id : CONTROLS)
            assertEquals(connected, main.findViewById(id).isEnabled());
        Menu menu = menu(main);
        assertEquals(connected, menu.findItem(R.id.action_switches).isEnabled());
        assertEquals(connected, menu.findItem(R.id.action_info).isEnabled());
        assertEquals(connected, menu.findItem(R.id.action_disconnect).isEnabled());
        // Bluetooth and About must stay usable while disconnected, so that a device can still be
        // chosen.
        assertTrue(menu.findItem(R.id.action_bt).isEnabled());
        assertTrue(menu.findItem(R.id.action_about).isEnabled());
    }

    static void select(Activity activity, int spinner, int position)
    {
        ((Spinner)activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    static BluetoothGatt gatt(String mac, int index)
    {
        // Robolectric keeps one BluetoothGatt per connectGatt call on the device, oldest first:
        // index 0 is the first link and index 1 the reconnect.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts().get(index);
    }

    static byte[] lastFrame()
    {
        // Returns the newest frame; with nothing received this indexes -1 and throws, so it is
        // called only after a send is expected.
        return Lw09StandIn.received.get(Lw09StandIn.received.size() - 1);
    }

    @Test
    public void startShowsLogoAndDisabledControls() throws Exception
    {
        Lw09StandIn.pair("LW09 Kitchen", MAC);
        MainActivity main = start();

        ActionBar bar = main.getSupportActionBar();
        assertTrue(bar.isShowing());
        // Masking keeps only the logo flag, so other display options may also be set without
        // failing the check.
        assertEquals(ActionBar.DISPLAY_USE_LOGO, bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO);
        // Three addressing modes; the other tests use positions 0, 1 and 2 as all, group and
        // device, which offer 1, 16 and 64 addresses.
        assertEquals(3, ((Spinner)main.findViewById(R.id.spinner_mode)).getCount());
        assertConnected(main, "Device: not connected", false);
    }

    @Test
    public void bluetoothListsPairedLw09AndConnects() throws Exception
    {
        Lw09StandIn.pair("LW09 Kitchen", MAC);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Headset");
        // Replaces the bond set from pair with two devices; the dialog must leave the headset out.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(other, adapter.getRemoteDevice(MAC))));
        MainActivity main = start();

        AlertDialog dialog = openDeviceDialog(main);
        assertEquals(1, dialog.getListView().getCount());
        assertEquals("LW09 Kitchen", dialog.getListView().getItemAtPosition(0));
        // Row 0 is expected to be checked already, which is why connect() can press OK without
        // choosing a row.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertConnected(main, "Device: LW09 Kitchen", true);
        // Exactly one connectGatt call, so that connecting does not open a second link.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().size());
    }

    @Test
    public void deviceDialogReportsTheRowChosenOrNone() throws Exception
    {
        MainActivity main = start();
        final List<Object> reported = new ArrayList<Object>();

        // Row 1 must report its index and its text; -1 means no row is checked, and then the
        // listener must get -1 and null.
        for (int sel : new int[] {1, -1}) {
            final DeviceSelectClass dlg = new DeviceSelectClass();
            dlg.SetArray(new ArrayList<String>(Arrays.asList("LW09 Kitchen", "LW09 Hall")));
            dlg.SetSelection(sel);
            dlg.show(main.getSupportFragmentManager(), "Device dialog");
            idle();
            // The listener is set after show and idle, so it is the one in place when OK is
            // pressed.
            dlg.m_Listener = new DeviceSelectClass.NoticeDialogListener() {
                public void onDialogPositiveClick(int position) { reported.add(position); reported.add(dlg.GetSelectedText()); }
                public void onDialogNegativeClick(int position) { }
            };
            press((AlertDialog)dlg.getDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(Arrays.<Object>asList(1, "LW09 Hall", -1, null), reported);
    }

    @Test
    public void deviceDialogSurvivesRotation() throws Exception
    {
        Lw09StandIn.pair("LW09 Kitchen", MAC);
        // Built directly rather than through start(), so that the controller is kept for
        // recreate().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openDeviceDialog(controller.get());
        // Recreate destroys and rebuilds the activity, as a rotation does; the dialog must come
        // back with its list, and OK must then connect through the new instance.
        controller.recreate();
        idle();

        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("LW09 Kitchen", dialog.getListView().getItemAtPosition(0));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertConnected(controller.get(), "Device: LW09 Kitchen", true);
    }

    @Test
    public void commandBeforeServicesAreFoundSendsNothing() throws Exception
    {
        Lw09StandIn.pair("LW09 Kitchen", MAC);
        MainActivity main = start();
        openDeviceDialog(main);
        // Called without idle, so the posted STATE_CONNECTED has not run and the link is not
        // ready; the Max click must send no frame.
        main.onDialogPositiveClick(0);
        main.findViewById(R.id.btn_cmd_max).performClick();
        assertTrue(Lw09StandIn.received.isEmpty());
    }

    @Test
    public void connectionFailureToastsAndStaysDisconnected() throws Exception
    {
        Lw09StandIn.pair("LW09 Kitchen", MAC);
        MainActivity main = start();
        AlertDialog dialog = openDeviceDialog(main);
        // The adapter is switched off after the dialog is built but before OK, so the connection
        // attempt fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(main.getString(R.string.msg_error_connection), ShadowToast.getTextOfLatestToast());
        assertConnected(main, "Device: not connected", false);
    }

    @Test
    public void cancelOrNoPairedLw09LeavesItDisconnected() throws Exception
    {
        Lw09StandIn.pair("LW09 Kitchen", MAC);
        MainActivity main = start();
        press(openDeviceDialog(main), DialogInterface.BUTTON_NEGATIVE);
        assertConnected(main, "Device: not connected", false);

        // Clears the remembered dialog; otherwise openDeviceDialog would return the one cancelled
        // above even if no new dialog opened.
        ShadowDialog.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        // With no bonded devices, the menu must show no dialog at all.
        assertNull(openDeviceDialog(main));
    }

    @Test
    public void modeSpinnerFillsAddresses() throws Exception
    {
        MainActivity main = connect();
        Spinner address = (Spinner)main.findViewById(R.id.spinner_dali_adr);

        // Mode 0 (all) offers only the entry all; group mode then gives 0 to 15 and device mode 0
        // to 63.
        assertEquals(1, address.getCount());
        assertEquals("all", address.getItemAtPosition(0));
        select(main, R.id.spinner_mode, 1);
        assertEquals(16, address.getCount());
        assertEquals("15", address.getItemAtPosition(15));
        select(main, R.id.spinner_mode, 2);
        assertEquals(64, address.getCount());
        assertEquals("63", address.getItemAtPosition(63));
    }

    @Test
    public void commandButtonsSendFrameToGroup() throws Exception
    {
        MainActivity main = connect();
        select(main, R.id.spinner_mode, 1);
        select(main, R.id.spinner_dali_adr, 3);

        for (int command = 0; command < COMMAND_BUTTONS.length; command++)
        {
            main.findViewById(COMMAND_BUTTONS[command]).performClick();
            // Group 3 is expected as 0x80 | (3 << 1) | 1 = 0x87, and the last byte is the button's
            // index in COMMAND_BUTTONS.
            assertArrayEquals(new byte[] {64, 1, (byte)0x87, (byte)command}, lastFrame());
        }
    }

    @Test
    public void addressesOfAllAndOfOneDevice() throws Exception
    {
        MainActivity main = connect();
        main.findViewById(R.id.btn_cmd_max).performClick();
        // With the default mode all, the address byte is 0xFF; Max sends command 5.
        assertArrayEquals(new byte[] {64, 1, (byte)0xFF, 5}, lastFrame());

        select(main, R.id.spinner_mode, 2);
        select(main, R.id.spinner_dali_adr, 5);
        main.findViewById(R.id.btn_cmd_max).performClick();
        // Device 5 gives (5 << 1) | 1 = 0x0B, without the 0x80 bit that group addresses carry.
        assertArrayEquals(new byte[] {64, 1, 0x0B, 5}, lastFrame());
    }

    @Test
    public void sceneButtonCallsChosenScene() throws Exception
    {
        MainActivity main = connect();
        select(main, R.id.spin_scene, 3);
        main.findViewById(R.id.btn_scene).performClick();
        // Scene position 3 gives command 19, that is 16 + 3, sent to all as 0xFF.
        assertArrayEquals(new byte[] {64, 1, (byte)0xFF, 19}, lastFrame());
    }

    @Test
    public void sliderSetsArcLevel() throws Exception
    {
        MainActivity main = connect();
        select(main, R.id.spinner_mode, 1);
        select(main, R.id.spinner_dali_adr, 3);

        ((SeekBar)main.findViewById(R.id.slider_dacp)).setProgress(201);
        // The label comes from LogPercent indexed by slider position, followed by " %".
        assertEquals(MainActivity.LogPercent[201] + " %", ((TextView)main.findViewById(R.id.txt_dacp)).getText().toString());
        // Unlike a button command, the arc level leaves the low bit clear: group 3 is 0x80 | (3 <<
        // 1) = 0x86, followed by the raw slider value 201.
        assertArrayEquals(new byte[] {64, 1, (byte)0x86, (byte)201}, lastFrame());
    }

    @Test
    public void infoToastsRevision() throws Exception
    {
        MainActivity main = connect();
        shadowOf(main).clickMenuItem(R.id.action_info);
        // The revision is read from the device-information characteristic, which Lw09StandIn fills
        // with REVISION.
        assertEquals("Revision LW09: " + Lw09StandIn.REVISION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectResetsAndReconnectTakesNewPick() throws Exception
    {
        MainActivity main = connect();
        shadowOf(main).clickMenuItem(R.id.action_disconnect);
        assertConnected(main, "Device: not connected", false);
        // Disconnect must close the first GATT link, not merely drop the reference to it.
        assertTrue(shadowOf(gatt(MAC, 0)).isClosed());
        ((SeekBar)main.findViewById(R.id.slider_dacp)).setProgress(100);
        // received is still empty since pair, so any frame sent by the slider would show up here.
        assertTrue(Lw09StandIn.received.isEmpty());

        // pair clears received and makes this the only bonded device, so the dialog lists only
        // LW09 Hall.
        BluetoothDevice second = Lw09StandIn.pair("LW09 Hall", "00:11:22:33:44:77");
        press(openDeviceDialog(main), DialogInterface.BUTTON_POSITIVE);
        assertConnected(main, "Device: LW09 Hall", true);
        assertEquals(1, shadowOf(second).getBluetoothGatts().size());

        // Choosing a device again while connected must close the current link (index 0) and open a
        // new one (index 1).
        press(openDeviceDialog(main), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(gatt("00:11:22:33:44:77", 0)).isClosed());
        assertFalse(shadowOf(gatt("00:11:22:33:44:77", 1)).isClosed());
    }

    @Test
    public void linkLossOrFailedLinkStopsSending() throws Exception
    {
        MainActivity main = connect();
        BluetoothGatt gatt = gatt(MAC, 0);
        // A success status together with STATE_DISCONNECTED imitates a link that drops after it
        // was up.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(CustomBluetoothClass.BT_STATE_NONE, main.BTClass.GetBluetoothState());
        assertTrue(shadowOf(gatt).isClosed());
        main.findViewById(R.id.btn_cmd_max).performClick();
        assertTrue(Lw09StandIn.received.isEmpty());

        // No idle follows, so the disconnect below arrives before this new link's queued connected
        // report.
        main.onDialogPositiveClick(0);
        gatt = gatt(MAC, 1);
        // A status other than GATT_SUCCESS must likewise reset the state to BT_STATE_NONE and
        // close the link.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(CustomBluetoothClass.BT_STATE_NONE, main.BTClass.GetBluetoothState());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aboutShowsVersion() throws Exception
    {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_about);

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0.0.0", ((TextView)about.findViewById(R.id.about_version)).getText().toString());
        assertEquals(main.getString(R.string.app_name), shadowOf(about).getTitle().toString());
    }

    @Test
    public void backKeepsActivityAndConnection() throws Exception
    {
        MainActivity main = connect();
        main.onBackPressed();
        // Back must not finish the activity, so the connection checked below survives it.
        assertFalse(main.isFinishing());
        assertEquals(CustomBluetoothClass.BT_STATE_CONNECTED, main.BTClass.GetBluetoothState());
    }

    @Test
    public void wrapperDrivesAdapterAndReads() throws Exception
    {
        MainActivity main = connect();
        CustomBluetoothClass bt = main.BTClass;

        assertEquals(BluetoothAdapter.STATE_ON, bt.GetAdapterState());
        // The shadow adapter applies these calls at once, so the state can be read straight back.
        bt.DisableAdapter();
        assertEquals(BluetoothAdapter.STATE_OFF, bt.GetAdapterState());
        bt.EnableAdapter();
        assertEquals(BluetoothAdapter.STATE_ON, bt.GetAdapterState());

        bt.ClearLastError();
        // Even an empty read is expected to record ERRORCODE_SUCCESSREAD.
        bt.read(new byte[0]);
        assertEquals(CustomBluetoothClass.ERRORCODE_SUCCESSREAD, bt.GetLastError());
        // Reading the error clears it, so a second GetLastError returns ERRORCODE_NONE.
        assertEquals(CustomBluetoothClass.ERRORCODE_NONE, bt.GetLastError());
    }
}
