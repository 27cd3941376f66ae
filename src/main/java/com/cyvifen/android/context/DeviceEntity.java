/*
 * Holds one row of devices_table: the integer device_id, which is the table's primary key, a
 * serial number and a MAC address. The TABLE_ and KEY_ constants repeat the table and column names
 * DBHelper creates, so queries built from them match that schema.
 */
package com.cyvifen.android.context;

public class DeviceEntity {
	public static final String TABLE_devices = "devices_table";
	public static final String KEY_serial_number = "serial_number";
	public static final String KEY_device_id = "device_id";
	public static final String KEY_device_mac = "device_mac";
	private String serial_number;
	private String device_mac;
	private int device_id;

	public  DeviceEntity(){}

	public DeviceEntity(int device_id, String serial_number, String device_mac) {
		this.device_id = device_id;
		this.serial_number = serial_number;
		this.device_mac = device_mac;
	}

	public String getSerial_number() {
		return serial_number;
	}

	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}

	public int getDevice_id() {
		return device_id;
	}

	public void setDevice_id(int device_id) {
		this.device_id = device_id;
	}

	public String getDevice_mac() {
		return device_mac;
	}

	public void setDevice_mac(String device_mac) {
		this.device_mac = device_mac;
	}
}
