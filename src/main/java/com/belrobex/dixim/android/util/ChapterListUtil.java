/*
 * Fetches chapter XML and turns it into ChapterItem lists. getChapterListUtil picks a subclass
 * from a DidlObjectInfo, stores the chapter source URL in chapterInfo and starts getChapterListXml
 * at once. That method downloads the text on an AsyncTask and hands it to the listener on the
 * background thread. The caller then passes the XML to parseChapterList, which builds a DOM and
 * calls the subclass's getChapterList and getChapterItems. cancel and the background reader share
 * isCanceled and task.
 */
package com.belrobex.dixim.android.util;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * チャプタ情報を扱うクラス。
 */
public abstract class ChapterListUtil {

	private  AsyncTask<Void, Void, Void> task = null;
	private boolean isCanceled = false;

	protected String chapterInfo = null;
	
	public static ChapterListUtil getChapterListUtil(DidlObjectInfo info, GetChapterListXmlListener listener) {
		ChapterListUtil chapterListUtil = null;
		String chapterInfo = null;
		
		// 再生対象リソースのpxnChapterListを確認する。
		String resUrl = info.getResourceUrl();
		// Only the resource whose URL equals the playback URL is checked. The loop stops at that
		// match even if its chapter list is null, and a null playback URL matches nothing.
		for (ResInfo mediaObject : info.getResInfoList()) {
			String url = mediaObject.getResourceUrl();
			if (resUrl != null && resUrl.equals(url)) {
				chapterInfo = mediaObject.getPxnChapterList();
				break;
			}
		}
		// A chapter list on the matched resource takes priority over AV chapter info; if neither
		// exists, the result is null and no download starts.
		if (chapterInfo != null) {
			// pxnChapterListでチャプタ一覧データを取得できた場合
			chapterListUtil = new DigaChapterListUtil();
			chapterListUtil.setChapterInfo(chapterInfo);
			chapterListUtil.getChapterListXml(listener);
			return chapterListUtil;
		}
		
		// MAIN-AVデータを確認する。
		if (info.getAvChapterInfo() != null) {
			chapterListUtil = new AvChapterInfoUtil();
			chapterInfo = info.getAvChapterInfo();
		}
		
		if (chapterListUtil != null && chapterInfo != null) {
			chapterListUtil.setChapterInfo(chapterInfo);
			chapterListUtil.getChapterListXml(listener);
		}
		
		return chapterListUtil;
	}
	
	public void setChapterInfo(String chapterInfo) {
		this.chapterInfo = chapterInfo;
	}
	
	/**
	 * チャプタ一覧情報を取得するタスクをキャンセルする。
	 */
	public void cancel() {
		isCanceled = true;
		if (task != null) {
			task.cancel(true);
		}
		task = null;
	}
	
	/**
	 * Cancels any task still running, resets the flag and starts a new download; always returns
	 * true.
	 */
	public boolean getChapterListXml(final GetChapterListXmlListener listener) {
		
		// チャプター情報の取得。
		if (task != null) {
			task.cancel(true);
		}
		isCanceled = false;
		task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return getChapterListXmlInBackground(listener);
			}
		}.execute();
		
		return true;
	}
	
	protected Void getChapterListXmlInBackground(final GetChapterListXmlListener listener) {
		final HttpReader reader = new HttpReader();
		// Both the connect and read timeouts are set to 1000 on the reader.
		reader.setTimeOut(1000);
		reader.setReadTimeOut(1000);
		// 接続
		if (reader.connect("GET", chapterInfo) == false) {
			return null;
		}
		
		StringBuilder xmlBuilder = new StringBuilder();
			
		// 取得したXMLをBuilderに格納
		try {
			while(true) {
				final String line = reader.readLine();
				if (line == null) {
					break;
				}
				// Cancellation is checked between lines only. After cancellation the partial XML
				// read so far is not passed to the listener.
				if (isCanceled || Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				// Lines are joined with no separator added between them.
				xmlBuilder.append(line);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
			
		final String xml = xmlBuilder.toString();
		reader.close();
		// Checked again after the reader is closed, so a cancel during reading, or one after the
		// last line, suppresses the callback.
		if (isCanceled || Thread.currentThread().isInterrupted()) {
			return null;
		}
		
		listener.getDocumentCompleted(xml);
		// Clears the task reference after a completed run; after an interrupt, the reference is
		// left for cancel or the next getChapterListXml to replace.
		if (!Thread.currentThread().isInterrupted()) {
			task = null;
		}
		
		return null;
	}
	
	/**
	 * Returns the value of the first direct text child, e.g. "12.5" for
	 * <chapter_point>12.5</chapter_point>. Children of other types, such as CDATA or elements, are
	 * skipped, and null means no text child was found.
	 */
	protected String getText(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
		    if (child == null) {
		        return null;
		    }
			if (child.getNodeType() == Node.TEXT_NODE) {
				return child.getNodeValue();
			}
		}
		return null;
	}

	protected abstract int getChapterItems(Node node, List<ChapterItem> items);
	protected abstract String getChapterList(Node node, List<ChapterItem> items);
	
	/**
	 * チャプタ一覧情報を解析する。<br>
	 * 一覧化した情報の格納先のlistには、ChapterItemクラスのインスタンスが格納される。<br>
	 * 
	 * @param xml 解析するXML文字列
	 * @param items 格納先のChapterItemクラスのインスタンスを格納するリスト
	 * @return 処理の成否真偽値
	 */
	public boolean parseChapterList(String xml, List<ChapterItem> items) {

		final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// 外部エンティティを読み込まない
		try {
			// Turns off external entity loading; a parser that rejects these features still goes
			// on to parse.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 未対応のパーサではそのまま続行する
		}
		DocumentBuilder builder = null;
		try {
			builder = builderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		}
		final Document document;
		try {
			// xml must be non-null, since getBytes on null throws NullPointerException.
			document = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch (DOMException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// The list is cleared only after a successful parse, so on failure it keeps its earlier
		// contents. True is returned even when no chapters are found.
		items.clear();
		getChapterList(document, items);
		
		return true;
	}

	/**
	 * getDocumentCompleted is called from the background task thread, not the UI thread.
	 */
	public interface GetChapterListXmlListener {
		public void getDocumentCompleted(String responsBody);

		public void onError(int statusCode);
	}
}
