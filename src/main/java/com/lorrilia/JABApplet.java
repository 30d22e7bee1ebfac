package com.lorrilia;

import ThreadCommunication.ThreadCommunicator;

import javax.swing.JApplet;

import org.json.JSONArray;

/**
 * Base of the JAB applets: starts the applet's DBThread class behind a ThreadCommunicator and
 * checks the computer's registration through it.
 */
public abstract class JABApplet extends JApplet {

    protected String version;
    protected ThreadCommunicator threadCommunicator;
    private volatile boolean registering;
    private boolean registered;
    private String licenseByteArray;

    abstract Class getThreadCommunicatorClass();

    @Override
    public void init() {
        try {
            threadCommunicator = new ThreadCommunicator(getThreadCommunicatorClass(), this);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        registering = true;
        try {
            Object answer = threadCommunicator.invokeMethod("isComputerRegistered");
            registered = answer != null && new JSONArray((String) answer).getBoolean(0);
            if (registered) {
                licenseByteArray = (String) threadCommunicator.invokeMethod("getLicenseByteArray");
            }
        } catch (Exception e) {
            e.printStackTrace();
            registered = false;
        } finally {
            registering = false;
        }
    }

    public boolean getRegistering() {
        return registering;
    }

    public boolean getRegistered() {
        return registered;
    }

    /**
     * Character i of the licence's byte array, or "0" when unregistered or out of range.
     */
    public String getLicenseByte(int i) {
        if (!registered || licenseByteArray == null || i < 0 || i >= licenseByteArray.length()) {
            return "0";
        }
        return licenseByteArray.substring(i, i + 1);
    }
}
