/*
 * Holds the name, user, password and type of a source database and of a target database, set once
 * in the constructor. Nothing in this class reads the fields back.
 */
package com.lorrilia;

public class DatabaseConverter {

    private String sourceName;
    private String sourceUser;
    private String sourcePassword;
    private String sourceType;
    private String targetName;
    private String targetUser;
    private String targetPassword;
    private String targetType;

    public DatabaseConverter(String sourceName, String sourceUser, String sourcePassword, String sourceType,
            String targetName, String targetUser, String targetPassword, String targetType) {
        this.sourceName = sourceName;
        this.sourceUser = sourceUser;
        this.sourcePassword = sourcePassword;
        this.sourceType = sourceType;

        this.targetName = targetName;
        this.targetUser = targetUser;
        this.targetPassword = targetPassword;
        this.targetType = targetType;
    }
}
