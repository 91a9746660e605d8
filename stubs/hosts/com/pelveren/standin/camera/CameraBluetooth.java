/*
 * Stand-in (test class path): the Bluetooth LE side of StandInCamera, through Robolectric's
 * Bluetooth shadows. Advertising, it is heard by the phone's BLE scans with its pairing service,
 * its BLE name and its BLE MAC; while the camera is powered on it accepts a GATT connection, whose
 * pairing service has one readable characteristic holding the camera's Wi-Fi configuration as
 * UTF-8 "SSID\nPASSWORD\nBSSID" (empty when it only wakes its Wi-Fi), read from the camera when the
 * connection comes. The exchange wakes the camera's Wi-Fi access point, which the phone's Wi-Fi can
 * then join (see ShadowWifiJoinConnectivityManager).
 */
package com.pelveren.standin.camera;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CameraBluetooth implements ShadowWifiJoinConnectivityManager.AccessPoint {

    static final UUID SERVICE_UUID = UUID.fromString("6e0f0001-5c2a-4b7e-9d1a-3f6c8a2b7e10");
    static final UUID WIFI_CONFIG_UUID = UUID.fromString("6e0f0002-5c2a-4b7e-9d1a-3f6c8a2b7e10");

    private static final int RSSI = -50;

    private final StandInCamera camera;
    /** False: the exchange only wakes the Wi-Fi and tells nothing of it. */
    private boolean shareWifiConfig = true;
    private boolean wifiAwake;
    private BluetoothDevice device;

    public CameraBluetooth(StandInCamera camera) {
        this.camera = camera;
    }

    /**
     * Starts advertising near the phone, with the name and MAC the camera has now. Call it with the
     * phone's Bluetooth on (a phone with Bluetooth off hears nothing).
     */
    public void advertise(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(camera.getBleMac());
        shadowOf(device).setName(camera.getBleName());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), RSSI,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        ShadowWifiJoinConnectivityManager.of(context).addAccessPoint(this);
    }

    public void setShareWifiConfig(boolean shareWifiConfig) {
        this.shareWifiConfig = shareWifiConfig;
    }

    /** Flags, the pairing service's 128-bit UUID and the complete local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(ScanRecord.DATA_TYPE_FLAGS);
        out.write(0x06);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE_UUID.getLeastSignificantBits()).putLong(SERVICE_UUID.getMostSignificantBits());
        out.write(17);
        out.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
        out.write(uuid.array(), 0, 16);
        byte[] nameBytes = camera.getBleName().getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /**
     * A GATT connection from the phone: a powered camera shows its service, wakes its Wi-Fi and
     * connects; a camera switched off never answers.
     */
    @SuppressWarnings("deprecation")
    private void accept(BluetoothGatt gatt) {
        if (!camera.isPoweredOn()) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(WIFI_CONFIG_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        String value = shareWifiConfig ? getSsid() + "\n" + getPassword() + "\n" + getBssid() : "";
        characteristic.setValue(value.getBytes(StandardCharsets.UTF_8));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        wifiAwake = true;
        new Handler(Looper.getMainLooper()).post(() ->
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    @Override
    public String getSsid() {
        return camera.getSsid();
    }

    @Override
    public String getBssid() {
        return camera.getWifiMac();
    }

    @Override
    public String getPassword() {
        return camera.getWifiPassword();
    }

    @Override
    public boolean isOn() {
        return wifiAwake && camera.isPoweredOn();
    }
}
