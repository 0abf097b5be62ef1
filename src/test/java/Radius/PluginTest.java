package Radius;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each job through both plug-in classes, called as the host calls them, against the FreeRADIUS
 * test server that src/test/radius.sh starts.
 */
@RunWith(Parameterized.class)
public class PluginTest
{
    /**
     * Each run is labelled by its class name.
     */
    @Parameters(name = "{0}")
    public static Object[] classes()
    {
        // These are simple class names in package Radius, matched in plugin().
        return new Object[]{"Start_Old_Normal", "Start"};
    }

    /**
     * Filled in by the runner before setUp, so plugin() can branch on it.
     */
    @Parameter
    public String name;

    Object plugin;

    Properties settings;

    File home;

    @BeforeClass
    public static void host()
    {
        Security.addProvider(new BouncyCastleProvider());
        // The plug-ins read this folder, with its trailing slash; the uVFS assertion below builds
        // its expected path from it.
        System.setProperty("crushftp.plugins", new File("target/host").getAbsolutePath() + "/");
    }

    @Before
    public void setUp() throws Exception
    {
        // Every test starts from a licensed plug-in with fresh settings.
        plugin = plugin(true);
        // Each class gets its own home folder, so the two runs never see each other's user
        // folders.
        home = new File("target/home-" + name);
    }

    /** The plug-in with the test server's settings; licensed begins it behind the licence check. */
    Object plugin(boolean licensed) throws Exception
    {
        Object p;
        if(name.equals("Start"))
            p = licensed ? new Start(){ public boolean isEnterprise(){ return true; } } : new Start();
        else
            p = licensed ? new Start_Old_Normal(){ public boolean isEnterprise(){ return true; } } : new Start_Old_Normal();
        // The defaults object itself is kept in the field, so later puts in a test reach the
        // plug-in.
        settings = (Properties)call(p, "getDefaults");
        settings.put("enabled", "true");
        settings.put("radius_host", "127.0.0.1");
        settings.put("radius_port", "18112");
        settings.put("shared_secret", "testing123");
        settings.put("home_folder", "target/home-" + name + "/");
        call(p, "setSettings", settings);
        return p;
    }

    /**
     * getMethod needs the declared parameter types exactly, so each argument's runtime class must
     * match them; a Boolean is mapped to boolean for replace_user_vars.
     */
    Object call(Object p, String method, Object... args) throws Exception
    {
        Class[] types = new Class[args.length];
        for(int x = 0; x < args.length; x++)
            types[x] = args[x] instanceof Boolean ? boolean.class : args[x].getClass();
        return p.getClass().getMethod(method, types).invoke(p, args);
    }

    Properties info(String username, String password)
    {
        Properties user_info = new Properties();
        user_info.put("user_ip", "127.0.0.1");
        Properties info = new Properties();
        info.put("action", "login");
        info.put("username", username);
        info.put("password", password);
        info.put("user", new Properties());
        info.put("user_info", user_info);
        return info;
    }

    /**
     * The plug-in writes its verdict into info, so the same object is returned.
     */
    Properties run(Properties info) throws Exception
    {
        call(plugin, "run", info);
        return info;
    }

    /**
     * Only an action of "success" counts; a challenge leaves "login".
     */
    boolean login(String username, String password) throws Exception
    {
        return run(info(username, password)).getProperty("action").equals("success");
    }

    @Test
    public void settingsAreKeptAndStampedWithTheVersion() throws Exception
    {
        Properties p = (Properties)call(plugin, "getDefaults");
        assertEquals("CHAPAuthenticator", p.getProperty("authenticator"));
        p.put("version", "1");
        call(plugin, "setSettings", p);
        assertSame(p, call(plugin, "getSettings"));
        // The version put in is overwritten with 4.2 by setSettings.
        assertEquals("4.2", p.getProperty("version"));
    }

    @Test
    public void loginGate() throws Exception
    {
        assertTrue(login("bob", "bobpass"));
        Properties info = info("bob", "bobpass");
        info.put("action", "logout");
        // A logout passes through with its action unchanged.
        assertEquals("logout", run(info).getProperty("action"));

        settings.put("enabled", "false");
        // When disabled, a login is refused unless the request carries override_enabled.
        assertFalse(login("bob", "bobpass"));
        info = info("bob", "bobpass");
        info.put("override_enabled", "true");
        assertEquals("success", run(info).getProperty("action"));

        settings.put("enabled", "true");
        settings.put("server_item", "127.0.0.1_2121");
        info = info("bob", "bobpass");
        ((Properties)info.get("user_info")).put("bind_ip_config", "127.0.0.1");
        ((Properties)info.get("user_info")).put("bind_port", "2121");
        assertEquals("success", run(info).getProperty("action"));
        assertFalse(login("bob", "bobpass"));

        settings.put("server_item", "");
        settings.put("home_folder", "");
        // Even with server_item cleared, a blank home_folder makes the login fail.
        assertFalse(login("bob", "bobpass"));
    }

