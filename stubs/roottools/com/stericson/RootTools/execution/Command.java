/*
 * Stand-in for RootTools' Command: its lines run in one sh on this machine; each line of the output
 * (stdout and stderr) goes to commandOutput, and the process is ended after the timeout (ms). When
 * it ends, the command is marked finished and its waiters are notified.
 */
package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class Command {

    private final int id;
    private final int timeout;
    private final String[] commands;
    private boolean finished;

    public Command(int id, int timeout, String... commands) {
        this.id = id;
        this.timeout = timeout;
        this.commands = commands;
    }

    /**
     * Called for each line of output; subclasses read it.
     */
    public void commandOutput(int id, String line) {
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public void run() {
        try {
            final Process process = new ProcessBuilder("sh", "-c", String.join("\n", commands))
                    .redirectErrorStream(true).start();
            process.getOutputStream().close();
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            commandOutput(id, line);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            reader.start();
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
            reader.join(timeout);
        } catch (Exception e) {
        }
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }
}
