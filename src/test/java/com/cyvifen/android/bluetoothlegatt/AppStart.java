package com.cyvifen.android.bluetoothlegatt;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cyvifen.android.context.ContextApplication;

import ecg.EcgServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part in the tests: a fresh process whose server address points at the ECG server
 * stand-in, the launcher as Android starts it, and the service that it starts and binds.
 */
public class AppStart {
	public final ContextApplication cApp = (ContextApplication) RuntimeEnvironment.getApplication();
	public final Path serverData;
	public final EcgServer server;
	public ActivityController<DeviceControlActivity> activity;
	public BluetoothLeService service;
	private final ServiceController<BluetoothLeService> serviceController;

	public AppStart() throws Exception {
		serverData = Files.createTempDirectory("ecg-server");
		server = new EcgServer(0, serverData).start();
		cApp.setHttpServer("https://127.0.0.1:" + server.port());
		// The app's network tasks run in turn on the test's thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BluetoothLeService.ble_count = 0;
		BluetoothLeService.updatetime = 0;
		serviceController = Robolectric.buildService(BluetoothLeService.class).create();
		service = serviceController.get();
		shadowOf(cApp).setComponentNameAndServiceForBindService(
				new ComponentName(cApp, BluetoothLeService.class), service.onBind(null));
	}

	/** The server stand-in lists one registered board, its MAC in lower case. */
	public void registerBoard(String mac) throws Exception {
		Files.writeString(serverData.resolve("devices.json"),
				"[{\"device_id\":\"1\",\"serial_number\":\"sn-1\",\"device_mac\":\"" + mac.toLowerCase() + "\"}]");
	}

	/** Android runs the service's start command, as for startService. */
	public BluetoothLeService startService(Intent intent) {
		return serviceController.withIntent(intent).startCommand(0, 1).get();
	}

	/** Android launches DeviceControlActivity and starts the service that it asks for. */
	public DeviceControlActivity launch() {
		activity = Robolectric.buildActivity(DeviceControlActivity.class).setup();
		startService(shadowOf(cApp).getNextStartedService());
		idle();
		return activity.get();
	}

	public void stop() {
		if (BluetoothLeService.getRecOn()) {
			service.setRecOn(false);
		}
		if (activity != null) {
			activity.destroy();
		}
		server.stop();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for what the app's pool threads post, at most 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}
}
