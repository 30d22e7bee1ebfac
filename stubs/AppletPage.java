/*
 * Stand-in for a web page with the Java plug-in, which is not to be had. It creates the applet
 * with the page's parameters, shows it in a window, calls init() and start() as the plug-in does,
 * then does the page script's part: one call a line from standard input as a JSON array
 * ["method", arg, ...], each answer printed on one line. At the end of input it calls stop() and
 * destroy().
 *
 *   java @stubs/jvm.args -cp 'target/classes:target/lib/*' AppletPage <applet class> [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

import org.json.JSONArray;

public class AppletPage implements AppletStub, AppletContext {

    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    private final Applet applet;
    private final URL base;

    AppletPage(Applet applet, String[] pairs) throws Exception {
        this.applet = applet;
        this.base = new URL("http://localhost/");
        for (String pair : pairs) {
            int equals = pair.indexOf('=');
            parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getConstructor().newInstance();
        AppletPage page = new AppletPage(applet, java.util.Arrays.copyOfRange(args, 1, args.length));
        applet.setStub(page);
        JFrame window = new JFrame(args[0]);
        window.add(applet);
        window.setSize(500, 400);
        window.setVisible(true);
        applet.init();
        applet.start();
        window.validate();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                System.out.println(page.call(line));
            }
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    /**
     * Calls the applet's public method of that name and argument count; the answer as one line.
     */
    String call(String line) {
        try {
            JSONArray call = new JSONArray(line);
            Object[] args = new Object[call.length() - 1];
            for (int i = 0; i < args.length; i++) {
                Object arg = call.get(i + 1);
                args[i] = arg instanceof Number ? Integer.valueOf(((Number) arg).intValue()) : arg;
            }
            for (Method method : applet.getClass().getMethods()) {
                if (method.getName().equals(call.getString(0)) && method.getParameterCount() == args.length) {
                    Object answer = method.invoke(applet, args);
                    return answer instanceof Object[] ? new JSONArray(answer).toString() : String.valueOf(answer);
                }
            }
            return "error: no public method " + call.getString(0) + " taking " + args.length + " arguments";
        } catch (InvocationTargetException e) {
            return "error: " + e.getCause();
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return applet.getToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public java.util.Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        System.out.println("showDocument " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
