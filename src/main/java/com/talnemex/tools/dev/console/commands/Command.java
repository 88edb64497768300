package com.talnemex.tools.dev.console.commands;

/**
 * A dev console command, registered under its name with DevConsole.registerCommand.
 */
public interface Command
{
	/**
	 * @param args the text after the command name, or null when there is none
	 */
	void run(String args);
}
