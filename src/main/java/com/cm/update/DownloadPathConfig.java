/*
 * Plain holder for one download entry filled in by DownloadPathHandler.
 */
package com.cm.update;

public class DownloadPathConfig {
    public String cpid;
    public String downloadUrl ;
    public String method ;
    public String platform ;

    public enum MethodType {
        downloadPackage,
        openUrl
    }
}
