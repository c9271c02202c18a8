package org.rallavan.intf;

/** The id of a stored object; toString is its storage key. */
public class ZiId {
	private String key;

	private ZiId() {
	}

	ZiId(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
