/*
 * Names the three asset archives that may be unpacked, plus the shared-preferences file and keys
 * that record whether unpacking is still needed.
 */
package com.bz.simplesdk.releasedata;

public class Config {
    public static final String dataZipFileName = "data.save";
    public static final String extdataZipFileName = "extdata.save";
    public static final String extobbZipFileName = "extobb.save";
    public static final String fileSharedName = "bzReleaseData";
    public static final String keyFirstRun = "isFirstRun";
    public static final String keyNeedReleaseData = "isNeedReleaseData";
}
