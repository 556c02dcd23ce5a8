/*
 * Reads chapter entries from a parsed chapter XML tree for ChapterListUtil.parseChapterList.
 * getChapterList scans the children of the given node for the first "contentInfo" element. It
 * hands each "content_chapter_info" child of that element to getChapterItems, which appends one
 * ChapterItem per "chapter" element to the shared list.
 */
package com.belrobex.dixim.android.util;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AvChapterInfoUtil extends ChapterListUtil {

	@Override
	protected int getChapterItems(Node node, List<ChapterItem> items) {
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node item = nodeList.item(i);
			if (item == null) {
				return items.size();
			}
			// chapterノードの処理を行う
			if (item.getNodeName().equals("chapter")) {
				ChapterItem chapterItem = new ChapterItem();
				// The "number" attribute becomes the chapter name; without it name stays null.
				Node idNode = item.getAttributes().getNamedItem("number");
				if (idNode != null) {
					chapterItem.name = idNode.getNodeValue();
				}
				
				// chapter_pointノードを探す
				NodeList elements = item.getChildNodes();
				for (int elementCount = 0; elementCount < elements.getLength(); elementCount++) {
					Node element = elements.item(elementCount);
                    if (element == null) {
                        return items.size();
                    }
					// chapter_pointノードの処理を行う。
					if (element.getNodeName().equals("chapter_point")) {
						String value = getText(element);
						if (value != null) {
							// The text is seconds, so "12.5" gives 12500 ms; the cast truncates
							// toward zero after float rounding, and non-numeric text throws
							// NumberFormatException. With several chapter_point children the last
							// one wins; none leaves 0.
							chapterItem.timeCodeMsec = (int) (Float.parseFloat(value) * 1000);
						}
					}
				}
				items.add(chapterItem);
			}
		}
		// The count includes any items already in the list before this call.
		return items.size();
	}

	@Override
	protected String getChapterList(Node node, List<ChapterItem> items) {
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node item = nodeList.item(i);
			if (item == null) {
				return null;
			}
			// contentInfoノードを探す
			if (item.getNodeName().equals("contentInfo")) {
				NodeList elements = item.getChildNodes();
				for (int elementCount = 0; elementCount < elements.getLength(); elementCount++) {
					Node element = elements.item(elementCount);
		            if (element == null) {
		                return null;
		            }
					// content_chapter_infoノードの処理を行う。
					if (element.getNodeName().equals("content_chapter_info")) {
						getChapterItems(element, items);
					}
				}
				// 最初のcontentInfoノードのみ処理する
				break;
			}
		}
		// Always null; the results arrive only through items.
		return null;
	}
}
