/*
 * Keeps one sandbox folder under the user's home; init creates it, and folder names are taken
 * relative to it.
 */
package com.lorrilia;

import java.io.File;

/**
 * The user's sandbox folder, JAB_DBJSLibrary in the user's home.
 */
public class DBFileSystemObject {

    public void init() {
        new File(getSandbox()).mkdirs();
    }

    public String getSandbox() {
        return System.getProperty("user.home") + "/JAB_DBJSLibrary/";
    }

    public boolean folderExists(String name) {
        return new File(getSandbox() + name).isDirectory();
    }

    /**
     * Answers false both on failure and when the folder already exists.
     */
    public boolean createFolder(String name) {
        return new File(getSandbox() + name).mkdirs();
    }
}
