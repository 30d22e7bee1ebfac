package com.normenix.license;

import java.security.GeneralSecurityException;

/**
 * LicenseManager provides access to a collection of attributes that define the
 * permissions of this copy of the application.
 * 
 */
public abstract class LicenseManager {

    /**
     * Holds the lazily created shared manager. The overload that takes license contents never
     * reads or sets it.
     */
    private static LicenseManager instance = null;

    /**
     * Get the shared instance via this getter. It is created on first use.
     * 
     * @return The shared instance of this class.
     */

     public static final LicenseManager getInstance() {
        // The first call creates the manager, and every later call returns that same object.
        if (instance == null) {
            instance = new LicenseManagerImpl();
        }
        return instance;
    }

    /**
     * Creates a new, unshared manager for the given license contents.
     */
    public static final LicenseManager getInstance(String licenseContents) {
        // Each call builds a fresh manager, so two calls with the same contents give two distinct
        // objects.
        return new LicenseManagerImpl(licenseContents);
    }
    // End getInstance

    /**
     * Answer true iff the license is valid.
     * 
     * @exception GeneralSecurityException
     *                The license could not be validated.
     */
    public abstract boolean isValid() throws GeneralSecurityException;

    /**
     * Answer the number of days left on the license.
     * 
     * @return The days left as an int.
     */
    public abstract int daysLeft();

    /**
     * Answer the value for the feature.
     * 
     * @param key
     *            A pseudonym for a feature.
     */
    public abstract String getFeature(String key);

}
// end class LicenseManager
