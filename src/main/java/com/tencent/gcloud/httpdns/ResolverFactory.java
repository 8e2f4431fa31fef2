package com.tencent.gcloud.httpdns;

/**
 * Makes the binder of a ResolverCache slot. Slots 0..4 are NetworkCapabilities' transports:
 * cellular, Wi-Fi, Bluetooth, Ethernet and VPN.
 */
public final class ResolverFactory {
    public static FdNetworkBinder create(int slot) {
        return new TransportNetworkBinder(slot);
    }
}
