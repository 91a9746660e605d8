/*
 * Checks DeviceListAdapter rows by laying out a real RecyclerView around the adapter under
 * Robolectric and reading the views of the first bound row. firstRow also asserts the row count: a
 * single empty-state row for a null or empty list, and otherwise one row per device. Each device
 * field checked maps to its own text view and string resource.
 */
package com.pelveren.lercenker.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The first row a RecyclerView lays out for the adapter, as the device list shows it. */
    private View firstRow(List<DeviceInfo> devices) {
        // Measuring and laying out at a fixed 1080 by 1920 is what makes the layout manager create
        // and bind rows; without it the list has no children.
        DeviceListAdapter adapter = new DeviceListAdapter();
        adapter.setData(devices);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Null and empty input both yield one child, the empty-state row.
        assertEquals(devices == null || devices.isEmpty() ? 1 : devices.size(), list.getChildCount());
        return list.getChildAt(0);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void noCameraShowsTheEmptyRow() {
        // Arrays.asList accepts the null element, so null and the empty list each go through the
        // same checks.
        for (List<DeviceInfo> devices : Arrays.asList(null, new ArrayList<DeviceInfo>())) {
            View row = firstRow(devices);
            // The empty row has no name view; it is itself a TextView carrying the empty message.
            assertNull(row.findViewById(R.id.tv_device_name));
            assertEquals(context.getString(R.string.device_list_empty), ((TextView) row).getText().toString());
        }
    }

    @Test
    public void aCameraShowsItsNameStatesAndUpdateTime() {
        Calendar updated = Calendar.getInstance();
        // The row shows this time as year/month/day hour:minute with zero padding, and without the
        // seconds.
        updated.set(2024, Calendar.MAY, 6, 7, 8, 9);
        DeviceInfo device = new DeviceInfo();
        device.setName("TrailCam-4D5E");
        // Online and connected are independent flags, so one row can be online yet not connected.
        device.setOnline(true);
        device.setConnected(false);
        device.setUpdateTime(updated.getTimeInMillis());
        List<DeviceInfo> devices = new ArrayList<>();
        devices.add(device);

        View row = firstRow(devices);
        assertEquals("TrailCam-4D5E", text(row, R.id.tv_device_name));
        assertEquals(context.getString(R.string.device_ble_state_online), text(row, R.id.tv_device_online_state));
        assertEquals(context.getString(R.string.device_wifi_state_unconnect), text(row, R.id.tv_device_connect_state));
        assertEquals(context.getString(R.string.device_last_updated) + "2024/05/06 07:08", text(row, R.id.tv_update_time));
    }
}
