/*
 * Lets the user pick an LW09 device over Bluetooth and send it lighting commands, a direct level
 * from a slider, and switch settings. The Bluetooth menu browses devices through
 * CustomBluetoothClass and shows a DeviceSelectClass dialog; its positive click connects, then
 * enables the menu items and the command controls. Every button and the slider first rebuild the
 * target address from the two spinners into shared fields, then write a short frame through
 * BTClass, but only while it reports connected. Switch settings are read from the device, edited
 * in SwitchActivity and come back through onActivityResult to be written again.
 */
package com.brirefen.lw09bt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the device dialog's callbacks; the position it reports indexes both m_DeviceNames and
 * the device list held by BTClass.
 */
public class MainActivity extends ActionBarActivity implements DeviceSelectClass.NoticeDialogListener {

    private static final String RECALL_DEVICENAME = "device_name";

    /**
     * Names from BTClass.GetDeviceList; the list is replaced on each browse, so the dialog
     * position must refer to the latest browse.
     */
    private ArrayList<String> m_DeviceNames = new ArrayList();
    private ArrayList<String>     m_DeviceMAC = new  ArrayList();
    /**
     * MAC address of the device that was connected; reset to "" on a failed connect or a
     * disconnect.
     */
    private String    m_DeviceActive;

    /**
     * Created in onCreate; every device read and write in this activity goes through it.
     */
    public CustomBluetoothClass BTClass;

    /**
     * The three menu flags are only changed together by SwitchMenuState and are read by
     * onPrepareOptionsMenu.
     */
    private boolean m_Menu_switch;
    private boolean m_Menu_disconnect;
    private boolean m_Menu_info;

    private SeekBar  m_DacpSlider;
    private TextView m_DacpTextView;
    private Spinner  m_SpinMode;
    private Spinner  m_SpinDaliAdr;
    /**
     * OR-ed with m_DaliAddressByte on every send: 0x80 in the "all" and group modes, 0x00 in
     * device mode.
     */
    private byte     m_DaliAddressMask;
    /**
     * Set again by GenerateDaliAddress before every send, so only that value reaches the frames.
     */
    private int      m_DaliAddressByte;


    /**
     * Switch settings, filled by ReadDataFromDevice or by SwitchActivity's result, in the same
     * order as the frame bytes.
     */
    private byte     m_SwitchMode1;
    private byte     m_SwitchAdr1;
    private byte     m_SwitchMode2;
    private byte     m_SwitchAdr2;



    private static final byte DALI_OFF     = 0;
    private static final byte DALI_UP      = 1;
    private static final byte DALI_DOWN    = 2;
    private static final byte DALI_STEP_UP = 3;
    private static final byte DALI_STEP_DOWN = 4;
    private static final byte DALI_MAX     = 5;
    private static final byte DALI_MIN     = 6;
    private static final byte DALI_STEP_DOWN_OFF = 7;
    private static final byte DALI_ON_STEP_UP = 8;
    private static final byte DALI_ENABLE_DACP_SEQUENCE = 9;
    /**
     * A scene command is DALI_SCENES plus the scene number, so DALI_SCENE_nn equals 16 + nn, as
     * onClickCallScene computes.
     */
    private static final byte DALI_SCENES = 16;
    private static final byte DALI_SCENE_01 = 16+1;
    private static final byte DALI_SCENE_02 = 16+2;
    private static final byte DALI_SCENE_03 = 16+3;
    private static final byte DALI_SCENE_04 = 16+4;
    private static final byte DALI_SCENE_05 = 16+5;
    private static final byte DALI_SCENE_06 = 16+6;
    private static final byte DALI_SCENE_07 = 16+7;
    private static final byte DALI_SCENE_08 = 16+8;
    private static final byte DALI_SCENE_09 = 16+9;
    private static final byte DALI_SCENE_10 = 16+10;
    private static final byte DALI_SCENE_11 = 16+11;
    private static final byte DALI_SCENE_12 = 16+12;
    private static final byte DALI_SCENE_13 = 16+13;
    private static final byte DALI_SCENE_14 = 16+14;
    private static final byte DALI_SCENE_15 = 16+15;


