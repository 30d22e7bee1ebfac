/*
 * Stand-in for the licensing vendor's validator, which is not to be had. No licence validates
 * here and no key is made: isValid() is false, every feature is absent and daysLeft() throws.
 */
package com.normenix.license;

public class LicenseManagerImpl extends LicenseManager {

    public LicenseManagerImpl() {
    }

    public LicenseManagerImpl(String contents) {
    }

    public boolean isValid() {
        return false;
    }

    public int daysLeft() {
        throw new IllegalStateException("No licence validates here");
    }

    public String getFeature(String key) {
        return null;
    }
}
