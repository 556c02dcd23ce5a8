package com.belrobex.dixim.android.dmp;

import android.content.Context;

import com.belrobex.dixim.android.dmp.customize.DmpFilterConstants;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.PlayLocalSecuredContents;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <code>BrowseItem</code> holds the content information of one object of a browse result.
 */
public class BrowseItem extends ListItem implements Serializable {

    /** Serialize version. */
    private static final long serialVersionUID = -7793038635404857916L;

    /**
     * DmpFilterConstants.PROPERTY_FILTER is appended with no comma of its own, so it must begin
     * with a separator if it adds properties.
     */
    public static final String REQUESTED_PROPERTIES = "res,res@protocolInfo,res@duration,res@bitrate,"
            + "res@sampleFrequency,res@bitsPerSample,res@nrAudioChannels,"
            + "res@size,res@colorDepth,res@resolution,res@dlna:ifoFileURI,"
            + "res@dixim:scanMethod,upnp:album,dc:date,upnp:genre,upnp:albumArtURI,upnp:albumArtURI@dlna:profileID,"
            + "dc:creator,upnp:artist,dc:description,upnp:longDescription,upnp:channelName,"
            + "res@dlna:cleartextSize,@dlna:dlnaManaged,@childCount,@refID,arib:objectType,"
            + "upnp:channelNr,arib:longDescription,av:chapterInfo,upnp:scheduledStartTime,upnp:scheduledEndTime"
            + DmpFilterConstants.PROPERTY_FILTER;

    /** DIDL-Lite XML for this object. */
    private String didlXml;

    /** The index of this object in a related DIDL-Lite XML. */
    private int indexInXml;

    /** Key and value pairs of this object. */
    protected Map<String, String> summary;

    /** Parental rate parsed from the rating property. */
    private Integer parentalRate = null;

    /** Parent's object. */
    private BrowseItem parent;

    /** Cached resource information. */
    List<ResInfo> resInfos = null;

    private BrowseRequestInfo browseRequestInfo;

    /**
     * コンストラクタ.
     * 
     * @param parentObj
     *            the parent object(or <code>null</code>)
     * @param didlXml
     *            the DIDL-Lite XML for the object.
     * @param objIdx
     *            the object index (within <code>didlXml</code>).
     * @param requestInfo
     *            the browse request information.
     * @param isChanged
     *            whether to parse the rating regardless of the ARIB object type.
     * @throws IllegalArgumentException
     *             when <code>getContentSummary</code> failed, or <code>requestInfo</code> is <code>null</code>.
     */
    public BrowseItem(BrowseItem parentObj, String didlXml, int objIdx, BrowseRequestInfo requestInfo,
            boolean isChanged) throws IllegalArgumentException {
        parent = parentObj;
        this.didlXml = didlXml;
        indexInXml = objIdx;
        browseRequestInfo = requestInfo;

        // With a null didlXml the summary stays null. Only getTitle, getTitleAtGridView and
        // getOriginalTitle check for this, by returning an empty string; other summary getters
        // dereference the map.
        if (didlXml != null) {
            summary = DmpHelper.getContentSummary(didlXml, objIdx);
            if (summary == null) {
                throw new IllegalArgumentException("getContentSummary failed");
            }

            // Otherwise parentalRate stays null, and createDidlObjectInfo passes false as the
            // rating flag.
            if (isChanged || DidlObjectInfo.isJlabsDidlObject(getAribObjectType())
                    || DidlObjectInfo.isSptvDidlObject(getAribObjectType())) {
                parseRating();
            }
        }
        // This check comes after parsing, so a getContentSummary failure is reported first when
        // both apply. getObjectIndexInContainer and createDidlObjectInfo rely on requestInfo being
        // non-null.
        if (requestInfo == null) {
            throw new IllegalArgumentException("browseRequestInfo is null");
        }
    }

    /**
     * Detect broken item.
     *
     * @return always false.
     */
    private boolean isBroken() {
        return false;
    }

