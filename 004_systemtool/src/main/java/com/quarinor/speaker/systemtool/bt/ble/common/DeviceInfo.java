/*
 * Plain holder of one device's identity strings; the constructor copies each of its six arguments
 * into the public field in the same position, without any checks.
 */
package com.quarinor.speaker.systemtool.bt.ble.common;

public class DeviceInfo {
	
    public String device_id;
    public String udid;
    public String device_type;
    public String model;
    public String hardware_version;
    public String rom_version;
    

	public DeviceInfo(String deviceId, String udid, String deviceType, String model, String hardware_version,
			String rom_version) {
		this.device_id = deviceId;
		this.udid = udid;
		this.device_type = deviceType;
		this.model = model;
		this.hardware_version = hardware_version;
		this.rom_version = rom_version;
	}
}
