// Part of the stand-in server (not the real one): whoever types commands, the console or a player;
// keeps the messages they receive and echoes them on the server's output as [NAME] text.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Sender implements CommandSender {
    protected final StandInServer server;
    protected final String name;
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public Sender(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    /** The messages received so far, colour codes removed, and forgets them. */
    public List<String> take() {
        List<String> taken = messages.stream().map(ChatColor::stripColor).toList();
        messages.clear();
        return taken;
    }
}
