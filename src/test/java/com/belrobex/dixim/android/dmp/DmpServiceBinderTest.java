package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.belrobex.dixim.android.definitions.ActivationErrorCode;
import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DmpServiceBinderTest {
	@Test
	public void browseWithoutIndexComesBackAsServerErrorThroughTheProxy() throws RemoteException {
		final IBinder service = Robolectric.buildService(DmpService.class).get().onBind(new Intent());
		// a binder with no local interface makes asInterface hand out the Proxy, as from another process
		IDmpService proxy = IDmpService.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		});
		final List<Intent> errors = new ArrayList<Intent>();
		proxy.browseRequest(new Intent(DmpIntentActions.ACTION_BROWSE), new IDmpServiceListener.Stub() {
			public void onBrowseResponsePlayList(Intent intent) {
			}

			public void onErrorBrowse(Intent intent) {
				errors.add(intent);
			}
		});
		assertEquals(1, errors.size());
		assertEquals(ActivationErrorCode.SERVER_ERROR.getCode(), errors.get(0).getIntExtra("resultCode", 0));
		assertEquals(-1, errors.get(0).getIntExtra("requestedIndex", 0));
	}
}
