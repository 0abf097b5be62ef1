import java.io.File;
import java.io.FileInputStream;
import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Example that plays the host server's part, and no more: it loads the plug-in class, lays the
 * settings file over its defaults, and calls run(info) for each username and password given, in
 * turn and in one process, then prints what the plug-in put into info and user_info.
 * Usage: Host Radius.Start|Radius.Start_Old_Normal settings.properties user password [user password ...]
 */
public class Host
{
    public static void main(String[] args) throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        System.setProperty("crushftp.plugins", new File("target/host").getAbsolutePath() + "/");
        Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Properties settings = (Properties)plugin.getClass().getMethod("getDefaults").invoke(plugin);
        FileInputStream in = new FileInputStream(args[1]);
        settings.load(in);
        in.close();
        plugin.getClass().getMethod("setSettings", Properties.class).invoke(plugin, settings);
        for(int x = 2; x + 1 < args.length; x += 2)
        {
            Properties user_info = new Properties();
            user_info.put("user_ip", "127.0.0.1");
            Properties info = new Properties();
            info.put("action", "login");
            info.put("username", args[x]);
            info.put("password", args[x + 1]);
            info.put("user", new Properties());
            info.put("user_info", user_info);
            plugin.getClass().getMethod("run", Properties.class).invoke(plugin, info);
            System.out.println("info: " + info);
            System.out.println("user_info: " + user_info);
        }
        System.exit(0);
    }
}
