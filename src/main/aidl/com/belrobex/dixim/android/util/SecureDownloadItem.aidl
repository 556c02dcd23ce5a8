package com.belrobex.dixim.android.util;

parcelable SecureDownloadItem;