    /*
        lookup table for log scale fading
     */
    public static double[] LogPercent = {
            0.0,
            0.1,
            0.103,
            0.106,
            0.109,
            0.112,
            0.115,
            0.118,
            0.121,
            0.124,
            0.128,
            0.131,
            0.135,
            0.139,
            0.143,
            0.147,
            0.151,
            0.155,
            0.159,
            0.163,
            0.168,
            0.173,
            0.177,
            0.182,
            0.187,
            0.193,
            0.198,
            0.203,
            0.209,
            0.215,
            0.221,
            0.227,
            0.233,
            0.240,
            0.246,
            0.253,
            0.260,
            0.267,
            0.274,
            0.282,
            0.290,
            0.298,
            0.306,
            0.315,
            0.324,
            0.332,
            0.342,
            0.351,
            0.361,
            0.371,
            0.381,
            0.392,
            0.402,
            0.414,
            0.425,
            0.434,
            0.449,
            0.461,
            0.474,
            0.487,
            0.501,
            0.515,
            0.529,
            0.543,
            0.559,
            0.574,
            0.590,
            0.606,
            0.623,
            0.640,
            0.658,
            0.676,
            0.695,
            0.714,
            0.734,
            0.754,
            0.774,
            0.796,
            0.819,
            0.841,
            0.864,
            0.888,
            0.913,
            0.938,
            0.964,
            0.991,
            1.018,
            1.047,
            1.076,
            1.105,
            1.136,
            1.167,
            1.200,
            1.233,
            1.267,
            1.302,
            1.338,
            1.375,
            1.413,
            1.452,
            1.492,
            1.534,
            1.576,
            1.650,
            1.665,
            1.711,
            1.758,
            1.807,
            1.857,
            1.908,
            1.961,
            2.015,
            2.071,
            2.128,
            2.187,
            2.245,
            2.310,
            2.374,
            2.440,
            2.507,
            2.577,
            2.648,
            2.721,
            2.797,
            2.874,
            2.954,
            3.035,
            3.119,
            3.206,
            3.297,
            3.386,
            3.479,
            3.578,
            3.675,
            3.776,
            3.881,
            3.988,
            4.099,
            4.212,
            4.329,
            4.449,
            4.572,
            4.698,
            4.828,
            4.962,
            5.099,
            5.240,
            5.385,
            5.535,
            5.688,
            5.845,
            6.007,
            6.173,
            6.344,
            6.520,
            6.700,
            6.886,
            7.076,
            7.272,
            7.473,
            7.680,
            7.893,
            8.111,
            8.336,
            8.567,
            8.804,
            9.047,
            9.298,
            9.555,
            9.820,
            10.091,
            10.371,
            10.658,
            10.953,
            11.256,
            11.568,
            11.888,
            12.217,
            12.555,
            12.902,
            13.260,
            13.627,
            14.004,
            14.391,
            14.790,
            15.199,
            15.620,
            16.052,
            16.496,
            16.953,
            17.442,
            17.905,
            18.400,
            18.909,
            19.433,
            19.971,
            20.524,
            21.092,
            21.675,
            22.275,
            22.892,
            23.526,
            24.177,
            24.846,
            25.534,
            26.241,
            26.967,
            27.712,
            28.480,
            29.269,
            30.079,
            30.911,
            31.767,
            32.646,
            33.550,
            34.479,
            35.433,
            36.414,
            37.422,
            38.457,
            39.522,
            40.616,
            41.740,
            42.895,
            44.083,
            45.303,
            46.557,
            47.846,
            49.170,
            50.531,
            51.930,
            53.367,
            54.844,
            56.362,
            57.922,
            59.526,
            61.173,
            62.866,
            64.607,
            66.395,
            68.233,
            70.121,
            72.062,
            74.057,
            76.107,
            78.213,
            80.378,
            82.603,
            84.889,
            87.239,
            89.654,
            92.135,
            94.686,
            97.307,
            100.000
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls below, or they would return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // display application logo in menu bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayUseLogoEnabled(true);


        m_DacpSlider    = (SeekBar)findViewById(R.id.slider_dacp);
        m_DacpTextView  = (TextView)findViewById(R.id.txt_dacp);
        m_SpinMode      = (Spinner)findViewById(R.id.spinner_mode);
        m_SpinDaliAdr   = (Spinner)findViewById(R.id.spinner_dali_adr);

        // Menu items stay disabled until onDialogPositiveClick gets a successful connect.
        SwitchMenuState(false);            // turn off disconnect, switch and info menu items
        m_DaliAddressByte  = 0x7F;         // all devices

        BTClass = new CustomBluetoothClass();
        BTClass.SetAdapter();
        BTClass.SetDeviceFilter("LW09");
        // A device dialog restored with this activity reports a position in the browsed list.
        if (savedInstanceState != null) {
            // Rebuilds m_DeviceNames so that onDialogPositiveClick can index it with the restored
            // position.
            BTClass.BrowseDevices();
            m_DeviceNames = BTClass.GetDeviceList();
        }


        m_DacpSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // The slider progress indexes LogPercent for display only; the raw progress is
                // sent as the level, so progress 1 shows "0.1 %" and sends byte 1. The slider
                // maximum must not exceed the table's last index.
                m_DacpTextView.setText(LogPercent[progresValue] + " %");
                GenerateDaliAddress() ;
                // The level is cast to byte, so progress 200 is sent as 0xC8.
                SendDaliDacp((byte) (m_DaliAddressByte | m_DaliAddressMask), (byte) (progresValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        m_SpinMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
          @Override
          public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

              // Positions 0, 1 and 2 are "all", groups and device; the address spinner is refilled
              // and reset to 0 so its position stays valid for the new list.
              switch (position) {
                  case 1:       // groups
                     // The 16 group entries are numbered 0 to 15; GenerateDaliAddress turns
                     // position 15 into 30, and OR-ed with 0x80 this gives 0x9E.
                     FillSpinner(16, m_SpinDaliAdr);
                     m_SpinDaliAdr.setSelection(0);
                     m_DaliAddressMask = (byte)0x80;
                    break;
                  case 2: // device
                      // Device entries 0 to 63; position 63 gives 126 (0x7E), still below the 0x80
                      // group bit.
                      FillSpinner(64, m_SpinDaliAdr);
                      m_SpinDaliAdr.setSelection(0);
                      m_DaliAddressMask = (byte)0x00;
                      break;
                  default:
                      FillSpinnerSimple(m_SpinDaliAdr);
                      m_SpinDaliAdr.setSelection(0);
                      m_DaliAddressMask = (byte)0x80;
                      m_DaliAddressByte  = 0x7F;                 // all devices
                      break;
              }
          }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });




