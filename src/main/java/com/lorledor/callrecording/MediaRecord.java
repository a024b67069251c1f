package com.lorledor.callrecording;

import java.io.File;

/**
 * One recording in a list: its file, the name shown, its age text and the file's full name.
 */
public class MediaRecord {

    private File file;
    private String name;
    private String value;
    private String fullName;

    public MediaRecord(File file, String name, String value, String fullName) {
        this.file = file;
        this.name = name;
        this.value = value;
        this.fullName = fullName;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getFullName() {
        return fullName;
    }
}
