/*
 * Mirrors log calls to Android's Log and appends them to per-day files under logs/ in the app's
 * files directory, events to .log and errors to .err. A single LogFile instance holds the current
 * file names, rolls them over when the formatted day changes, and serializes writes by locking
 * itself. The copy and export methods put the current logs, the greendao.db database or a dump of
 * the BACKUP.INI preferences in the external storage root. They return the new path, or null on
 * failure. cleanLogDir starts a background task that prunes the directory once it outgrows
 * MAX_LOGS_SIZE.
 */
package com.selrenix.valocloud.debug;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.selrenix.valocloud.utils.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MyLog {
    /**
     * Equals 16,777,216 bytes; ClearOldLogsTask compares the summed size of the files in the logs
     * directory against it.
     */
    public static final long MAX_LOGS_SIZE = 16 * 1024 * 1024; // 16Mb
    /**
     * These flags gate only the file writes; d and e always pass the message to Log.
     */
    public static boolean writeErrorLog = true;
    public static boolean writeEventLog = true;

    public static String copyEventLog(){
        return LogFile.getInstance().copyEventLog();
    }

    public static String copyErrorLog(){
        return LogFile.getInstance().copyErrorLog();
    }

    public static String copyDataBase(){
        return LogFile.getInstance().exportDatabase();
    }

    public static String copyBackupStatusIni(){
        return LogFile.getInstance().exportStatusIniFile();
    }

    public static void cleanLogDir(){
        LogFile.getInstance().cleanLogDir();
    }

    /**
     * Always returns 1; logs to logcat first, then appends to the day's .log file if writeEventLog
     * is set.
     */
    public static int d(String tag, String msg) {
        // Для совместимости с ст. методами
        Log.d(tag,msg);

        if (writeEventLog)
            LogFile.getInstance().writeToFile(tag, msg);
        return 1;
    }

    public static int e(String tag, String msg) {
        // Для совместимости с ст. методами
        Log.e(tag, msg);

        if (writeErrorLog)
            LogFile.getInstance().writeToErrorFile(tag, msg);
        return 1;
    }

    public static class LogFile {
        /**
         * Created eagerly when LogFile is initialized, so Settings.getContext() must already
         * return a context by the first use of LogFile.
         */
        private static LogFile inst = new LogFile();
        String logFileFullName = "";
        String logFileName = "";
        String logFileErrFullName = "";
        String logFileErrName = "";
        private String logsPath;
        File logFile;
        File logErrFile;
        FileWriter fileWriter;
        /**
         * One Date is reused for every write and reset to the current time first; the synchronized
         * blocks keep concurrent writers from racing on it and on the formatters, which are not
         * thread-safe.
         */
        Date date = new Date();
        DateFormat strSdf = new SimpleDateFormat("H:mm:ss.SSS");
        DateFormat fileSdf = new SimpleDateFormat("yyyy_MM_dd");

        private LogFile() {
            logsPath = Settings.getContext().getFilesDir().getAbsolutePath() + "/logs/";
            File file = new File(logsPath);
            if (!file.exists())
                file.mkdirs();
            setupEventLogFileName();
            setupErrorLogFileName();
        }

        public static LogFile getInstance() {
            return inst;
        }

        private void setupEventLogFileName(){
            // The yyyy_MM_dd pattern gives one name per calendar day, so the File is rebuilt only
            // when the day changes, e.g. the first write after midnight moves to the next day's
            // file.
            String curLogFileName = fileSdf.format(date) + ".log";
            if (!curLogFileName.equals(logFileName)){
                logFileName = curLogFileName;
                logFileFullName = logsPath + logFileName;
                logFile = new File(logFileFullName);
            }
        }

        private void setupErrorLogFileName(){
            String curLogFileName = fileSdf.format(date) + ".err";
            if (!curLogFileName.equals(logFileErrName)){
                logFileErrName = curLogFileName;
                logFileErrFullName = logsPath + logFileErrName;
                logErrFile = new File(logFileErrFullName);
            }
        }

        public void writeToFile(String tag, String msg) {
            synchronized (inst) {
                try {
                    date.setTime(System.currentTimeMillis());
                    setupEventLogFileName();
                    // Opened in append mode for each message and closed in finally, so no handle
                    // stays open between calls and a failed write still releases it.
                    fileWriter = new FileWriter(logFile, true);

                    // Produces lines like "9:05:03.042 : Sync : started", with the hour not
                    // zero-padded.
                    String str = String.format("%s : %s : %s", strSdf.format(date), tag, msg);

                    try {
                        fileWriter.write(str + System.getProperty("line.separator"));
                    } finally {
                        fileWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public void writeToErrorFile(String tag, String msg) {
            synchronized (inst) {
                try {
                    date.setTime(System.currentTimeMillis());
                    setupErrorLogFileName();
                    // Same as writeToFile, but against the .err file tracked by
                    // setupErrorLogFileName.
                    fileWriter = new FileWriter(logErrFile, true);

                    String str = String.format("%s : %s : %s", strSdf.format(date), tag, msg);

                    try {
                        fileWriter.write(str + System.getProperty("line.separator"));
                    } finally {
                        fileWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Copies from onto to, closing both channels whether or not the transfer fails. */
        private static void copyFile(File from, File to) throws IOException {
            FileChannel src = new FileInputStream(from).getChannel();
            try {
                FileChannel dst = new FileOutputStream(to).getChannel();
                try {
                    // Copies src.size() bytes into dst starting at position 0; the nested try
                    // closes src even if opening dst throws.
                    dst.transferFrom(src, 0, src.size());
                } finally {
                    dst.close();
                }
            } finally {
                src.close();
            }
        }

        /**
         * Copies the current day's event log to the external storage root under the same name and
         * returns that path. It returns null when storage is not writable, the log does not exist
         * yet or any exception occurs. The day is that of the last write, or of construction if
         * nothing has been written.
         */
        public String copyEventLog() {
            String out = null;
            try {
                File sd = Environment.getExternalStorageDirectory();
                if (sd.canWrite()) {

                    String currentDBPath = logFileFullName;
                    String backupFileName = logFileName;
                    File currentDB = new File(currentDBPath);
                    File backupDB = new File(sd, backupFileName);
                    String backupPath = backupDB.getAbsolutePath();
                    if (currentDB.exists()) {
                        copyFile(currentDB, backupDB);
                        out = backupPath;
                    }
                }
            } catch (Exception e) {
                out = null;
            }
            return out;
        }

        /**
         * Mirrors copyEventLog for the .err file.
         */
        public String copyErrorLog() {
            String out = null;
            try {
                File sd = Environment.getExternalStorageDirectory();
                if (sd.canWrite()) {

                    String currentDBPath = logFileErrFullName;
                    String backupFileName = logFileErrName;
                    File currentDB = new File(currentDBPath);
                    File backupDB = new File(sd, backupFileName);
                    String backupPath = backupDB.getAbsolutePath();
                    if (currentDB.exists()) {
                        copyFile(currentDB, backupDB);
                        out = backupPath;
                    }
                }
            } catch (Exception e) {
                out = null;
            }
            return out;
        }

        public String exportDatabase() {
            //Open your local db as the input stream
            String out = null;
            try {
                File sd = Environment.getExternalStorageDirectory();
                if (sd.canWrite()) {
                    // The source is the app's database file named greendao.db; the copy overwrites
                    // any greendao.db already in the storage root.
                    String currentDBPath = Settings.getContext().getDatabasePath("greendao.db").getAbsolutePath();
                    File currentDB = new File(currentDBPath);
                    File backupDB = new File(sd, "greendao.db");
                    String backupPath = backupDB.getAbsolutePath();
                    if (currentDB.exists()) {
                        copyFile(currentDB, backupDB);
                        out = backupPath;
                    }
                }
            } catch (Exception e) {
                out = null;
            }
            return out;
        }

        /**
         * Writes each BACKUP.INI preference as a "key : value" line, so an empty preference file
         * yields an empty BackupStatus.ini. Only an IOException makes the result null, and the
         * path is returned without checking whether storage is writable.
         */
        public  String  exportStatusIniFile(){
            File root = new File(Environment.getExternalStorageDirectory().toString());
            File statusFile = new File(root, "BackupStatus.ini");
            String out = statusFile.getAbsolutePath();
            SharedPreferences preferences = Settings.getContext().getSharedPreferences("BACKUP.INI", 0);
            try {
                FileWriter fw= new FileWriter(statusFile);
                PrintWriter pw = new PrintWriter(fw);
                Map<String, ?> keys = preferences.getAll();
                for(Map.Entry<String, ?> entry : keys.entrySet()) {
                    pw.println(entry.getKey() + " : " + entry.getValue().toString());
                }
                pw.close();
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
                out = null;
            }
            return out;
        }

        public void cleanLogDir(){
            // The current file names go to the task so it can spare the files still being written.
            new ClearOldLogsTask(logsPath, logFileFullName, logFileErrFullName).execute();
        }
        /**
         * Удалить текущий файл и директорию
         * @param path удаляемая директория
         */
        private void deleteDirContent(File path) {
            if (path.isDirectory()) {
                File[] files = path.listFiles();
                for (File file : files) {
                    deleteDirContent(file);
                }
            }
            path.delete();
        }

        /**
         * Runs the size check and deletion in doInBackground, off the calling thread.
         */
        private class ClearOldLogsTask extends AsyncTask<Void, Void, Boolean> {

            private String path = null;
            private String eventLogFileName = null;
            private String errorLogFileName = null;

            public ClearOldLogsTask(String path, String logFileFullName, String logFileErrFullName) {
                this.path = path;
                this.eventLogFileName = logFileFullName;
                this.errorLogFileName = logFileErrFullName;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Calls this task's own cleanLogDir, which shadows LogFile.cleanLogDir, so no
                // further task is started.
                cleanLogDir();
                return true;
            }

            private long getDirSize() {
                // Sums the lengths of the directory's direct entries only; a missing or empty
                // directory gives 0.
                int dirSize = 0;
                File dir = new File(path);

                if (dir.exists()) {
                    File[] list = dir.listFiles();

                    if (list != null && list.length > 0) {
                        for (File file : list)
                            dirSize += file.length();
                    }
                }

                return dirSize;
            }

            private void deleteOldLogs(){
                File dir = new File(path);

                if (dir.exists()) {
                    File[] list = dir.listFiles();

                    if (list != null && list.length > 0) {
                        for (File file : list) {
                            // Не будем очищать текущий лог
                            String name = file.getAbsolutePath();
                            // Both sides are absolute paths built from logsPath, so the current
                            // day's .log and .err are kept while every other entry, of any day or
                            // type, is deleted.
                            if (!name.equals(eventLogFileName)  &&  !name.equals(errorLogFileName))
                                file.delete();
                        }
                    }
                }

            }

            public void cleanLogDir(){

                // Pruning starts only when the size is strictly greater than 16 MiB, and it
                // removes all older logs at once, e.g. 17 MiB of history drops to just today's two
                // files.
                if (getDirSize() > MAX_LOGS_SIZE) {
                    deleteOldLogs();
                }

            }
        }

    }
}
