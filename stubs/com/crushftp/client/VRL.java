package com.crushftp.client;

/**
 * Stand-in for the host server's VRL: the url is returned as given.
 */
public class VRL
{
    public static String fileFix(String url)
    {
        return url;
    }
}
