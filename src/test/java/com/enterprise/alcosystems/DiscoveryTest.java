/*
 * Checks how BluetoothIBACDiscovery lists breathalyzers in classic discovery mode and in BLE scan
 * mode. The mode depends on whether the package manager reports FEATURE_BLUETOOTH_LE. setUp grants
 * the scan, connect and fine-location permissions and enables the shadow adapter, so the screen
 * can start searching right away. The classic test supplies bonded devices and ACTION_FOUND
 * broadcasts; the BLE test adds results to the shadow LE scanner before the screen starts. Rows
 * are read by asking the list's adapter to build the view for a position. Each test also checks
 * how the screen finishes: a tap returns RESULT_OK with the address, and back returns
 * RESULT_CANCELED.
 */
package com.enterprise.alcosystems;

import static com.enterprise.alcosystems.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private BluetoothAdapter mAdapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
    }

    private BluetoothDevice device(String address, String name) {
        // Robolectric's adapter returns a device that the shadow can then rename.
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void setBle(boolean supported) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
    }

    private static String rowText(ListView list, int position, int id) {
        // Passing a null convertView makes the adapter build a fresh row.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void classicDiscoveryListsEachBreathalyzerOnceAndATapReturnsItsAddress() {
        // Without BLE support the screen falls back to classic discovery.
        setBle(false);
        BluetoothDevice oldIbac = device("00:80:25:00:00:01", "iBAC-old");
        BluetoothDevice phone = device("00:80:25:00:00:02", "Phone");
        for (BluetoothDevice d : new BluetoothDevice[]{oldIbac, phone}) {
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(d).setCreatedBond(true);
        }
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(oldIbac);
        bonded.add(phone);
        // Both devices are reported as bonded so the screen's handling of bonds can be checked.
        shadowOf(mAdapter).setBondedDevices(bonded);

        Activity activity = Robolectric.buildActivity(BluetoothIBACDiscovery.class).setup().get();
        // Starting the screen removes the bond of the bonded breathalyzer but leaves the phone's
        // bond alone.
        assertEquals(BluetoothDevice.BOND_NONE, oldIbac.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, phone.getBondState());
        assertTrue(mAdapter.isDiscovering());

        BluetoothDevice[] found = {
                device("10:00:E8:00:00:01", "iBAC 2"),
                device("10:00:E8:00:00:01", "iBAC 2"),       // reported twice
                device("00:07:80:00:00:03", "BlueMod+SPP"),
                device("00:80:25:00:00:04", "Headset"),      // right prefix, wrong name
                device("12:34:56:00:00:05", "iBAC"),         // right name, wrong prefix
                device("00:07:80:00:00:06", null),
        };
        for (BluetoothDevice d : found) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        // Runs the main looper so the queued ACTION_FOUND broadcasts reach the screen's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.found_devices);
        // Six reports yield two rows, so the repeated report adds at most one.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("(BA)iBAC", rowText(list, 0, R.id.ibac_name_textview));
        // Row labels come from the app, not the advertised names: the BlueMod+SPP device shows as
        // "(BI)iBAC".
        assertEquals("(BI)iBAC", rowText(list, 1, R.id.ibac_name_textview));
        assertEquals("00:07:80:00:00:03", rowText(list, 1, R.id.ibac_address_textview));
        assertEquals(activity.getString(R.string.title_found_devices),
                ((TextView) activity.findViewById(R.id.title_scanning_devices)).getText().toString());

        // Tapping the second row finishes the screen with RESULT_OK and that row's address as the
        // result extra.
        shadowOf(list).performItemClick(1);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("00:07:80:00:00:03", shadow.getResultIntent().getStringExtra(BluetoothIBACDiscovery.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void bleScanListsTheBreathalyzerAndBackReturnsCancel() {
        // With BLE support the screen scans with the LE scanner instead.
        setBle(true);
        BluetoothDevice ds = device("80:EA:CA:00:05:05", "iBAC DS");
        BluetoothDevice other = device("80:EA:CA:00:05:06", "Speaker");
        // The breathalyzer is reported twice and another device once.
        for (BluetoothDevice d : new BluetoothDevice[]{ds, ds, other}) {
            shadowOf(mAdapter.getBluetoothLeScanner()).addScanResult(new ScanResult(d, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -50, 0L));
        }

        ActivityController<BluetoothIBACDiscovery> controller = Robolectric.buildActivity(BluetoothIBACDiscovery.class).setup();
        ListView list = controller.get().findViewById(R.id.found_devices);
        // Scan results arrive asynchronously, so the test waits rather than reading the list at
        // once.
        waitFor("the scan result", () -> list.getAdapter().getCount() > 0);
        // The repeat and the other device leave a single row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("(DS)iBAC", rowText(list, 0, R.id.ibac_name_textview));
        // Scanning goes on after the first result arrives.
        assertTrue(controller.get().isBleScanning());

        // Back finishes the screen with RESULT_CANCELED.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        // Running the screen through to destroy must stop the BLE scan.
        controller.pause().stop().destroy();
        assertTrue(!controller.get().isBleScanning());
    }
}
