package com.selrenix.valocloud.application;

/**
 * Process-wide settings shared through static members.
 */
public class AppOptions {
    /**
     * The accessors lock on the class. Reading or writing this public field directly bypasses that
     * lock.
     */
    public static String currentServerHost;

    public static synchronized String getCurrentServerHost() {
        return currentServerHost;
    }

    public static synchronized void setCurrentServerHost(String serverHost) {
        currentServerHost = serverHost;
    }

    //max threads count which works with local machine:
    public final static short MAX_LOCAL_THREADS_CNT = 10;

    //max threads count which uses for sending request and receiving responses:
    public final static short MAX_REST_THREADS_CNT = 10;

    //Max count of uploading files which can be in one bulk:
    public final static short MAX_TOGETHER_FILES_UPLOAD_COUNT = 5;

    //The waiting time before the backup restarts:
    public static final int BACKUP_RESTART_WAITING_TIME = 15;
}
