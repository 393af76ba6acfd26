// Stand-in for the framework's file module: paths under the file root af.file.root and their download addresses.
package com.af.v4.system.common.file.utils;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Joins type folder and file name to the root, or to the download prefix.
 */
@Component
public class FilePathUtil {
    private final String root;
    private final String downloadPrefix;

    public FilePathUtil(@Value("${af.file.root}") String root, @Value("${af.file.download-prefix}") String downloadPrefix) {
        this.root = root;
        this.downloadPrefix = downloadPrefix;
    }

    public String getFileFullPathByServer(String fileType, String fileName) {
        return new File(root, fileType).getAbsolutePath() + File.separator + fileName;
    }

    public String getFileDownloadUrlByServer(String fileType, String fileName) {
        return downloadPrefix + "/" + fileType + "/" + fileName;
    }
}
