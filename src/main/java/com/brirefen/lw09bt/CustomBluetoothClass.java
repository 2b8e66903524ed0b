/*
 * Wraps the Android Bluetooth LE client for one bonded peripheral: it lists bonded devices,
 * optionally filtered by a name prefix, and opens a GATT connection to the chosen MAC address. It
 * then exchanges values with characteristics under fixed service and characteristic UUIDs. Connect
 * passes m_GattCallback to connectGatt. That callback runs discovery and notification setup on its
 * own. It fills m_DataReturned, m_CharacteristicReturned and the volatile m_NewData flag, which
 * WaitForData polls from the caller's thread. Status bits pile up in m_LastError until
 * GetLastError reads and clears them. A device must be chosen with SetDeviceIndex or
 * SetDeviceMacAddress before Connect, and reads and writes fail until service discovery has
 * finished.
 */
package com.brirefen.lw09bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CustomBluetoothClass
{
    /**
     * Set by onCharacteristicRead to the characteristic value decoded as a string from offset 0;
     * it keeps the previous string when a read fails or times out.
     */
    public String m_CharacteristicReturned;
    /**
     * Only indexes 0 to 3 are ever written, from notification bytes 3 to 6; GetReadData hands out
     * this same array, so later notifications overwrite what a caller holds.
     */
    public byte[] m_DataReturned = new byte[8];
    /**
     * Volatile because GATT callbacks set it on a binder thread while WaitForData polls it on the
     * caller's thread.
     */
    private volatile boolean m_NewData;
    private BluetoothGatt m_BTGatt;
    private BluetoothDevice m_BTDevice;
    private BluetoothAdapter m_BTAdapter;
    private BluetoothGattService m_BluetoothGattServiceControl;
    private BluetoothGattService m_BluetoothGattServiceBonding;
    private List<BluetoothGattService> m_BluetoothGattServices;
    /**
     * m_DeviceNames and m_DeviceMAC are filled together, so the same index names and addresses one
     * bonded device.
     */
    private ArrayList<String> m_DeviceNames = new ArrayList<String>();
    private ArrayList<String> m_DeviceMAC = new ArrayList<String>();
    private int m_DeviceCount;
    private int m_DeviceIndex;
    private String m_DeviceFilter;
    /**
     * The MAC address Connect targets; the string "0" means no device is selected.
     */
    private String m_DeviceActive;
    private long m_LastError;
    private int m_BluetoothState;

    public long GetLastError()
    {
        long temp;

        // The value is copied before clearing, so a second call with no new errors returns
        // ERRORCODE_NONE.
        temp = m_LastError;
        ClearLastError();
        return temp;
    }

    public int GetBluetoothState()
    {
        return m_BluetoothState;
    }

    private void SetLastError(long value)
    {
        // OR keeps earlier bits, so success and failure bits can coexist: SetAdapter finding an
        // adapter and then BrowseDevices finding no bonded devices leaves 0x1 | 0x8 = 0x9.
        m_LastError |= value;
    }

    public void ClearLastError()
    {
        m_LastError = ERRORCODE_NONE;
    }

    public byte[] GetReadData()
    {
        return m_DataReturned;
    }

    public String GetCharacteristic() { return m_CharacteristicReturned; }

    public boolean NewDataAvailable()
    {
        return m_NewData;
    }

    public void SetDeviceFilter(String filter)
    {
        m_DeviceFilter = filter;
    }

    public void SetDeviceMacAddress(String mac)
    {
        m_DeviceActive = mac;
    }

    public String GetDeviceMacAddress()
    {
        return m_DeviceActive;
    }

    public void SetDeviceIndex(int index)
    {
        m_DeviceIndex = index;
        // The index must be below the count from the last BrowseDevices, or ArrayList.get throws
        // IndexOutOfBoundsException.
        m_DeviceActive = m_DeviceMAC.get(index);
    }

    public int GetDeviceCount()
    {
        return m_DeviceCount;
    }

    // Error codes
    public static final long ERRORCODE_NONE            = 0x00000000;
    public static final long ERRORCODE_SUCCESS         = 0x00000001;
    public static final long ERRORCODE_UUID            = 0x00000002;
    public static final long ERRORCODE_NOADAPTER       = 0x00000004;
    public static final long ERRORCODE_NOPAIREDDEVICES = 0x00000008;
    public static final long ERRORCODE_CONNECT         = 0x00010000;
    public static final long ERRORCODE_WRITE           = 0x00020000;
    public static final long ERRORCODE_SUCCESSWRITE    = 0x00040000;
    public static final long ERRORCODE_READ            = 0x00080000;
    public static final long ERRORCODE_SUCCESSREAD     = 0x00100000;

    public static final long ERROR_NODEVICE            = 0x00000010;
    public static final long ERROR_CONNECT             = 0x00000040;
    public static final long SUCCESS_CONNECT           = 0x00000020;

    public static int BT_STATE_NONE      = 0;
    public static int BT_STATE_CONNECTED = 1;

    public CustomBluetoothClass()
    {
        ClearLastError();
        m_NewData = false;
        m_BTAdapter = null;
        m_BluetoothState = BT_STATE_NONE;
        m_DeviceFilter = "";
        m_DeviceCount = 0;
        m_DeviceNames.clear();
        m_DeviceMAC.clear();
        // Runs last, so a new object's error value holds just ERRORCODE_SUCCESS or
        // ERRORCODE_NOADAPTER.
        SetAdapter();
    }

    @Override
    protected void finalize()
    {
    }

    public long SetAdapter()
    {
        m_BTAdapter = BluetoothAdapter.getDefaultAdapter();
        if(m_BTAdapter != null)
        {
            SetLastError(ERRORCODE_SUCCESS);
        }
        else
        {
            SetLastError(ERRORCODE_NOADAPTER);
        }
        // Returns the accumulated bits, not only the one set here.
        return m_LastError;
    }

    public ArrayList<String> GetDeviceList()
    {
        // This is the live list, which the next BrowseDevices clears and refills in place.
        return m_DeviceNames;
    }

    public int BrowseDevices()
    {
        int devices;

        // Resetting first means that without an adapter or bonded devices the lists stay empty and
        // the count and return value are 0.
        m_DeviceCount = 0;
        m_DeviceNames.clear();
        m_DeviceMAC.clear();
        devices = 0;
        if(m_BTAdapter != null)
        {
            Set<BluetoothDevice> pairedDevices = m_BTAdapter.getBondedDevices();
            if(pairedDevices.size() > 0)
            {
                for(BluetoothDevice device : pairedDevices)
                {
                    // An empty filter accepts every bonded device, even ones with a null name; the
                    // filtered path tests for null first because startsWith would throw. With
                    // filter "AB", "AB-12" is kept, while "ab-12" and unnamed devices are skipped.
                    if(m_DeviceFilter.length() == 0)
                    {
                        m_DeviceNames.add(device.getName());
                        m_DeviceMAC.add(device.getAddress());
                        m_DeviceCount++;
                    }
                    else
                    {
                        if(device.getName() != null && device.getName().startsWith(m_DeviceFilter))
                        {
                            m_DeviceNames.add(device.getName());
                            m_DeviceMAC.add(device.getAddress());
                            m_DeviceCount++;
                        }
                    }
                }
                SetLastError(ERRORCODE_SUCCESS);
                devices = m_DeviceCount;
            }
            else
            {
                SetLastError(ERRORCODE_NOPAIREDDEVICES);
            }
        }
        else
        {
            SetLastError(ERRORCODE_NOADAPTER);
        }
        return devices;
    }

    private void ListUUIDs()
    {
        List<BluetoothGattService> blueGattServices = m_BTGatt.getServices();
        for (BluetoothGattService blueToothGattService : blueGattServices)
        {
            Log.d("GATT SERVICE", blueToothGattService.getUuid().toString());
            List<BluetoothGattCharacteristic> blueGattCharacteristics = blueToothGattService.getCharacteristics();

            for(BluetoothGattCharacteristic blueCharacter : blueGattCharacteristics)
            {
                Log.d("GATT CHARACTER", blueCharacter.getUuid().toString());
                List<BluetoothGattDescriptor> descriptors = blueCharacter.getDescriptors();
                for(BluetoothGattDescriptor descriptor : descriptors)
                {
                    Log.d("GATT DESCRIPTOR", descriptor.toString());
                }
            }
        }
    }

    private boolean WaitForData()
    {
        int c;
        boolean b;

        c = 0;
        // Up to 1001 polls 5 ms apart, so the wait gives up after about 5 s or more and blocks the
        // calling thread the whole time.
        do
        {
           SystemClock.sleep(5);
           b = NewDataAvailable();
           if(b == true)
           {
               return true;
           }
            c++;
        }
        while(c <= 1000);
        return false;
    }

    public int GetAdapterState()
    {
        int ret = 0;

        if(m_BTAdapter != null)
        {
            // Returns a BluetoothAdapter STATE_ constant, which never equals 0, so 0 means no
            // adapter was found.
            ret = m_BTAdapter.getState();
        }
        return ret;
    }

    public void EnableAdapter()
    {
        // Needs the adapter found by SetAdapter; enable() only starts the change, and its boolean
        // result is not kept.
        m_BTAdapter.enable();
    }

    public void DisableAdapter()
    {
        m_BTAdapter.disable();
    }

    /**
     * Returns SUCCESS_CONNECT as soon as connectGatt is issued; the link itself comes up later in
     * onConnectionStateChange. Without an adapter it returns ERRORCODE_NOADAPTER; with the adapter
     * disabled it returns ERRORCODE_NONE and records nothing. A null context returns -2, which is
     * also not recorded. A client left from an earlier Connect is closed first.
     */
    public long Connect(Context context)
    {
        long ret = ERRORCODE_NONE;

        if(context != null)
        {
            if(m_BTGatt != null)
            {
                // Closing the old client before the reference is dropped stops its callbacks, so
                // one client stays open.
                m_BTGatt.close();
                m_BluetoothState = BT_STATE_NONE;
            }
            m_BTGatt = null;
            m_BTDevice = null;

            if(m_BTAdapter == null)
            {
                ret = ERRORCODE_NOADAPTER;
            }
            else if (m_BTAdapter.isEnabled()) // Is BT enabled?
            {
                if (!"0".equals(m_DeviceActive))
                {
                    m_BTDevice = m_BTAdapter.getRemoteDevice(m_DeviceActive);
                    if ((m_BTAdapter != null) && (m_BTDevice != null)) // Did we get a BT-Device?
                    {
                        m_BTGatt = m_BTDevice.connectGatt(context, false, m_GattCallback);
                        // Set when the request is issued, not when the link is up; m_GattCallback
                        // sets it back to BT_STATE_NONE on disconnect or error.
                        m_BluetoothState = BT_STATE_CONNECTED;
                        ret = SUCCESS_CONNECT;
                    }
                    else
                    {
                        ret = ERROR_CONNECT;
                    }
                }
                else
                {
                    m_BluetoothState = BT_STATE_NONE;
                    ret = ERROR_NODEVICE;
                }
                SetLastError(ret);
            }
        }
        else
        {
            ret = -2;
        }
        return ret;
    }

    public void Disconnect()
    {
        // Needs a client from an earlier Connect; the field keeps the closed client, which the
        // next Connect closes again before replacing it.
        m_BTGatt.disconnect();
        m_BTGatt.close();
        m_BluetoothState = BT_STATE_NONE;
    }

    public void write(byte[] data)
    {
        boolean bWrite;

        // A true result from writeCharacteristic only means the write request was started, so
        // ERRORCODE_SUCCESSWRITE does not confirm that the device received it.
        bWrite = WriteCharacteristic("abe54c37-b2f5-4914-bb9d-fd3406e32ac0", "24250b44-e289-45c4-83d6-0d7d66a62aad", data);
        if(bWrite == true)
        {
            SetLastError(ERRORCODE_SUCCESSWRITE);
        }
        else
        {
            SetLastError(ERRORCODE_WRITE);
        }
    }

    public void read(byte[] data)
    {
        boolean bRead;

        // Only starts the read; the value arrives later in onCharacteristicRead and can be fetched
        // with GetCharacteristic.
        bRead = ReadCharacteristic("abe54c37-b2f5-4914-bb9d-fd3406e32ac0", "24250b44-e289-45c4-83d6-0d7d66a62aa7");
        if(bRead == true)
        {
            SetLastError(ERRORCODE_SUCCESSREAD);
        }
        else
        {
            SetLastError(ERRORCODE_READ);
        }
    }

    private boolean WriteCharacteristic(String bt_service, String bt_characteristic, byte[] data)
    {
        BluetoothGattService blueService;
        BluetoothGattCharacteristic blueCharacter;
        boolean bWrite;

        // getService returns null until onServicesDiscovered has run, so writes made straight
        // after Connect return false.
        blueService = m_BTGatt.getService(UUID.fromString(bt_service));
        if(blueService == null)
        {
            // Services are not discovered yet.
            return false;
        }
        blueCharacter = blueService.getCharacteristic(UUID.fromString(bt_characteristic));
        blueCharacter.setValue(data);
        bWrite = m_BTGatt.writeCharacteristic(blueCharacter);
        return bWrite;
    }

    private boolean ReadCharacteristic(String bt_service, String bt_characteristic)
    {
        BluetoothGattService blueService;
        BluetoothGattCharacteristic blueCharacter;
        boolean bRead;

        // Cleared before the request, even when the service is missing, so WaitForData only reacts
        // to data that arrives later.
        m_NewData = false;
        blueService = m_BTGatt.getService(UUID.fromString(bt_service));
        if(blueService == null)
        {
            // Services are not discovered yet.
            return false;
        }
        blueCharacter = blueService.getCharacteristic(UUID.fromString(bt_characteristic));
        bRead = m_BTGatt.readCharacteristic(blueCharacter);
        return bRead;
    }

    public boolean ReadButtons(byte[] data)
    {
        boolean bWrite;
        boolean bRead;
        boolean bResult;

        bResult = false;
        bWrite = WriteCharacteristic("abe54c37-b2f5-4914-bb9d-fd3406e32ac0", "24250b44-e289-45c4-83d6-0d7d66a62aae", data);
        if(bWrite == true)
        {
            // Any flag set during this pause is cleared by ReadCharacteristic, so only data
            // arriving after the read request ends the wait.
            SystemClock.sleep(250);

            bRead = ReadCharacteristic("abe54c37-b2f5-4914-bb9d-fd3406e32ac0", "24250b44-e289-45c4-83d6-0d7d66a62aa7");
            if(bRead == true)
            {
                // True when a read response or a notification arrives within the timeout; the
                // bytes are then in GetReadData and the string in GetCharacteristic.
                bResult = WaitForData();
            }
        }
        return bResult;
    }

    public void ReadRevision()
    {
        boolean bRead;

        // The WaitForData result is dropped, so after a timeout GetCharacteristic still returns
        // the string from an earlier read.
        bRead = ReadCharacteristic("0000180a-0000-1000-8000-00805f9b34fb", "00002a28-0000-1000-8000-00805f9b34fb");
        if(bRead == true)
        {
            WaitForData();
        }
    }

    /**
     * Passed to connectGatt, so every event for the connection runs here on a binder thread.
     */
    private BluetoothGattCallback m_GattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
            {
                // Discovery continues in onServicesDiscovered, which sets up both notifications.
                gatt.discoverServices();
            }
            else if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // The disconnect and error branches both release the client and reset the state;
                // other successful states, such as connecting, are ignored.
                gatt.disconnect();
                gatt.close();
                m_BluetoothState = BT_STATE_NONE;
            }
            else if(status != BluetoothGatt.GATT_SUCCESS)
            {
                gatt.disconnect();
                gatt.close();
                m_BluetoothState = BT_STATE_NONE;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS && gatt != null)
            {
                BluetoothGattService blueToothGattService = m_BTGatt.getService(UUID.fromString("abe54c37-b2f5-4914-bb9d-fd3406e32ac0"));
                BluetoothGattCharacteristic blueCharacter;

                blueCharacter = blueToothGattService.getCharacteristic(UUID.fromString("24250b44-e289-45c4-83d6-0d7d66a62aa7"));
                m_BTGatt.setCharacteristicNotification(blueCharacter, true);
                // The device notifies only once the client configuration descriptor is written.
                // GATT takes one request at a time, so the second one follows in onDescriptorWrite.
                BluetoothGattDescriptor descriptor = blueCharacter.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                m_BTGatt.writeDescriptor(descriptor);
                // Notification is enabled locally for the second characteristic here, but its
                // descriptor write waits for onDescriptorWrite.
                blueCharacter = blueToothGattService.getCharacteristic(UUID.fromString("24250b44-e289-45c4-83d6-0d7d66a62aae"));
                m_BTGatt.setCharacteristicNotification(blueCharacter, true);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Only completion of the first characteristic's descriptor write starts the second;
            // the second completion does not match, so the chain stops after two writes, and
            // status is not checked.
            if(descriptor.getCharacteristic().getUuid().equals(UUID.fromString("24250b44-e289-45c4-83d6-0d7d66a62aa7")))
            {
                BluetoothGattCharacteristic blueCharacter = descriptor.getCharacteristic().getService().getCharacteristic(UUID.fromString("24250b44-e289-45c4-83d6-0d7d66a62aae"));
                descriptor = blueCharacter.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Applies to any notifying characteristic and needs a value of at least 7 bytes: an
            // 8-byte value b0 to b7 leaves b3, b4, b5 and b6 in indexes 0 to 3.
            byte []b = characteristic.getValue();

            m_DataReturned[0] = b[3];
            m_DataReturned[1] = b[4];
            m_DataReturned[2] = b[5];
            m_DataReturned[3] = b[6];

            // Set only after the copy, so a poller that sees true also sees all four bytes.
            m_NewData = true;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {

            // Only forwards to the base class, so write completions and their status are not
            // recorded.
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Decodes the whole value as a string from offset 0. Either a successful read or a
            // notification sets m_NewData.
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                m_CharacteristicReturned = characteristic.getStringValue(0);
                m_NewData = true;
            }
        }
    };
}
