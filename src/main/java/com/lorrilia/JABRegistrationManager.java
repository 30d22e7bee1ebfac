/*
 * Checks and obtains a software license for the applet, tied to the page host and this machine's
 * MAC addresses. A license string comes from the server, either by registration number or as a
 * temporary demo. It is validated against features read by LicenseManager, then stored encoded
 * under a registry key built per host, where isComputerRegistered later reads and revalidates it.
 * Validation leaves the parsed license in the manager field, which getLicenseByteArray and
 * getExpirationDate also use. A flag on the browser window marks a check in progress so other
 * applets on the page can wait for it.
 */
package com.lorrilia;

import com.lorrilia.util.Util;
import com.normenix.license.LicenseManager;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JABRegistrationManager {

    //version 2010-11-12 1145
    private String registryKey = "JAB_SOFTWARE_LICENSE";
    /**
     * The four endpoints below serve, in order, the registration page opened in a browser, license
     * requests by registration number, the deallocation check made during every validation, and
     * temporary demo licenses.
     */
    private String registrationUrl = 
            "http://license.licensing-host.example:8080/JABWebsite/Registration.jsp";
    private String licenseUrl =
            "http://license.licensing-host.example:8080/JABWebsite/RequestLicense";
    private String deallocatedUrl =
            "http://license.licensing-host.example:8080/JABWebsite/ILD";
    private String tempLicenseUrl =
            "http://license.licensing-host.example:8080/JABWebsite/RequestTempLicense";
    /**
     * Caps how many MAC addresses getMacAddressesJSONString sends, counting the default one; with
     * 3, the default plus at most two other distinct addresses.
     */
    private int MAX_MAC_ADDRESS = 3;
    /**
     * Holds the last license parsed by validateLicense or getExpirationDate; it is null until one
     * of them has run.
     */
    private LicenseManager manager;
    /**
     * Needed by every browser window lookup and by the applet context scan.
     */
    private JApplet parentApplet;

    public JABRegistrationManager(JApplet parentApplet) {
        System.out.println("JABRegistrationManager version: 2010-11-12 1145");
        this.parentApplet = parentApplet;
    }

    private String getRegistryKey() {
        // The key is the base name, an underscore, then the page host, so each site's license is
        // stored under its own encoded key.
        String unencodedKey = registryKey + "_" +getHostFromDOM();
        System.out.println(unencodedKey);
        return Util.encode(unencodedKey);
    }

    /**
     * Polls once a second until the window flag no longer reads "working"; it returns at once if
     * the flag is absent or the window cannot be reached, and an interrupt does not end the wait.
     */
    private void sleepWhileOtherAppletsAreRegistering() {
        while (areOtherAppletsRegistering()) {
            System.out.println("Other applets are registering so I am going to wait for 1 second then try again.");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                //do nothing
            }
        }
    }

    public String isComputerRegistered() {
        System.out.println("isComputerRegistered...");
        // The flag is set before reading and cleared on every return path, so applets waiting on
        // it see the check end even after an exception.
        setDOMWorking();
        try {
            String encodedLicenseContents = Util.getRegistryKey(getRegistryKey());
            if (encodedLicenseContents == null) {
                System.out.println("No license found");
                setDOMNotWorking();
                // Returns the JSON text [false,""]; the valid case below returns [true,""].
                return getResponseString(false, "");
            } else {
                String licenseContents = Util.decode(encodedLicenseContents);
                if (!validateLicense(licenseContents)) {
                    System.out.println("Could not validate license");
                    // A stored license that fails validation is blanked, so it is not reported as
                    // valid on a later call.
                    Util.setRegistryKey(getRegistryKey(), "");
                    setDOMNotWorking();
                    return getResponseString(false, "");
                } else {
                    setDOMNotWorking();
                    System.out.println("License valid");
                    return getResponseString(true, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            setDOMNotWorking();
            return getResponseString(false, "");
        }
    }

    /**
     * Packs the result and message into a two-element JSON array; for example, (false, "x")
     * becomes [false,"x"].
     */
    private String getResponseString(boolean result, Object message) {
        JSONArray responseArray = new JSONArray();
        responseArray.put(result);
        responseArray.put(message);
        return responseArray.toString();
    }

    /**
     * Sends the registration number, MAC list and encoded host inside an encoded payload field,
     * decodes the reply and reads its license field. The license is validated for this machine and
     * host before it is saved. An empty or invalid license gives the "not valid" message, while
     * any exception (network, decoding, JSON, missing field) reaches the communication error
     * message at the end.
     */
    public String requestLicense(String registrationNumber) {
        try {
            JSONObject parameters = new JSONObject();
            JSONObject payload = new JSONObject();
            payload.put("registrationNumber", registrationNumber);
            payload.put("macAddress", getMacAddressesJSONString());
            payload.put("domain", getHostEncoded());
            parameters.put("payload", Encryption.encodeLine1(payload.toString()));
            String response = Encryption.decodeLine1(Util.sendHttpRequest(licenseUrl, parameters));
            JSONObject responseObject = new JSONObject(response);
            String license = responseObject.getString("license");
            if (license.trim().equals("")) {
                return getResponseString(false, "The license key entered is not valid.  Please correct and try again.");
            }
            if (!validateLicense(license)) {
                return getResponseString(false, "The license key entered is not valid.  Please correct and try again.");
            }
            // saveLicense returns true in every case, so only an exception reaches the final
            // return.
            if (saveLicense(license)) {
                return getResponseString(true, "");
            }
        } catch (Exception ex) {
            Logger.getLogger(JABRegistrationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return getResponseString(false, "There was a problem communicating with the licensing server.  Please contact technical support.");
    }

    /**
     * Encodes the license and stores it under the per-host key; the result is true in every case.
     */
    private boolean saveLicense(String license) {
        Util.setRegistryKey(getRegistryKey(), Util.encode(license));
        return true;
    }

    /**
     * Asks the server whether this registration number has been released. The answer is true only
     * when the decoded reply's payload field, trimmed and lower-cased, equals the fixed phrase;
     * any error gives false, so an unreachable server leaves the license in place.
     */
    private boolean isLicenseDeallocated(String registrationNumber) {
        try {
            JSONObject parameters = new JSONObject();
            JSONObject payload = new JSONObject();
            payload.put("registrationNumber", registrationNumber);
            parameters.put("payload", Encryption.encodeLine2(payload.toString()));
            String response = Encryption.decodeLine2(Util.sendHttpRequest(deallocatedUrl, parameters));
            JSONObject responseObject = new JSONObject(response);
            String deallocatedMessage = responseObject.getString("payload");
            if (!deallocatedMessage.trim().toLowerCase().equals("elvis has left the building")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            Logger.getLogger(JABRegistrationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Runs ordered checks that stop at the first failure: LicenseManager validity, server
     * deallocation of the number in feature p5, presence of p1 (a JSON array of MAC addresses) and
     * p4 (the domain), a MAC match, a domain match, and at least one day left. The manager field
     * is replaced even when validation fails.
     */
    private boolean validateLicense(String licenseContents) {
        try {
            manager = LicenseManager.getInstance(licenseContents);
            if (!manager.isValid()) {
                return false;
            }

            // This makes a server call on every validation, including the stored-license check in
            // isComputerRegistered.
            if (isLicenseDeallocated(manager.getFeature("p5"))) {
                return false;
            }

            String macAddressArrayString = manager.getFeature("p1");
            String domain = manager.getFeature("p4");

            if (macAddressArrayString == null) {
                return false;
            }
            if (domain == null) {
                return false;
            }

            JSONArray macAddressArray = new JSONArray(macAddressArrayString);
            if (!isMacAddressValid(macAddressArray)) {
                return false;
            }

            if (!domain.trim().toLowerCase().equals(getHostFromDOM().trim().toLowerCase())) {
                return false;
            }

            // Zero or fewer days left rejects the license.
            if (manager.daysLeft() < 1) {
                return false;
            }

            return true;

        } catch (Exception ex) {
            Logger.getLogger(JABRegistrationManager.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Returns true when the machine's default MAC address equals any entry in the array; only the
     * default address is compared, not the others sent at request time. A non-string entry throws,
     * which is logged and gives false.
     */
    private boolean isMacAddressValid(JSONArray macAddressArray) {
        String currentMacAddress = Util.getMacAddress();
        try {
            for (int i = 0; i < macAddressArray.length(); i++) {
                String availAddress = macAddressArray.getString(i);
                if (currentMacAddress.equals(availAddress)) {
                    return true;
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(JABRegistrationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    private String getHostFromAppletNotUsed() {
        return parentApplet.getCodeBase().getHost(); //will be www.yourdomain.com
    }

    private String getDOMFlagName() {
        return "_jab_license_lib_working_";
    }

    /**
     * Checks the other applets on the page for one that is currently registering.
     */
    private boolean areOtherAppletsRegistering_java_communication() {
        // Asks the other applets directly through the applet context; any applet that is not a
        // JABApplet fails the cast, which is printed and skipped so the scan continues.
        Enumeration e = parentApplet.getAppletContext().getApplets();
        while (e.hasMoreElements()) {
            try {
                JABApplet jabApplet = (JABApplet) e.nextElement();
                if (jabApplet.getRegistering()) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True only when the window flag reads "working", ignoring case and surrounding spaces; a
     * missing flag, a non-string value or no JavaScript access each yield false.
     */
    private boolean areOtherAppletsRegistering() {
        try {
            netscape.javascript.JSObject win =
                    (netscape.javascript.JSObject) netscape.javascript.JSObject.getWindow(parentApplet);
            String domFlagValue = (String) win.getMember(getDOMFlagName());
            if (domFlagValue == null) {
                return false;
            } else {
                return domFlagValue.trim().toLowerCase().equals(getDOMFlagValue().trim().toLowerCase());
            }

        } catch (Exception e) {
        }
        return false;
    }

    private String getDOMFlagValue() {
        return "working";
    }

    /**
     * Errors are ignored, so without window access no flag is set and other applets do not wait.
     */
    private void setDOMWorking() {
        try {
            netscape.javascript.JSObject win =
                    (netscape.javascript.JSObject) netscape.javascript.JSObject.getWindow(parentApplet);
            win.setMember(getDOMFlagName(), getDOMFlagValue());
        } catch (Exception e) {
        }
    }

    private void setDOMNotWorking() {
        try {
            netscape.javascript.JSObject win =
                    (netscape.javascript.JSObject) netscape.javascript.JSObject.getWindow(parentApplet);
            // Setting the member to null is what areOtherAppletsRegistering reads as not
            // registering.
            win.setMember(getDOMFlagName(), null);
        } catch (Exception e) {
        }
    }

    /**
     *
     * @return the page host name without port and without a leading 'www.'.
     */
    private String getHostFromDOM() {
        try {
            netscape.javascript.JSObject win =
                    (netscape.javascript.JSObject) netscape.javascript.JSObject.getWindow(parentApplet);
            netscape.javascript.JSObject doc =
                    (netscape.javascript.JSObject) win.getMember("document");
            netscape.javascript.JSObject loc =
                    (netscape.javascript.JSObject) doc.getMember("location");
            String host = (String) loc.getMember("host");
            if (host == null || host.equals("")) {
                // An empty host and any error both map to "localhost", so such pages store and
                // validate their licenses under that name.
                return "localhost";
            } else {
                if (host.split(":").length > 1) {
                    host = host.split(":")[0];
                } else {
                    //in case there was no port.
                    host = host.split("/")[0];
                }
                if (host.length() > 4 && host.substring(0, 4).equals("www.")) {
                    host = host.substring(4, host.length());
                }
                return host;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "localhost";
    }

    private String getHostEncoded() {
        // requestLicense sends this encoded host, while requestTempLicense sends the plain one.
        return Util.encode(getHostFromDOM());
    }

    /**
     *
     * @return the default and other available mac addresses as a JSON array string.
     */
    private String getMacAddressesJSONString() {
        // The default address goes first, then other available addresses in order, skipping
        // duplicates, until the cap is reached. For example, default A with available [A, B, C, D]
        // gives ["A","B","C"]: A is skipped as a duplicate, B and C are added, and the size check
        // stops the loop.
        ArrayList macArray = new ArrayList();
        String defaultMacAddress = Util.getMacAddress();
        macArray.add(defaultMacAddress);
        //now add other mac addresses that may be available
        ArrayList availMacAddresses = Util.getAvailableMacAddresses();
        for (Iterator i = availMacAddresses.iterator(); i.hasNext();) {
            // The check runs before next(), so the loop ends as soon as the cap is reached.
            if (macArray.size() >= MAX_MAC_ADDRESS) {
                break;
            }
            String macAddress = (String) i.next();
            if (macArray.indexOf(macAddress) == -1) {
                macArray.add(macAddress);
            }
        }
        return new JSONArray(macArray).toString();
    }

    private String getRegistrationUrl() {
        return registrationUrl;
    }

    private void goToRegistrationPage() {
        try {
            // Opens the registration page in the system's default browser; failures are only
            // logged.
            Desktop desktop = Desktop.getDesktop();
            URI uri = new URI(getRegistrationUrl());
            desktop.browse(uri);
        } catch (IOException ex) {
            Logger.getLogger(JABRegistrationManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(JABRegistrationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String getLicenseByteArray() {
        // Reads feature p7 from the last parsed license, so validateLicense or getExpirationDate
        // must have run first or the call fails on a null manager.
        return manager.getFeature("p7");
    }

    /**
     * Re-reads and parses the stored license without validating it, replacing the manager field. A
     * daysLeft failure returns "Not Registered", more than 10000 days returns "Never", and
     * otherwise today plus daysLeft is formatted as yyyy-MM-dd; for example, 30 days left prints
     * the date 30 days from today.
     */
    public String getExpirationDate() {
        String encodedLicenseContents = Util.getRegistryKey(getRegistryKey());
        String licenseContents = Util.decode(encodedLicenseContents);
        manager = LicenseManager.getInstance(licenseContents);
        int daysLeft;
        try {
            daysLeft = manager.daysLeft();
        } catch (Exception e) {
            Logger.getLogger(JABRegistrationManager.class.getName()).log(Level.SEVERE, "User is not registered");
            return "Not Registered";
        }

        if (daysLeft > 10000) {
            return "Never";
        }

        String DATE_FORMAT_NOW = "yyyy-MM-dd";
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysLeft);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        String date = (sdf.format(calendar.getTime()));
        return date;
    }

    /**
     * Sends the MAC list and plain host, and expects a JSON array whose first element is the
     * outcome and whose second is the license. On "true", the license is validated and saved. It
     * returns that first element, "false" if validation fails, or an empty string after any
     * exception.
     */
    public String requestTempLicense() {
        System.out.println("Attempting to get a temp demo license");

        try {
            JSONObject parameters = new JSONObject();
            JSONObject payload = new JSONObject();
            payload.put("macAddress", getMacAddressesJSONString());
            payload.put("domain", getHostFromDOM());
            parameters.put("payload", Encryption.encodeLine1(payload.toString()));
            String response = Encryption.decodeLine1(Util.sendHttpRequest(tempLicenseUrl, parameters));
            JSONArray result = new JSONArray(response);
            if (result.getString(0).equals("true")) {
                String license = result.getString(1);
                if (!validateLicense(license)) {
                    return "false";
                }
                boolean saveResult = saveLicense(license);
                System.out.println("Here is the result" + saveResult);
            }
            return result.getString(0);
        } catch (Exception ex) {
            Logger.getLogger(JABRegistrationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }
}
