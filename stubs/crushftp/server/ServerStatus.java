package crushftp.server;

/**
 * Stand-in for the host server's ServerStatus. The stand-in host holds no registration, so SG
 * answers "" for every key.
 */
public class ServerStatus
{
    public static ClassLoader classLoader = ServerStatus.class.getClassLoader();

    public static String SG(String key)
    {
        return "";
    }
}
