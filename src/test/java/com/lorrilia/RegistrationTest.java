/*
 * Checks the answers of JABRegistrationAppletThread's licence calls, made by name through a
 * ThreadCommunicator. An HTTP server from the LicenseServer class runs on port 8080 for each test
 * and is stopped after it. requestLicense answers a JSON array of success and a message, and the
 * message changes once the server is gone.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ThreadCommunication.ThreadCommunicator;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Registration through JABRegistrationAppletThread, as JABRegistrationApplet joins it, against
 * the LicenseServer stand-in (stubs/hosts points the licence host at 127.0.0.1:8080).
 */
class RegistrationTest {

    private HttpServer licenseServer;
    private ThreadCommunicator tc;

    @BeforeEach
    void start() throws Exception {
        // LicenseServer is found by name through reflection; its static start(int) returns the
        // running HttpServer.
        licenseServer = (HttpServer) Class.forName("LicenseServer").getMethod("start", int.class).invoke(null, 8080);
        tc = Support.communicator(JABRegistrationAppletThread.class);
    }

    @AfterEach
    void stop() {
        // A test that stops the server itself clears the field, so it is not stopped twice.
        if (licenseServer != null) {
            licenseServer.stop(0);
        }
    }

    @Test
    void requestLicenseIsRefusedAndWithoutAServerReportsTheCommunicationProblem() {
        assertEquals("[false,\"The license key entered is not valid.  Please correct and try again.\"]",
                tc.invokeMethod("requestLicense", "ABC-123"));
        // With the server stopped the same request reports a communication problem instead of an
        // invalid key.
        licenseServer.stop(0);
        licenseServer = null;
        assertEquals("[false,\"There was a problem communicating with the licensing server.  Please contact technical support.\"]",
                tc.invokeMethod("requestLicense", "ABC-123"));
    }

    @Test
    void requestTempLicenseIsRefused() {
        // This call answers plain text "false", not the JSON array requestLicense uses.
        assertEquals("false", tc.invokeMethod("requestTempLicense"));
    }

    @Test
    void expirationDateWithoutAStoredLicence() {
        assertEquals("Not Registered", tc.invokeMethod("getExpirationDate"));
        // With nothing stored, the answer is false with an empty second element.
        assertEquals("[false,\"\"]", tc.invokeMethod("isComputerRegistered"));
    }
}