        // All command controls stay disabled until a connection succeeds.
        ChangeDialogStatus(false);
    }


    private void FillSpinnerSimple(Spinner spin) {
        List<String> spinnerArray = new ArrayList<>();

        // Clearing the adapter first makes the spinner drop the old entries before the new list is
        // set.
        spin.setAdapter(null);
        spinnerArray.add("all");
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        spin.setAdapter(adapter);
    }

    /**
     * Entry i shows the number i, so the selected position equals the address number that
     * GenerateDaliAddress shifts.
     */
    private void FillSpinner(int count, Spinner spin) {
        List<String> spinnerArray = new ArrayList<>();

        spin.setAdapter(null);
        for (int i=0; i<count; i++) {
            spinnerArray.add(Integer.toString(i));
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        spin.setAdapter(adapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }


    /**
     * Runs again after each invalidateOptionsMenu call in SwitchMenuState, so the enabled state
     * follows the three flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        (menu.findItem(R.id.action_switches)).setEnabled(m_Menu_switch);
        (menu.findItem(R.id.action_disconnect)).setEnabled(m_Menu_disconnect);
        (menu.findItem(R.id.action_info)).setEnabled(m_Menu_info);
        super.onPrepareOptionsMenu(menu);
        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true only for item ids not handled below, which are passed to the superclass.
        boolean callSuper= true;

        // Handle action bar item clicks here.

        switch (item.getItemId()) {

            case R.id.action_bt:
                m_DeviceNames.clear();
                m_DeviceMAC.clear();
                // The dialog is shown only when browsing finds at least one device, with the first
                // entry preselected; if none are found, the lists simply stay empty.
                if (BTClass.BrowseDevices() > 0) {
                    m_DeviceNames = BTClass.GetDeviceList();
                    DeviceSelectClass dlg = new DeviceSelectClass();
                    dlg.SetDialogTitle(getString(R.string.title_select_device));
                    dlg.SetArray(m_DeviceNames);
                    dlg.SetSelection(0);
                    dlg.show(getSupportFragmentManager(), "Device dialog");
                }
                callSuper = false;
                break;
            case R.id.action_switches:
                Intent intent = new Intent(getApplicationContext(),SwitchActivity.class);
                // Reads the current switch settings first, so SwitchActivity opens with the
                // device's values.
                ReadDataFromDevice();
                intent.putExtra("MODE_SW0",m_SwitchMode1);
                intent.putExtra("ADDR_SW0", m_SwitchAdr1);
                intent.putExtra("MODE_SW1", m_SwitchMode2);
                intent.putExtra("ADDR_SW1", m_SwitchAdr2);
                // This request code must match the check in onActivityResult, or the returned
                // settings are ignored.
                startActivityForResult(intent, 555);

                callSuper = false;
                break;
            case R.id.action_info:

                // GetCharacteristic is called after ReadRevision, and this code takes its result
                // as the revision text.
                BTClass.ReadRevision();
                String revision = BTClass.GetCharacteristic();
                MessageBox("Revision LW09: " + revision);
                callSuper = false;
                break;
            case R.id.action_disconnect:
                // After disconnecting, the stored names and MAC are cleared and the menu items and
                // controls are turned off, matching the state before any connect.
                BTClass.Disconnect();
                InitBTClass();              // cleanup BT parameters
                SwitchMenuState(false);     // turn off disconnect, switch and info menu items
                ChangeDialogStatus(false);  // disable all buttons on dialog
                callSuper = false;
                break;
            case R.id.action_about:
                LayoutInflater inflater = getLayoutInflater();
                View messageView = inflater.inflate(R.layout.dialog_about, null, false);
                TextView ver = (TextView)messageView.findViewById(R.id.about_version);
                ver.setText("Version 1.0.0.0");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setView(messageView);
                builder.create();
                builder.show();
                callSuper = false;
                break;
        }


        //noinspection SimplifiableIfStatement
        if (callSuper)
            return super.onOptionsItemSelected(item);
        else
            return true;
    }



    @Override
    public void	onActivityResult(int requestCode, int resultCode, Intent data) {
       // Only a successful result for the switch request is used; any extra that is absent
       // defaults to 0.
       if ((requestCode == 555)&&(resultCode == RESULT_OK)) {
           if (data!=null) {
               m_SwitchMode1 = data.getByteExtra("MODE_SW0", (byte)0x00);
               m_SwitchAdr1  = data.getByteExtra("ADDR_SW0", (byte)0x00);
               m_SwitchMode2 = data.getByteExtra("MODE_SW1", (byte)0x00);
               m_SwitchAdr2  = data.getByteExtra("ADDR_SW1", (byte)0x00);

               // The returned values are written straight back, and this is skipped silently when
               // BTClass is not connected.
               SendButtonSettings(m_SwitchMode1,m_SwitchAdr1,m_SwitchMode2,m_SwitchAdr2);
           }
       }
    }





    @Override
    public void onDialogPositiveClick(int pos) {
        TextView txt = (TextView)findViewById(R.id.txt_bluetooth);
        long state;
        // The device index must be set before the MAC address is read and Connect is called, since
        // both use the selected device.
        BTClass.SetDeviceIndex(pos);
        m_DeviceActive = BTClass.GetDeviceMacAddress();
        state = BTClass.Connect(getApplicationContext());
        // This code treats the SUCCESS_CONNECT bit of the value returned by Connect as connected;
        // any other value takes the failure path.
        if ( (state & CustomBluetoothClass.SUCCESS_CONNECT) == CustomBluetoothClass.SUCCESS_CONNECT) {
            txt.setText(getString(R.string.txt_device) + " " + m_DeviceNames.get(pos));
            SwitchMenuState(true);                   // enable disconnect, switch and info menu items
            ChangeDialogStatus(true);                // enable all buttons on dialog
        }
        else {
            m_DeviceActive = "";
            // The command controls are not changed here; they stay in whatever state they had
            // before this connect attempt.
            txt.setText(getString(R.string.txt_device) + getString(R.string.txt_not_connected));
            SwitchMenuState(false);
            MessageBox(getString(R.string.msg_error_connection));
        }
    }

    @Override
    public void onDialogNegativeClick(int pos) {
    }



    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so this activity and its BTClass
        // instance are kept.
        moveTaskToBack(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BTClass.GetBluetoothState();
    }


    @Override
    protected void onResume() {
        super.onResume();
        BTClass.GetBluetoothState();
    }





    /**
     * Turns all command controls on or off together: off in onCreate and on disconnect, on after a
     * successful connect.
     */
    private void ChangeDialogStatus(boolean state) {
        findViewById(R.id.btn_cmd_max).setEnabled(state);
        findViewById(R.id.btn_cmd_min).setEnabled(state);
        findViewById(R.id.btn_cmd_off).setEnabled(state);
        findViewById(R.id.btn_cmd_onandstepup).setEnabled(state);
        findViewById(R.id.btn_cmd_stepdownandoff).setEnabled(state);
        findViewById(R.id.btn_cmd_stepdown).setEnabled(state);
        findViewById(R.id.btn_cmd_stepup).setEnabled(state);
        findViewById(R.id.btn_cmd_down).setEnabled(state);
        findViewById(R.id.btn_cmd_up).setEnabled(state);
        findViewById(R.id.btn_cmd_enabledacp).setEnabled(state);
        findViewById(R.id.btn_scene).setEnabled(state);
        findViewById(R.id.slider_dacp).setEnabled(state);
        findViewById(R.id.spinner_mode).setEnabled(state);
        findViewById(R.id.spinner_dali_adr).setEnabled(state);
        findViewById(R.id.spin_scene).setEnabled(state);
    }


    /**
     * Read Mode and Address for button 0 & 1
     */
    private void ReadDataFromDevice () {
        // The request starts with the same two bytes (64, 8) as the frame SendButtonSettings
        // writes.
        byte req[] = new byte[3];

        req[0] = 64;
        req[1] = 8;
        req[2] = 4;

        BTClass.ReadButtons(req);

        // The reply must hold at least four bytes, in the order mode 1, address 1, mode 2, address
        // 2; a shorter array throws ArrayIndexOutOfBoundsException.
        byte[] ret = BTClass.GetReadData();
        m_SwitchMode1 = ret[0];
        m_SwitchAdr1  = ret[1];
        m_SwitchMode2 = ret[2];
        m_SwitchAdr2  = ret[3];

        Log.d("RETURN: ", String.format("%02X %02X %02X %02X", ret[0],ret[1],ret[2],ret[3]));
    }






    private void SwitchMenuState(boolean state) {
        m_Menu_disconnect = state;
        m_Menu_switch = state;
        m_Menu_info = state;
        // Makes Android call onPrepareOptionsMenu again, so the new flags take effect.
        invalidateOptionsMenu();
    }





    /**
     * Resets only this activity's lists, MAC and status text; the connection itself is closed by
     * the caller before this.
     */
    private void InitBTClass() {
        m_DeviceNames.clear();
        m_DeviceMAC.clear();
        m_DeviceActive = "";

        TextView txt = (TextView)findViewById(R.id.txt_bluetooth);
        txt.setText(getString(R.string.txt_device) + getString(R.string.txt_not_connected));
    }



    public void MessageBox(String text) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }


    public void ErrorCodeMsg(long errornr) {
        // Shows the code as eight hex digits, so error 5 appears as "Errorcode: 0x00000005".
        String text = String.format("Errorcode: 0x%08X",errornr);
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * In the "all" mode the address byte is 0xFE, which as an int is -2 and stays 0xFE after the
     * 0x80 mask. Otherwise it is the spinner position shifted left by one, so device 5 gives 0x0A
     * and group 3 gives 0x06, which becomes 0x86 with the group mask.
     */
    private int GenerateDaliAddress () {
        if (m_SpinMode.getSelectedItemPosition() == 0)
            m_DaliAddressByte = (byte)0xfe;
        else
           m_DaliAddressByte  = (byte)( (m_SpinDaliAdr.getSelectedItemPosition() << 1) );
        return m_DaliAddressByte;
    }


    /**
     * Send button configuration to LW09
     */
    private void SendButtonSettings(byte m1, byte a1, byte m2, byte a2) {
        // Two header bytes, then the two mode and address pairs in the same order that
        // ReadDataFromDevice reads them back.
        byte data[] = new byte[6];

        data[0] = 64;
        data[1] = 8;
        data[2] = m1;
        data[3] = a1;
        data[4] = m2;
        data[5] = a2;

        Log.d("Mode1", String.format("%02X", m1));
        Log.d("Addr1", String.format("%02X", a1));
        Log.d("Mode2", String.format("%02X", m2));
        Log.d("Addr2", String.format("%02X", a2));

        // Nothing is written, and no message is shown, unless BTClass reports connected.
        if (BTClass.GetBluetoothState() == CustomBluetoothClass.BT_STATE_CONNECTED) {
            BTClass.write(data);
            // GetLastError clears the flags, so it is read once. The ERRORCODE_SUCCESSWRITE bit
            // picks between the two result messages, and the same code is shown afterwards in
            // either case.
            long error = BTClass.GetLastError();
            if ((error & CustomBluetoothClass.ERRORCODE_SUCCESSWRITE) == CustomBluetoothClass.ERRORCODE_SUCCESSWRITE)
                MessageBox(getString(R.string.msg_settings_saved));
            else
                MessageBox(getString(R.string.msg_settings_not_saved));
            ErrorCodeMsg(error);
        }
    }


    /**
     * Send command and address to LW09 BSP
     */
    private void SendDaliCommand(byte address, byte command) {
        byte data[] = new byte[4];
        data[0] = 64;
        data[1] = 1;
        // Adding 1 sets bit 0 of the shifted address: device 5 (0x0A) becomes 0x0B, group 3 (0x86)
        // becomes 0x87, and "all" (0xFE) wraps to 0xFF.
        data[2] = (byte)(address+1);            // normal address
        data[3] = command;
        if (BTClass.GetBluetoothState() == CustomBluetoothClass.BT_STATE_CONNECTED)
            BTClass.write(data);
    }


    /**
     * Send direct arc power level and address to LW09 BSP
     */
    private void SendDaliDacp(byte address, byte level) {
        byte data[] = new byte[4];
        data[0] = 64;
        data[1] = 1;
        // Clearing bit 0 keeps the even address from GenerateDaliAddress, so "all" is sent as 0xFE
        // and device 5 as 0x0A; this is the only difference in byte 2 from the command frame.
        data[2] = (byte)(address & (byte)0xFE);       // direct address mode
        data[3] = level;
        if (BTClass.GetBluetoothState() == CustomBluetoothClass.BT_STATE_CONNECTED)
            BTClass.write(data);
    }



    /**
     * Each handler below rebuilds the address from the current spinner selections before sending,
     * so a change of mode or address applies to the next press.
     */
    public void onClickOff(View view) {
        GenerateDaliAddress();
        SendDaliCommand((byte)(m_DaliAddressByte |m_DaliAddressMask), DALI_OFF);
    }


    public void onClickUp(View view) {
        GenerateDaliAddress();
        SendDaliCommand((byte)(m_DaliAddressByte |m_DaliAddressMask), DALI_UP);
    }


    public void onClickDown(View view) {
        GenerateDaliAddress();
        SendDaliCommand((byte)(m_DaliAddressByte |m_DaliAddressMask), DALI_DOWN);
    }


    public void onClickMin(View view) {
        GenerateDaliAddress();
        SendDaliCommand((byte)(m_DaliAddressByte |m_DaliAddressMask), DALI_MIN);
    }
    public void onClickMax(View view) {
        GenerateDaliAddress() ;
        SendDaliCommand((byte)(m_DaliAddressByte |m_DaliAddressMask), DALI_MAX);
    }
    public void onClickStepUp(View view) {
        GenerateDaliAddress() ;
        SendDaliCommand((byte)(m_DaliAddressByte|m_DaliAddressMask), DALI_STEP_UP);
    }
    public void onClickStepDown(View view) {
        GenerateDaliAddress() ;
        SendDaliCommand((byte)(m_DaliAddressByte | m_DaliAddressMask), DALI_STEP_DOWN);
    }
    public void onClickStepDownOff(View view) {
        GenerateDaliAddress() ;
        SendDaliCommand((byte)(m_DaliAddressByte | m_DaliAddressMask), DALI_STEP_DOWN_OFF);
    }
    public void onClickOnStepUp(View view) {
        GenerateDaliAddress() ;
        SendDaliCommand((byte)(m_DaliAddressByte | m_DaliAddressMask), DALI_ON_STEP_UP);
    }
    public void onClickEnableDACP(View view) {
        GenerateDaliAddress() ;
        SendDaliCommand((byte)(m_DaliAddressByte | m_DaliAddressMask), DALI_ENABLE_DACP_SEQUENCE);
    }
    public void onClickCallScene(View view) {
        Spinner spin = (Spinner)findViewById(R.id.spin_scene);
        // The scene spinner position is added to DALI_SCENES: position 3 sends 19, the same as
        // DALI_SCENE_03, and position 0 sends 16.
        int sc = spin.getSelectedItemPosition();
        GenerateDaliAddress() ;
        SendDaliCommand((byte)(m_DaliAddressByte | m_DaliAddressMask), (byte)(DALI_SCENES+sc));
    }




}
