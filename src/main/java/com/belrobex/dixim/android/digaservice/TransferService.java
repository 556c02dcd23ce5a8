/*
 * Builds a list of recorded items from a media server's export container and queues them on a
 * secure download service. A client first calls prepare(), which resets all state and sends the
 * first Browse page. Each page arrives in onBrowseResponse, which filters items by age and by
 * their easy-transfer flag, adds up their cleartext sizes and posts the next page until every
 * match is read; then isReady becomes true. transfer() then sorts the list by date if asked and
 * passes items to addDownload, within a size limit in the sorted modes. onCreate binds the tuner
 * service, which is started with the capability file path, and the secure download service.
 */
package com.belrobex.dixim.android.digaservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.PxnConstants;
import com.belrobex.dixim.android.digaservice.helper.Helper;
import com.belrobex.dixim.android.securedownloader.ISecureDownloadService;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.DidlObjectInfoFactory;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Service that collects the exported items of a Diga and transfers them.
 */
public class TransferService extends Service implements BrowseResponseListener {

	
	/**
	 * Every binder method locks the service instance, as onBrowseResponse does, so client calls
	 * never interleave with a page being merged into items, transferSize and the flags.
	 */
	class ITransferServiceImpl extends ITransferService.Stub{

		@Override
		public int getNumberOfItems() throws RemoteException {
			synchronized (TransferService.this) {
				return items.size();
			}
		}

		@Override
		public long getTransferSize() throws RemoteException {
			synchronized (TransferService.this) {
				return transferSize;
			}
		}

		@Override
		public boolean inculedPastTransferredItems() throws RemoteException {
			synchronized (TransferService.this) {
				return inculedPastTransferredItems;
			}
		}

		@Override
		public boolean isReady() throws RemoteException {
			synchronized (TransferService.this) {
				return isReady;
			}
		}

		@Override
		public boolean prepare(int term, String directDmsUdn,
				String sortFlag) throws RemoteException {
			synchronized (TransferService.this) {
			// A Browse still in flight would otherwise add its pages to the list that is cleared
			// below.
			if(requestId!=0){
				cancelRequest();
			}
			transferSize=0;
			inculedPastTransferredItems=false;
			isReady=false;
			items.clear();
			termIndex = term;
			browseIndex=0;
			browseFilter=sortFlag;
			browseUdn=directDmsUdn;


			Log.i("ITransferServiceImpl","prepare udn="+directDmsUdn);
			// Always starts at index 0; onBrowseResponse asks for the later pages using the filter
			// and UDN saved just above.
			BrowseRequestInfo info = new BrowseRequestInfo(browseUdn,DIGA_TRANSFER_CONTAINER_ID,browseFilter,browseIndex, 0,"");
			// Returns false when Helper yields request id 0; isReady then stays false and the list
			// stays empty.
			return browseRequest(info);
			}
		}

