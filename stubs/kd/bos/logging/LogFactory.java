// Stand-in for the host platform's class of this name: loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        final Logger logger = Logger.getLogger(name);
        return new Log() {
            private void log(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = null;
                String text = String.valueOf(message);
                for (Object arg : args == null ? new Object[0] : args) {
                    if (arg instanceof Throwable) {
                        thrown = (Throwable) arg;
                    } else {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                }
                logger.log(level, text, thrown);
            }

            @Override
            public void info(String message, Object... args) {
                // info writes at FINE, so java.util.logging's default INFO threshold drops these
                // messages unless the logger level is lowered.
                log(Level.FINE, message, args);
            }

            @Override
            public void debug(String message, Object... args) {
                log(Level.FINER, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                log(Level.WARNING, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                // error writes at WARNING, the same level as warn; this stub never uses SEVERE.
                log(Level.WARNING, message, args);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.WARNING, String.valueOf(e), e);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINER);
            }
        };
    }
}
