/*
 * Shows a list of nearby Bluetooth devices whose address starts with one of four prefixes and
 * whose name matches one of four patterns, and returns the picked device's address to the caller.
 * onCreate builds the list, registers a receiver for classic discovery broadcasts and removes
 * existing bonds with matching devices. onStart clears the list and starts a scan: an RxAndroidBle
 * scan when the platform reports BLE, otherwise classic discovery whose hits arrive through the
 * receiver. Both paths feed onDeviceFound, which filters, labels and hands devices to the adapter,
 * where duplicates by address are dropped. Tapping a row ends with RESULT_OK and the address; a
 * finished classic discovery ends with RESULT_CANCELED.
 */
package com.enterprise.alcosystems;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.VersionConstant;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BluetoothIBACDiscovery extends Activity {
    // Tag for Logging
    private static final String TAG = "BluetoothIBACDiscovery";
    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Assigned in onCreate after the receiver is registered; onDestroy checks it for null before
     * use.
     */
    private BluetoothAdapter mBtAdapter;
    // Member fields
    private IBACDevicesAdapter mIBACDevicesAdapter;
    /**
     * Current BLE scan; null before the first scan and after unsubscribeScan, so isBleScanning
     * tests both null and disposed.
     */
    private Disposable mScanSubscription;
    private TextView mTitleScanningDevicesTextView;

    // The BroadcastReceiver that listens for discovered devices and
    // finishes the Activity when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The started broadcast is only logged; nothing in the UI changes.
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                ALLogging.d("BluetoothAdapter.ACTION_DISCOVERY_STARTED");
                // When discovery finds a device
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Classic results go through the same filter and list as BLE results, so both scan
                // paths produce identical rows.
                onDeviceFound(device);
                // When discovery is finished, finish with the canceled result
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A finished classic discovery closes the picker with RESULT_CANCELED and passes
                // the broadcast Intent as result data, so the user must tap a row before discovery
                // ends to get a device back.
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();
                }
                BluetoothIBACDiscovery.this.setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Must come after requestWindowFeature, because window features have to be requested
        // before the content view is set.
        setContentView(R.layout.ibac_list);
        mTitleScanningDevicesTextView = findViewById(R.id.title_scanning_devices);
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        //init adapter and infitiate listview
        mIBACDevicesAdapter = new IBACDevicesAdapter(this);
        final ListView devicesListView = findViewById(R.id.found_devices);
        devicesListView.setAdapter(mIBACDevicesAdapter);
        devicesListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes mIBACDevicesList directly; getItem returns only the
                    // position, so the device comes from getIBACDevice.
                    FinishActivity(mIBACDevicesAdapter.getIBACDevice(position));
                }
            }
        );
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered once per creation and unregistered in onDestroy; the two calls must stay
        // paired.
        registerReceiver(mReceiver, filter);
        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Remove existing bonds with iBAC devices
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            String address = device.getAddress();
            if (!address.startsWith("00:80:25") && !address.startsWith("10:00:E8") &&
                !address.startsWith("00:07:80") && !address.startsWith(VersionConstant.IBAC_DEVICE_ADDRESS_V1_5)) {
                continue;
            }
            // A null name skips the device, so bonds without a cached name survive.
            String name = device.getName();
            if (name != null &&
                (name.contains("iBAC") || name.startsWith("BlueMod") || name.startsWith("BM+") || name.startsWith("Bluegiga"))
                ) {
                unpairDevice(device);
            }
        }
    }

    private void unpairDevice(BluetoothDevice device) {
        try {
            Log.d("sam22", "Start Un-Pairing...");
            // removeBond is not part of the public BluetoothDevice API, so it is found and called
            // by reflection; any failure, whether lookup or invoke, is logged and the loop moves
            // on to the next bond.
            Method m = device.getClass()
                .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            Log.d("sam22", "Un-Pairing finished.");
        } catch (Exception e) {
            Log.e(TAG, "Un-Pairing failed", e);
        }
    }

    /**
     * Override the onStart() method,
     * Start scanning Bluetooth device
     */
    @Override
    public void onStart() {
        super.onStart();
        // Each return to the foreground starts from an empty list and a fresh scan, so stale
        // entries from an earlier scan are not shown.
        mIBACDevicesAdapter.clearDevices();
        doDiscovery();
    }

    /**
     * Override the onDestroy() method,
     * make sure we're not doing discovery anymore
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both scan kinds are stopped here, since FinishActivity does not dispose the BLE scan
        // itself.
        if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        if (isBleScanning()) {
            unsubscribeScan();
        }
        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        ALLogging.d("doDiscovery() run: ");
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Find BTDevices
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "BLE supported");
            scanLeDevice();
        } else mBtAdapter.startDiscovery();
    }

    private void scanLeDevice() {
        ALApp app = ALApp.getInstance();
        RxBleClient rxBleClient = app.getRxBleClient();
        // init and scan BluetoothLeScanner
        if (isBleScanning()) {
            unsubscribeScan();
        }
        // CALLBACK_TYPE_ALL_MATCHES reports every advertisement, so one device arrives many times;
        // the adapter's address check keeps a single row.
        mScanSubscription = rxBleClient.scanBleDevices(
            new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()
        )
            .timeout(8L, TimeUnit.SECONDS)
            // Results arrive on a Bluetooth thread, but the list and the title may only be
            // touched on the main thread.
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                scanResult -> onDeviceFound(scanResult.getBleDevice().getBluetoothDevice()),
                throwable -> Log.e(TAG, "Failed to find BLE device: ", throwable)
            );
    }

    /**
     * True while a scan subscription exists and has not been disposed.
     */
    public boolean isBleScanning() {
        return mScanSubscription != null && !mScanSubscription.isDisposed();
    }

    public void unsubscribeScan() {
        if (isBleScanning()) {
            mScanSubscription.dispose();
            // Clearing the field makes isBleScanning false for later calls.
            mScanSubscription = null;
        }
    }

    /**
     * The device comes from the adapter row; its address becomes the RESULT_OK payload.
     */
    private void FinishActivity(IBACDevice device) {
        // Cancel discovery because it's costly and we're about to connect
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // Create the result Intent and include the MAC address
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddressString());
        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onDeviceFound(BluetoothDevice device) {
        // Devices outside the four address prefixes are ignored without logging.
        String address = device.getAddress();
        if (address.startsWith("00:80:25") || address.startsWith("10:00:E8") ||
            address.startsWith("00:07:80") || address.startsWith(VersionConstant.IBAC_DEVICE_ADDRESS_V1_5)) {
            Log.v(TAG, "BLUETOOTH DEVICE FOUND: " + address);
            String name = device.getName();
            // Same name rule as in onCreate; a device whose name is still unknown (null) is
            // skipped even when its prefix matches.
            if (name != null &&
                (name.contains("iBAC") || name.startsWith("BlueMod") || name.startsWith("BM+") || name.startsWith("Bluegiga"))
                ) {
                String deviceNiceName;
                // The label depends only on the prefix, e.g. an address starting "10:00:E8"
                // becomes "(BA)iBAC"; devices sharing a prefix get the same label and differ only
                // by the address line.
                if (address.startsWith("00:80:25"))
                {
                    deviceNiceName = "(ST)" + "iBAC";
                } else if (address.startsWith("10:00:E8"))
                {
                    deviceNiceName = "(BA)" + "iBAC";
                } else if (address.startsWith("00:07:80"))
                {
                    deviceNiceName = "(BI)" + "iBAC";
                } else if (address.startsWith(VersionConstant.IBAC_DEVICE_ADDRESS_V1_5))
                {
                    deviceNiceName = "(DS)" + "iBAC";
                } else {
                    deviceNiceName = "(N/A)" + "iBAC";
                }

                IBACDevice newDevice = new IBACDevice(deviceNiceName, device.getAddress());
                // addDevice drops a second report with the same address.
                mIBACDevicesAdapter.addDevice(newDevice);
                // The title is switched once a match is listed and is not set back when the list
                // is cleared.
                mTitleScanningDevicesTextView.setText(R.string.title_found_devices);
            }
        }
    }

    /**
     * Holds a display label and an address; the fields are public and isAllowToAdd reads
     * mAddressString directly.
     */
    class IBACDevice {
        public String mNameString;
        public String mAddressString;

        public IBACDevice(String name, String address) {
            mNameString = name;
            mAddressString = address;
        }

        public String getNameString() {
            return mNameString;
        }

        public String getAddressString() {
            return mAddressString;
        }
    }

    /**
     * Backs the ListView with an in-memory list; positions in getView and getIBACDevice index that
     * list.
     */
    class IBACDevicesAdapter extends BaseAdapter {
        // Class members
        private LayoutInflater mInflater;
        private ArrayList<IBACDevice> mIBACDevicesList = new ArrayList<IBACDevice>();

        private IBACDevicesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mIBACDevicesList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a device.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.ibac_list_item, null);

                holder.mNameTextView = view.findViewById(R.id.ibac_name_textview);
                holder.mAddressTextview = view.findViewById(R.id.ibac_address_textview);

                // Store the view-holder pattern in the view object
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            IBACDevice device = mIBACDevicesList.get(position);
            // set the data onto the views
            holder.mNameTextView.setText(device.getNameString());
            holder.mAddressTextview.setText(device.getAddressString());

            return view;
        }

        /**
         * notifyDataSetChanged is needed for the ListView to redraw after the list grows.
         */
        public void addDevice(IBACDevice newDevice) {
            if (isAllowToAdd(newDevice)) {
                mIBACDevicesList.add(newDevice);
                notifyDataSetChanged();
            }
        }

        public IBACDevice getIBACDevice(int position) {
            return mIBACDevicesList.get(position);
        }

        public void clearDevices() {
            mIBACDevicesList.clear();
            notifyDataSetChanged();
        }

        /**
         * Linear search with exact, case-sensitive address comparison; the list is small enough
         * that each add scans every entry.
         */
        private boolean isAllowToAdd(IBACDevice newDevice) {
            for (int i = 0; i < mIBACDevicesList.size(); i++) {
                if (mIBACDevicesList.get(i).mAddressString.equals(newDevice.getAddressString())) {
                    return false; //Data already in mIBACDevicesList
                }
            }
            return true;
        }

        /**
         * Caches a row's two TextViews so getView can fill recycled rows without lookups.
         */
        class ViewHolder {
            public TextView mNameTextView;
            public TextView mAddressTextview;
        }
    }
}
