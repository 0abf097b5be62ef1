/*
 * Sends one RADIUS Access-Request for a login and reports whether the server accepted it. doRadius
 * builds the attribute list, picks a JRadius authenticator from the settings, and runs the request
 * on a thread of its own, polling the shared properties until a result lands or a PAP challenge
 * parks the request in pending_otp. A later call for the same username finds that parked entry,
 * drops the one-time password into it and waits for the same thread to finish. So pending_otp must
 * be the same map across calls. Every message, from either thread, goes into radius_log through
 * msg.
 */
package Radius;

import java.io.BufferedReader;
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

/**
 * The RADIUS request of Start's login. JarProxy's class loader loads it apart from the host's
 * classes, so it uses only java.* and JRadius; its messages go into radius_log, which Start
 * hands to the host's debug log.
 */
public class RadiusProxy
{
    public RadiusProxy()
    {
    }

    /**
     * Returns null when no reply came (a timeout, or a challenge now waiting for its OTP), else
     * found_user, username2, password2, user_info and all_attributes.
     */
    public Properties doRadius(Properties info, final Properties settings, final Properties pending_otp, String nas_ip, String shared_secret, final Vector radius_log)
    {
        // Stays false unless an AccessAccept arrives, so skipped logins, errors and rejects all
        // report false.
        boolean found_user = false;
        final String username2 = info.getProperty("username");
        final String password2 = info.getProperty("password");

        // The caller's own user_info object is reused, so anything put into it here, such as the
        // challenge message, reaches the caller even when null is returned.
        Properties user_info = (Properties) info.get("user_info");
        if (user_info == null)
            user_info = new Properties();

        // Left empty when the login is skipped or no reply is parsed.
        Properties all_attributes = new Properties();
        // Anonymous, blank, SAML_SSO and blank-password logins never reach RADIUS.
        if(!username2.equalsIgnoreCase("anonymous") && !username2.equals("") && !username2.equals("SAML_SSO") && !password2.equals(""))
        {
            try
            {
                // Makes lookups through the thread's context loader see the same classes as this
                // class, which JarProxy's loader keeps apart from the host's.
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            }
            catch(Exception e)
            {
                msg(radius_log, e);
            }
            try
            {
                // The dictionary must be loaded before any attribute is built, here and in
                // processChallenge.
                AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
                msg(radius_log, "Attempting radius connection to:" + settings.getProperty("radius_host") + ":" + settings.getProperty("radius_port") + " with timeout:" + settings.getProperty("timeout"));
                // A bad host name or a non-numeric port or timeout throws here and is logged by
                // the outer catch, leaving found_user false.
                RadiusClient radiusClient = new RadiusClient(InetAddress.getByName(settings.getProperty("radius_host")), shared_secret,
                        Integer.parseInt(settings.getProperty("radius_port")), Integer.parseInt(settings.getProperty("radius_port")), Integer.parseInt(settings.getProperty("timeout")));
                AttributeList attributeList = new AttributeList();
                attributeList.add(new Attr_UserName(username2));
                attributeList.add(new Attr_NASPortType(Attr_NASPortType.Ethernet));
                // nas_port must parse as a long; otherwise the outer catch ends the request.
                attributeList.add(new Attr_NASPort(Long.valueOf(settings.getProperty("nas_port"))));
                // An empty nas_ip leaves NAS-IP-Address out of the request entirely.
                if(!nas_ip.equals(""))
                {
                    attributeList.add(new Attr_NASIPAddress(nas_ip));
                }
                attributeList.add(new Attr_UserPassword(password2));

                // A pending entry means this login answers an earlier challenge: a password other
                // than the first one is the OTP, which releases the waiting authenticator thread.
                Properties shared2 = null;
                // The entry exists only while a thread is parked in processChallenge for this
                // username.
                if(pending_otp.containsKey(username2))
                {
                    msg(radius_log, "Pending OTP validation has username:" + username2);
                    Properties pending_state = (Properties) pending_otp.get(username2);
                    // A repeat of the first password is not taken as the OTP; only a different one
                    // is.
                    if(!pending_state.getProperty("password", "").equals(password2))
                        pending_state.put("otp", password2);
                    shared2 = pending_state;
                }
                else
                {
                    shared2 = new Properties();
                }
                // A final copy lets the local class and the request thread share the same
                // Properties with this call.
                final Properties shared = shared2;
                // Waits up to a minute for the one-time password before answering the server's challenge
                class PAPAuthenticator2 extends PAPAuthenticator
                {
                    /**
                     * Runs on the request thread when the server answers with a challenge, and
                     * blocks that thread until a follow-up login supplies the OTP.
                     */
                    public void processChallenge(RadiusPacket request, RadiusPacket challenge) throws RadiusException
                    {
                        // Publishing the state under the username lets the waiting loop below end,
                        // so this call returns the challenge message, and lets the next call find
                        // the entry.
                        shared.put("password", password2);
                        pending_otp.put(username2, shared);
                        long start = System.currentTimeMillis();
                        // Polls every 100 ms for at most 60000 ms.
                        while(!shared.containsKey("otp") && System.currentTimeMillis() - start < 60000)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch(InterruptedException e1)
                            {
                            }
                        }
                        // Unanswered, the challenge is dropped so the next login asks the server again.
                        if(!shared.containsKey("otp"))
                            pending_otp.remove(username2);
                        try
                        {
                            // A failure here is logged rather than thrown, so the OTP is still
                            // sent.
                            super.processChallenge(request, challenge);
                        }
                        catch(Exception e1)
                        {
                            msg(radius_log, e1);
                        }
                        // The first User-Password is replaced by the OTP, PAP-encoded with a fresh
                        // request authenticator and the shared secret.
                        request.removeAttribute(password);
                        setPassword(new Attr_UserPassword(shared.getProperty("otp")));
                        RadiusAttribute attr = AttributeFactory.newAttribute("User-Password");
                        request.addAttribute(attr);
                        attr.setValue(RadiusUtils.encodePapPassword(
                                password.getValue().getBytes(),
                                request.createAuthenticator(null, 0, 0, client.getSharedSecret()), client.getSharedSecret()));
                    }
                };
                // A new request thread starts only on a first login; a follow-up login reuses the
                // thread already waiting in processChallenge.
                if(!pending_otp.containsKey(username2) && !shared.getProperty("password", "").equals(password2))
                {
                    RadiusAuthenticator auth = null;
                    String authenticator = settings.getProperty("authenticator");
                    // Matching is case-insensitive, and only these six names select an
                    // authenticator. PAPAuthenticator maps to the OTP-aware subclass, not to
                    // JRadius's own.
                    if(authenticator.equalsIgnoreCase("CHAPAuthenticator"))
                        auth = new CHAPAuthenticator();
                    else if(authenticator.equalsIgnoreCase("EAPMD5Authenticator"))
                        auth = new EAPMD5Authenticator();
                    else if(authenticator.equalsIgnoreCase("EAPMSCHAPv2Authenticator"))
                        auth = new EAPMSCHAPv2Authenticator();
                    else if(authenticator.equalsIgnoreCase("MSCHAPv1Authenticator"))
                        auth = new MSCHAPv1Authenticator();
                    else if(authenticator.equalsIgnoreCase("MSCHAPv2Authenticator"))
                        auth = new MSCHAPv2Authenticator();
                    else if(authenticator.equalsIgnoreCase("PAPAuthenticator"))
                        auth = new PAPAuthenticator2();
                    // The request is sent from a new thread, so this call can return a challenge
                    // while the thread stays parked.
                    final AccessRequest request = new AccessRequest(radiusClient, attributeList);
                    final RadiusAuthenticator requestAuth = auth;
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            RadiusResponse response = null;
                            try
                            {
                                msg(radius_log, "Sending auth:" + request.toString());
                                // retries must be numeric; a parse failure is caught below like
                                // any send error.
                                response = radiusClient.authenticate(request, requestAuth, Integer.parseInt(settings.getProperty("retries")));
                                if(response != null)
                                    shared.put("replyObj", response);
                            }
                            catch(Exception e)
                            {
                                msg(radius_log, e);
                            }
                            // "result" only marks the thread as finished; its value is "true" when
                            // no response came.
                            shared.put("result", "" + (response == null));
                        }
                    }).start();
                }
                else if(!shared.getProperty("password", "").equals(password2))
                {
                    // A different password answers the challenge: this login waits for the result.
                    pending_otp.remove(username2);
                }
                // Ends either when the request thread finishes or when a challenge parks it; a
                // follow-up login removed the entry first, so it waits for the result.
                while(!shared.containsKey("result") && !pending_otp.containsKey(username2))
                {
                    Thread.sleep(100);
                }
                // A parked entry means a challenge is waiting, so the caller is told to ask for
                // the OTP.
                if(pending_otp.containsKey(username2))
                {
                    user_info.put("plugin_message", "CHALLENGE:Provide OTP.");
                }
                // Removing the reply means it is read once only. After a challenge no reply is
                // stored yet, so this path returns null.
                RadiusPacket reply = (RadiusPacket) shared.remove("replyObj");
                if(reply == null)
                {
                    msg(radius_log, "Timeout.");
                    return null;
                }
                msg(radius_log, reply.toString());
                String replyMessage = (String) reply.getAttributeValue(Attr_ReplyMessage.TYPE);
                if(replyMessage != null)
                    msg(radius_log, "Reply Message: " + replyMessage);
                try
                {
                    // Holds the reply's attribute map first; the parsed text lines below add
                    // lowercase string keys beside it.
                    all_attributes.putAll(reply.getAttributes().getMap());
                    BufferedReader br = new BufferedReader(new StringReader(reply.toString()));
                    String data = "";
                    while((data = br.readLine()) != null)
                    {
                        // Each "name = value" line of the reply becomes a lowercase key, such as "filter-id".
                        if(data.indexOf("=") >= 0)
                            all_attributes.put(data.substring(0, data.indexOf("=")).trim().toLowerCase(), data.substring(data.indexOf("=") + 1).trim());
                    }
                    br.close();
                }
                catch(Exception e)
                {
                    msg(radius_log, e);
                }
                msg(radius_log, "All Attributes:" + all_attributes);
                // A reject or any other reply type leaves found_user false.
                found_user = reply instanceof AccessAccept;
            }
            catch(Throwable e)
            {
                // Any failure, errors included, is logged and falls through to a normal result
                // with found_user false.
                msg(radius_log, e);
            }
        }

        // found_user travels as the string "true" or "false".
        Properties result = new Properties();
        result.put("found_user", "" + found_user);
        result.put("username2", username2);
        result.put("password2", password2);
        result.put("user_info", user_info);
        result.put("all_attributes", all_attributes);
        return result;
    }

    /**
     * Stores the string form, so a null becomes "null". Vector's methods are synchronized, so the
     * request thread and the caller can both append.
     */
    public void msg(Vector radius_log, Object o)
    {
        radius_log.addElement(o + "");
    }
}
