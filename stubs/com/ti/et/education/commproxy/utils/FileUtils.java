// Stand-in for the framework's FileUtils type: file name and copy helpers.
package com.ti.et.education.commproxy.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the extension of the name's last part with its dot (".tns"), "" when it has none
     */
    public static String getExtension(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot);
    }

    public static void filecopy(File source, File dest) throws IOException {
        Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
