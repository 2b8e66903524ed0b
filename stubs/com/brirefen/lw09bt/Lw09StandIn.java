/*
 * Shadows BluetoothGatt so that connecting to a bonded device yields a peer with the control and
 * device-information services. Frame writes are recorded, and a six-byte frame starting 64, 8
 * replaces the stored button bytes.
 */
package com.brirefen.lw09bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the LW09 Bluetooth LE push-button coupler, a device this machine lacks. It is a
 * shadow of BluetoothGatt (registered in robolectric.properties) that offers the LW09's GATT
 * services, keeps the frames it is sent, stores the push-button settings and answers their
 * request by notification once the client has enabled it. No DALI bus is simulated.
 */
@Implements(BluetoothGatt.class)
public class Lw09StandIn extends ShadowBluetoothGatt
{
    public static final String REVISION = "LW09 stand-in 1.0";
    static final UUID SERVICE  = UUID.fromString("abe54c37-b2f5-4914-bb9d-fd3406e32ac0");
    static final UUID FRAMES   = UUID.fromString("24250b44-e289-45c4-83d6-0d7d66a62aad");
    static final UUID REQUESTS = UUID.fromString("24250b44-e289-45c4-83d6-0d7d66a62aae");
    static final UUID ANSWERS  = UUID.fromString("24250b44-e289-45c4-83d6-0d7d66a62aa7");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID REVISION_CHARACTERISTIC = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every frame written to the frame characteristic, in order. */
    public static final List<byte[]> received = new ArrayList<byte[]>();
    /** Mode and address of button 0, then of button 1. */
    static final byte[] buttons = new byte[4];

    /** The characteristics whose notifications the client has enabled. */
    private final Set<UUID> notifying = new HashSet<UUID>();

    @RealObject
    private BluetoothGatt m_Gatt;

    /**
     * Switches the host's adapter on and bonds an LW09 with the given name and MAC, which connects
     * through this stand-in. Its memory starts anew: no frames, buttons at function codes 0 and 2,
     * address all.
     */
    public static BluetoothDevice pair(String name, String mac)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);

        received.clear();
        System.arraycopy(new byte[] {0, (byte)0xFE, 2, (byte)0xFE}, 0, buttons, 0, 4);
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setGattConnectionInterceptor(gatt -> ((Lw09StandIn)shadowOf(gatt)).accept());
        return device;
    }

    private void accept()
    {
        BluetoothGattService control = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        control.addCharacteristic(characteristic(FRAMES, BluetoothGattCharacteristic.PROPERTY_WRITE));
        control.addCharacteristic(characteristic(REQUESTS, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        control.addCharacteristic(characteristic(ANSWERS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic revision = characteristic(REVISION_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ);
        revision.setValue(REVISION);
        info.addCharacteristic(revision);
        addDiscoverableService(control);
        addDiscoverableService(info);
        // As on a phone, the link comes up after connectGatt has returned.
        new Handler(Looper.getMainLooper()).post(() -> getGattCallback().onConnectionStateChange(m_Gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
        {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        boolean written = super.writeCharacteristic(characteristic);
        byte[] data = characteristic.getValue();

        if(written && characteristic.getUuid().equals(FRAMES))
        {
            received.add(data.clone());
            if(data.length == 6 && data[0] == 64 && data[1] == 8)
            {
                System.arraycopy(data, 2, buttons, 0, 4);
            }
        }
        else if(written && Arrays.equals(data, new byte[] {64, 8, 4}) && notifying.contains(ANSWERS))
        {
            BluetoothGattCharacteristic answer = characteristic.getService().getCharacteristic(ANSWERS);
            answer.setValue(new byte[] {64, 8, 4, buttons[0], buttons[1], buttons[2], buttons[3]});
            // Unlike Android, where a notification arrives later through its own callback, this
            // stub delivers the answer inside writeCharacteristic, so the client sees it before
            // the write returns.
            getGattCallback().onCharacteristicChanged(m_Gatt, answer);
        }
        return written;
    }

    /** A characteristic notifies only once the client has enabled it in its configuration descriptor. */
    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor)
    {
        if(descriptor.getUuid().equals(CLIENT_CONFIGURATION) && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        {
            notifying.add(descriptor.getCharacteristic().getUuid());
        }
        return super.writeDescriptor(descriptor);
    }
}
