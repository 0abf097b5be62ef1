/*
 * Authenticates a login against a RADIUS server through the jradius client and, on an
 * Access-Accept, fills the caller's info properties with a local home folder, virtual file system
 * items, permissions, a template user and role-linked users. run passes only login actions for the
 * configured server item to loadUser. loadUser checks the home folder setting and the registration
 * level, then sends the Access-Request on a background thread. A PAP challenge is parked in the
 * static pending_otp map so that a later login carrying the one-time password can finish it. msg
 * logs only when debug is "true".
 */
package Radius;

import com.crushftp.client.File_U;
import com.crushftp.client.VRL;

import crushftp.handlers.Common;
import crushftp.handlers.UserTools;
import crushftp.server.AdminControls;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.CHAPAuthenticator;
import net.jradius.client.auth.EAPMD5Authenticator;
import net.jradius.client.auth.EAPMSCHAPv2Authenticator;
import net.jradius.client.auth.MSCHAPv1Authenticator;
import net.jradius.client.auth.MSCHAPv2Authenticator;
import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.client.auth.RadiusAuthenticator;
import net.jradius.dictionary.Attr_NASIPAddress;
import net.jradius.dictionary.Attr_NASPort;
import net.jradius.dictionary.Attr_NASPortType;
import net.jradius.dictionary.Attr_ReplyMessage;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.exception.RadiusException;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.packet.attribute.AttributeList;
import net.jradius.packet.attribute.RadiusAttribute;
import net.jradius.util.RadiusUtils;

public class Start_Old_Normal implements Serializable {

	/**
	 * Starts empty, so run or msg before setSettings throws NullPointerException; any replacement
	 * must hold at least the enabled and debug keys, which are read without defaults.
	 */
	Properties settings = new Properties();
	String version = "4.2";

	/**
	 * Returns a fresh object on each call holding every key the other methods read;
	 * additional_paths and ldap_roles are newline-separated lists, and shared_secret is decrypted
	 * before use.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("debug", "false");
		p.put("authenticationOnly", "false");
		p.put("authenticator", "CHAPAuthenticator");
		p.put("usernameTemplate", "");
		p.put("permissions", "(read)(write)(view)(delete)(resume)(rename)(makedir)(deletedir)");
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
		p.put("appendUsername", "true");
		p.put("additional_paths", "");
		p.put("overwrite_vfs", "true");
		p.put("remote_plugin_call", "true");
		p.put("ldap_roles", "");
		return p;
	}
	
	public void setSettings(Properties p) throws Exception{
		settings= p;
	}
	
	public Properties getSettings(){
		// Stamped on every read, so saved settings always report the running version.
		settings.put("version", version);
		return settings;
	}
	
	public Object run(Properties info){
		// enabled is compared case-insensitively, while override_enabled must be exactly "true".
		if(settings.getProperty("enabled").equalsIgnoreCase("true") || info.getProperty("override_enabled", "false").equals("true")){
			if(!info.getProperty("action", "").equals("login"))
				return null;
			Properties user_info = (Properties)info.get("user_info");
			if(user_info==null)
				user_info = new Properties();
			// Matches when server_item is "All" in any case, is blank, or equals bind_ip_config +
			// "_" + bind_port; for example bind_ip_config "lookup" and bind_port "21" match the
			// item "lookup_21".
			if(info.getProperty("action", "").equals("login") && (get("server_item").trim().equalsIgnoreCase("All") || get("server_item").trim().length()==0 || (user_info.getProperty("bind_ip_config", "") + "_" + user_info.getProperty("bind_port", "")).equals(get("server_item").trim()))){
				loadUser(info);
			}else{
				// Logged only when enabled, so calls admitted by override_enabled alone are
				// silent.
				if(settings.getProperty("enabled").equalsIgnoreCase("true"))
					msg("Plugin instance skipped because the Server Item didn't match.");		
			}
		}
		return null;
	}
	
	/**
	 * Re-registers with the server's stored name, email and code, then parses the "E" access
	 * level; a parse failure or a level of zero or less is logged and returns false.
	 */
	public boolean isEnterprise(){
		try{
			Common common_code = new crushftp.handlers.Common();
			String name = ServerStatus.SG("registration_name");
			String email = ServerStatus.SG("registration_email");
			String code = ServerStatus.SG("registration_code");
			common_code.register(name, email, code);
			int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
			if(enterpriseLevel<=0)
				throw(new Exception("Not enterprise:" + enterpriseLevel));
			return true;
		}catch(Exception ee){
			msg("" + ee.getMessage());
			Common.debug(0, ee);
			return false;
		}
	}
	
