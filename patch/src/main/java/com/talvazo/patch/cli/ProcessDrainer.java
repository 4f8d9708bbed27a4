/*
 * Consumes a child process's stdout and stderr at the same time and hands each decoded line to a
 * PrintHandler. drain must be called first to start one reader thread per stream. join then waits
 * for both readers against one time budget, and stop interrupts any reader still running. Reading
 * both streams at once keeps the child from blocking on a full, unread output pipe.
 */
package com.talvazo.patch.cli;

import com.talvazo.patch.log.PatchLoggerFactory;
import com.talvazo.patch.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessDrainer {
    private static Logger logger = PatchLoggerFactory.getLogger();
    private InputStream stdOutStream;
    private InputStream stdErrStream;
    private PrintHandler printHandler;
    private Thread stdOutDrainThread;
    private Thread stdErrDrainThread;

    public ProcessDrainer(final Process process, final PrintHandler printHandler) {
        this.printHandler = printHandler;
        this.stdOutStream = process.getInputStream();
        this.stdErrStream = process.getErrorStream();
    }

    public void drain() {
        stdOutDrainThread = new DrainThread(stdOutStream);
        stdErrDrainThread = new DrainThread(stdErrStream);
        stdOutDrainThread.start();
        stdErrDrainThread.start();
    }

    /**
     * 等待输出读取线程结束，如果在指定时间内没有结束则返回false。这个仅仅是用于等待，而不做强制kill处理
     *
     * @param timeoutMillis 超时时间
     */
    public boolean join(int timeoutMillis) {
        if (stdOutDrainThread == null || stdErrDrainThread == null) {
            throw new IllegalStateException("Drain thread is not started yet.");
        }

        try {
            // Elapsed time is summed over both joins and compared with the single budget. With
            // timeoutMillis 1000, stdout finishing in 300 ms and stderr in a further 500 ms gives
            // 800, so true; if stdout alone takes 1000 ms, false is returned without waiting on
            // stderr.
            long elapsed = 0;
            long prevMillis = 0;

            prevMillis = System.currentTimeMillis();
            stdOutDrainThread.join(timeoutMillis);
            elapsed += (System.currentTimeMillis() - prevMillis);

            if (elapsed >= timeoutMillis) {
                // Timeout reached, quit now.
                return false;
            }

            prevMillis = System.currentTimeMillis();
            stdErrDrainThread.join(timeoutMillis);
            elapsed += (System.currentTimeMillis() - prevMillis);

            if (elapsed < timeoutMillis) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void stop() {
        if (stdOutDrainThread.isAlive()) {
            stdOutDrainThread.interrupt();
        }

        if (stdErrDrainThread.isAlive()) {
            stdErrDrainThread.interrupt();
        }
    }

    /**
     * Each instance reads one stream to its end, and both call the same printHandler, so the
     * handler can be invoked from two threads at once.
     */
    private class DrainThread extends Thread {
        private InputStream is;

        public DrainThread(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            try {
                // XXX 是否需要支持更多编码标签？
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    printHandler.printLine(line);
                }
            }
            catch (IOException ex) {
                // Ignore stream close error
            }
            catch (Throwable ex) {
                // Any other error ends the reader quietly, logged only at FINE, with a null
                // message passed through ensureNotNull.
                logger.log(Level.FINE, StringUtils.ensureNotNull(ex.getMessage()), ex);
            }
        }
    }

    public static interface PrintHandler {
        public void printLine(String line);
    }
}
