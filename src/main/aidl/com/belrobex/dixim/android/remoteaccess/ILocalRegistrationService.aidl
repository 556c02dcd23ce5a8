package com.belrobex.dixim.android.remoteaccess;

import com.belrobex.dixim.android.remoteaccess.LocalRegistrationFuture;

interface ILocalRegistrationService {
	LocalRegistrationFuture prepareRegistration(String appId, String appKey);
	LocalRegistrationFuture registerDevice(String appId, String appKey, String userId, String deviceIdHash);
	LocalRegistrationFuture unregisterDevice(String appId, String appKey, String deviceIdHash);
}
