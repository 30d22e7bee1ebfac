/*
 * Worker whose public methods run conversions and registration checks. convertDatabase and
 * moveStructureOnly each build a fresh DatabaseConversion from the ten connection arguments and
 * return its start() result; moveStructureOnly clears moveData first. isComputerRegistered creates
 * the registration manager that getLicenseByteArray then reuses, so it must be called first.
 */
package com.lorrilia;

import ThreadCommunication.DBThread;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseConverterHelperThread extends DBThread {

    /**
     * Null until isComputerRegistered runs. getLicenseByteArray throws NullPointerException if
     * called before that.
     */
    private JABRegistrationManager manager;

    public Boolean convertDatabase(String sourceHostName, String sourceName, String sourceUser, String sourcePassword,
            String sourceType, String targetHostName, String targetName, String targetUser, String targetPassword,
            String targetType) {
        DatabaseConversion conversion = new DatabaseConversion(sourceHostName, sourceName, sourceUser, sourcePassword,
                sourceType, targetHostName, targetName, targetUser, targetPassword, targetType);

        return conversion.start();
    }

    public Boolean moveStructureOnly(String sourceHostName, String sourceName, String sourceUser, String sourcePassword,
            String sourceType, String targetHostName, String targetName, String targetUser, String targetPassword,
            String targetType) {
        DatabaseConversion conversion = new DatabaseConversion(sourceHostName, sourceName, sourceUser, sourcePassword,
                sourceType, targetHostName, targetName, targetUser, targetPassword, targetType);
        // Set before start() so the run sees it; convertDatabase leaves the field at its default.
        conversion.moveData = false;
        return conversion.start();
    }

    /**
     * Builds a new manager from the parent applet on every call, replacing any earlier one.
     */
    public String isComputerRegistered() {
        manager = new JABRegistrationManager(getParentApplet());

        return manager.isComputerRegistered();
    }

    public String getLicenseByteArray() {
        return manager.getLicenseByteArray();
    }

    /**
     * Creates the file at a fixed path if absent, then deletes it. Always returns true: an
     * IOException is only logged, and delete's result is ignored.
     */
    public boolean test() {
        System.out.println("Creating file...");

        File file = new File("C:\\test.txt");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(DatabaseConverterHelperThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        System.out.println("Deleting file...");

        file.delete();

        return true;
    }

    public String helloWorld() {
        return "Hello world!";
    }
}
