package com.belrobex.dixim.android.dms;

interface IDmsService {
	void free();
	List<String> getAccessPermissionAllowedList();
	List<String> getAccessPermissionDeniedList();
	boolean getDefaultAccessPermission();
	String getDeviceDescriptionUrl();
	String getPrivateDataHome();
	int getState();
	String getUdn();
	boolean removeAllAccessPermission();
	boolean setDefaultAccessPermission(boolean permission);
	void setEnabledSuspendControl(boolean enabled);
	boolean start();
	int getCurrentIndexUploadDirSecure();
	boolean selectUploadDirSecure(int index);
	int getCurrentIndexUploadDirNonSecure();
	boolean selectUploadDirNonSecure(int index);
	void stop();
}
