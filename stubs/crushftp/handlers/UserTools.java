package crushftp.handlers;

/**
 * Stand-in for the host server's UserTools.
 */
public class UserTools
{
    public static boolean isValidUsername(String name)
    {
        return name.trim().length() > 0 && !name.matches(".*[/\\\\:*?\"<>|].*");
    }
}
