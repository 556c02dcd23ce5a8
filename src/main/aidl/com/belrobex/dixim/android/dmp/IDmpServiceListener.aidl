package com.belrobex.dixim.android.dmp;

import android.content.Intent;

interface IDmpServiceListener {
	void onBrowseResponsePlayList(in Intent intent);
	void onErrorBrowse(in Intent intent);
}
