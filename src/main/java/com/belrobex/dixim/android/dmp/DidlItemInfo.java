/*
 * Describes one DIDL-Lite item together with a local path, extending DidlObjectInfo with
 * Parcelable support. The main constructor copies every field of another DidlObjectInfo into the
 * superclass. It then overrides the resource URL, MIME type, additional info and size with the
 * caller's values. Parceling and Bundle restore are handled entirely by DidlObjectInfo, so only
 * the inherited fields survive a round trip.
 */
package com.belrobex.dixim.android.dmp;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DidlObjectInfo;

public class DidlItemInfo extends DidlObjectInfo implements Parcelable {
	private static final long serialVersionUID = 3508658463848729290L;
	/**
	 * Android uses this to rebuild instances from a Parcel through the protected Parcel
	 * constructor.
	 */
	public static final Creator<DidlItemInfo> CREATOR = new Creator<DidlItemInfo>() {
		@Override
		public DidlItemInfo createFromParcel(Parcel in) {
			return new DidlItemInfo(in);
		}

		@Override
		public DidlItemInfo[] newArray(int size) {
			return new DidlItemInfo[size];
		}
	};

	/**
	 * Set only by the main constructor or setLocalPath. writeToParcel does not write it, so copies
	 * rebuilt from a Parcel or Bundle start with it null.
	 */
	private String localPath = null;

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * The source's resource URL, MIME type, additional info and size go to the superclass first
	 * and are then replaced by the arguments, so the arguments win even when they are null. The
	 * vendor-capability and C01AS model flags are not copied; DmpHelper recomputes them from the
	 * source's UDN.
	 */
	public DidlItemInfo(String localPath, DidlObjectInfo didlJamPlayer, String resourceUrl, String resourceMimetype, String additionalInfo, Long size) {
		super(
				didlJamPlayer.getAdditionalInfo(),
				didlJamPlayer.getAlbum(),
				didlJamPlayer.getArtist(),
				didlJamPlayer.getBitrate(),
				didlJamPlayer.getUpnpClass(),
				didlJamPlayer.getChannelName(),
				didlJamPlayer.getChannelNr(),       //放送波(テレビのチャンネル)
				didlJamPlayer.getScheduledStartTime(),      //開始日時
				didlJamPlayer.getScheduledEndTime(),        //終了日時
				didlJamPlayer.getCleartextSize(),   //CleartextSize
				didlJamPlayer.getColorDepth(),      //ビット数
				didlJamPlayer.getContentFormat(),   //ファイル形式
				didlJamPlayer.getCreator(),         //作者
				didlJamPlayer.getDate(),
				didlJamPlayer.getDescription(),
				didlJamPlayer.getLongDescription(), //長い要約(本文?)
				didlJamPlayer.getUdn(),			    //UDN
				didlJamPlayer.getDidlXml(),         //Didl
				didlJamPlayer.getDuration(),        //再生時間
				didlJamPlayer.getGenre(),           //ジャンル
				didlJamPlayer.getIndexObjectInContainer(),  							//indexObjectInContainer
				didlJamPlayer.getIndexInXml(),      //indexInXml
				didlJamPlayer.getIsAvailableConnectionStalling(),   //IsAvailableConnectionStalling
				didlJamPlayer.getIsSupportedByteSeek(),             //byteSeek
				didlJamPlayer.getIsSupportedTimeSeek(),             //timeSeek
				didlJamPlayer.getNetwork(),     //ネットワーク
				didlJamPlayer.getNrAudioChannels(),                 //音声チャンネル
				didlJamPlayer.getObjectId(),				//オブジェクトID
				didlJamPlayer.getContainerId(),
				didlJamPlayer.getResourceUrl(),             //URL
				didlJamPlayer.getResourceMimetype(),                //MIME
				didlJamPlayer.getResolution(),      //解像度
				didlJamPlayer.getProtocol(),			    //プロトコル
				didlJamPlayer.getSampleFrequency(),                 //サンプリング周波数
				didlJamPlayer.getSize(),			  //ファイルサイズ
				didlJamPlayer.getThumbnailMimetype(),   //サムネイルMIME
				didlJamPlayer.getThumbnailUrl(),        //サムネイルURI
				didlJamPlayer.getTitle(),			    //タイトル
				didlJamPlayer.getIsSupportedTransferModeStreaming(),		// TRANSFER_MODE_STREAMING
				didlJamPlayer.getIsSupportedTransferModeInteractive(),		// TRANSFER_MODE_INTERACTIVE
				didlJamPlayer.getIsSupportedTransferModeBackground(),		// TRANSFER_MODE_BACKGROUND
				didlJamPlayer.getParentalRate(),
				didlJamPlayer.getAribObjectType(),
				DmpHelper.hasVendorCapability(didlJamPlayer.getUdn()),
				DmpHelper.hasModelPrefixC01AS(didlJamPlayer.getUdn()),
				didlJamPlayer.getAvChapterInfo()
				);
		// These setters run after the superclass is built, so they overwrite the values just
		// copied from the source item.
		this.localPath = localPath;
		this.setResourceUrl(resourceUrl);
		this.setResourceMimetype(resourceMimetype);
		this.setAdditionalInfo(additionalInfo);
		this.setSize(size);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Delegates entirely to DidlObjectInfo. Any field added to this class would need to be
		// written here and read back in the Parcel constructor in the same order.
		super.writeToParcel(dest, flags);
	}

	public DidlItemInfo(Bundle memento) {
		super(memento);
	}

	protected DidlItemInfo(Parcel in) {
		super(in);
	}
}
