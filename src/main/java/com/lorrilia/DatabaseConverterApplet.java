/*
 * Applet entry point that shows the converter panel when the registration and license checks pass.
 * It also exposes moveStructureOnly, which forwards its arguments by method name through
 * threadCommunicator to the helper class named by getThreadCommunicatorClass.
 */
package com.lorrilia;

import javax.swing.JLabel;

public class DatabaseConverterApplet extends JABApplet {

    @Override
    public void init() {
        version = "03.001.0003";

        super.init();

        // License flags come back as strings. Byte 6 must equal "1" for the panel to load. A
        // registered copy without that flag falls to the last branch and gets an explanatory label
        // instead.
        if (getRegistered() == true && getLicenseByte(6).equals("1")) {
            add(new DatabaseConverterPanel(threadCommunicator));
        } else if (getRegistered() == false) {
            System.out.println("JAB not registered.");
            JLabel label = new JLabel("Could not load.  See log for details.");
            add(label);
        } else {
            System.out.println("Your version of JAB does not support this feature.");
            JLabel label = new JLabel("Your version of JAB does not support this feature.");
            add(label);
        }
    }

    /**
     * Returns false when the copy is not registered, when license byte 8 isn't "1", or when the
     * forwarded call yields null. Otherwise it returns the Boolean result of the helper's run.
     */
    public boolean moveStructureOnly(String sourceHostName, String sourceName, String sourceUser, String sourcePassword,
            String sourceType, String targetHostName, String targetName, String targetUser, String targetPassword,
            String targetType) {
        if (getRegistered() == false) {
            return false;
        } else {
            if (getLicenseByte(8).equals("1")) {
                Object obj = threadCommunicator.invokeMethod(
                        "moveStructureOnly", sourceHostName, sourceName, sourceUser, sourcePassword, sourceType,
                        targetHostName, targetName, targetUser, targetPassword, targetType);
                
                if (obj == null) {
                    return false;
                } else {
                    return (Boolean)obj;
                }
            } else {
                System.out.println("Your version of JAB does not support this feature.");
                return false;
            }
        }
    }

    @Override
    Class getThreadCommunicatorClass() {
        return DatabaseConverterHelperThread.class;
    }
}
