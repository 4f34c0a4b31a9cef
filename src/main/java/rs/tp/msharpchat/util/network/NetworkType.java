package rs.tp.msharpchat.util.network;

/**
 * The enumeration is about the Network type
 */

public enum NetworkType {

	/**
	 * Constant order sets the ordinal values, so reordering changes ordinal() and compareTo
	 * results.
	 */
	WIFI,
	MOBILE_DATA,
	VPN,
	WIMAX,
	NOT_CONNECTED;
}
