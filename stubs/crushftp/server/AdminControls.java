package crushftp.server;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for the host server's AdminControls: newFolder makes the folder "path" + "name" of
 * the request, with its parents.
 */
public class AdminControls
{
    public static void newFolder(Properties request, String site, boolean flag)
    {
        new File(request.getProperty("path") + request.getProperty("name")).mkdirs();
    }
}
