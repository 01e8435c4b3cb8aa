/*
 * SAX handler that collects one DownloadPathConfig for each DownloadPath element. Its attributes
 * fill the fields and its text becomes the URL. The element is added to the list when its end tag
 * arrives. The list is rebuilt at every startDocument, so a handler serves one parse at a time.
 */
package com.cm.update;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class DownloadPathHandler extends DefaultHandler {

	private String currentTagName;
	private List<DownloadPathConfig> downloadPathList;
	private DownloadPathConfig currentDownloadPath;

	public List<DownloadPathConfig> getDownloadPathList() {
		return downloadPathList;
	}

	@Override
	public void startDocument() throws SAXException {
		downloadPathList = new ArrayList<DownloadPathConfig>();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// localName is filled in only by a namespace-aware parser, which is how
		// DownloadPathConfigParser configures it.
		if (localName.equals("DownloadPath")) {
			currentDownloadPath = new DownloadPathConfig();
			currentDownloadPath.cpid = atts.getValue("CPID");
			currentDownloadPath.method = atts.getValue("method");
			currentDownloadPath.platform = atts.getValue("platform");
		}
		this.currentTagName = localName;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (currentTagName != null) {
			String data = new String(ch, start, length);
			if (currentTagName.equals("DownloadPath")) {
				// The parser may deliver one text node in several chunks, so the chunks are
				// appended to one another rather than replacing the URL.
				currentDownloadPath.downloadUrl = currentDownloadPath.downloadUrl == null ? data : currentDownloadPath.downloadUrl + data;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		if (localName.equals("DownloadPath")) {
			downloadPathList.add(currentDownloadPath);
			currentDownloadPath = null ;
		}
		// Clearing the tag name makes text that follows the end tag, such as whitespace between
		// elements, get ignored.
		this.currentTagName = null;
	}

}
