/*
 * Authenticates server logins against a RADIUS server. When the login succeeds, it fills the login
 * request with a virtual user's home folder, permissions, template and linked VFS users. run
 * filters by action and server item, then hands off to loadUser. loadUser checks the home folder
 * setting and the enterprise registration. It then calls doRadius reflectively on a RadiusProxy
 * loaded through JarProxy and reads back the found-user flag, the names and the reply attributes.
 * All results travel back by mutating the info Properties. A background worker drains the shared
 * radius_log vector into debug output. Settings must contain "enabled" and "debug", because both
 * are read without defaults.
 */
package Radius;

import com.crushftp.client.File_U;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import crushftp.handlers.Common;
import crushftp.handlers.UserTools;
import crushftp.server.AdminControls;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

public class Start implements Serializable
{
    /**
     * Plugin configuration, replaced wholesale by setSettings and read through get and msg.
     */
    Properties settings = new Properties();

    String version = "4.2";

    /**
     * Static, so it is shared by every instance and passed to every doRadius call; anything stored
     * in it outlives a single login.
     */
    static Properties pending_otp = new Properties();

    /**
     * Stays null until the first login starts the consumer. After that, the same Vector is handed
     * to doRadius and drained by the worker thread.
     */
    Vector radius_log = null;

    /**
     * Created once on first use and then reused by every instance, because the field is static.
     */
    static Object radiusProxy = null;

    public Start()
    {
    }

    public Properties getDefaults()
    {
        // All values are strings, and the flags are later compared as the text "true" or "false".
        Properties p = new Properties();
        p.put("enabled", "false");
        p.put("debug", "false");
        p.put("authenticationOnly", "false");
        p.put("authenticator", "CHAPAuthenticator");
        p.put("usernameTemplate", "");
        p.put("permissions", "(read)(write)(view)(delete)(resume)(rename)(makedir)(deletedir)");
        // "All" or a blank value matches any listener; any other value must equal the listener key
        // built in run.
        p.put("server_item", "All");
        p.put("radius_host", "localhost");
        p.put("radius_port", "1812");
        p.put("nas_port", "10");
        p.put("nas_ip", "");
        p.put("retries", "5");
        p.put("timeout", "1");
        p.put("home_folder", "");
        p.put("shared_secret", "");
        p.put("version", version);

        p.put("useLocalDirectory", "false");
        p.put("createFolder", "true");
        p.put("appendUsername", "true"); // will create a folder with the username at the end of the path
        p.put("additional_paths", "");
        p.put("overwrite_vfs", "true");
        p.put("remote_plugin_call", "true");
        // Each line has the form role:user1;user2. An entry of DISABLED blocks the login instead
        // of linking a user.
        p.put("ldap_roles", ""); // if filter-id matches the mapping of role1:local_username1;local_username2;etc. then add the local username folders

        return p;
    }

    public void setSettings(Properties p) throws Exception
    {
        // Keeps the caller's object itself, so later writes such as the usernameTemplate default
        // land in it too.
        settings = p;
    }

    public Properties getSettings()
    {
        // Stamps the running version over whatever value was loaded, so the reported version
        // always matches this code.
        settings.put("version", version);

        return settings;
    }

    public Object run(Properties info)
    {
        // override_enabled lets a caller run the plugin even while it is disabled.
        if(!settings.getProperty("enabled").equalsIgnoreCase("true") && !info.getProperty("override_enabled", "false").equals("true"))
            return null;

        if (!info.getProperty("action", "").equals("login"))
            return null;

        // The user_info read here is used only to build the listener key for server_item matching.
        Properties user_info = (Properties)info.get("user_info");
        if (user_info == null)
            user_info = new Properties();

        if (info.getProperty("action", "").equals("login") && 
				(get("server_item").trim().equalsIgnoreCase("All") || get("server_item").trim().length() == 0 || 
				(user_info.getProperty("bind_ip_config", "") + "_" + user_info.getProperty("bind_port", "")).equals(get("server_item").trim())))
        {
            loadUser(info);
        }
		else if(settings.getProperty("enabled").equalsIgnoreCase("true"))
		{
			msg("Plugin instance skipped because the Server Item didn't match.");
		}

        return null;
    }

