/*
 * Stand-in for the camera's Bluetooth LE side (tests and the start run on Robolectric). Once
 * powered on it advertises its pairing service and its name, so the phone's BLE scans hear it with
 * its name and MAC; a GATT connection to it is accepted and finds the pairing service, whose one
 * readable characteristic holds the camera's Wi-Fi configuration as UTF-8 "SSID\nPASSWORD\nBSSID"
 * (empty when it only wakes its Wi-Fi). The exchange wakes its Wi-Fi access point, which the
 * phone's Wi-Fi can then join (see ShadowWifiJoinConnectivityManager).
 */
package hosts.camera;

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

    private final String name;
    private final String mac;
    private final String ssid;
    private final String password;
    private final String bssid;
    /** False: the exchange only wakes the Wi-Fi and tells nothing of it. */
    private boolean shareWifiConfig = true;
    private boolean wifiOn;
    private BluetoothDevice device;

    public CameraBluetooth(String name, String mac, String ssid, String password, String bssid) {
        this.name = name;
        this.mac = mac;
        this.ssid = ssid;
        this.password = password;
        this.bssid = bssid;
    }

    /**
     * Starts advertising near the phone. Call it with the phone's Bluetooth on (a phone with
     * Bluetooth off hears nothing).
     */
    public void powerOn(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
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
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** A GATT connection from the phone: the camera shows its service, wakes its Wi-Fi and connects. */
    @SuppressWarnings("deprecation")
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(WIFI_CONFIG_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        String value = shareWifiConfig ? ssid + "\n" + password + "\n" + bssid : "";
        characteristic.setValue(value.getBytes(StandardCharsets.UTF_8));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        wifiOn = true;
        new Handler(Looper.getMainLooper()).post(() ->
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean isOn() {
        return wifiOn;
    }
}
