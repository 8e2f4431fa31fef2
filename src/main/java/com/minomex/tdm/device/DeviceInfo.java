package com.minomex.tdm.device;

/**
 * One device value read by MinoMex, with its status: 0 when it was read, -1 when the device does
 * not give it (unknown key, no permission, no value).
 */
public class DeviceInfo<T> {
    public int status;
    public T value;

    public DeviceInfo(int status, T value) {
        this.status = status;
        this.value = value;
    }
}