    /**
     * Re-registers from the server's registration settings on each call and parses the "E" access
     * level. A level of zero or less, or any exception (including a non-numeric level), logs the
     * message and yields false.
     */
    public boolean isEnterprise()
    {
        try
        {
            Common common_code = new Common();
            String name = ServerStatus.SG("registration_name");
            String email = ServerStatus.SG("registration_email");
            String code = ServerStatus.SG("registration_code");
            common_code.register(name, email, code);
            int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
            if(enterpriseLevel <= 0)
                throw new Exception("Not enterprise:" + enterpriseLevel);
        }
        catch(Exception ee)
        {
            msg(ee.getMessage() + "");
            Common.debug(0, ee);
            return false;
        }

        return true;
    }

    /**
     * With encode true, each value is URL-encoded before insertion. Example: "/home/{username}/"
     * with username "u1" becomes "/home/u1/".
     */
    public String replace_user_vars(String s, String username, String password, String user_ip, boolean encode){
    	s = Common.replace_str(s, "{user_name}", (encode ? Common.url_encode(username) : username));
		s = Common.replace_str(s, "{user}", (encode ? Common.url_encode(username) : username));
		s = Common.replace_str(s, "{username}", (encode ? Common.url_encode(username) : username));
		s = Common.replace_str(s, "{user_pass}", (encode ? Common.url_encode(password) : password));
		s = Common.replace_str(s, "{user_password}", (encode ? Common.url_encode(password) : password));
		s = Common.replace_str(s, "{password}", (encode ? Common.url_encode(password) : password));
		s = Common.replace_str(s, "{pass}", (encode ? Common.url_encode(password) : password));
		s = Common.replace_str(s, "{user_ip}", (encode ? Common.url_encode(user_ip) : user_ip));
    	return s;
    }
    
   
    public void loadUser(Properties info)
    {
        
        // A home folder is only required when authenticationOnly is not "true".
        if(get("home_folder").equals("") && settings.getProperty("authenticationOnly", "false").equals("false"))
        {
            msg("No home folder specified.");
            return;
        }
        
        if(!isEnterprise())
            return;
        
        boolean found_user = false;
        Properties user = (Properties) info.get("user");
        String username2 = info.getProperty("username");
        String password2 = info.getProperty("password");


        Properties user_info = (Properties) info.get("user_info");
        if (user_info == null)
            user_info = new Properties();
        
        String nas_ip = replace_user_vars(get("nas_ip"), username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);
        
        Properties all_attributes = null;
        // Set before the RADIUS call, so the user stays marked virtual even if authentication then
        // fails.
        user.put("virtualUser", "true");

        // do plugin logic
        // Two first logins at once must not start two consumers, one draining nothing.
        synchronized(this){
            if(radius_log==null){
                startLogConsumer();
            }
        }
        Object obj = null;
        try
        {
        	if(radiusProxy == null){
	        	// Loaded by name through JarProxy's class loader and driven by reflection, so no
	        	// compile-time reference to RadiusProxy is used here.
	        	radiusProxy = JarProxy.instance().loader.loadClass("Radius.RadiusProxy").getDeclaredConstructor().newInstance();
        	}
        	// The argument order must match the doRadius signature. The stored shared secret is
        	// passed through encryptDecrypt(false) before being sent.
        	obj = radiusProxy.getClass().getDeclaredMethod("doRadius", new Class[]{Properties.class, Properties.class, Properties.class, String.class, String.class, Vector.class}).invoke(radiusProxy, new Object[]{info, settings, pending_otp, nas_ip, com.crushftp.client.Common.encryptDecrypt(get("shared_secret"), false), radius_log});
            // A null reply ends the login here without marking success.
            if(obj == null){
            	msg("No response from Radius attempt...skipping rest of logic.");
            	return;
            }
        }
        catch (Exception e)
        {
            // After an exception, obj stays null, so result.getProperty below throws. The outer
            // catch logs that, and the login is not marked successful.
            msg(e);
        }
        try
        {
        	// The reply replaces the username, password and user_info with the values doRadius
        	// returns. all_attributes carries the RADIUS reply attributes, including filter-id.
        	Properties result = (Properties) obj;
        	found_user = result.getProperty("found_user", "").equals("true");
        	username2 = result.getProperty("username2");
        	password2 = result.getProperty("password2");
        	user_info = (Properties) result.get("user_info");
        	all_attributes = (Properties) result.get("all_attributes");
        	
            
            msg("FoundUser=" + found_user + "..." + "authenticationOnly=" + get("authenticationOnly") + "..." + "authenticationOnlyExists=" + info.getProperty("authenticationOnlyExists", "") + "...remote_plugin_call=" + settings.getProperty("remote_plugin_call", "true"));
            // In authentication-only mode, an existing local user just gets info marked
            // authenticationOnly and keeps success. A non-existing user on a remote plugin call is
            // rejected with ldap_logged_in false. With remote_plugin_call "false", flow falls
            // through to the full VFS build.
            if(found_user && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("true")){
                info.put("authenticationOnly", "true");
            }
            else if(found_user && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("false") && settings.getProperty("remote_plugin_call", "true").equals("true")){
                found_user = false;
                info.put("ldap_logged_in", "false");
            }
            else if(found_user){
            
                
                Vector VFSItems = new Vector();
                Properties permissions = new Properties();
                // Handed over as uVFS only when a local folder is mounted.
                String users_path = System.getProperty("crushftp.plugins") + "plugins/CrushLDAP_VFS/"+ username2;
                
                
                String localPath = null;
                boolean foundHomeDir = false;
                // With home_folder "/data/users", appendUsername "true" and username "u1",
                // localPath becomes "/data/users/u1/" before variable replacement.
                if(settings.getProperty("useLocalDirectory").equalsIgnoreCase("true"))
                {
                    localPath = settings.getProperty("home_folder", System.getProperty("crushftp.plugins") + "plugins/CrushLDAPUsers/");
                    if(!localPath.endsWith("/"))
                        localPath += "/";
                    if(settings.getProperty("appendUsername", "true").equals("true"))
                        localPath += username2 + "/";
                    localPath = replace_user_vars(localPath, username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);
                    // Creates the folder through the admin newFolder call, splitting localPath
                    // into the last name and its parent path.
                    if(settings.getProperty("createFolder", "true").equals("true")){
                        Properties request= new Properties();
                        request.put("name", new File_U(localPath).getName());
                        request.put("path", Common.all_but_last(localPath));
                        AdminControls.newFolder(request, "(CONNECT)", true);
                    }
                    // Existence is checked after the optional creation. Additional paths are only
                    // created when the home folder exists, but the VFS mount below needs only
                    // localPath to be set.
                    foundHomeDir =  new File_U(localPath).exists();
                    msg("Local folder exists:" + foundHomeDir);
                    msg("Using local folder:" + localPath);
                }

                if(foundHomeDir)
                {
                    // Each line is a subfolder relative to the home folder, optionally followed by
                    // :privileges. A leading slash or backslash is dropped.
                    BufferedReader br = new BufferedReader(new StringReader(settings.getProperty("additional_paths", "")));
                    String line = "";
                    while((line = br.readLine())!=null)
                    {
                        if(line.replace('\\', '/').startsWith("/"))
                            line = line.substring(1);

                        if(line.indexOf(":")>=0)
                        {
                            String priv = line.substring(line.indexOf(":")+1).trim();
                            line = line.substring(0, line.indexOf(":")).replace('\\', '/');
                            if(line.endsWith("/"))
                                line = line.substring(0,line.length()-1);
                            // The permission key is the upper-cased home folder name and
                            // subfolder. For example, "docs/:(read)" maps "/<HOME NAME>/DOCS/" to
                            // "(read)".
                            permissions.put("/"+new File_U(localPath).getName().toUpperCase()+"/"+line.toUpperCase()+"/", priv);
                        }
                        // The subfolder is created whether or not the line carried privileges.
                        line = localPath+"/"+line;
                        Properties request= new Properties();
                        request.put("name", new File_U(line).getName());
                        request.put("path", Common.all_but_last(line));
                        AdminControls.newFolder(request, "(CONNECT)", true);
                    }
                }
                Vector linked_vfs = new Vector();
                info.put("linked_vfs", linked_vfs);
                // linked_vfs is already in info, so users added during the loop appear there even
                // if a negative role later blocks the login.
                BufferedReader br = new BufferedReader(new StringReader(settings.getProperty("ldap_roles", "")));
                String data = "";
                boolean negative_role = false;
                // Spaces are removed from both the mapped role and each filter-id entry before the
                // exact comparison. For example, the line "staff:shared1;shared2" with filter-id
                // "staff; admin" links shared1 and shared2.
                while((data=br.readLine())!=null && negative_role==false){
                    if(data.indexOf(":")>=0){
                        String map_role = Common.replace_str(data.split(":")[0].trim(), " ", "");
                        String[] radius_roles = Common.replace_str(all_attributes.getProperty("filter-id", ""), " ", "").split(";");
                        for(int role_index=0; role_index<radius_roles.length; role_index++){
                            msg("Checking role mapping for "+map_role+" vs. "+radius_roles[role_index].trim());
                            if(map_role.equals(radius_roles[role_index].trim())){
                                String mapping_list = data.split(":")[1].trim();
                                for(int mapping_index=0; mapping_index<mapping_list.split(";").length; mapping_index++){
                                    String local_user_mapping = mapping_list.split(";")[mapping_index].trim();
                                    if(local_user_mapping.equalsIgnoreCase("DISABLED")){
                                        msg("User is being blocked due to a negative role that disabled their access.");
                                        // The break leaves only the mapping loop, but the flag
                                        // also stops the outer line loop, so no further lines are
                                        // read.
                                        negative_role = true;
                                        break;
                                    }
                                    if(UserTools.isValidUsername(local_user_mapping)){
                                        msg("Adding linked VFS "+local_user_mapping+" because user matched filter-id of "+radius_roles[role_index].trim());
                                        linked_vfs.addElement(local_user_mapping);
                                    }else{
                                        msg("Skipping invalid username mapping of "+local_user_mapping);
                                    }
                                }
                            }
                        }
                    }
                }
                // A negative role turns the login into a failure and skips VFS, permissions and
                // template setup.
                if(negative_role){
                    found_user = false;
                }else{
                
                    info.put("VFSItems", VFSItems);
                    info.put("permissions", permissions);
                    // An empty template is replaced by "default" in settings itself, so the change
                    // persists for later logins.
                    if (settings.getProperty("usernameTemplate").equals("")){
                        settings.put("usernameTemplate", "default");
                    }
                    info.put("templateUser", get("usernameTemplate"));
                    user.put("root_dir", "/");
                    
                    // Mounts the local folder as one directory item at the VFS root, named after
                    // the folder. Its permissions come from the permissions setting with user
                    // variables replaced.
                    if(localPath != null)
                    {
                        String buildPrivs = replace_user_vars(settings.getProperty("permissions", ""), username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);
                        permissions.put("/"+new File_U(localPath).getName().toUpperCase()+"/", buildPrivs);
                        
                        Properties dir_item = new Properties();
                        // The item URL is the folder's file URI, passed through VRL.fileFix.
                        dir_item.put("url", VRL.fileFix(new File_U(localPath).toURI().toURL().toExternalForm()));
                        dir_item.put("type", "dir");
                        Vector v = new Vector();
                        v.addElement(dir_item);
                        
                        Properties p = new Properties();
                        p.put("dir", "/");
                        p.put("name", new File_U(localPath).getName());
                        p.put("data", v);
                        VFSItems.addElement(p);
                    
                        msg("Configuring VFS.");
                        info.put("uVFS", users_path);
                        info.put("overwrite_vfs", get("overwrite_vfs"));
                    }
                
                    msg("User loaded.");
                }
            }
            // Success is signalled only by changing action to "success"; otherwise action stays
            // "login".
            if(found_user){
                msg("finished.  Returning success.");
                info.put("action", "success");
            }else{
                msg("finished.  Returning failure.");
            }
        }
        catch (Throwable e)
        {
        	// The cause is logged first because reflective and wrapped failures carry the real
        	// error there.
        	if(e.getCause() != null){
        		msg(e.getCause());
        	}
            msg(e);
        }
    }