	/**
	 * Static, so it is shared by every instance and thread; it maps a username to the shared state
	 * of a PAP challenge that is waiting for a one-time password.
	 */
	static Properties pending_otp = new Properties();
	public void loadUser(Properties info){
		// No home folder.
		if(get("home_folder").equals("") && settings.getProperty("authenticationOnly", "false").equals("false")){
			msg("No home folder specified.");
			return;
		}
		
		if(!isEnterprise())
			return;
		
		boolean found_user = false;
		Properties user = (Properties)info.get("user");
		String username2 = info.getProperty("username");
		String password2 = info.getProperty("password");
		
		msg("Version " + version + " Validating user:"+username2 + " Authenticaiton only=" + settings.getProperty("authenticationOnly", "false") + " AuthenticationOnlyExists=" + info.getProperty("authenticationOnlyExists", ""));
		// Anonymous, blank, SAML_SSO or empty-password logins skip RADIUS and never set success;
		// username and password must be non-null here.
		if(!username2.equalsIgnoreCase("anonymous") && !username2.equals("") && !username2.equals("SAML_SSO") && !password2.equals("")){
			Properties user_info = (Properties)info.get("user_info");
			if(user_info==null)
				user_info = new Properties();
			// Set before RADIUS answers, so it stays set even when the login fails.
			user.put("virtualUser", "true");

			try{
				// A failure here is only logged, and loading continues.
				Thread.currentThread().setContextClassLoader(ServerStatus.classLoader);
			}catch(Exception e){
				msg(e);
			}
			try{
				AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
				msg("Attempting radius connection to:" + get("radius_host") + ":" + get("radius_port") + " with timeout:" + get("timeout"));
				// radius_port is used as both the authentication and the accounting port.
				RadiusClient radiusClient = new RadiusClient(InetAddress.getByName(get("radius_host")), com.crushftp.client.Common.encryptDecrypt(get("shared_secret"),false), 
						Integer.parseInt(get("radius_port")), Integer.parseInt(get("radius_port")), Integer.parseInt(get("timeout")));
				AttributeList attributeList = new AttributeList();
				attributeList.add(new Attr_UserName(username2));
				attributeList.add(new Attr_NASPortType(Attr_NASPortType.Ethernet));
				attributeList.add(new Attr_NASPort(Long.valueOf(get("nas_port"))));
				if(!get("nas_ip").equals("")){
					// nas_ip may hold placeholders such as {user_ip}, which falls back to
					// 127.0.0.1.
					attributeList.add(new Attr_NASIPAddress(replace_user_vars(get("nas_ip"), username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false)));
				}
				Attr_UserPassword pass_att = new Attr_UserPassword(password2);
				attributeList.add(pass_att);
				Vector VFSItems = null;
				Properties shared2 = null;
				// On the second login of a challenge, a password that differs from the first is
				// stored as "otp" in the same object the waiting challenge thread polls, which
				// releases that thread.
				if(pending_otp.containsKey(username2)){
					msg("Pending OTP validation has username:" + username2);
					Properties pending_state = (Properties)pending_otp.get(username2);
					if(!pending_state.getProperty("password", "").equals(password2))
						pending_state.put("otp", password2);
					shared2 = pending_state;
				}else{
					shared2 = new Properties();
				}
				final Properties shared = shared2;
				// Waits up to a minute for the one-time password before answering the server's challenge
				class PAPAuthenticator2 extends PAPAuthenticator{
					/**
					 * Records the first password and publishes the state under the username, so
					 * the loop in loadUser returns a challenge. It then polls every 100 ms for up
					 * to 60 seconds for an otp and resends User-Password PAP-encoded with a fresh
					 * request authenticator and the shared secret.
					 */
					public void processChallenge(RadiusPacket request, RadiusPacket challenge) throws RadiusException {
						shared.put("password", password2);
						pending_otp.put(username2, shared);
						long start = System.currentTimeMillis();
						while(!shared.containsKey("otp") && System.currentTimeMillis()-start<60000){
							try{Thread.sleep(100);}catch(InterruptedException e1){}
						}
						// Unanswered, the challenge is dropped so the next login asks the server again.
						if(!shared.containsKey("otp"))
							pending_otp.remove(username2);
						try{super.processChallenge(request, challenge);}catch(Exception e1){msg(e1);}
						// password is the superclass's attribute field, holding the first password
						// until it is replaced.
						request.removeAttribute(password);
						setPassword(new Attr_UserPassword(shared.getProperty("otp")));
						RadiusAttribute attr = AttributeFactory.newAttribute("User-Password");
						request.addAttribute(attr);
						attr.setValue(RadiusUtils.encodePapPassword(
								password.getValue().getBytes(),
								request.createAuthenticator(
										null,
										0,
										0,
										client.getSharedSecret()), client.getSharedSecret()));
					}
				};
				// A new request is sent only when no challenge is pending and this password is not
				// already recorded; the OTP login skips this and relies on the thread already
				// running.
				if(!pending_otp.containsKey(username2) && !shared.getProperty("password", "").equals(password2)){
					RadiusAuthenticator auth = null;
					// Names are matched case-insensitively and an unmatched name leaves auth null;
					// only the PAP choice gets the one-time password handling.
					if(get("authenticator").equalsIgnoreCase("CHAPAuthenticator")) {
						auth = new CHAPAuthenticator();
					}else if(get("authenticator").equalsIgnoreCase("EAPMD5Authenticator")) {
						auth = new EAPMD5Authenticator();
					}else if(get("authenticator").equalsIgnoreCase("EAPMSCHAPv2Authenticator")){
						auth = new EAPMSCHAPv2Authenticator();
					}else if(get("authenticator").equalsIgnoreCase("MSCHAPv1Authenticator")){
						auth = new MSCHAPv1Authenticator();
					}else if(get("authenticator").equalsIgnoreCase("MSCHAPv2Authenticator")){
						auth = new MSCHAPv2Authenticator();
					}else if(get("authenticator").equalsIgnoreCase("PAPAuthenticator")){
						auth = new PAPAuthenticator2();
					}	
					final AccessRequest request = new AccessRequest(radiusClient, attributeList);
					// Handed over through shared and removed by the thread, so these objects do
					// not stay in the map after the thread has taken them.
					shared.put("radiusClient", radiusClient);
					shared.put("request", request);
					shared.put("auth", auth);
					Runnable r = new Runnable(){
						public void run(){
							RadiusClient radiusClient = (RadiusClient)shared.remove("radiusClient");
							AccessRequest request = (AccessRequest)shared.remove("request");
							RadiusAuthenticator auth = (RadiusAuthenticator)shared.remove("auth");
							RadiusResponse response = null;
							try{
								msg("Sending auth:" + request.toString());
								// The response is stored only when it is non-null; failures are
								// logged.
								response = radiusClient.authenticate(request, auth, Integer.parseInt(get("retries")));
								if(response!=null)
									shared.put("replyObj", response);
							}catch(Exception e){
								msg(e);
							}
							// Written even after an exception so the wait loop ends; its value is
							// "true" when there was no response, but waiters check only that the
							// key is present.
							shared.put("result", "" + (response==null));
						}
					};
					Thread t = new Thread(r);
					t.start();
				}else{
					// On the OTP login the recorded password differs, so removing the entry makes
					// the loop below wait for the original thread's result instead of issuing
					// another challenge.
					if(!shared.getProperty("password", "").equals(password2)){
						pending_otp.remove(username2);
					}
				}
				// Has no timeout of its own; it ends through the retries, the 60-second OTP wait,
				// or a challenge being registered.
				while(!shared.containsKey("result") && !pending_otp.containsKey(username2)){
					Thread.sleep(100);
				}
				// In the challenge case replyObj is absent, so the method returns through the
				// timeout branch without success.
				if(pending_otp.containsKey(username2)){
					user_info.put("plugin_message", "CHALLENGE:Provide OTP.");
				}
				RadiusPacket reply = (RadiusPacket)shared.remove("replyObj");
				if(reply==null){
					msg("Timeout.");
					return;
				}
				msg(reply.toString());
				String replyMessage = (String)reply.getAttributeValue(Attr_ReplyMessage.TYPE);
				if (replyMessage != null) {
					msg("Reply Message: " + replyMessage + "");
				}
				// Merges the attribute map with "Name = value" lines parsed from the reply text
				// using lowercased names, so "Filter-Id = staff" yields the key "filter-id" used
				// by the role mapping.
				Properties all_attributes = new Properties();
				try{
					all_attributes.putAll(reply.getAttributes().getMap());
					BufferedReader br = new BufferedReader(new StringReader(reply.toString()));
					String data = "";
					while((data=br.readLine())!=null){
						if(data.indexOf("=")>=0){
							all_attributes.put(data.substring(0, data.indexOf("=")).trim().toLowerCase(), data.substring(data.indexOf("=")+1).trim());
						}
					}
					br.close();
				}catch(Exception e){
					msg(e);
				}
				msg("All Attributes:" + all_attributes);
				// Only an Access-Accept counts; a reject or a challenge reply leaves found_user
				// false.
				found_user = reply instanceof AccessAccept;
				// authenticationOnly with authenticationOnlyExists "true" succeeds without a VFS.
				// With "false" and remote_plugin_call on, the login is denied. With any other
				// value it falls through to full provisioning.
				if(found_user && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("true")){
					info.put("authenticationOnly", "true");
				}else if(found_user && get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("false") && settings.getProperty("remote_plugin_call", "true").equals("true")){
					found_user = false;
					info.put("ldap_logged_in", "false");
					
				}else if(found_user){
					VFSItems = new Vector();
					Properties permissions = new Properties();
					String users_path = System.getProperty("crushftp.plugins") + "plugins/CrushLDAP_VFS/" + username2;
					String localPath = null;
					boolean foundHomeDir = false;
					if(settings.getProperty("useLocalDirectory").equalsIgnoreCase("true")){
						// The fallback applies only when the key is absent.
						localPath = settings.getProperty("home_folder", System.getProperty("crushftp.plugins") + "plugins/CrushLDAPUsers/");
						if(!localPath.endsWith("/"))
							localPath += "/";
						// Resolved before the username is appended, so the check below compares
						// the two resolved paths; for home "/srv/ftp/" and username "../x",
						// "/srv/ftp/../x/" resolves to "/srv/x", which lies outside, so the login
						// fails.
						String basePath = replace_user_vars(localPath, username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);
						boolean appendUsername = settings.getProperty("appendUsername", "true").equals("true");
						if(appendUsername)
							localPath += username2 + "/";
						localPath = replace_user_vars(localPath, username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);
						if(appendUsername && !isInsideFolder(basePath, localPath))
							throw new Exception("User folder is outside of the home folder:" + localPath);
						if(settings.getProperty("createFolder", "true").equals("true")){
							Properties request = new Properties();
							request.put("name", new File_U(localPath).getName());
							request.put("path", Common.all_but_last(localPath));
							AdminControls.newFolder(request, "(CONNECT)", true);
						}
						foundHomeDir = new File_U(localPath).exists();
						msg("Local folder exists:" + foundHomeDir);
						msg("Using local folder:" + localPath);
					}
					if(foundHomeDir){
						// Each line has the form "sub/path:privs"; for a user folder named bob,
						// "in:(read)" gives the key "/BOB/IN/" with "(read)". Lines without a
						// colon still get a folder but no permission entry.
						BufferedReader br = new BufferedReader(new StringReader(settings.getProperty("additional_paths", "")));
						String line = "";
						while((line=br.readLine())!=null){
							if(line.replace('\\', '/').startsWith("/"))
								line = line.substring(1);
							if(line.indexOf(":")>=0){
								String priv = line.substring(line.indexOf(":")+1).trim();
								line = line.substring(0, line.indexOf(":")).replace('\\', '/');
								if(line.endsWith("/"))
									line = line.substring(0, line.length()-1);
								permissions.put("/" + new File_U(localPath).getName().toUpperCase() + "/" + line.toUpperCase() + "/", priv);
							}
							line = localPath + "/" + line;
							Properties request = new Properties();
							request.put("name", new File_U(line).getName());
							request.put("path", Common.all_but_last(line));
							AdminControls.newFolder(request, "(CONNECT)", true);
						}
					}
					Vector linked_vfs = new Vector();
					info.put("linked_vfs", linked_vfs);
					// Each line has the form "role:user1;user2" and is compared with the
					// ";"-separated filter-id values, with spaces removed on both sides. A mapping
					// of DISABLED stops the reading through negative_role and denies the login.
					BufferedReader br = new BufferedReader(new StringReader(settings.getProperty("ldap_roles", "")));
					String data = "";
					boolean negative_role = false;
					while((data=br.readLine())!=null && !negative_role){
						if(data.indexOf(":")>=0){
							String map_role = Common.replace_str(data.split(":")[0].trim(), " ", "");
							String[] radius_roles = Common.replace_str(all_attributes.getProperty("filter-id", ""), " ", "").split(";");
							for(int role_index=0; role_index<radius_roles.length; role_index++){
								msg("Checking role mapping for " + map_role + " vs. " +  radius_roles[role_index].trim());
								if(map_role.equals(radius_roles[role_index].trim())){
									// Only the text between the first and second colon is used as
									// the mapping list.
									String mapping_list = data.split(":")[1].trim();
									for(int mapping_index=0; mapping_index<mapping_list.split(";").length; mapping_index++){
										String local_user_mapping = mapping_list.split(";")[mapping_index].trim();
										if(local_user_mapping.equalsIgnoreCase("DISABLED")){
											msg("User is being blocked due to a negative role that disabled their access.");
											negative_role = true;
											break;
										}
										if(UserTools.isValidUsername(local_user_mapping)){
											msg("Adding linked VFS " + local_user_mapping + " because user matched filter-id of " + radius_roles[role_index].trim());
											linked_vfs.addElement(local_user_mapping);
										}else{
											msg("Skipping invalid username mapping of " + local_user_mapping);
										}
									}
								}
							}
						}
					}
					if(negative_role){
						found_user = false;
					}else{
						info.put("VFSItems", VFSItems);
						info.put("permissions", permissions);
						// An empty template is replaced by "default", and the change is stored
						// back into the settings.
						if(settings.getProperty("usernameTemplate").equals(""))
							settings.put("usernameTemplate", "default");
						info.put("templateUser", get("usernameTemplate"));
						user.put("root_dir", "/");
						// localPath stays null unless useLocalDirectory is "true", in which case
						// no folder item, base permission or uVFS is set.
						if(localPath!=null){
							String buildPrivs = replace_user_vars(settings.getProperty("permissions", ""), username2, password2, user_info.getProperty("user_ip", "127.0.0.1"), false);					
							permissions.put("/" + new File_U(localPath).getName().toUpperCase() + "/", buildPrivs);
							Properties dir_item = new Properties();
							dir_item.put("url", VRL.fileFix(new File_U(localPath).toURI().toURL().toExternalForm()));
							dir_item.put("type", "dir");		
							Vector<Properties> v2 = new Vector<Properties>();
							v2.addElement(dir_item);
							Properties p = new Properties();
							p.put("dir", "/");
							p.put("name", new File_U(localPath).getName());
							p.put("data", v2);
							VFSItems.addElement(p);

							msg("Configuring VFS.");
							// A username containing ".." could otherwise place the VFS outside its
							// folder; the thrown exception turns the login into a failure.
							if(!isInsideFolder(System.getProperty("crushftp.plugins") + "plugins/CrushLDAP_VFS/", users_path))
								throw new Exception("User VFS path is outside of the VFS folder:" + users_path);
							info.put("uVFS", users_path);
							info.put("overwrite_vfs", get("overwrite_vfs"));
						}
						msg("User loaded.");
					}
				}
			}catch(Throwable e){
				if(e.getCause()!=null)
					msg(e.getCause());
				msg(e);
				found_user = false;
			}
			if(found_user){
				msg("finished.  Returning success.");
				// Success is signalled only by action "success"; on failure action keeps its
				// incoming value.
				info.put("action", "success");
			}else{
				msg("finished.  Returning failure.");
			}
		}
	}

