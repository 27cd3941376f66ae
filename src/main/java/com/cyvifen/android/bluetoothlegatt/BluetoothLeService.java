/*
 * Runs as a started and bound Android service that connects to one Bluetooth LE device over GATT
 * and turns each 20-byte notification into rolling channel windows, a sample rate and broadcast
 * intents. While recording is switched on through setRecOn, the first 18 bytes of each packet are
 * appended to numbered raw files in a folder for the session, and the two status bytes drive
 * electrode and battery alarms. A board-disconnect alarm is raised when the link drops during
 * recording. The alarms and the server sync run as repeating tasks on one scheduled pool, which is
 * created on demand and shut down once all four task futures are cleared. connect returns false
 * until initialize has set the adapter.
 */
package com.cyvifen.android.bluetoothlegatt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.cyvifen.android.context.ContextApplication;
import com.cyvifen.android.context.SessionEntity;
import com.cyvifen.android.http.DataPost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Service for managing connection and data communication with a GATT server hosted on a
// given Bluetooth LE device.
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address given to the last successful connect; a later connect with the same address reuses
	 * mBluetoothGatt instead of opening a new connection.
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	/**
	 * Written by connect and by the GATT callback.
	 */
	private int mConnectionState = STATE_DISCONNECTED;

	private ContextApplication cApp;
	/**
	 * Created in onCreate, so it posts to the thread that ran onCreate; the alarm tasks use it to
	 * show toasts from pool threads.
	 */
	private Handler handler;

	private static final int NOTIFY_DISCONNECT_ELECTRODE = 101;
	private static final int NOTIFY_DISCONNECT_BOARD = 102;
	private NotificationManager notificationManager;
	public static final String HTTP = "HTTP";
	/**
	 * Size at which a new raw file is started. Each packet adds 18 bytes, so one file holds 46080
	 * / 18 = 2560 packets.
	 */
	private static final int byteInFile = 46080;
	/**
	 * Static so that getRecOn and the sync task can read the recording flag without a service
	 * instance.
	 */
	private static boolean recOn;
	private static SessionEntity currentSession;
	/**
	 * Bytes written to the current raw file; once it reaches byteInFile the next packet opens a
	 * new file.
	 */
	private int incByteInFile;
	/**
	 * Number of the raw file last opened in this session; the first file is 1.raw.
	 */
	private static int numberFile;
	public static File dirCUR;
	public static File dirECG;
	private FileOutputStream osBinaryFile;
	private DataPost dataPost;
	private ScheduledThreadPoolExecutor stPool;
	private ScheduledFuture synchHTTP;
	private ScheduledFuture pfLowBattery;
	private ScheduledFuture pfDisconnectBoard;
	private ScheduledFuture pfDisconnectElectrode;
	// current alarm states
	private Boolean disconnectElectrode = false;
	private Boolean disconnectBoard = false;
	private Boolean lowBattery = false;
	/**
	 * Time in milliseconds before which notification() ignores packets; each check moves it 10 s
	 * ahead.
	 */
	private long notificationSeconds = 0;
	// value audio signals
	private SoundPool soundPool;
	private int soundLowBattery;
	/**
	 * Passed to cApp.getHttpServer and replaced by its result in onStartCommand.
	 */
	private String httpServer;

	/**
	 * Last 20-byte packet received. While recording, this is the same array that is shifted in
	 * place before it is written to file.
	 */
	public static byte[] ecg_data;
	/**
	 * Samples per second from the latest measurement, or -1 for packets that arrive within a
	 * second of the last computation.
	 */
	public static int Freq;
	static long updatetime;
	/**
	 * Start of the rate measurement; ble_count counts the samples received since then.
	 */
	static long bletime = System.currentTimeMillis();
	static long nowtime;
	static long ble_count;

	public static final String ACTION_GATT_CONNECTED = "com.cyvifen.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.cyvifen.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.cyvifen.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.cyvifen.bluetooth.le.ACTION_DATA_AVAILABLE";
	
	public static final String APP_PREFERENCES = "monitor_setting";

	/**
	 * Returned by onBind so that a client in the same process can call getService and reach this
	 * instance directly.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Stopping clears both status alarms and any board-disconnect alarm, stamps and closes the
	 * session in the database, then closes the raw file. Starting creates a new session row and
	 * its folder, then restarts the sync schedule.
	 */
	protected void setRecOn(boolean flag) {
		recOn = flag;
		if (!recOn) {
			alarmLowBattery(false);
			notificationElectrode(false);
			cancelNDisconnectBoard();
			// currentSession is only set by a start, so a stop needs an earlier start.
			currentSession.setDateStop(new Date());
			currentSession.setFlagStatus(1);
			cApp.getOperationsBD().updateCloseSession(currentSession);
			cApp.getOperationsBD().close();
			closeBinaryFile();
		} else {
			// Setting the counter to the limit makes the first packet of the session open 1.raw.
			this.incByteInFile = byteInFile;
			this.numberFile = 0;
			currentSession = new SessionEntity(UUID.randomUUID().toString(), new Date());
			// The session id is whatever insertSessionEntity returns.
			currentSession.setId(cApp.getOperationsBD().insertSessionEntity(currentSession));
			// Each recording writes its files into a folder of its own, named by the session.
			dirCUR = new File(dirECG, getSessionOn());
			dirCUR.mkdirs();
			// запустили процесс синхронизации
			synchronizationHTTP();
		}
	}

	public static Boolean getRecOn() {
		return recOn;
	}

	public static int getNumberOn() {
		return numberFile;
	}

	/**
	 * Returns null until the first recording has started.
	 */
	public static String getSessionOn() {
		return currentSession != null ? currentSession.getSession() : null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assumes the application object is a ContextApplication; any other type would throw
		// ClassCastException here.
		cApp = (ContextApplication)getApplicationContext();
		notificationManager = (NotificationManager) cApp.getSystemService(NOTIFICATION_SERVICE);
		handler = new Handler();
		// getDir creates the private "ecg" directory if needed; each session folder is made under
		// it.
		dirECG = getDir("ecg", MODE_PRIVATE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		httpServer = cApp.getHttpServer(httpServer);
		// dataPost is first set here, so onSynchronize, disconnectBoard and onDestroy depend on
		// onStartCommand having run.
		dataPost = new DataPost(cApp, this);
		// запустил синхронизацию SessionEntity с сервером
		synchronizationHTTP();
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	public static final UUID UUID_ECG_SERVICE = UUID.fromString("00002d0d-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_ECG_CHANNEL = UUID.fromString("00002d37-0000-1000-8000-00805f9b34fb");
	/**
	 * Rolling windows of signed samples. This code fills them only when ch1 already has entries,
	 * and it keeps the length of each list fixed by adding one entry and removing the oldest.
	 */
	public static ArrayList<Integer> ch1 = new ArrayList<Integer>();
	public static ArrayList<Integer> ch2 = new ArrayList<Integer>();
	public static ArrayList<Integer> ch3 = new ArrayList<Integer>();
	public static ArrayList<Integer> ch4 = new ArrayList<Integer>();

	/**
	 * Called for every characteristic change. A valid packet carries 6 samples of 3 bytes in bytes
	 * 0 to 17, followed by a status byte and a battery byte. It updates the windows and Freq,
	 * broadcasts the action, and while recording also checks the alarms and appends the samples to
	 * the raw file.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		final byte[] data = characteristic.getValue();

		// Packets of any other length, and null values, are ignored entirely, with no broadcast.
		if (data != null && data.length == 20) {
			ecg_data = data;

	    	if (ch1.size() > 0) {
	    		if (ble_count == 0) {
	    			bletime = System.currentTimeMillis();
	    		}
	    		
	    		ble_count += 6;
	    		for (int i = 0; i < 6; i++) {
		    		// Each byte is read unsigned and shifted by 128, for example 0x90 = 144 gives
		    		// 16 and 0x00 gives -128.
		    		Integer c1 = (data[0+i*3] & 0xFF) - 128;
		    		ch1.add(c1);
		    		ch1.remove(0);
		    		Integer c2 = (data[1+i*3] & 0xFF) - 128;
		    		ch2.add(c2);
		    		ch2.remove(0);
		    		// ch3 holds the second value minus the first, and ch4 holds the third value
		    		// negated.
		    		ch3.add(c2 - c1);
		    		ch3.remove(0);
		    		Integer c4 = (data[2+i*3] & 0xFF) - 128;
		    		ch4.add(-c4);
		    		ch4.remove(0);
	    		}
	    	}
	    		    	
	    	nowtime = System.currentTimeMillis();
			if (nowtime - updatetime > 1000) {
				// With 1500 samples counted over 3000 ms this gives 1500*1000/3000 = 500; Math.max
				// guards against division by zero when the two times match.
				Freq = (int) (ble_count*1000 / Math.max(1, nowtime - bletime));
				updatetime = nowtime;
			} else {
				Freq = -1;
			}
    		sendBroadcast(intent);
    		
			// write the samples to the session file while recording
			if (recOn) {
				// рассчитаем флаги и выведем сообщение
				notification(data);
				try {
					// Opens the next numbered file and registers its path in the database before
					// the stream is replaced; the old stream is closed first.
					if (incByteInFile >= byteInFile) {
						incByteInFile = 0;
						numberFile++;
						fileCUR = new File(dirCUR, numberFile + ".raw");
						cApp.getOperationsBD().insertFileEntity(currentSession.getId(), currentSession.getSession(), numberFile, fileCUR.getPath(), 0);
						closeBinaryFile();
						osBinaryFile = new FileOutputStream(fileCUR, true);
					}
					// the last two bytes hold status and battery level
					for (int i=0;i < (data.length - 2);i++) {
						// Byte arithmetic wraps, so an unsigned 144 stored as -112 becomes 16,
						// which matches the shifted values put in the windows.
						data[i] -= 128;
					}
					incByteInFile += data.length - 2;
					osBinaryFile.write(data, 0, data.length - 2);
				} catch (final Exception e) {
					closeBinaryFile();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Checked at most once every 10 s: any of bits 1, 2, 4 or 16 in byte 18 turns the electrode
	 * alarm on, and a battery byte below 10 turns the battery alarm on; otherwise each alarm is
	 * turned off.
	 */
	private void notification(byte[] data) {
		if (notificationSeconds < System.currentTimeMillis()) {
			int infoDisconnect = data[18] & 0xFF;
			int demandDisconnect = 0;
			// For example a status byte of 18 (bits 2 and 16) counts 2, which raises the alarm;
			// only whether the count is above zero matters.
			if ((infoDisconnect & 1) > 0)
				demandDisconnect++;
			if ((infoDisconnect & 2) > 0)
				demandDisconnect++;
			if ((infoDisconnect & 4) > 0)
				demandDisconnect++;
			if ((infoDisconnect & 16) > 0)
				demandDisconnect++;
			if (demandDisconnect > 0) {
				notificationElectrode(true);
			} else {
				notificationElectrode(false);
			}
			int batteryLevel = data[19] & 0xFF;
			if (batteryLevel < 10) {
				alarmLowBattery(true);				
			} else {
				alarmLowBattery(false);
			}
			notificationSeconds = System.currentTimeMillis() + 10000;
		}
	}

	/**
	 * Only acts if the alarm is on; the future must be cleared before closeThreadPoolIfCompleted
	 * checks it.
	 */
	private void cancelNDisconnectBoard() {
		if (disconnectBoard) {
			pfDisconnectBoard.cancel(true);
			pfDisconnectBoard = null;
			notificationManager.cancel(NOTIFY_DISCONNECT_BOARD);
			disconnectBoard = false;
			closeThreadPoolIfCompleted();
		}
	}

	private void notificationElectrode(Boolean flag) {
		// Acts only when the state changes, so repeated packets with the same status do not
		// reschedule the alarm.
		if (!disconnectElectrode.equals(flag)) {
			if (flag) {
				final Notification notification = getNotification(NOTIFY_DISCONNECT_ELECTRODE);
				Thread worker = new Thread(new Runnable() {
					public void run() {
						notificationManager.notify(NOTIFY_DISCONNECT_ELECTRODE, notification);
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(cApp, R.string.disconnect_electrode_title, Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				worker.setDaemon(true);
				// The pool runs the worker's run method 2 s from now and then every 20 minutes
				// until it is cancelled.
				pfDisconnectElectrode = getThreadPool().scheduleWithFixedDelay(worker, 2, 20 * 60,
						TimeUnit.SECONDS);
			} else {
				pfDisconnectElectrode.cancel(true);
				pfDisconnectElectrode = null;
				notificationManager.cancel(NOTIFY_DISCONNECT_ELECTRODE);
				closeThreadPoolIfCompleted();
			}
			disconnectElectrode = flag;
		}
	}

	/**
	 * Builds an auto-cancelling notification that opens DeviceControlActivity; ids other than the
	 * two alarm ids get empty ticker and text.
	 */
	private Notification getNotification(int id) {
		String bigTextHeader = "";
		String bigText = "";
		if (NOTIFY_DISCONNECT_ELECTRODE == id) {
			bigTextHeader = cApp.getResources().getString(R.string.disconnect_electrode_title);
			bigText = cApp.getResources().getString(R.string.disconnect_electrode);
		} else if (NOTIFY_DISCONNECT_BOARD == id) {
			bigTextHeader = cApp.getResources().getString(R.string.disconnect_title);
			bigText = cApp.getResources().getString(R.string.disconnect);
		}
		Intent i = new Intent(cApp, DeviceControlActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so each
		// notification carries a fresh one.
		PendingIntent pi = PendingIntent.getActivity(cApp, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder builder = new Notification.Builder(cApp);

		builder.setContentIntent(pi).setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(cApp.getResources(), R.drawable.ic_launcher))
				.setTicker(bigTextHeader).setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(cApp.getResources().getString(R.string.dialog_warning)).setContentText(bigText)
				.setDefaults(Notification.DEFAULT_ALL);

		return builder.build();
	}

	private void alarmLowBattery(Boolean flag) {
		if (!lowBattery.equals(flag)) {
			if (flag) {
				// A new SoundPool is created each time the alarm turns on, and the previous one is released.
				// load() is asynchronous, and the 2 s delay before the first play gives it time to finish.
				if (soundPool != null) {
					soundPool.release();
				}
				soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
				soundLowBattery = soundPool.load(this, R.raw.message, 1);
				Thread worker = new Thread(new Runnable() {
					public void run() {
						soundPool.play(soundLowBattery, 1, 1, 1, 0, 1);
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(cApp, R.string.low_battary_title, Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				worker.setDaemon(true);
				worker.setName("pfLowBatteryThread");
				// Plays the sound and shows a toast 2 s from now and then every 10 minutes.
				pfLowBattery = getThreadPool().scheduleWithFixedDelay(worker, 2, 600, TimeUnit.SECONDS);
			} else {
				// Stops the sound, cancels the task and clears the future so the pool can be shut
				// down if no other task remains.
				soundPool.stop(soundLowBattery);
				pfLowBattery.cancel(true);
				pfLowBattery = null;
				closeThreadPoolIfCompleted();
			}
			lowBattery = flag;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Raw file currently being appended to, inside dirCUR.
	 */
	private File fileCUR = null;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Runs on a binder thread, which is why UI work such as toasts is posted through handler.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(intentAction);
				// Attempts to discover services after successful connection.
				gatt.discoverServices();
				// A reconnect ends any board-disconnect alarm raised while the link was down.
				cancelNDisconnectBoard();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				mConnectionState = STATE_DISCONNECTED;
				broadcastUpdate(intentAction);
				// The board-disconnect reminder is raised only while recording, once until the board
				// reconnects. It first fires after 1 s and then every 5 minutes, and it replaces the
				// electrode and battery alarms.
				if (recOn && !disconnectBoard) {
					notificationElectrode(false);
					alarmLowBattery(false);
					final Notification notification = getNotification(NOTIFY_DISCONNECT_BOARD);
					Thread worker = new Thread(new Runnable() {
						public void run() {
							notificationManager.notify(NOTIFY_DISCONNECT_BOARD, notification); 
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(cApp, R.string.disconnect_title, Toast.LENGTH_LONG).show();
								}
							});
						}
					});
					worker.setDaemon(true);
					pfDisconnectBoard = getThreadPool().scheduleWithFixedDelay(worker, 1, 5 * 60, TimeUnit.SECONDS);
					disconnectBoard = true;
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Every notification is routed into the packet parsing and recording path.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		};
	};

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// The manager is looked up only once; the adapter is fetched again on every call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.d(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			// Reconnects through the existing GATT object; the result arrives later through
			// onConnectionStateChange.
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// Remembered so that a later connect to the same address can take the reconnect path.
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	/* 
	 * Periodically synchronizes SessionEntity records with the server
	 * while recording or while unsent data remains.
	 */
	public void synchronizationHTTP() {
		// Each run either syncs or, when nothing is unsent and recording is off, cancels its own
		// schedule and may shut the pool down.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				if (!cApp.getOperationsBD().checkNotSend() && !BluetoothLeService.getRecOn()) {
					synchHTTP.cancel(true);
					synchHTTP = null;
					closeThreadPoolIfCompleted();
				} else
					onSynchronize();
			}
		});
		worker.setDaemon(true);
		// The first sync runs after 60 s and then every 300 s, replacing any earlier schedule. The
		// task cancels itself once nothing is left unsent and recording is off.
		if (synchHTTP != null) {
			synchHTTP.cancel(true);
		}
		synchHTTP = getThreadPool().scheduleWithFixedDelay(worker, 60, 300, TimeUnit.SECONDS);
	}

	public void onSynchronize() {
		dataPost.execHttpCheckRequest();
	}

	/**
	 * Disconnects from the GATT server and releases the data sender, the
	 * session file, the thread pool and the sound pool.
	 */
	public void disconnectBoard() {
		if (mBluetoothAdapter != null) {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
		}
		// Needs dataPost, so onStartCommand must have run first. Shutting the pool here lets
		// already scheduled tasks finish but accepts no new ones.
		dataPost.close();
		closeBinaryFile();
		if (stPool != null) {
			stPool.shutdown();
			stPool = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	private void closeBinaryFile() {
		if (osBinaryFile != null) {
			try {
				osBinaryFile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created on demand with 4 core threads; because shutdown sets the field to null, the next
	 * caller gets a new pool.
	 */
	private ScheduledThreadPoolExecutor getThreadPool() {
		if (stPool == null) {
			stPool = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(4);
		}
		return stPool;
	}

	/**
	 * Shuts the pool down only when every task future is null, so each cancel path clears its
	 * future before calling this.
	 */
	private void closeThreadPoolIfCompleted() {
		if (stPool != null) {
			if (pfDisconnectElectrode != null || pfDisconnectBoard != null 
					|| pfLowBattery != null || synchHTTP != null) {
				return;
			}
			stPool.shutdown();
			stPool = null;
		}
	}

	/**
	 * Enables notification on the ECG channel characteristic. Notification is
	 * always enabled, whatever the argument.
	 * 
	 * @param enabled
	 *            Not used.
	 */
	public void setCharacteristicNotificationECG(boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		
		// getService returns null before services are discovered, so this needs
		// ACTION_GATT_SERVICES_DISCOVERED to have been broadcast first.
		BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID_ECG_SERVICE).getCharacteristic(UUID_ECG_CHANNEL); 
		mBluetoothGatt.setCharacteristicNotification(characteristic, true);
	}
	

	@Override
	public void onDestroy() {
		// Closes the sender created in onStartCommand before the service is torn down.
		dataPost.close();
		super.onDestroy();
	}

}