		@Override
		public boolean transfer(int sort, long startSize, String downLoadDir,String localUdn,String lcontrolUrl)
				throws RemoteException {
			synchronized (TransferService.this) {
			int index=0;

			Log.i("transfer","local udn="+localUdn);
			Log.i("transfer","lcontrolUrl="+lcontrolUrl);
			Log.i("transfer","downloadDir=="+downLoadDir);
			// Only the ascending and descending values reorder the list; any other value keeps the
			// order in which the Browse pages arrived.
			if(sort == TRANSFER_ASCENDING){
				//Asc
				Collections.sort(items, new Comparator<ListItem>() {

					@Override
					public int compare(ListItem object1, ListItem object2) {
						DidlObjectTransferItem item1 = (DidlObjectTransferItem)object1;
						DidlObjectTransferItem  item2 = (DidlObjectTransferItem)object2;

						// Compares with < and > on the long date values, so no difference has to
						// be narrowed to an int.
						if(item1.getDateSec()<item2.getDateSec())
							return -1;
						if(item1.getDateSec()>item2.getDateSec())
							return 1;
						else return 0;
					}
				});
			}
			else if(sort== TRANSFER_DESCENDING){
				//Desc
				Collections.sort(items, new Comparator<ListItem>() {

					@Override
					public int compare(ListItem object1, ListItem object2) {
						DidlObjectTransferItem item1 = (DidlObjectTransferItem)object1;
						DidlObjectTransferItem  item2 = (DidlObjectTransferItem)object2;
						if(item1.getDateSec()>item2.getDateSec())
							return -1;
						if(item1.getDateSec()<item2.getDateSec())
							return 1;
						else return 0;
					}
				});

			}
			// With startSize 1000 and cleartext sizes 400, 500, 200 in a sorted mode: 400 is
			// queued (total 400), 400+500=900 fits (total 900), 900+200=1100 is over 1000, so the
			// loop stops.
			long totalSize=0;
			while(index<items.size()){
				DidlObjectTransferItem item = (DidlObjectTransferItem)items.get(index);
				// The first item is queued whatever startSize is, so a non-empty list always
				// queues at least one download.
				if(index==0){
					totalSize+=item.getCleartextSize();
					addDownload(item,downLoadDir,localUdn,lcontrolUrl);
				}else{
					if(sort ==TRANSFER_NORMAL){
						totalSize+=item.getCleartextSize();
						addDownload(item,downLoadDir,localUdn,lcontrolUrl);
					}
					else{
						long cleartextSize=item.getCleartextSize();
						// Once one item does not fit, the loop stops, and smaller items after it
						// are not tried.
						if(startSize<totalSize+cleartextSize)break;
						totalSize+=item.getCleartextSize();
						addDownload(item,downLoadDir,localUdn,lcontrolUrl);	
					}

				}
				index++;
			}
			return true;
			}
		}
	}

	private static final String EASY_TRNSFER_ON="1";
	/**
	 * Name of the capability file in this app's files directory. Its absolute path is passed to
	 * the tuner's start().
	 */
	public static final String CAPABILITY_FILENAME="capability.xml";

	/**
	 * Created with the service, so posted pages run on the thread that built the service.
	 */
	final private Handler handler = new Handler();
	/**
	 * Passed to Helper.browseDirectChildren with every Browse request.
	 */
	ArrayList<String> infoList = new ArrayList<String>();




	/**
	 * 0 means no Browse is in flight; it is cleared on error, on the last page and by
	 * cancelRequest.
	 */
	private int requestId = 0;
	private boolean isReady=false;
	private long transferSize=0;
	/**
	 * Filled page by page; transferSize is the sum of the cleartext sizes of exactly these items.
	 */
	private List<ListItem> items = new ArrayList<ListItem>();


	private int termIndex=0;
	private String browseUdn="";
	/**
	 * Offset of the next page; grows by the number returned by each response.
	 */
	private int browseIndex=0;
	private String browseFilter="";


	private static final String DIGA_TRANSFER_CONTAINER_ID = "AV_EXPORT";
	private static final int TERM_ADAY=0;
	private static final int TERM_THREE_DAYS=1;
	private static final int TERM_AWEEK=2;
	private static final int TERM_ALL=3;

	private boolean inculedPastTransferredItems=false;

	private static final int TRANSFER_NORMAL=0;
	private static final int TRANSFER_ASCENDING=1;
	private static final int TRANSFER_DESCENDING=2;

	private ITunerService tuner=null;
	private TunerServiceConnection conn=new TunerServiceConnection();

	private ISecureDownloadService secureDownloadInterface=null;

	private boolean isBoundTunerServcie=false;
	private boolean isBoundSecureDownloadService=false;

	/**
	 * Sets the interface and flag on connect; addDownload does nothing while the interface is
	 * null.
	 */
	private ServiceConnection onSecureDownloadService=new ServiceConnection() {
		public void onServiceConnected(ComponentName name,IBinder service){
			secureDownloadInterface = ISecureDownloadService.Stub.asInterface(service);
			isBoundSecureDownloadService=true;
		}

		public void onServiceDisconnected(ComponentName name){
			secureDownloadInterface=null;
			// The binding stays registered until onDestroy unbinds it.
		}
	};

