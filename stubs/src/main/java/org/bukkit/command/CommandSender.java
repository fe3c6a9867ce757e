// Stand-in for org.bukkit.command.CommandSender (the server API): whoever types a command.
package org.bukkit.command;

/**
 * Only messages here; a real sender also has permissions.
 */
public interface CommandSender {
    void sendMessage(String message);
}
