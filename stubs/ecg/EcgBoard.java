/*
 * Stand-in for the ECG board, a device that can't be had here: it plays the board through
 * Robolectric's Bluetooth shadows. It reports its MAC to the app's LE scan, takes the GATT
 * connection that the app opens (connected state, the discoverable ECG service
 * 00002d0d-0000-1000-8000-00805f9b34fb with characteristic 00002d37-0000-1000-8000-00805f9b34fb),
 * notifies 20-byte packets (18 sample bytes, a status byte and a battery byte) once the app has
 * enabled notification on that characteristic, and can drop the connection or fail a connection
 * attempt.
 * A test that uses it names its shadow: @Config(shadows = EcgBoard.Gatt.class).
 */
package ecg;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class EcgBoard {
	public static final UUID ECG_SERVICE = UUID.fromString("00002d0d-0000-1000-8000-00805f9b34fb");
	public static final UUID ECG_CHANNEL = UUID.fromString("00002d37-0000-1000-8000-00805f9b34fb");

	private final String mac;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final BluetoothGattCharacteristic characteristic;

	public EcgBoard(String mac) {
		this.mac = mac;
		adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(mac);
		characteristic = new BluetoothGattCharacteristic(ECG_CHANNEL,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	}

	/** Answers every LE scan under way with this board. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	/** True once the app has opened a GATT connection to this board. */
	public boolean isConnecting() {
		return gatt() != null;
	}

	/** Takes the GATT connection that the app opened: connected, with the ECG service to discover. */
	public void acceptConnection() {
		BluetoothGattService service = new BluetoothGattService(ECG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		Gatt gatt = Shadow.extract(gatt());
		gatt.addDiscoverableService(service);
		gatt.notifyConnection(mac);
	}

	/** True while the app has notification enabled on the ECG characteristic. */
	public boolean isNotifying() {
		return gatt() != null && ((Gatt) Shadow.extract(gatt())).notifying.contains(ECG_CHANNEL);
	}

	/**
	 * Sends one packet: six frames of three samples (0..255, 128 is zero), then the status byte
	 * (electrode bits) and the battery byte. Nothing is sent while notification is off.
	 */
	public void send(int[] samples, int status, int battery) {
		byte[] packet = new byte[samples.length + 2];
		for (int i = 0; i < samples.length; i++) {
			packet[i] = (byte) samples[i];
		}
		packet[samples.length] = (byte) status;
		packet[samples.length + 1] = (byte) battery;
		sendRaw(packet);
	}

	/** Sends bytes as they are, of any length. */
	public void sendRaw(byte[] packet) {
		if (isNotifying()) {
			characteristic.setValue(packet);
			shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic);
		}
	}

	/** Drops the connection, as a board that runs out of range. */
	public void dropConnection() {
		shadowOf(gatt()).notifyDisconnection(mac);
	}

	/** Fails a connection attempt: the app hears disconnected again, with status 133 (GATT_ERROR). */
	public void failConnection() {
		shadowOf(gatt()).getGattCallback().onConnectionStateChange(gatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
	}

	private BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
	}

	/** The board's side of setCharacteristicNotification: it records what the app enabled. */
	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {
		final Set<UUID> notifying = new HashSet<>();

		@Implementation
		@Override
		protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
			if (enable) {
				notifying.add(characteristic.getUuid());
			} else {
				notifying.remove(characteristic.getUuid());
			}
			return true;
		}
	}
}