	/**
	 * Replaces the user, password and IP placeholders, URL-encoding each value when encode is
	 * true; every call in this class passes false.
	 */
	public String replace_user_vars(String s, String username, String password, String user_ip, boolean encode){
		s = Common.replace_str(s, "{user_name}", (encode?Common.url_encode(username):username));
		s = Common.replace_str(s, "{user}", (encode?Common.url_encode(username):username));
		s = Common.replace_str(s, "{username}", (encode?Common.url_encode(username):username));
		s = Common.replace_str(s, "{user_pass}", (encode?Common.url_encode(password):password));
		s = Common.replace_str(s, "{user_password}", (encode?Common.url_encode(password):password));
		s = Common.replace_str(s, "{password}", (encode?Common.url_encode(password):password));
		s = Common.replace_str(s, "{pass}", (encode?Common.url_encode(password):password));
		s = Common.replace_str(s, "{user_ip}", (encode?Common.url_encode(user_ip):user_ip));
		return s;
	}
	
	public String get(String key){
		// Returns null for a missing key, and most callers call methods on the result directly.
		return settings.getProperty(key);
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, and the path must lie strictly below the
	 * base: "/srv/ftp" itself is rejected, and so is "/srv/ftpx/a" because the prefix compared is
	 * "/srv/ftp/".
	 */
	private boolean isInsideFolder(String base, String path) throws java.io.IOException{
		String b = new java.io.File(base).getCanonicalPath();
		String p = new java.io.File(path).getCanonicalPath();
		String prefix = b.endsWith(java.io.File.separator) ? b : b + java.io.File.separator;
		return p.startsWith(prefix) && p.length() > prefix.length();
	}
	
	public void msg(String s){
		// debug must be exactly "true"; other values, such as "TRUE", stay silent.
		if(settings.getProperty("debug").equals("true"))
			Common.debug(0, "Radius:" + s);
	}
	
	public void msg(Exception e){
		if(settings.getProperty("debug").equals("true"))
			Common.debug(0, e);
	}
	
	/**
	 * Catches the Throwable from loadUser; the Exception overload is chosen whenever the
	 * argument's static type is an Exception.
	 */
	public void msg(Throwable e){
		if(settings.getProperty("debug").equals("true"))
			Common.debug(0, e);
	}
	
}
