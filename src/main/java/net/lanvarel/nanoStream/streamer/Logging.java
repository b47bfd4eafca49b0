/*
 * Application-side logging gate plus log configuration for the native streaming layer. Messages
 * pass through log(), which compares the level's ordinal with the static application level and
 * forwards to that level's Logger, by default android.util.Log. A separate native level is stored
 * and, when nanoStream.mRtmpStream exists, pushed to it after LogSettings.a2nLogLevel converts it.
 * LogSettings bundles path, file name, level and flags for a native log file; both static levels
 * are process-wide and start at VERBOSE.
 */
package net.lanvarel.nanoStream.streamer;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Logging {

    /**
     * Threshold used by log(); VERBOSE lets every level through.
     */
    private static LogLevel applicationLoglevel = LogLevel.VERBOSE;
    private static LogLevel nativeLogLevel = LogLevel.VERBOSE;

    public static void setApplicationLogLevel(LogLevel logLevel) {
        applicationLoglevel = logLevel;
    }

    public static void setNativeLogLevel(LogLevel logLevel) {
        nativeLogLevel = logLevel;

        // The stream only gets the level here if it already exists; a stream created later does
        // not receive it from this call.
        if (nanoStream.mRtmpStream != null)
            nanoStream.mRtmpStream.SetLogLevel(LogSettings.a2nLogLevel(nativeLogLevel));
    }

    public static LogLevel getApplicationLogLevel() {
        return applicationLoglevel;
    }

    /**
     * Returns the level last given to setNativeLogLevel.
     */
    public static LogLevel getNetworkLogLevel() {
        return nativeLogLevel;
    }

    public static void log(LogLevel logLevel, String tag, String msg) {
        // Filtering relies on declaration order VERBOSE < DEBUG < INFO < WARN < ERROR < ASSERT:
        // with the threshold at WARN, a DEBUG call (ordinal 1 vs 3) is dropped and an ERROR call
        // (4) is printed, so reordering the constants changes what passes.
        if (logLevel.ordinal() >= applicationLoglevel.ordinal()) {
            logLevel.log(tag, msg);
        }
    }

    public static void log(LogLevel logLevel, String tag, String msg, Throwable tr) {
        if (logLevel.ordinal() >= applicationLoglevel.ordinal()) {
            logLevel.log(tag, msg, tr);
        }
    }

    /**
     * Each constant owns a Logger; the defaults call the matching android.util.Log method, and
     * ASSERT writes through Log.println at Log.ASSERT priority.
     */
    public enum LogLevel {
        VERBOSE(new Logger() {
            @Override
            public int log(String tag, String message) {
                return Log.v(tag, message);
            }

            @Override
            public int log(String tag, String message, Throwable tr) {
                return Log.v(tag, message, tr);
            }
        }),
        DEBUG(new Logger() {
            @Override
            public int log(String tag, String message) {
                return Log.d(tag, message);
            }

            @Override
            public int log(String tag, String message, Throwable tr) {
                return Log.d(tag, message, tr);
            }
        }),
        INFO(new Logger() {
            @Override
            public int log(String tag, String message) {
                return Log.i(tag, message);
            }

            @Override
            public int log(String tag, String message, Throwable tr) {
                return Log.i(tag, message, tr);
            }
        }),
        WARN(new Logger() {
            @Override
            public int log(String tag, String message) {
                return Log.w(tag, message);
            }

            @Override
            public int log(String tag, String message, Throwable tr) {
                return Log.w(tag, message, tr);
            }
        }),
        ERROR(new Logger() {
            @Override
            public int log(String tag, String message) {
                return Log.e(tag, message);
            }

            @Override
            public int log(String tag, String message, Throwable tr) {
                return Log.e(tag, message, tr);
            }
        }),
        ASSERT(new Logger() {
            @Override
            public int log(String tag, String message) {
                return Log.println(Log.ASSERT, tag, message);
            }

            @Override
            public int log(String tag, String message, Throwable tr) {
                return Log.println(Log.ASSERT, tag, message);
            }
        });

        /**
         * Mutable field on a shared enum constant, so setLogger swaps output for that level across
         * the whole process.
         */
        private Logger m_logger;

        private LogLevel(Logger logger) {
            this.m_logger = logger;
        }

        private int log(String tag, String message) {
            return this.m_logger.log(tag, message);
        }

        private int log(String tag, String message, Throwable tr) {
            return this.m_logger.log(tag, message, tr);
        }

        /**
         * Lets callers redirect one level, e.g. send ERROR lines to a custom sink, while the
         * filtering in Logging.log stays the same.
         */
        public void setLogger(Logger logger) {
            this.m_logger = logger;
        }

        public interface Logger {
            int log(String tag, String message);

            int log(String tag, String message, Throwable tr);
        }
    }

    /**
     * Settings bundle for the native log file: directory, file name, level, and enabled and debug
     * flags held as ints (1 or 0 in the defaults). a2nLogLevel turns the Android level into the
     * native integer used by setNativeLogLevel and getNativeLogLevel.
     */
    public static class LogSettings {
        private String m_logPath;
        private String m_logFileName;
        private LogLevel m_logLevel;
        private int m_nativeLogLevel;
        private int m_logEnabled;
        private int m_debugMode;

        //empty LogSettings
        public LogSettings() {
            String path;
            // An empty child name makes this the external storage root itself; the path is kept as
            // a file URI string.
            File logDir = new File(Environment.getExternalStorageDirectory(), "");
            if (logDir != null) {
                path = Uri.fromFile(logDir).toString();
                m_logPath = path;
                m_logFileName = "RTMPStream.log";
                m_logLevel = LogLevel.ERROR;
                m_logEnabled = 1;
            } else {
                Log.d("LogSettings", "logging disabled!");
                m_logPath = "";
                m_logFileName = "";
                m_logLevel = LogLevel.ERROR;
                m_logEnabled = 0;
            }

            m_debugMode = 0;
        }

        //basic LogSettings
        public LogSettings(LogLevel logLevel, int logEnabled) {
            String path;
            // Same storage-root path and fixed file name as the empty constructor; only the level
            // and enabled flag come from the caller.
            File logDir = new File(Environment.getExternalStorageDirectory(), "");
            if (logDir != null) {
                path = Uri.fromFile(logDir).toString();
                m_logPath = path;
                m_logFileName = "RTMPStream.log";
                m_logLevel = logLevel;
                m_logEnabled = logEnabled;
            } else {
                Log.d("LogSettings", "logging disabled!");
                m_logPath = "";
                m_logFileName = "";
                m_logLevel = logLevel;
                m_logEnabled = 0;
            }

            m_debugMode = 0;
        }

        //Complete LogSettings
        public LogSettings(String logPath, String logFileName, LogLevel logLevel, int logEnabled) {
            // Stores the values as given with debug mode 0; the path and name are not checked.
            m_logPath = logPath;
            m_logFileName = logFileName;
            m_logLevel = logLevel;
            m_logEnabled = logEnabled;
            m_debugMode = 0;

            // Writes the stored values to the debug log; debug mode is not part of the message.
            Log.d("LogSettings", "LogPath: " + m_logPath + " LogName: " + m_logFileName + " LogLevel: " + m_logLevel + " LogEnabled: " + m_logEnabled);
        }

        //Complete LogSettings
        public LogSettings(String logPath, String logFileName, LogLevel logLevel, int logEnabled, int debugMode) {
            m_logPath = logPath;
            m_logFileName = logFileName;
            m_logLevel = logLevel;
            m_logEnabled = logEnabled;
            m_debugMode = debugMode;

            Log.d("LogSettings", "LogPath: " + m_logPath + " LogName: " + m_logFileName + " LogLevel: " + m_logLevel + " LogEnabled: " + m_logEnabled);
        }

        /**
         * Copies through the getters; the fields are Strings, an enum and ints, so the copy shares
         * no mutable state, and a null argument throws NullPointerException.
         */
        public LogSettings(LogSettings logSettings) {
            m_logPath = logSettings.getLogPath();
            m_logFileName = logSettings.getLogFileName();
            m_logLevel = logSettings.getLogLevel();
            m_logEnabled = logSettings.getLogEnabled();
            m_debugMode = logSettings.getDebugMode();
        }

        /**
         * Maps Android levels to native integers: ASSERT 3, ERROR 4, WARN 5, INFO 6, DEBUG 7,
         * VERBOSE 9, so higher means more verbose, the reverse of the enum order, and 8 is never
         * produced. A null argument throws NullPointerException from the enum switch, and every
         * call writes a debug line to Log.
         */
        public static int a2nLogLevel(LogLevel logLevel) {
            int nLogLevel;

            switch (logLevel) {
                case ASSERT:
                    nLogLevel = 3;
                    break;

                case ERROR:
                    nLogLevel = 4;
                    break;

                case WARN:
                    nLogLevel = 5;
                    break;

                case INFO:
                    nLogLevel = 6;
                    break;

                case DEBUG:
                    nLogLevel = 7;
                    break;

                case VERBOSE:
                    nLogLevel = 9;
                    break;

                // Reached only if a new constant is added, which then falls back to the ASSERT
                // code 3.
                default:
                    nLogLevel = 3;
                    break;
            }

            Log.d("LogSettings", "a2nLogLevel: a: " + logLevel + " n: " + nLogLevel);
            return nLogLevel;
        }

        /**
         * Inverse of a2nLogLevel: any code outside 3–7 and 9, e.g. 8 or 0, comes back as ASSERT,
         * so a round trip is exact only for the six mapped codes.
         */
        private static LogLevel n2aLogLevel(int nLogLevel) {
            LogLevel aLogLevel;

            switch (nLogLevel) {
                case 3:
                    aLogLevel = LogLevel.ASSERT;
                    break;

                case 4:
                    aLogLevel = LogLevel.ERROR;
                    break;

                case 5:
                    aLogLevel = LogLevel.WARN;
                    break;

                case 6:
                    aLogLevel = LogLevel.INFO;
                    break;

                case 7:
                    aLogLevel = LogLevel.DEBUG;
                    break;

                case 9:
                    aLogLevel = LogLevel.VERBOSE;
                    break;

                default:
                    aLogLevel = LogLevel.ASSERT;
                    break;
            }

            return aLogLevel;
        }

        /**
         * The setters and getters are package-private, so only classes in this package can change
         * a settings object after construction.
         */
        void setLogPath(String logPath) {
            m_logPath = logPath;
        }

        void setLogFileName(String logFileName) {
            m_logFileName = logFileName;
        }

        void setLogLevel(LogLevel logLevel) {
            m_logLevel = logLevel;
        }

        void setLogEnable(int logEnabled) {
            m_logEnabled = logEnabled;
        }

        void setDebugMode(int debugMode) {
            m_debugMode = debugMode;
        }

        String getLogPath() {
            return m_logPath;
        }

        String getLogFileName() {
            return m_logFileName;
        }

        LogLevel getLogLevel() {
            return m_logLevel;
        }

        /**
         * Derived on each call from the Android level rather than stored, e.g. DEBUG yields 7;
         * each call also logs through a2nLogLevel.
         */
        int getNativeLogLevel() {
            return a2nLogLevel(m_logLevel);
        }

        int getLogEnabled() {
            return m_logEnabled;
        }

        int getDebugMode() {
            return m_debugMode;
        }
    }
}
