package com.belrobex.dixim.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the platform's TabHost (the host's part): Robolectric's shadow keeps the tabs in a list of its own
 * and gives the TabWidget no tab buttons. Here, with the platform's own TabHost and TabSpec at work, addTab makes each
 * tab's indicator view in the TabWidget, and a tap on it switches the tab, as on a phone.
 */
@Implements(TabHost.class)
public class ShadowPlatformTabHost extends ShadowViewGroup {
	/** The platform's TabSpec, which keeps the indicator and content that addTab uses. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowPlatformTabSpec {
	}
}
