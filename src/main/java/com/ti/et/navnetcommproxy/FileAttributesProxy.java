package com.ti.et.navnetcommproxy;

import com.ti.eps.navnet.FileAttributes;

import java.nio.charset.StandardCharsets;

/**
 * FileAttributesProxy - NavNet's FileAttributes with the entry's name.
 */
public class FileAttributesProxy extends FileAttributes {

    private String name = null;
    private byte[] nameAsBytes = null;

    public void setName(String name) {
        this.name = name;
    }

    public void setNameAsBytes(byte[] nameAsBytes) {
        this.nameAsBytes = nameAsBytes;
    }

    /**
     * @return the name set, or else the UTF-8 name bytes up to the first NUL
     */
    public String getName() {
        if ((name == null) && (nameAsBytes != null)) {
            int length = 0;
            while ((length < nameAsBytes.length) && (nameAsBytes[length] != 0)) {
                length++;
            }
            return new String(nameAsBytes, 0, length, StandardCharsets.UTF_8);
        }
        return name;
    }
}
