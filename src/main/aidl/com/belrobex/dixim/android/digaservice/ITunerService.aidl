package com.belrobex.dixim.android.digaservice;

import com.belrobex.dixim.android.util.BrowseRecordTasksResponse;

interface ITunerService {
	BrowseRecordTasksResponse browseRecordTasks(String udn, String recordScheduleID);
	String createRecordSchedule(String udn, String srcChannelId, String srcId, int instanceId);
	boolean deleteRecordSchedule(String udn);
	boolean start(String filename);
	void stop();
}
