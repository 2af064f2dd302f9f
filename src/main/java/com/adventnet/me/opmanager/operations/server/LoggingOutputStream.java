package com.adventnet.me.opmanager.operations.server;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OutputStream that logs each line written to it, for System.out and System.err redirected to
 * a logger. A line is logged when its newline arrives; a trailing "\r" is dropped.
 */
public class LoggingOutputStream extends OutputStream {

    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
        // The root handlers are created now, while System.err is still the console, so that a
        // console handler never writes back into this stream.
        Logger.getLogger("").getHandlers();
    }

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            String text = line.toString();
            line.reset();
            if (text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }
            logger.log(level, text);
        } else {
            line.write(b);
        }
    }
}
