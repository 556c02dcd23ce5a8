package com.belrobex.dixim.android.digaservice;

interface ITransferService {
	int getNumberOfItems();
	long getTransferSize();
	boolean inculedPastTransferredItems();
	boolean isReady();
	boolean prepare(int term, String directDmsUdn, String sortFlag);
	boolean transfer(int sort, long startSize, String downLoadDir, String localUdn, String lcontrolUrl);
}
