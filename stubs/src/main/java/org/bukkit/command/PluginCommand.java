// Stand-in for org.bukkit.command.PluginCommand (the server API): a command declared in plugin.yml,
// run by the executor the plug-in sets; when that returns false the sender is shown the usage.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Here there is no plugin.yml permission test and no wrapping of thrown exceptions, and
        // with no executor set this throws instead of using the plug-in.
        if (executor.onCommand(sender, this, label, args)) return true;
        if (!usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no completer this gives an empty list, whereas the real command asks the executor
        // or offers player names.
        return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, this, alias, args);
    }
}
