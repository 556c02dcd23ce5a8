package com.belrobex.dixim.android.util;

/**
 * Dummy ExternalDisplayHelper 実装
 *
 * {@link ExternalDisplayHelper#SUPPORTED_PRESENTATION} が{@code false}のときに使用される実装
 *
 *
 */
class DummyExternalDisplayHelperImpl extends ExternalDisplayHelper {
	/**
	 * Every lifecycle call is a no-op, so callers need not check which helper create returned.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStop() {
	}
}
