// Stand-in for the OpenVPN for Android library (see VpnProfile): control of a running tunnel.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {

    boolean stopVPN(boolean replaceConnection);
}
