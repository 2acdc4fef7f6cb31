/*
 * Stand-in for RootTools' Shell: runs each added command in the background on this machine's sh.
 */
package com.stericson.RootTools.execution;

public class Shell {

    /**
     * Each command gets its own thread here, so commands can overlap; RootTools feeds them to one
     * shell in order.
     */
    public Command add(final Command command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                command.run();
            }
        }, "root-shell").start();
        return command;
    }
}
