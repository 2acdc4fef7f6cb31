/*
 * Stand-in for the RootTools library, which no registry serves: only the members that the app calls.
 * The "root shell" is this machine's sh; root access is given when that shell runs as uid 0.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.Shell;

public class RootTools {

    public static boolean debugMode = false;

    private static final Shell shell = new Shell();

    /**
     * root is ignored here; RootTools opens a root shell only when it is true.
     */
    public static Shell getShell(boolean root) {
        return shell;
    }

    public static boolean isAccessGiven() {
        final StringBuilder uid = new StringBuilder();
        Command command = new Command(0, 20000, "id -u") {
            @Override
            public void commandOutput(int id, String line) {
                uid.append(line);
            }
        };
        command.run();
        return uid.toString().trim().equals("0");
    }
}
