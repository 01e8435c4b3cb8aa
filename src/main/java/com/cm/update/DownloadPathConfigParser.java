/*
 * Turns an XML stream into a list of DownloadPathConfig entries by running a SAX parse with
 * DownloadPathHandler. Namespace awareness is switched on because the handler matches on
 * localName.
 */
package com.cm.update;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class DownloadPathConfigParser {

    private static DownloadPathConfigParser instance;

    /**
     * The shared instance is created lazily on the first call.
     */
    public static DownloadPathConfigParser GetInstance() {
        if (instance == null) {
            instance = new DownloadPathConfigParser();
        }
        return instance;
    }

    /**
     * Returns null when parsing fails for any reason; the stream is closed only when parsing
     * succeeds.
     */
    public List<DownloadPathConfig> Parse(InputStream inputStream) {

        List<DownloadPathConfig> downloadPathList = null;

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Disable external entities where the parser supports it
            try {
                // Parsers that do not support these features throw, and the exception is ignored
                // so parsing still goes ahead.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            SAXParser saxParser = spf.newSAXParser();
            DownloadPathHandler handler = new DownloadPathHandler();
            saxParser.parse(inputStream, handler);
            inputStream.close();
            downloadPathList = handler.getDownloadPathList();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return downloadPathList;
    }
}