    private String getAribObjectType() {
        return summary.get("arib:objectType");
    }

    /**
     * Detect video item which missing resInfos.
     *
     * @return true for a video item without any resource information.
     */
    private boolean isVideoMissingResInfo() {
        // getResInfos is lazy, and its first call rewrites didlXml, so isIncomplete can change the
        // stored XML.
        return isVideoItem() && (getResInfos() == null || getResInfos().size() <= 0);
    }

    /**
     * Extracts the text values of the given property of the item element specified by the itemId.
     * 
     * @param itemId
     *            The ID of the item.
     * @param propertyName
     *            The property (element) name.
     * @param didl_lite
     *            DIDL-Lite XML.
     * @return ArrayList that contains the property values.
     */
    private static ArrayList<String> extractItemValues(String itemId, String propertyName, String didl_lite) {
        // The result is never null. A parse failure gives an empty list.
        ArrayList<String> itemValues = new ArrayList<String>();

        Document doc = null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // External entities are resolved to empty content.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    return new InputSource(new StringReader(""));
                }
            });
            doc = builder.parse(new ByteArrayInputStream((didl_lite).getBytes("UTF-8")));
        } catch (ParserConfigurationException e1) {
            // Ignore.
        } catch (SAXException e1) {
            // Ignore.
        } catch (IOException e2) {
            // Ignore.
        }

        if (doc == null) {
            return itemValues;
        }
        try {
            Element rootNode = doc.getDocumentElement();
            // Only elements named exactly "item" are searched, so a container object never yields
            // values here.
            NodeList itemNodeList = rootNode.getElementsByTagName("item");
            Node idNode;
            for (int i = 0; i < itemNodeList.getLength(); i++) {
                Element item = (Element) itemNodeList.item(i);
                // item search by ID
                idNode = item.getAttributes().getNamedItem("id");
                if (idNode.getNodeValue().equals(itemId)) {
                    // The builder is not namespace-aware by default, so the prefixed name must
                    // match the document's prefix literally.
                    NodeList descriptionList = item.getElementsByTagName(propertyName);
                    for (int j = 0; j < descriptionList.getLength(); j++) {
                        // Only the first child node is read. An empty element has no child and
                        // is skipped, and text split by a comment keeps only its
                        // first part.
                        Node descElem = ((Element) descriptionList.item(j)).getFirstChild();
                        if (descElem == null) {
                            continue;
                        }
                        String descValue = descElem.getNodeValue();
                        if (descValue != null) {
                            itemValues.add(descValue);
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
            // ignore.
        }
        return itemValues;
    }

    /**
     * 映像コンテンツのレーティング情報を取得及び設定する。.
     */
    private void parseRating() {
        try {
            // レーティング値を取得する。
            String stringRating = summary.get("rating");

            // レーティング値が取得できない場合は処理を抜ける。
            if (stringRating == null || stringRating.equals("")) {
                return;
            }
            // Only values with a 0x or 0X prefix are decoded; a decimal rating leaves parentalRate
            // null. For example, "0x14" gives 20, while "0x80000000" overflows and is ignored.
            if (stringRating.startsWith("0X") || stringRating.startsWith("0x")) {
                // レーティング値が取得できる場合は値の数値チェックをする。
                // レーティング値がInteger.MAX_VALUE以上の場合は例外を出す。
                parentalRate = Integer.decode(stringRating);
            }
        } catch (NumberFormatException ex) {
            // ignore
        }
    }

    /**
     * Gets the value of <code>arib:longDescription</code> property of this object.
     * 
     * @return the value of <code>arib:longDescription</code> property of this object, or {@code null} when it is not
     *         set.
     */
    public String getAribLongDescription() {
        String ret = null;

        String objectId = this.getObjectId();
        if (objectId != null) {
            ArrayList<String> descriptions = extractItemValues(objectId, "arib:longDescription", didlXml);
            if (descriptions.size() > 0) {
                ret = descriptions.get(0);
                // Several values are joined with a blank line: ["a", "b"] becomes "a\n\nb".
                for (int i = 1; i < descriptions.size(); i++) {
                    ret += "\n\n";
                    ret += descriptions.get(i);
                }
            }
        }
        return ret;
    }

    public BrowseItem getParent() {
        return parent;
    }

    /**
     * Gets the value of <code>refID</code> property of this object.
     * 
     * @return the value of <code>refID</code> property of this object, or {@code null} when it is not set.
     */
    public String getRefId() {
        return summary.get("refID");
    }

    /**
     * Replaces the summary with the one converted by <code>PlayLocalSecuredContents.changeLoopBackIP</code>.
     */
    public void changeLoopBackIP() {
        if (summary == null) {
            return;
        }
        this.summary = PlayLocalSecuredContents.changeLoopBackIP(summary);
    }

    @Override
    public boolean containDescription() {
        return !isContainer();
    }

    public DidlObjectInfo createDidlObjectInfo() {
        // All getters here are overridable, so a subclass's masked or null values are what get
        // copied. The last boolean is true only when a hex rating was parsed.
        DidlObjectInfo didlObjectInfo = new DidlObjectInfo(this.getAdditionalInfo(), this.getAlbum(),
                this.getArtist(), this.getBitrate(), this.getUpnpClass(), this.getChannelName(), this.getChannelNr(),
                this.getScheduledStartTime(), this.getScheduledEndTime(),
                this.getCleartextSize(), this.getColorDepth(), this.getContentFormat(), this.getCreator(),
                this.getDate(), this.getDescription(), this.getLongDescription(), browseRequestInfo.getUdn(),
                this.getDidlXml(), this.getDuration(), this.getGenre(), this.getObjectIndexInContainer(),
                this.getObjectIndexInXml(), this.isAvailableConnectionStalling(), this.isSupportedByteSeek(),
                this.isSupportedTimeSeek(), this.getNetwork(), this.getNrAudioChannels(), this.getObjectId(),
                browseRequestInfo.getObjectId(), this.getResourceUrl(), this.getMimeType(), this.getResolution(),
                this.getProtocol(), this.getSampleFrequency(), this.getSize(), this.getIconMimetype(),
                this.getIconUrl(), this.getOriginalTitle(), this.isSupportedTransferModeStreaming(),
                this.isSupportedTransferModeInteractive(), this.isSupportedTransferModeBackground(),
                this.getParenatalRate(), this.getAribObjectType(), this.getParenatalRate() != null,
                this.isDeviceRestricted(), getAvChapterInfo());
        return didlObjectInfo;
    }

    /**
     * Get ResInfo objects at didlXml.
     * 
     * @return ResInfo objects at same format as GetImageList
     */
    public List<ResInfo> getResInfos() {
        // The result is cached, but a null result is parsed again on the next call. The first
        // parse also replaces didlXml, so later XML readers see the updated document.
        if (resInfos == null) {
            String didlXml = getDidlXml();
            resInfos = ResInfo.parseResInfoList(didlXml, getObjectIndexInXml(), getUpnpClass());

            String updatedXml = ResInfo.addDigaResInfosToXml(didlXml, getObjectIndexInXml(), resInfos);
            setDidlXml(updatedXml);
        }
        return resInfos;
    }

    /**
     * Gets the value of <code>upnp:writeStatus</code> property of this object.
     * 
     * @return the value of <code>upnp:writeStatus</code> property of this object, or {@code null} when
     *         it is not set.
     */
    public String getWriteStatus() {
        return summary.get("upnp:writeStatus");
    }

    /**
     * Determine whether this item is incomplete or not.
     * <p>
     * A video item without any resource information is incomplete.
     * </p>
     * 
     * @return {@code true} when this item is incomplete, otherwise {@code false}
     */
    public boolean isIncomplete() {
        return isBroken() || isVideoMissingResInfo();
    }

    public String getAdditionalInfo() {
        return summary.get("additional_info");
    }

    public String getAlbum() {
        return summary.get("upnp:album");
    }

    public String getArtist() {
        return summary.get("upnp:artist");
    }

    /**
     * Gets the value of <code>av:chapterInfo</code> property of this object.
     * 
     * @return the value of <code>av:chapterInfo</code> property of this object, or {@code null} when it is not set.
     */
    public String getAvChapterInfo() {
        return summary.get("av:chapterInfo");
    }

    /**
     * The numeric getters map only a missing key to null. A non-numeric value throws
     * NumberFormatException.
     */
    public Integer getBitrate() {
        return summary.get("bitrate") == null ? null : Integer.parseInt(summary.get("bitrate"));
    }

    public BrowseRequestInfo getBrowseRequestInfo() {
        return browseRequestInfo;
    }

    public String getChannelName() {
        return summary.get("upnp:channelName");
    }

    public String getChannelNr() {
        return summary.get("upnp:channelNr");
    }

    @Override
    public String getChildCount() {
        if (!isContainer()) {
            return null;
        }

        return summary.get("childCount");
    }

    public Long getCleartextSize() {
        return summary.get("dlna:cleartextSize") == null ? null : Long.parseLong(summary.get("dlna:cleartextSize"));
    }

    public Integer getColorDepth() {
        return summary.get("colorDepth") == null ? null : Integer.parseInt(summary.get("colorDepth"));
    }

    public String getContentFormat() {
        return summary.get("content_format");
    }

    public String getCreator() {
        return summary.get("dc:creator");
    }

    public String getDate() {
        return summary.get("dc:date");
    }

    @Override
    /**
     * デフォルトアイコンを返す.
     * @return リソースID
     */
    public int getDefaultIconResourceId() {
        // 0 means no icon when the class is missing. The checks are prefix matches, tested in this
        // order.
        if (getUpnpClass() == null) {
            return 0;
        }

        if (isAudioItem()) {
            return AppResources.drawable.ic_audio_item;
        } else if (isContainer()) {
            return AppResources.drawable.ic_container;
        } else if (isImageItem()) {
            return AppResources.drawable.ic_image_item;
        } else if (isVideoItem()) {
            return AppResources.drawable.ic_video_item;
        } else {
            return AppResources.drawable.ic_other_item;
        }
    }

    public String getDescription() {
        return summary.get("dc:description");
    }

    public String getDidlXml() {
        return didlXml;
    }

    /**
     * @param didlXml
     *            the didlXml to set
     */
    public void setDidlXml(String didlXml) {
        this.didlXml = didlXml;
    }

    /**
     * @param parent
     *            the parent to set
     */
    public void setParent(BrowseItem parent) {
        this.parent = parent;
    }

    /**
     * The summary must be non-null here. The old map is emptied, not just replaced, and
     * parentalRate is not recomputed.
     */
    public void resetSummary() {
        summary.clear();
        summary = DmpHelper.getContentSummary(didlXml, indexInXml);
    }

    public void updateResourceUrl() {
        // The whole summary is re-read from the current didlXml, which getResInfos may have
        // rewritten.
        summary = DmpHelper.getContentSummary(didlXml, indexInXml);
    }

    public String getDuration() {
        return summary.get("duration");
    }

    /**
     * サムネイル下方テキスト1行目を返す.
     * 
     * @return テキスト1行目.
     */
    @Override
    public String getFirstInfo() {
        if (isAudioItem()) {
            // 再生時間を表示
            int duration = TimeUtil.getDurationMsec(getDuration()) / 1000;
            return TimeUtil.convertSecToHhmmss(duration);
        } else if (isImageItem()) {
            // 日時を表示
            String time = "";
            if (getDate() != null) {
                time = TimeUtil.formatDcDateTime(getDate());
            }
            return time;
        } else if (isVideoItem()) {
            // 放送開始時刻があれば表示
            String startTime = getScheduledStartTime();
            if (startTime == null) {
                // 放送開始時刻が無かったらコンテンツ取得日時を表示
                startTime = getDate();
            }
            // 再生時間を表示（時間が0のものについては表示しない）
            int secs = TimeUtil.getDurationMsec(getDuration()) / 1000;
            // Because of the truncation, durations under one second also count as zero and are
            // hidden. Four spaces separate the start time from the duration.
            String durationInfo = secs != 0 ? "    " + TimeUtil.convertSecToHhmmss(secs) : "";
            String startTimeInfo = startTime != null ? TimeUtil.formatDcDateTime(startTime) : "";
            return startTimeInfo + durationInfo;
        } else {
            return null;
        }
    }

    /**
     * サムネイル下方テキストの4行目を返す.
     * 
     * @return テキスト4行目.
     */
    @Override
    public String getFourthInfo() {
        if (isAudioItem()) {
            // ジャンルを表示
            return getGenre();
        }
        return null;
    }

    public String getGenre() {
        return summary.get("upnp:genre");
    }

    public String getIconMimetype() {
        return summary.get("thumbnail_mimetype");
    }

    @Override
    public IconType getIconType() {
        return IconType.THUMBNAIL;
    }

    @Override
    public String getIconUrl() {
        return summary.get("thumbnail_url");
    }

    public int getObjectIndexInContainer() {
        // The position is relative to the whole container. For example, index 3 in a response that
        // started at 40 gives 43.
        return indexInXml + browseRequestInfo.getStartIndex();
    }

    public int getObjectIndexInXml() {
        return indexInXml;
    }

    /**
     * upnp:longDescription と arib:longDescription を連結して返す.
     * 
     * @return LongDescription.
     */
    public String getLongDescription() {
        String desc = null;
        String objectId = this.getObjectId();
        if (objectId != null) {
            ArrayList<String> descriptions = extractItemValues(objectId, "upnp:longDescription", didlXml);
            if (descriptions.size() > 0) {
                desc = descriptions.get(0);
                for (int i = 1; i < descriptions.size(); i++) {
                    desc += "\n\n";
                    desc += descriptions.get(i);
                }
            }
        }
        String aribLongDescription = getAribLongDescription();
        if (aribLongDescription != null) {
            // The result is the upnp text, a blank line, then the arib text. If only the arib text
            // exists, it is returned alone.
            desc = desc == null ? "" : desc + "\n\n";
            desc += aribLongDescription;
        }
        return desc;
    }

    /**
     * コンテンツフォーマットからMIMEタイプ部分を返す.
     * 
     * @return MIMEタイプ（フォーマットが無ければnull）
     */
    public String getMimeType() {
        String contentFormat = getContentFormat();
        if (contentFormat == null) {
            return null;
        }

        int idx = contentFormat.indexOf(';');
        if (idx == -1) {
            return contentFormat;
        }

        // For example, "text/plain;charset=UTF-8" gives "text/plain".
        return contentFormat.substring(0, idx);
    }

    public String getNetwork() {
        return summary.get("network");
    }

    public Integer getNrAudioChannels() {
        return summary.get("nrAudioChannels") == null ? null : Integer.parseInt(summary.get("nrAudioChannels"));
    }

    public String getObjectId() {
        return summary.get("id");
    }

    public String getOriginalTitle() {
        if (didlXml == null) {
            return "";
        }
        // Unlike getTitle, the title is returned without ARIB external-character conversion.
        return summary.get("dc:title");
    }

    public Integer getParenatalRate() {
        return parentalRate;
    }

    public String getProtocol() {
        return summary.get("protocol");
    }

    public String getResolution() {
        return summary.get("resolution");
    }

    public String getResourceUrl() {
        return summary.get("res");
    }

    public Integer getSampleFrequency() {
        return summary.get("sampleFrequency") == null ? null : Integer.parseInt(summary.get("sampleFrequency"));
    }

    public String getScheduledEndTime() {
        return summary.get("upnp:scheduledEndTime");
    }

    public String getScheduledStartTime() {
        return summary.get("upnp:scheduledStartTime");
    }

    /**
     * サムネイル下方テキストの2行目を返す.
     * 
     * @return テキスト2行目.
     */
    @Override
    public String getSecondInfo() {
        if (isAudioItem()) {
            // アーティスト名を表示
            return getArtist();
        } else if (isImageItem()) {
            // アルバム名を表示
            return getAlbum();
        } else if (isVideoItem()) {
            // アルバム名を表示
            return getAlbum();
        } else {
            return null;
        }
    }

    public Long getSize() {
        return summary.get("size") == null ? null : Long.parseLong(summary.get("size"));
    }

    /**
     * サムネイル下方テキストの3行目を返す.
     * 
     * @param context
     *            コンテキスト.
     * @return テキスト3行目.
     */
    @Override
    public String getThirdInfo(Context context) {
        String ret = null;
        if (isAudioItem()) {
            // アルバム名を表示
            ret = getAlbum();
        } else if (isVideoItem()) {
            ret = null;
            String aribObjectType = getAribObjectType();
            // With no broadcast type, only the channel name is shown.
            if (aribObjectType == null || aribObjectType.isEmpty()) {
                return getChannelName();
            }
            if (aribObjectType.equals("ARIB_TB")) {
                ret = context.getString(AppResources.string.label_arib_tb);
            } else if (aribObjectType.equals("ARIB_BS")) {
                ret = context.getString(AppResources.string.label_arib_bs);
            } else if (aribObjectType.equals("ARIB_AB")) {
                ret = context.getString(AppResources.string.label_arib_ab);
            } else if (aribObjectType.equals("ARIB_CS")) {
                ret = context.getString(AppResources.string.label_arib_cs);
            } else if (aribObjectType.equals("ARIB_AC")) {
                ret = context.getString(AppResources.string.label_arib_ac);
            } else if (aribObjectType.equals("SPTV_CS")) {
                ret = context.getString(AppResources.string.label_sptv_cs);
            } else if (aribObjectType.startsWith("CATV_")) {
                ret = context.getString(AppResources.string.label_catv);
            }

            // An unrecognised type falls back to the channel name alone.
            if (ret == null || aribObjectType.isEmpty()) {
                return getChannelName();
            }

            if (getChannelName() != null) {
                // For example, type ARIB_BS with channel "X" gives "[" + label + "] X".
                ret = "[" + ret + "] " + getChannelName();
            } else {
                ret = "[" + ret + "]";
            }
        }
        return ret;
    }

    @Override
    public String getTitle() {
        if (didlXml == null) {
            return "";
        }
        return AribExternalCharConverter.getConverted(summary.get("dc:title"));
    }

    /**
     * サムネイル下方タイトルを返す.
     * 
     * @return 静止画のタイトルは日時.
     */
    @Override
    public String getTitleAtGridView() {
        if (didlXml == null) {
            return "";
        }
        if (isImageItem()) {
            // 日時を表示
            String time = "";
            if (getDate() != null) {
                time = TimeUtil.formatDcDateTime(getDate());
            }
            return time;
        } else {
            return getTitle();
        }
    }

    public String getUpnpClass() {
        return summary.get("upnp:class");
    }

    public Boolean isAvailableConnectionStalling() {
        // Only the exact lowercase "true" counts here, unlike isRestricted.
        return "true".equals(summary.get("isAvailableConnectionStalling"));
    }

    /**
     * Determine whether this object is audio item or not.
     * 
     * Checks if <code>upnp:class</code> property starts with "<tt>object.item.audioItem</tt>".
     * 
     * @return <code>true</code> for audio item, otherwise <code>false</code>
     */
    public boolean isAudioItem() {
        if (getUpnpClass() == null) {
            return false;
        }
        // This is a prefix match, so subclasses such as videoBroadcast also count.
        return getUpnpClass().startsWith("object.item.audioItem");
    }

    /**
     * Determine whether this object is container or not.
     * 
     * Checks if <code>upnp:class</code> property starts with "<tt>object.container</tt>".
     * 
     * @return <code>true</code> for container, otherwise <code>false</code>
     */
    public boolean isContainer() {
        if (getUpnpClass() == null) {
            return false;
        }
        return getUpnpClass().startsWith("object.container");
    }

    /**
     * Determine whether this object is device restricted item or not.
     * 
     * Checks the UDN of the browse request with <code>DmpHelper</code>.
     * 
     * @return <code>true</code> for device restricted item, otherwise <code>false</code>
     */
    public Boolean isDeviceRestricted() {
        if (this.browseRequestInfo == null) {
            return false;
        }
        return DmpHelper.hasModelPrefixC01AS(this.browseRequestInfo.getUdn());
    }

    /**
     * Determine whether this object is image item or not.
     * 
     * Checks if <code>upnp:class</code> property starts with "<tt>object.item.imageItem</tt>".
     * 
     * @return <code>true</code> for image item, otherwise <code>false</code>
     */
    public boolean isImageItem() {
        if (getUpnpClass() == null) {
            return false;
        }
        return getUpnpClass().startsWith("object.item.imageItem");
    }

    /**
     * Determine whether this object is photo album or not.
     * 
     * Checks if <code>upnp:class</code> property starts with "<tt>object.container.album.photoAlbum</tt>".
     * 
     * @return <code>true</code> for photo album, otherwise <code>false</code>
     */
    public boolean isPhotoAlbum() {
        if (getUpnpClass() == null) {
            return false;
        }
        return getUpnpClass().startsWith("object.container.album.photoAlbum");
    }

    public boolean isRestricted() {
        String value = summary.get("restricted");
        if (value == null) {
            // 未定義時はfalseとみなす
            return false;
        }
        try {
            // "1" gives true; other numbers give false. A non-numeric value is compared
            // case-insensitively with "true".
            int v = Integer.parseInt(value);
            return v == 1;
        } catch (NumberFormatException e) {
            return value.equalsIgnoreCase("true");
        }
    }

    public Boolean isSupportedByteSeek() {
        return "true".equals(summary.get("isSupportedByteSeek"));
    }

    public boolean isSupportedDestroyObject() {
        return "true".equals(summary.get("isSupportedDestroyObject"));
    }

    public Boolean isSupportedTimeSeek() {
        return "true".equals(summary.get("isSupportedTimeSeek"));
    }

    public Boolean isSupportedTransferModeBackground() {
        return "true".equals(summary.get("isSupportedTransferModeBackground"));
    }

    public Boolean isSupportedTransferModeInteractive() {
        return "true".equals(summary.get("isSupportedTransferModeInteractive"));
    }

    public Boolean isSupportedTransferModeStreaming() {
        return "true".equals(summary.get("isSupportedTransferModeStreaming"));
    }

    /**
     * Determine whether this object is video item or not.
     * 
     * Checks if <code>upnp:class</code> property starts with "<tt>object.item.videoItem</tt>".
     * 
     * @return <code>true</code> for video item, otherwise <code>false</code>
     */
    public boolean isVideoItem() {
        if (getUpnpClass() == null) {
            return false;
        }
        return getUpnpClass().startsWith("object.item.videoItem");
    }

    /**
     * Determine whether this object is video broadcast or not.
     * 
     * Checks if <code>upnp:class</code> property starts with "<tt>object.item.videoItem.videoBroadcast</tt>".
     * 
     * @return <code>true</code> for video broadcast, otherwise <code>false</code>
     */
    public boolean isVideoBroadcast() {
        if (getUpnpClass() == null) {
            return false;
        }
        return getUpnpClass().startsWith("object.item.videoItem.videoBroadcast");
    }

    /**
     * サブアイコンは存在しない。
     * 
     * @return 常に0
     */
    @Override
    public int getSubIconId() {
        return 0;
    }
}
