package com.belrobex.dixim.android.player;

parcelable MediaObjectInfo;
