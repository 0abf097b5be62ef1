package com.crushftp.client;

/**
 * Stand-in for the host server's File_U: a plain java.io.File.
 */
public class File_U extends java.io.File
{
    public File_U(String path)
    {
        super(path);
    }
}
