/*
 * Builds a parcelable copy of a DIDL object description in which the resource picked for a
 * transfer replaces the source object's resource fields. The copy constructor passes every getter
 * of the source to the superclass constructor. Only the vendor-capability and model-prefix flags
 * are recomputed, from the UDN through DmpHelper. It then overwrites the resource URL, MIME type,
 * additional info, size and the three transfer-mode flags. The Parcel and Bundle constructors and
 * writeToParcel all delegate to DidlObjectInfo, so the parcel layout is exactly the superclass's.
 */
package com.belrobex.dixim.android.dmp;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DidlObjectInfo;

public class CopiedDidlObjectInfo extends DidlObjectInfo implements Parcelable {
    private static final long serialVersionUID = -1377494784569927072L;
    /**
     * Android rebuilds instances from a Parcel through this creator, so it must stay a public
     * static field named CREATOR. createFromParcel goes through the protected Parcel constructor
     * below.
     */
    public static final Parcelable.Creator<CopiedDidlObjectInfo> CREATOR
            = new Parcelable.Creator<CopiedDidlObjectInfo>() {
        public CopiedDidlObjectInfo createFromParcel(Parcel in) {
            return new CopiedDidlObjectInfo(in);
        }

        public CopiedDidlObjectInfo[] newArray(int size) {
            return new CopiedDidlObjectInfo[size];
        }
    };

    /**
     * info must be non-null, since every argument of the super call dereferences it.
     */
    public CopiedDidlObjectInfo(DidlObjectInfo info, String resourceUrl, String resourceMimetype, String additionalInfo, Long size, boolean isSupportedTransferModeStreaming, boolean isSupportedTransferModeInteractive, boolean isSupportedTransferModeBackground) {
        super(info.getAdditionalInfo(),
                info.getAlbum(),
                info.getArtist(),
                info.getBitrate(),
                info.getUpnpClass(),
                info.getChannelName(),
                info.getChannelNr(),
                info.getScheduledStartTime(),
                info.getScheduledEndTime(),
                info.getCleartextSize(),
                info.getColorDepth(),
                info.getContentFormat(),
                info.getCreator(),
                info.getDate(),
                info.getDescription(),
                info.getLongDescription(),
                info.getUdn(),
                info.getDidlXml(),
                info.getDuration(),
                info.getGenre(),
                info.getIndexObjectInContainer(),
                info.getIndexInXml(),
                info.getIsAvailableConnectionStalling(),
                info.getIsSupportedByteSeek(),
                info.getIsSupportedTimeSeek(),
                info.getNetwork(),
                info.getNrAudioChannels(),
                info.getObjectId(),
                info.getContainerId(),
                info.getResourceUrl(),
                info.getResourceMimetype(),
                info.getResolution(),
                info.getProtocol(),
                info.getSampleFrequency(),
                info.getSize(),
                info.getThumbnailMimetype(),
                info.getThumbnailUrl(),
                info.getTitle(),
                info.getIsSupportedTransferModeStreaming(),
                info.getIsSupportedTransferModeInteractive(),
                info.getIsSupportedTransferModeBackground(),
                info.getParentalRate(),
                info.getAribObjectType(),
                DmpHelper.hasVendorCapability(info.getUdn()),
                DmpHelper.hasModelPrefixC01AS(info.getUdn()),
                info.getAvChapterInfo());

        // These setters run after the full copy, so the arguments win over the values taken from
        // info. For example, a source with one resource URL and a different resourceUrl argument
        // ends up with the argument's URL.
        setResourceUrl(resourceUrl);
        setResourceMimetype(resourceMimetype);
        setAdditionalInfo(additionalInfo);
        setSize(size);

        setIsSupportedTransferModeStreaming(isSupportedTransferModeStreaming);
        setIsSupportedTransferModeInteractive(isSupportedTransferModeInteractive);
        setIsSupportedTransferModeBackground(isSupportedTransferModeBackground);
    }

    /**
     * Writes no extra fields, so the superclass Parcel constructor used by createFromParcel reads
     * back exactly what is written here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Restores all state from a Bundle through the superclass; this class keeps no fields of its
     * own.
     */
    public CopiedDidlObjectInfo(Bundle bundle) {
        super(bundle);
    }

    protected CopiedDidlObjectInfo(Parcel in) {
        super(in);
    }

}
