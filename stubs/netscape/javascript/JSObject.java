/*
 * Stand-in for the browser plug-in's LiveConnect class netscape.javascript.JSObject (the browser
 * is not to be had here). getWindow answers the page's window: one per applet context, whose
 * members are kept, and whose document.location.host is the host of the applet's document base.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;
import java.util.HashMap;
import java.util.Map;

public abstract class JSObject {

    private static final Map<AppletContext, JSObject> windows = new HashMap<AppletContext, JSObject>();

    public static JSObject getWindow(Applet applet) {
        if (applet == null) {
            return null;
        }
        synchronized (windows) {
            JSObject window = windows.get(applet.getAppletContext());
            if (window == null) {
                Members location = new Members();
                location.setMember("host", applet.getDocumentBase().getHost());
                Members document = new Members();
                document.setMember("location", location);
                window = new Members();
                window.setMember("document", document);
                windows.put(applet.getAppletContext(), window);
            }
            return window;
        }
    }

    public abstract Object getMember(String name);

    public abstract void setMember(String name, Object value);

    private static class Members extends JSObject {

        private final Map<String, Object> members = new HashMap<String, Object>();

        public synchronized Object getMember(String name) {
            return members.get(name);
        }

        public synchronized void setMember(String name, Object value) {
            members.put(name, value);
        }
    }
}
