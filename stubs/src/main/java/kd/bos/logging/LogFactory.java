/*
 * Stand-in for the host platform's logger factory: loggers write to stderr.
 */
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hands out loggers.
 */
public class LogFactory {

    /**
     * Returns a logger that writes lines "time LEVEL [thread] Class - message" to stderr.
     */
    public static Log getLog(Class<?> cls) {
        return new StdErrLog(cls.getSimpleName());
    }

    private static class StdErrLog implements Log {

        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg, Object... args) {
            write("INFO", msg, args);
        }

        @Override
        public void warn(String msg, Object... args) {
            write("WARN", msg, args);
        }

        @Override
        public void error(String msg, Object... args) {
            write("ERROR", msg, args);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), new Object[]{t});
        }

        private void write(String level, String msg, Object[] args) {
            StringBuilder sb = new StringBuilder(String.valueOf(msg));
            int at = 0;
            for (Object arg : args) {
                at = sb.indexOf("{}", at);
                if (at < 0) {
                    break;
                }
                String value = String.valueOf(arg);
                sb.replace(at, at + 2, value);
                at += value.length();
            }
            Object last = args.length == 0 ? null : args[args.length - 1];
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
                if (last instanceof Throwable) {
                    ((Throwable) last).printStackTrace();
                }
            }
        }
    }
}