	/**
	 * Only items whose original MIME type is one of the two listed are queued; others are skipped
	 * without a log. A RemoteException is logged, and transfer() goes on to the next item.
	 */
	private void addDownload(DidlObjectTransferItem item, String downLoadDir,String localUdn,String lcontrolUrl) {
		if(secureDownloadInterface != null){
			if(secureDownloadInterface != null){
				if(item.getOriginalResourceMimetype().equals("application/x-dtcp1")||item.getOriginalResourceMimetype().equals("application/x-dixim-encrypted-dl-data")){
					Log.i("ITransferServiceImpl","addDownload1");

					try {
						Log.i("ITransferServiceImpl","addDownload2");

						secureDownloadInterface.addItem(DidlObjectInfoFactory.create(
								item.createDidlObjectInfo()
								, item.getSecureDownloadPrimaryResourceUrl()
								, item.getSecureDownloadPrimaryResourceMimetype()
								, item.getSecureDownloadPrimaryResourceAdditionalInfo()
								, item.getSecureDownloadPrimaryResourceSize()
								, item.getSecureDownloadPrimaryResourceClearTextSize()
								, item.isSupportedTransferModeStreamingOnSecureDownloadPrimaryResource()
								, item.isSupportedTransferModeInteractiveOnSecureDownloadPrimaryResource()
								, item.isSupportedTransferModeBackgroundOnSecureDownloadPrimaryResource()

						)
								, downLoadDir
								,localUdn
								,lcontrolUrl
						);
					} catch (RemoteException e) {
						Log.i("ITransferServiceImpl","addDownload3");

						e.printStackTrace();
					}

				}
			}
		}
	}


	/**
	 * Sends a Browse request.
	 * 
	 * @param info
	 * @return boolean whether the request was sent
	 */
	private boolean browseRequest(BrowseRequestInfo info) {
		Log.i("ITransferServiceImpl","browseRequest");
		// On a result of 0 the requestId field is left unchanged.
		int requestId = Helper.browseDirectChildren(info, this,infoList);
		if (requestId == 0) {
			return false;
		} else {
			this.requestId = requestId;
		}
		return true;
	}
	/**
	 * Adds the items of the Browse response that are within the term and
	 * marked for easy transfer to the given list.
	 * 
	 * @param browseResponse
	 *            event of the Browse response
	 * @param items
	 *            list the items are added to
	 */
	private void createDidleObjectListItems( 
			BrowseResponseEvent browseResponse,
			List<ListItem> items) {

		//Calculate limit of date from now
		Time now = new Time();
		now.setToNow();
		long term=getTerm();
		// Cutoff in seconds: with the three-day term (259200 s) an item dated more than 259200 s
		// before now is dropped; term 0 turns the age check off.
		long currentTimeSec=now.toMillis(true)/1000-getTerm();
		int index=0;

		while (index < browseResponse.getNumberReturned() ) { 

			DidlObjectTransferItem item = (DidlObjectTransferItem) createSupportedDidleObjectListItem(
					browseResponse, index);
			//DIGA LOG
			Log.i("ITransferServiceImpl","claerTextSize="+item.getCleartextSize());

			//Get within term items
			if(!(term==0)&&currentTimeSec>item.getDateSec()){
				Log.i("ITransferServiceImpl","Too Old Item"+item.getDidlXml());
				index++;
				continue;
			}

			//Get easy transfered items
			else if (item.getEasyTransfer()==null||!item.getEasyTransfer().equals(EASY_TRNSFER_ON)) {
				// Reached when the easy-transfer value is missing or not EASY_TRNSFER_ON; the item
				// is left out and only the flag records it.
				Log.i("ITransferServiceImpl","Past Transfered Item"+item.getDidlXml());
				inculedPastTransferredItems=true;
				index++;
				continue;
			}

			//Add control media list
			items.add(item);
			// Only items that pass both checks count toward the size reported by getTransferSize.
			transferSize+=item.getCleartextSize();
			index++;
		}

	}

	/**
	 * Maps termIndex to seconds; an index outside the four constants gives 0, the same as
	 * TERM_ALL.
	 */
	private long getTerm(){
		long term=0;
		switch(termIndex){

		case TERM_ALL:
			term=0;
			break;
		case TERM_ADAY:
			term=60*60*24;
			break;
		case TERM_THREE_DAYS:
			term=60*60*24*3;
			break;
		case TERM_AWEEK:
			term=60*60*24*7;
			break;
		}
		return term;


	}