    /**
     * Returns null for keys absent from settings, and callers compare the result directly, so keys
     * from getDefaults are expected to be present.
     */
    public String get(String key)
    {
        return settings.getProperty(key);
    }

    public void msg(String s)
    {
        // Messages are written only when debug is exactly "true", and each is prefixed with
        // "Radius:".
        if(settings.getProperty("debug").equals("true"))
            Common.debug(0, "Radius:" + s + "");
    }

    public void msg(Exception e)
    {
        // Exceptions go through the same debug gate as text messages.
        if(settings.getProperty("debug").equals("true"))
            Common.debug(0, e);
    }
    
    public void msg(Throwable e)
    {
        if(settings.getProperty("debug").equals("true"))
            Common.debug(0, e);
    }

    /**
     * Replaces radius_log with a fresh Vector, then starts one worker that removes and logs the
     * oldest entry, sleeping one second whenever the vector is empty. The loop never exits.
     * Because entries pass through msg, they appear only with debug on.
     */
    public void startLogConsumer()
    {
        radius_log = new Vector();
        try
        {
           Worker.startWorker(new Runnable()
            {
                public void run()
                {
                    while(true)
                    {
                        // This thread is the only one removing entries, so an entry counted by
                        // size() is still there when remove(0) runs.
                        if(radius_log.size()>0)
                        {
                            msg(radius_log.remove(0) + "");
                        }
                        else
                        {
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }

                    }
                }
            }, "RadiusProxy Log Handler");
        }
        catch(Exception e) {
        }
    }

}
