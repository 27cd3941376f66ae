/*
 * Runs the app's one screen: onCreate sizes the four shared channel lists, asks the server for the
 * registered boards, registers a receiver for the service's GATT broadcasts, then starts and binds
 * BluetoothLeService. Once the binding arrives, the service is initialized and an unfiltered LE
 * scan begins; the scan callback connects the first device found in the local device table. The
 * receiver updates the connection label, enables ECG notification after service discovery and
 * shows the newest sample of each channel. onDestroy undoes the receiver, the scan, the connection
 * and the binding, in that order.
 */
package com.cyvifen.android.bluetoothlegatt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvifen.android.context.ContextApplication;
import com.cyvifen.android.http.DataPost;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's start: starts and binds BluetoothLeService, connects the first registered board that
 * the LE scan finds and shows what the service broadcasts.
 */
public class DeviceControlActivity extends Activity {
	/**
	 * Samples of each channel kept in BluetoothLeService.ch1..ch4 for display.
	 */
	private static final int DISPLAY_SAMPLES = 500;

	private TextView mConnectionState;
	private TextView mDataField;
	private TextView mFreq;
	private Button mRecord;
	private ContextApplication cApp;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set only between onServiceConnected and onServiceDisconnected; onDestroy checks it for null
	 * before disconnecting the board.
	 */
	private BluetoothLeService mBluetoothLeService;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast to LocalBinder works because the service runs in this process and is bound
			// from here.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// On a failed initialize no scan is started, so mBluetoothAdapter stays null, which
			// onDestroy allows for.
			if (!mBluetoothLeService.initialize()) {
				Toast.makeText(cApp, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// The adapter is fetched only once the service is bound, so every scan result has a
			// service to hand the connection to.
			mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
			// The scan takes no filter; mLeScanCallback picks the board by address.
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// Only a board registered in devices_table is connected; the scan stops at the first one.
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// getDevice looks the MAC up in the table that the devices request from onCreate
			// fills; the lookup matches the address in either letter case, as OperationsBDTest
			// shows.
			if (cApp.getOperationsBD().getDevice(device.getAddress()) != null) {
				// The scan stops before connecting, so later results for the same board cannot
				// open a second GATT connection.
				mBluetoothAdapter.stopLeScan(this);
				mBluetoothLeService.connect(device.getAddress());
			}
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				mConnectionState.setText(R.string.connected);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				mConnectionState.setText(R.string.disconnected);
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// Notification is enabled only after discovery, since the ECG characteristic is
				// known to the GATT client only once its services are discovered.
				mBluetoothLeService.setCharacteristicNotificationECG(true);
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// The lists were filled to DISPLAY_SAMPLES in onCreate and stay that size, so
				// index 499 is always the newest sample.
				int last = DISPLAY_SAMPLES - 1;
				mDataField.setText(BluetoothLeService.ch1.get(last) + " " + BluetoothLeService.ch2.get(last) + " "
						+ BluetoothLeService.ch3.get(last) + " " + BluetoothLeService.ch4.get(last));
				// While Freq is -1 the label keeps whatever it showed before.
				if (BluetoothLeService.Freq != -1) {
					mFreq.setText(String.valueOf(BluetoothLeService.Freq));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gatt_services_characteristics);
		cApp = (ContextApplication) getApplicationContext();
		mConnectionState = findViewById(R.id.connection_state);
		mDataField = findViewById(R.id.data_value);
		mFreq = findViewById(R.id.textFreq);
		mRecord = findViewById(R.id.butStop);
		// The service keeps each channel at the size given here.
		for (List<Integer> ch : Arrays.asList(BluetoothLeService.ch1, BluetoothLeService.ch2,
				BluetoothLeService.ch3, BluetoothLeService.ch4)) {
			// The channel lists are static and outlive this screen, so clearing first drops
			// samples from an earlier launch; the 500 zeros make get(499) valid before any packet
			// arrives.
			ch.clear();
			ch.addAll(Collections.nCopies(DISPLAY_SAMPLES, 0));
		}
		// Refreshes devices_table, which the scan callback reads to decide what to connect.
		new DataPost(cApp, this).execHttpDevicesRequest();
		IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		// Registered before the service is started so that no broadcast from the first connection
		// is missed.
		registerReceiver(mGattUpdateReceiver, filter);
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Starting as well as binding keeps the service running after onDestroy unbinds it.
		startService(gattServiceIntent);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	public void onClickRecord(View v) {
		// Flips the service's static recording flag, then reads it back so the label follows the
		// flag's actual state.
		mBluetoothLeService.setRecOn(!BluetoothLeService.getRecOn());
		mRecord.setText(BluetoothLeService.getRecOn() ? R.string.record_stop : R.string.record_start);
	}

	public void onClickSetting(View v) {
		// The request code is the one onActivityResult checks.
		startActivityForResult(new Intent(this, SettingActiviti.class), SettingActiviti.REQUEST_SETTING_HTTP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SettingActiviti.REQUEST_SETTING_HTTP && resultCode == RESULT_OK) {
			// Only a confirmed result changes the address; ServerAddressTest shows that an empty
			// one leaves the stored address in place.
			cApp.setHttpServer(data.getStringExtra(SettingActiviti.EXTRAS_HTTP));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver goes first so that broadcasts from the disconnect below no longer reach
		// this closing screen.
		unregisterReceiver(mGattUpdateReceiver);
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnectBoard();
		}
		unbindService(mServiceConnection);
	}
}