	/**
	 * When the tuner binding connects, starts the tuner with the absolute path of the capability
	 * file in this app's files directory.
	 */
	private class TunerServiceConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			tuner = ITunerService.Stub.asInterface(service);
			isBoundTunerServcie=true;
			try {
				tuner.start(getFileStreamPath(CAPABILITY_FILENAME).getAbsolutePath());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			tuner=null;
			// The binding stays registered until onDestroy unbinds it.

		}


	}

	/**
	 * Creates the transfer item at the given index of the Browse response.
	 * 
	 * @param browseResponse
	 * @param currentIndex
	 * @return
	 */
	protected DidlObjectTransferItem createSupportedDidleObjectListItem(
			BrowseResponseEvent browseResponse,
			int currentIndex) {
		// Each item is parsed from the full response XML at its own index, with the request info
		// the response carries.
		return new DidlObjectTransferItem(browseResponse.getXml(),
				currentIndex,
				browseResponse.getRequestedInfo()
				);
	}

	protected Handler getHandler() {
		return handler;
	}


	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind gets a new stub, but all of them share this service's single state.
		return new ITransferServiceImpl();
	}


	@Override
	synchronized public void onBrowseResponse(BrowseResponseEvent response) {
		// On error the in-flight id is cleared and isReady stays false; items from earlier pages
		// stay in the list.
		if (response.getErrorType() != ErrorType.NONE) {
			Log.i("onBrowseResponse", "error");
			this.requestId = 0;
			return;
		}

		createDidleObjectListItems(response,items);

		Log.i("onBrowseResponse","startindex"+browseIndex+"numofreturn="+response.getNumberReturned()+"  total="+response.getTotalMatches());

		// With 250 total matches and 100 per page: 0+100<250 and 100+100<250 post more pages, and
		// 200+50 is not below 250, so the third page completes the list.
		if (browseIndex + response.getNumberReturned() < response.getTotalMatches()) {

			browseIndex += response.getNumberReturned();
			final int postedRequestId = requestId;
			// The next request is sent from the handler after this method has returned and
			// released the lock.
			this.getHandler().post(new Runnable() {
				@Override
				public void run() {
					synchronized (TransferService.this) {
					// A prepare() after posting started a new Browse, so this page is skipped.
					if (requestId != postedRequestId) return;
					BrowseRequestInfo info2 = new BrowseRequestInfo(
							browseUdn,
							DIGA_TRANSFER_CONTAINER_ID,
							browseFilter,
							browseIndex,
							0, "");
					browseRequest(info2);
					}
				}
			});

		} 
		else {
			//All done
			isReady=true;
			// A later prepare() then has nothing to cancel.
			requestId = 0;
		}

	}

	/**
	 * After cancelling, the listener is removed, so no further page arrives for the old request.
	 */
	private void cancelRequest() {
		if (requestId != 0) {
			//Cancel With Removing Listener which called
			Helper.cancelWithRemovingListener(requestId);
			requestId = 0;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Intent serviceIntent = new Intent();
		serviceIntent
		.setClassName(PxnConstants.PACKAGE_NAME,
				"com.belrobex.dixim.android.digaservice.TunerService");
		// Each flag holds bindService's result, so onDestroy unbinds only the bindings that were
		// registered.
		isBoundTunerServcie = bindService(serviceIntent,conn,Context.BIND_AUTO_CREATE);
		isBoundSecureDownloadService = bindService(new Intent().setClassName(DmpConstants.PACKAGE_NAME,
				"com.belrobex.dixim.android.securedownloader.SecureDownloadService"),onSecureDownloadService,Context.BIND_AUTO_CREATE);

	}


	@Override
	public void onDestroy() {
		// The flags are set when bindService succeeds in onCreate, so every registered binding is
		// unbound here.
		if(isBoundTunerServcie){
			unbindService(conn);
			isBoundTunerServcie=false;
		}
		if(isBoundSecureDownloadService){
			unbindService(onSecureDownloadService);
			isBoundSecureDownloadService=false;
		}
		super.onDestroy();
	}
	
}
