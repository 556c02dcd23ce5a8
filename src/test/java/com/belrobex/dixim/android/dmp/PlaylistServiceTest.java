package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.util.DidlObjectInfo;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** Job 15: the players' playlist asks DmpService for the object at an index of a container. */
public class PlaylistServiceTest extends AppTestBase {
	@Test
	public void browseRequestAnswersTheObjectAtTheIndex() throws Exception {
		// The binder from onBind is wrapped through the generated Stub, so the calls reach the
		// service in this process.
		IDmpService service = IDmpService.Stub.asInterface(run.host.service(DmpService.class).onBind(new Intent()));
		// An AtomicReference holds the answer, since the callback may run on a thread other than
		// the test's.
		AtomicReference<Intent> answer = new AtomicReference<>();
		IDmpServiceListener listener = new IDmpServiceListener.Stub() {
			@Override
			public void onBrowseResponsePlayList(Intent intent) {
				answer.set(intent);
			}

			@Override
			public void onErrorBrowse(Intent intent) {
				answer.set(intent);
			}
		};
		service.browseRequest(new Intent(DmpIntentActions.ACTION_BROWSE).putExtra("deviceUdn", run.server.udn).putExtra("parentId", "1")
				.putExtra("index", 0).putExtra("sortCriteria", ""), listener);
		assertTrue(run.until(() -> answer.get() != null, 15000));
		// The default 0 tells a missing extra apart from -1, which is the success value expected
		// here.
		assertEquals(-1, answer.get().getIntExtra("resultCode", 0));
		assertEquals("Sample tune", new DidlObjectInfo(answer.get().getExtras()).getTitle());

		answer.set(null);
		// Parent id, index and sort criteria are left out of this request.
		service.browseRequest(new Intent(DmpIntentActions.ACTION_BROWSE).putExtra("deviceUdn", run.server.udn), listener);
		// Checked at once with no polling, so the error must already have been delivered before
		// browseRequest returned.
		assertEquals(com.belrobex.dixim.android.definitions.ActivationErrorCode.SERVER_ERROR.getCode(), answer.get().getIntExtra("resultCode", 0));
	}
}
