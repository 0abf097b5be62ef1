package Radius;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * One class loader, shared by all instances, for JRadius and RadiusProxy, apart from the host's
 * classes: its parent is the platform class loader, and it sees where the plug-in's own classes
 * are (its jar in the host) and every jar in the folder that holds them.
 */
public class JarProxy
{
    static JarProxy jarProxy = null;

    public ClassLoader loader = null;

    public JarProxy() throws Exception
    {
        File plugin = new File(JarProxy.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Vector urls = new Vector();
        urls.addElement(plugin.toURI().toURL());
        File[] files = plugin.getParentFile().listFiles();
        for(int x = 0; x < files.length; x++)
        {
            if(files[x].getName().toLowerCase().endsWith(".jar") && !files[x].equals(plugin))
                urls.addElement(files[x].toURI().toURL());
        }
        loader = new URLClassLoader((URL[])urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }

    public static synchronized JarProxy instance() throws Exception
    {
        if(jarProxy == null)
            jarProxy = new JarProxy();
        return jarProxy;
    }
}
