package com.crushftp.client;

/**
 * Stand-in for the host server's Worker: runs each task on a new daemon thread of its own.
 */
public class Worker
{
    public static void startWorker(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
