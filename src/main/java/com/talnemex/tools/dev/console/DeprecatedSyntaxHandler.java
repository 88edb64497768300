package com.talnemex.tools.dev.console;

/**
 * Told when a command was typed in the old "args#name" form.
 */
public interface DeprecatedSyntaxHandler
{
	/**
	 * @param command the same command in the current form, "#name args"
	 */
	void notifyDeprecated(String command);
}