    @Test
    public void licenceCheckRefusesWithoutRegistration() throws Exception
    {
        plugin = plugin(false);
        assertFalse(login("bob", "bobpass"));
    }

    @Test
    public void eachAuthenticatorAcceptsTheRightPasswordOnly() throws Exception
    {
        // Each listed authenticator must accept the right password and refuse a wrong one.
        String[] authenticators = {"CHAPAuthenticator", "PAPAuthenticator", "EAPMD5Authenticator", "EAPMSCHAPv2Authenticator", "MSCHAPv2Authenticator"};
        for(int x = 0; x < authenticators.length; x++)
        {
            settings.put("authenticator", authenticators[x]);
            assertTrue(authenticators[x], login("bob", "bobpass"));
            assertFalse(authenticators[x], login("bob", "wrong"));
        }
    }

    @Test
    public void anonymousSamlAndBlankPasswordsNeverReachTheServer() throws Exception
    {
        // The test server accepts these users whatever their password.
        assertTrue(login("guest", "any"));
        // Since guest is accepted with any password, these refusals come from the plug-in itself.
        assertFalse(login("guest", ""));
        assertFalse(login("anonymous", "any"));
        assertFalse(login("SAML_SSO", "any"));
    }

    @Test
    public void requestCarriesTheNasSettingsToTheConfiguredServer() throws Exception
    {
        // The test server accepts user nas only from NAS-IP-Address 127.0.0.2 and NAS-Port 7.
        settings.put("nas_ip", "{user_ip}");
        settings.put("nas_port", "7");
        Properties info = info("nas", "naspass");
        ((Properties)info.get("user_info")).put("user_ip", "127.0.0.2");
        assertEquals("success", run(info).getProperty("action"));
        assertFalse(login("nas", "naspass"));

        settings.put("nas_ip", "");
        // With a wrong shared secret, the reply cannot be taken as an accept.
        settings.put("shared_secret", "wrong");
        assertFalse(login("bob", "bobpass"));
        settings.put("shared_secret", "testing123");
        // With no server on this port and one retry, the request times out and the login is
        // refused.
        settings.put("radius_port", "18199");
        settings.put("retries", "1");
        assertFalse(login("bob", "bobpass"));
    }

    @Test
    public void papOneTimePasswordFollowsItsChallenge() throws Exception
    {
        settings.put("authenticator", "PAPAuthenticator");
        // With PAP, the first login parks on the challenge: its action stays "login" and user_info
        // carries the message.
        Properties first = run(info("otp", "otppass"));
        assertEquals("login", first.getProperty("action"));
        assertEquals("CHALLENGE:Provide OTP.", ((Properties)first.get("user_info")).getProperty("plugin_message"));
        // A password different from the first is taken as the OTP and finishes the parked request.
        assertTrue(login("otp", "123456"));

        // A challenge left unanswered for its minute is dropped: the next login asks the server again.
        run(info("otp", "otppass"));
        // 61 s outlasts processChallenge's 60000 ms wait, so the parked entry is gone before the
        // next login.
        Thread.sleep(61000);
        assertEquals("CHALLENGE:Provide OTP.", ((Properties)run(info("otp", "otppass")).get("user_info")).getProperty("plugin_message"));
        assertTrue(login("otp", "123456"));
    }

    @Test
    public void acceptedUserGetsHomeFolderAndVfs() throws Exception
    {
        settings.put("useLocalDirectory", "true");
        // {username} in the template becomes the login name in the folder's permissions.
        settings.put("permissions", "(read)({username})");
        // Two lines: "/docs/" gets (read) as its own entry, while "plain" becomes a folder with no
        // permission entry, which is why only two entries are expected.
        settings.put("additional_paths", "/docs/:(read)\nplain");
        Properties info = run(info("alice", "alicepass"));
        assertEquals("success", info.getProperty("action"));
        File folder = new File(home, "alice");
        assertTrue(new File(folder, "docs").isDirectory());
        assertTrue(new File(folder, "plain").isDirectory());
        Properties permissions = (Properties)info.get("permissions");
        // Permission keys are upper-case paths under the user's folder.
        assertEquals("(read)", permissions.getProperty("/ALICE/DOCS/"));
        assertEquals("(read)(alice)", permissions.getProperty("/ALICE/"));
        assertEquals(2, permissions.size());
        Properties item = (Properties)((Vector)info.get("VFSItems")).get(0);
        assertEquals("alice", item.getProperty("name"));
        assertEquals(folder.getAbsoluteFile().toURI().toString(), ((Properties)((Vector)item.get("data")).get(0)).getProperty("url"));
        // The VFS path is the crushftp.plugins folder followed by plugins/CrushLDAP_VFS/ and the
        // username.
        assertEquals(System.getProperty("crushftp.plugins") + "plugins/CrushLDAP_VFS/alice", info.getProperty("uVFS"));
        assertEquals("true", info.getProperty("overwrite_vfs"));
        assertEquals("default", info.getProperty("templateUser"));
        assertEquals("default", settings.getProperty("usernameTemplate"));
        Properties user = (Properties)info.get("user");
        assertEquals("/", user.getProperty("root_dir"));
        assertEquals("true", user.getProperty("virtualUser"));
    }

