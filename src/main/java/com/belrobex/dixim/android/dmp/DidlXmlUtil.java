/*
 * Rewrites and searches DIDL-Lite XML strings with XmlPullParser. addBitrate streams the document
 * event by event from a pull parser into a serializer, copying elements, namespace prefixes,
 * attributes and text. It adds a bitrate attribute to each res element that lacks one, taking the
 * value from getBitrateForProfile for a DLNA profile name. indexOfItemByFile scans item elements
 * for a dixim-prefixed file attribute and returns the matching item's position, comparing paths
 * with isSameFile. Neither method throws on parse failure: addBitrate returns its input unchanged
 * and indexOfItemByFile returns -1.
 */
package com.belrobex.dixim.android.dmp;

import android.util.Log;
import android.util.Xml;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DidlXmlUtil {
	private static final String BITRATE_MHD = "750000";
	private static final String BITRATE_MS = "375000";

	/**
	 * Only start tags, end tags and text are copied, so the output has no XML declaration. With
	 * dlnaPn "MS", <res protocolInfo="x">u</res> becomes <res protocolInfo="x"
	 * bitrate="375000">u</res>. A res that already has an attribute named bitrate is copied as it
	 * is.
	 */
	public static String addBitrate(String didlXml, String dlnaPn) 
	{
		try{
			//生成準備
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter stringWriter = new StringWriter();
			serializer.setOutput(stringWriter);

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(didlXml)); 

			int eventType;
			eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) 
			{
				eventType = parser.getEventType();
				String name = parser.getName();
				if(eventType == XmlPullParser.START_TAG)
				{
					if(name != null)
					{
						// The namespace counts at the parent depth and at this depth bound the
						// declarations made on this element itself. They are registered with
						// setPrefix before startTag, which is when the serializer needs them to
						// emit the prefix declarations on this same element.
						int nsStart = parser.getNamespaceCount(parser.getDepth()-1);
						int nsEnd = parser.getNamespaceCount(parser.getDepth());
						for(int i=nsStart;i<nsEnd;i++)
						{
							String prefix = parser.getNamespacePrefix(i);
							String namespace = parser.getNamespaceUri(i);
							// The default namespace has a null prefix and is skipped here. For
							// DIDL-Lite it is restored below as a plain xmlns attribute.
							if(prefix == null || namespace == null)continue;
							serializer.setPrefix(prefix, namespace);
						}
						String prefix = parser.getPrefix();
						String namespace = null;
						if(prefix != null){
							namespace = parser.getNamespace(prefix);
						}
						// Unprefixed elements are started with a null namespace, so they are
						// written without a namespace of their own.
						serializer.startTag(namespace, name);

						if(name.equals("DIDL-Lite")){
							serializer.attribute(null, "xmlns", parser.getNamespace());
						}

						boolean isSetBitrate = false;
						for(int i=0;i<parser.getAttributeCount();i++)
						{
							String ns = parser.getAttributeNamespace(i);
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);

							if(attrName != null && attrName.equals("bitrate"))
							{
								isSetBitrate = true;
							}
							serializer.attribute(ns, attrName, attrValue);
						}

						// This check comes after all original attributes are copied, because the
						// serializer accepts attributes only between startTag and the element's
						// first content.
						if(name.equals("res") && !isSetBitrate)
						{
							//bitrateValueの指定
							String bitrateValue = getBitrateForProfile(dlnaPn);
							if(bitrateValue != null)
							{
								serializer.attribute(null, "bitrate", bitrateValue);
							}

						}
					}
				}	
				else if(eventType == XmlPullParser.END_TAG)
				{
					String prefix = parser.getPrefix();
					String namespace = null;
					if(prefix != null){
						namespace = parser.getNamespace(prefix);
					}			
					serializer.endTag(namespace, name);
				}
				else if(eventType == XmlPullParser.TEXT)
				{
					if(parser.getText() != null){
						serializer.text(parser.getText());
					}
				}
				parser.next();
			}

			// didlXml is replaced only after a full pass and flush. An exception anywhere above
			// therefore leaves the original string to be returned at the end.
			serializer.flush();
			didlXml = stringWriter.toString();
			stringWriter.close();
			return didlXml;
		}catch (IOException e) {
			Log.e("DidlXml","IOException.");
		}catch (XmlPullParserException e) {
			Log.e("DidlXml","Xml Parse Exception.");
		}
		return didlXml;
	}

	/**
	 * Maps DLNA profile names to bitrate strings: "MHD" gives 750000, and "MS" or "MVGA" give
	 * 375000. Null or any other name gives null, in which case no attribute is added.
	 */
	private static String getBitrateForProfile(String dlnaPn){

		if(dlnaPn == null)
		{
			return null;
		}

		String value = null;

		if(dlnaPn.equals("MHD"))
		{
			value = BITRATE_MHD;
		}else if(dlnaPn.equals("MS") || dlnaPn.equals("MVGA"))
		{
			value = BITRATE_MS;
		}

		return value;
	}

	public static int indexOfItemByFile(String didlXml, String filePath) {
		XmlPullParser parser;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace awareness is needed for getAttributePrefix to report the dixim prefix
			// checked below; without it that check would never match.
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return -1;
		}
		try {
			parser.setInput(new StringReader(didlXml));
		} catch (XmlPullParserException e) {
			Log.e("DidlXml","XmlPullParserException.");
			return -1;
		}

		try {
			// Counts closed item elements. When a start tag matches, the count equals that item's
			// zero-based position, e.g. a match on the third item returns 2.
			int parentCount = 0;
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name != null && name.equals("item")) {
						String value = null;
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrName = parser.getAttributeName(i);
							String attrPrefix = parser.getAttributePrefix(i);
							if (attrPrefix != null && attrPrefix.equals("dixim") && attrName != null && attrName.equals("file")) {
								value = parser.getAttributeValue(i);
								break;
							}
						}
						if (value != null) {
							// Only the first dixim:file attribute of each item is compared.
							if (isSameFile(filePath, value)) {
								return parentCount;
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String name = parser.getName();
					if (name != null && name.equals("item")) {
						parentCount++;
					}
				}
			}
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DidlXml","XmlPullParser Exception.");			
			return -1;	
		}
	}

	/**
	 * Both paths are percent-decoded as UTF-8, which also turns + into a space, before DmpHelper
	 * compares them by inode. A decoding failure counts as not the same file.
	 */
	private static boolean isSameFile(String filePathA, String filePathB) {
		boolean flag = false;
		try {
			flag = DmpHelper.isEqualINodeOfPath(URLDecoder.decode(filePathA, "utf-8"), URLDecoder.decode(filePathB, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return flag;
	}
}
