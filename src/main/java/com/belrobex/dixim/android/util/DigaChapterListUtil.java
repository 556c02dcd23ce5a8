/*
 * Reads chapter entries out of a DOM tree. getChapterList walks each result child of the root and
 * hands every chapterList child it finds to getChapterItems. getChapterItems turns each item
 * element into a ChapterItem and appends it to the caller's list. Callers get the chapters only
 * through that shared list.
 */
package com.belrobex.dixim.android.util;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DigaChapterListUtil extends ChapterListUtil {
    /**
     * Each item child becomes one ChapterItem. A timeCode child's text goes through
     * TimeUtil.getDurationMsec into timeCodeMsec, an index child's text becomes name, and other
     * children are ignored. If a child repeats, the last one wins. Items are appended, so entries
     * already in chapterList stay, and the return value is the list's total size, not the number
     * added.
     */
    @Override
    protected int getChapterItems(final Node chapterListNode, final List<ChapterItem> chapterList) {
        NodeList numNodes = chapterListNode.getChildNodes();
        for (int i = 0; i < numNodes.getLength(); i++) {
            Node searchNode = numNodes.item(i);
            if (searchNode == null) {
                return chapterList.size();
            }
            if (searchNode.getNodeName().equals("item")) {
                ChapterItem item = new ChapterItem();
                NodeList itemNodes = searchNode.getChildNodes();
                for (int j = 0; j < itemNodes.getLength(); j++) {
                    Node itemNode = itemNodes.item(j);
                    // A null child ends the scan early; the item being read at that moment is not
                    // added to the list.
                    if (itemNode == null) {
                        return chapterList.size();
                    }
                    if (itemNode.getNodeName().equals("timeCode")) {
                        item.timeCodeMsec = TimeUtil.getDurationMsec(getText(itemNode));
                    }
                    else if (itemNode.getNodeName().equals("index")) {
                        item.name = getText(itemNode);
                    }
                }
                chapterList.add(item);
            }
        }
        return chapterList.size();
    }

    /**
     * Every path returns null, so results arrive only through chapterList. With several result or
     * chapterList elements, all their items pile into the one list in document order.
     */
    @Override
    protected String getChapterList(final Node rootNode, final List<ChapterItem> chapterList) {
        NodeList resultElements = rootNode.getChildNodes();
        for (int i = 0; i < resultElements.getLength(); i++) {
            Node element = resultElements.item(i);
            if (element == null) {
                return null;
            }
            if (element.getNodeName().equals("result")) {
                // 各resultの子要素を個別のリストとインデックスで走査する
                NodeList childNodes = element.getChildNodes();
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node searchNode = childNodes.item(j);
                    if (searchNode == null) {
                        return null;
                    }
                    if (searchNode.getNodeName().equals("chapterList")) {
                        getChapterItems(searchNode, chapterList);
                    }
                }
            }
        }
        return null;
    }

}
