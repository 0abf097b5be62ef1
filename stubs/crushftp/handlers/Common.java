package crushftp.handlers;

import java.net.URLEncoder;

/**
 * Stand-in for the host server's handlers Common. The licence stand-in always refuses:
 * getRegistrationAccess answers "0" whatever was registered.
 */
public class Common
{
    public Common()
    {
    }

    public void register(String name, String email, String code)
    {
    }

    public String getRegistrationAccess(String type, String code)
    {
        return "0";
    }

    /**
     * The host's debug log: the text, or a Throwable's stack trace, on standard output.
     */
    public static void debug(int level, Object o)
    {
        if(o instanceof Throwable)
            ((Throwable)o).printStackTrace(System.out);
        else
            System.out.println(o);
    }

    public static String replace_str(String s, String find, String replace)
    {
        return s.replace(find, replace);
    }

    public static String url_encode(String s)
    {
        return URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The path without its last element: "/a/b/c/" and "/a/b/c" both give "/a/b/".
     */
    public static String all_but_last(String path)
    {
        String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return s.substring(0, s.lastIndexOf("/") + 1);
    }
}