    @Test
    public void userFolderOutsideTheHomeFolderIsRefused() throws Exception
    {
        // Runs only for Start_Old_Normal; for Start it is reported as skipped.
        Assume.assumeTrue(name.equals("Start_Old_Normal"));
        settings.put("useLocalDirectory", "true");
        // The traversal name is refused, and no folder is made outside the home folder.
        assertFalse(login("../evil", "evilpass"));
        assertFalse(new File("target/evil").exists());

        // A user folder linked elsewhere fails the check after the server's accept.
        File outside = new File("target/outside-" + name);
        outside.mkdirs();
        home.mkdirs();
        Files.deleteIfExists(new File(home, "bob").toPath());
        // Needs a filesystem that allows symbolic links. The link is rebuilt each run, so reruns
        // start from the same state.
        Files.createSymbolicLink(new File(home, "bob").toPath(), outside.getAbsoluteFile().toPath());
        assertFalse(login("bob", "bobpass"));
    }

    @Test
    public void filterIdRolesLinkUsersOrDisableTheLogin() throws Exception
    {
        // Lines are role:users, with users separated by ';'. Only admins and staff contribute for
        // alice, and bad/name is left out of the result.
        settings.put("ldap_roles", "admins:user1;bad/name\nstaff:user2\nother:user3");
        Properties info = run(info("alice", "alicepass"));
        assertEquals("success", info.getProperty("action"));
        assertEquals("[user1, user2]", info.get("linked_vfs").toString());
        // A role mapped to DISABLED refuses the login.
        settings.put("ldap_roles", "admins:user1\nstaff:DISABLED");
        assertFalse(login("alice", "alicepass"));
    }

    @Test
    public void authenticationOnly() throws Exception
    {
        settings.put("authenticationOnly", "true");
        settings.put("home_folder", "");
        Properties info = info("bob", "bobpass");
        // Whether the host already knows the user decides the outcome: "true" gives success and
        // sets authenticationOnly, "false" leaves the action at login and ldap_logged_in at
        // "false".
        info.put("authenticationOnlyExists", "true");
        assertEquals("success", run(info).getProperty("action"));
        assertEquals("true", info.getProperty("authenticationOnly"));
        info = info("bob", "bobpass");
        info.put("authenticationOnlyExists", "false");
        assertEquals("login", run(info).getProperty("action"));
        assertEquals("false", info.getProperty("ldap_logged_in"));
    }

    @Test
    public void debugLogsOnlyWhenOn() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try
        {
            assertTrue(login("bob", "bobpass"));
            // Gives any stray output from the first login's threads time to appear before checking
            // that nothing was written.
            Thread.sleep(1500);
            assertEquals("", log.toString());
            settings.put("debug", "true");
            assertTrue(login("bob", "bobpass"));
            // Polls up to 30 × 100 ms, since the debug lines can arrive after run returns.
            for(int x = 0; x < 30 && !log.toString().contains("Radius:Attempting radius connection to:127.0.0.1:18112"); x++)
                Thread.sleep(100);
        }
        finally
        {
            // Restored in finally, so a failed assertion leaves the runner's output intact.
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("Radius:Attempting radius connection to:127.0.0.1:18112"));
        assertTrue(log.toString().contains("Radius:finished.  Returning success."));
    }

    @Test
    public void replaceUserVars() throws Exception
    {
        String template = "{user_name}/{user}/{username}/{user_pass}/{user_password}/{password}/{pass}/{user_ip}";
        assertEquals("a b/a b/a b/p&q/p&q/p&q/p&q/::1", call(plugin, "replace_user_vars", template, "a b", "p&q", "::1", false));
        assertEquals("a+b/a+b/a+b/p%26q/p%26q/p%26q/p%26q/%3A%3A1", call(plugin, "replace_user_vars", template, "a b", "p&q", "::1", true));
    }
}
