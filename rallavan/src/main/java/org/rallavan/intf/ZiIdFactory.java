package org.rallavan.intf;

public class ZiIdFactory {
	/** The id of the one object of its kind in a domain. */
	public ZiId unique(String space, String domain, String kind) {
		return new ZiId(space + "/" + domain + "/" + kind);
	}

	public ZiId simple(String space, String domain, String kind, String name) {
		return new ZiId(space + "/" + domain + "/" + kind + "/" + name);
	}
}
