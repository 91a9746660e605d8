/*
 * Checks that DeviceManager keeps its device list in shared preferences as JSON. Adding twice with
 * the same identifiers stores one entry, updating replaces fields but keeps the create time, and
 * deleting the last device leaves no list.
 */
package com.pelveren.lercenker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.util.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Before
    public void setUp() {
        // DeviceManager reaches the preferences through SPUtil, so SPUtil must be initialised
        // first.
        SPUtil.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * Only the name varies, so every device built here shares the same Bluetooth and Wi-Fi
     * identity.
     */
    private static DeviceInfo device(String name) {
        DeviceInfo device = new DeviceInfo();
        device.setName(name);
        device.setBleName("TrailCam-4D5E");
        device.setBleMac("02:1A:2B:3C:4D:5F");
        device.setWifiSSID("TrailCam-4D5E");
        device.setWifiPwd("12345678");
        device.setWifiMac("02:1A:2B:3C:4D:5E");
        return device;
    }

    @Test
    public void addUpdateAndDeleteAreKeptInThePreferences() {
        DeviceInfo added = device("TrailCam");
        DeviceManager.addNewDevice(added);
        DeviceManager.addNewDevice(device("Same camera again"));

        List<DeviceInfo> stored = DeviceManager.loadDeviceList();
        // The second add matches the first by identity, so no duplicate is stored.
        assertEquals(1, stored.size());
        String json = RuntimeEnvironment.getApplication()
                .getSharedPreferences("lercenker", Context.MODE_PRIVATE).getString("deice_list", null);
        assertEquals(true, json.contains("\"TrailCam\""));

        DeviceManager.updateDevice(stored.get(0), device("Ridge"));
        stored = DeviceManager.loadDeviceList();
        assertEquals(1, stored.size());
        assertEquals("Ridge", stored.get(0).getName());
        // An update replaces the name but keeps the create time of the entry it replaces.
        assertEquals(added.getCreateTime(), stored.get(0).getCreateTime());

        // Deletion matches by identity, not by name.
        DeviceManager.deleteDevice(device("any name"));
        // An emptied list loads as null rather than as an empty list.
        assertNull(DeviceManager.loadDeviceList());
    }
}
