package com.belrobex.dixim.android.dmp;

parcelable DeviceInfo;
