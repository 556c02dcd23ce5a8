/*
 * Copies a device's identity from one XML description into another: UDN and friendlyName are read
 * by XPath from the source, written into the matching nodes of the target, and the target file is
 * rewritten in place. Writing goes through a temporary file in the same directory, which is
 * flushed, synced to disk and then renamed over the target. Parsing uses a DocumentBuilder, with
 * namespace awareness off unless the two-argument overload asks for it.
 */
package com.belrobex.dixim.android.dms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtil {

	/**
	 * 設定ファイルを開き、必要な項目のみを新しいファイルにセットして、新しいファイルを出力
	 */
	public static void importDmsDescParameters(File originalDesc, File newDesc) {
		// One XPath object serves both the reads from the source and the writes into the target.
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			// 設定ファイルを読み込み
			Document document = openXmlDocument(originalDesc);

			// 設定ファイルから必要な項目のみ抜き出す
			String udnValue = xpath.evaluate("/root/device/UDN", document);
			// The string form of evaluate returns empty text for a missing node, so a missing UDN
			// or friendlyName leaves newDesc untouched.
			if (udnValue == null || udnValue.isEmpty()) {
				// 空の場合は処理継続できないので終了
				return;
			}
			String frindlyNameValue = xpath.evaluate("/root/device/friendlyName", document);
			if (frindlyNameValue == null || frindlyNameValue.isEmpty()) {
				// 空の場合は処理継続できないので終了
				return;
			}

			// 新しい設定ファイルを読み込み
			Document newDoc = openXmlDocument(newDesc);

			// 新しい設定ファイルに必要な項目を上書き
			setNodeValue(xpath, newDoc, "/root/device/UDN", udnValue);
			// Values replace the whole text content of each target node, dropping any child
			// elements it had.
			setNodeValue(xpath, newDoc, "/root/device/friendlyName", frindlyNameValue);

			// 新しい設定ファイルに一括上書き保存
			outputXmlFile(newDoc, newDesc);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * XMLファイルを開く（名前空間対応なし）
	 * @param xml ファイルオブジェクト
	 * @return ドキュメントオブジェクト
	 * @throws ParserConfigurationException ここを参照 {@link ParserConfigurationException the exception indicating a serious configuration error}
	 * @throws IOException ここを参照 {@link IOException the exception indicating a failure}
	 * @throws SAXException ここを参照 {@link SAXException the exception indicating a failure}
	 */
	public static Document openXmlDocument(File xml) throws ParserConfigurationException, IOException, SAXException {
		return openXmlDocument(xml, false);
	}

	 /**
	 * 既存のものを上書きでXML出力（テンポラリファイル経由）
	 *
	 * @param doc ドキュメントオブジェクト
	 * @param file 上書きファイルオブジェクト
	 * @throws TransformerException ここを参照 {@link TransformerException TransformerException}
	 * @throws IOException ここを参照 {@link IOException IOException}
	 */
	public static void outputXmlFile(Document doc, File file) throws TransformerException, IOException {

		Transformer transFormer = TransformerFactory.newInstance().newTransformer();
		// Indented output keeps the rewritten file readable; the transformer otherwise copies the
		// DOM unchanged.
		transFormer.setOutputProperty(OutputKeys.INDENT, "yes");

		// テンポラリファイルを指定ディレクトリに作成
		File tmpFile = File.createTempFile(file.getName(), ".tmp",
				file.getParentFile());

		BufferedOutputStream bos = null;
		try {
			// テンポラリファイル経由でStreamResultの書き込み先を決定
			FileOutputStream fos = new FileOutputStream(tmpFile);
			bos = new BufferedOutputStream(fos, 1024 * 64);

			// 出力
			transFormer.transform(new DOMSource(doc), new StreamResult(bos));

			// flush & sync
			bos.flush();
			// Syncing puts the bytes on the device before the original is deleted, so complete
			// data exists on disk at every step.
			fos.getFD().sync();
			bos.close();
			bos = null;

			// 上書きしたいファイルを削除
			file.delete();

			// リネーム
			tmpFile.renameTo(file);

		} finally {
			// close
			if (bos != null) {
				bos.close();
				bos = null;
			}
			// 生成したテンポラリファイルを削除
			tmpFile.delete();
		}
	}

	private static void setNodeValue(XPath xpath, Document doc,
			String nodePath, String value) throws XPathExpressionException {
		((Node)xpath.evaluate(nodePath, doc, XPathConstants.NODE)).setTextContent(value);
	}

	public static Document openXmlDocument(File xml, boolean namespaceAware) throws ParserConfigurationException, IOException, SAXException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(namespaceAware);
		DocumentBuilder db;
		db = dbf.newDocumentBuilder();
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(xml));
		try {
			return db.parse(bis);
		} finally {
			// The input stream is closed whether parse returns or throws.
			bis.close();
		}
	}
}
