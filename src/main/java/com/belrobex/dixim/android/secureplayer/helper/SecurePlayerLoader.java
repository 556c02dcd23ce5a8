package com.belrobex.dixim.android.secureplayer.helper;

/**
 * Supplies the native player handle that SecurePlayerJni sets up.
 */
public interface SecurePlayerLoader {

	enum PlayerType {
		MEDIACODEC
	}

	long createSecurePlayerHandle();

	PlayerType getPlayerType();
}
