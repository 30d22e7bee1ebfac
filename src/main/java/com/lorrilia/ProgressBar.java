/*
 * Applet that, once the base class reports registration, opens a progress window for the file
 * named by the FILE parameter and lets the page poll its state.
 */
package com.lorrilia;

import ThreadCommunication.ThreadCommunicator;

public class ProgressBar extends JABApplet {

    private ThreadCommunicator thread;
    private String download;
    ProgressBarFrame frame;

    public ProgressBar() {
    }

    /**
     * Initialization method that will be called after the applet is loaded into
     * the browser.
     */
    @Override
    public void init() {
        System.out.println("Progress Bar Applet Version:  2.003.0010");
        super.init();
        download = getParameter("FILE");
        // When unregistered, no frame is created, and isComplete returns null before it would
        // touch the frame.
        if (!getRegistered()) return;
        frame = new ProgressBarFrame();
        frame.getProgressBarFrame(threadCommunicator, download);
    }

    /**
     * Returns "not done" while running, "true" once finished, and "false" when canceled.
     */
    public String isComplete() {
        if (!getRegistered()) return null;
        if (!frame.finished && !frame.canceled) {
            return "not done";
        } else if (frame.finished) {
            return "true";
        } else {
            return "false";
        }
    }

    @Override
    Class getThreadCommunicatorClass() {
        return ProgressBarThread.class;
    }
}
