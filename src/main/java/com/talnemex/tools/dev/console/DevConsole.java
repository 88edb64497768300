/*
 * Holds a lazily created singleton registry of named Command objects and parses console text of
 * the form "#name args". processCommand strips the "#" prefix, splits at the first space and runs
 * the matching command with the rest as its argument string. When no command matches,
 * handleDeprecatedCommand looks for an older "args#name" form and, if the name is registered, only
 * reports the rewritten syntax to the DeprecatedSyntaxHandler without running anything.
 */
package com.talnemex.tools.dev.console;

import com.talnemex.tools.dev.console.commands.Command;

import java.util.HashMap;

public class DevConsole {
    private static final String COMMAND_PREFIX = "#";
    private static final String ARGS_DIVIDER = " ";

    private static DevConsole sInstance;

    private final HashMap<String, Command> mCommands = new HashMap<>();
    /**
     * Setting this to null turns off the deprecated-syntax check, so handleDeprecatedCommand then
     * always returns false.
     */
    private DeprecatedSyntaxHandler mDeprecatedSyntaxHandler = new DeprecatedSyntaxNotifier();

    private DevConsole() {
    }

    public static DevConsole getInstance() {
        if (sInstance == null) {
            sInstance = new DevConsole();
        }
        return sInstance;
    }

    public boolean handleDeprecatedCommand(String command) {
        if (mDeprecatedSyntaxHandler == null) {
            return false;
        }
        boolean result = false;
        String commandName;
        String commandArgs;
        // A trailing "#" is dropped so "on#log#" parses the same as "on#log".
        if (command.endsWith(COMMAND_PREFIX)) {
            command = command.substring(0, command.length() - 1);
        }
        // Example: processCommand("#on#log") finds no command "on#log", so this gets "on#log": pos
        // is 2, the name is "log", the args are "on", and "#log on" is reported; pos must exceed 0
        // so some argument text precedes the name.
        final int pos = command.lastIndexOf(COMMAND_PREFIX);
        if (pos > 0) {
            commandName = command.substring(pos + 1, command.length());
            commandArgs = command.substring(0, pos);

            if (mCommands.containsKey(commandName)) {
                // True means the old syntax was recognised, not that the command ran.
                result = true;
                mDeprecatedSyntaxHandler.notifyDeprecated(COMMAND_PREFIX + commandName + ARGS_DIVIDER + commandArgs);
            }
        }
        return result;
    }

    public boolean processCommand(String text) {
        return processCommand(text, true);
    }

    public DevConsole registerCommand(String name, Command command) {
        // A second registration under the same name replaces the earlier command.
        mCommands.put(name, command);
        return this;
    }

    public boolean runCommand(String name) {
        return runCommand(name, null);
    }

    public DevConsole setDeprecatedSyntaxHandler(DeprecatedSyntaxHandler handler) {
        this.mDeprecatedSyntaxHandler = handler;
        return this;
    }

    boolean processCommand(String text, boolean handleDeprecated) {
        boolean result = false;
        // Needs at least one character after the prefix, so "#" alone and null both return false.
        if (text != null && text.startsWith(COMMAND_PREFIX) && text.length() > COMMAND_PREFIX.length()) {
            text = text.substring(COMMAND_PREFIX.length());

            String name;
            String args = null;
            final int index = text.indexOf(ARGS_DIVIDER);
            // A space right after the prefix isn't taken as a divider: the whole remainder,
            // leading space included, becomes the name.
            if (index > 0) {
                name = text.substring(0, index);
                args = text.substring(index + ARGS_DIVIDER.length(), text.length());
            } else {
                name = text;
            }

            // Short-circuit: the deprecated form is checked only when no registered command
            // matched.
            result = runCommand(name, args) || (handleDeprecated && handleDeprecatedCommand(text));
        }
        return result;
    }

    /**
     * args is null when the text had no divider; each Command must accept that.
     */
    public boolean runCommand(String name, String args) {
        final Command command = mCommands.get(name);
        if (command != null) {
            command.run(args);
            return true;
        } else {
            return false;
        }
    }
}
