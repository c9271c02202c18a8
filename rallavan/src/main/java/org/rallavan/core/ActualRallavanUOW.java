/*
 * Implements RallavanUOW around a security token that its constructor stores in a final field.
 */
package org.rallavan.core;

import org.rallavan.intf.RallavanUOW;
import org.rallavan.openid.fl.RallavanSecurityToken;

public class ActualRallavanUOW implements RallavanUOW {
	private final RallavanSecurityToken token;

	public ActualRallavanUOW(RallavanSecurityToken token) {
		this.token = token;
	}
}
