package com.crushftp.client;

/**
 * Stand-in for the host server's client Common: the stand-in host keeps its settings in plain
 * text, so encryptDecrypt returns the string as given.
 */
public class Common
{
    public static String encryptDecrypt(String s, boolean encrypt)
    {
        return s;
    }
}
