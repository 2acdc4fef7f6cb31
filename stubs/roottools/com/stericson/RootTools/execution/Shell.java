/*
 * Stand-in for RootTools' Shell: runs each added command in the background on this machine's sh,
 * then wakes the thread that added it, which waits on the command.
 */
package com.stericson.RootTools.execution;

public class Shell {

    public Command add(final Command command) {
        final Thread waiter = Thread.currentThread();
        new Thread(new Runnable() {
            @Override
            public void run() {
                command.run();
                // The waiter calls wait() on the command after add() returns: notify only once it waits,
                // so that a command that ends first does not leave it waiting for good.
                while (waiter.isAlive()) {
                    synchronized (command) {
                        if (waiter.getState() == Thread.State.WAITING || waiter.getState() == Thread.State.TIMED_WAITING) {
                            command.notifyAll();
                            return;
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "root-shell").start();
        return command;
    }
}
