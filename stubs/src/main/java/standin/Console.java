// The stand-in server's console (not a real server's): loads the plug-in jar named on the command
// line, enables it and ticks 20 times a second, taking one line of standard input a tick, in the part
// of the server's console and of its players' clients. The data is kept under ./plugins/.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;

public final class Console {
    private static final String END = new String("end of input");
    private static final String HINT = "? try: join NAME | op NAME | NAME /COMMAND [ARGS] | NAME tab /COMMAND [ARGS]"
            + " | NAME click SLOT [right] | NAME move WORLD X Y Z | NAME where | /COMMAND [ARGS] | wait TICKS | stop";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar server-standin-1.0-console.jar PLUGIN.jar");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."));
        server.out = System.out;
        server.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.err.println(e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        long waiting = 0;
        while (true) {
            long start = System.nanoTime();
            if (waiting > 0) {
                waiting--;
            } else {
                String line = lines.poll();
                if (line == END || (line != null && line.trim().equals("stop"))) break;
                if (line != null && !line.isBlank()) waiting = handle(server, line.trim());
            }
            server.tick(1);
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        server.disable();
    }

    /** Carries out one line; returns the ticks to wait before the next. */
    private static long handle(StandInServer server, String line) {
        String[] words = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                server.dispatchCommand(server.console, line.substring(1));
            } else if (words[0].equals("wait") && words.length == 2) {
                return Long.parseLong(words[1]);
            } else if (words[0].equals("join") && words.length == 2) {
                server.join(words[1]);
                server.print(words[1] + " joined the game");
            } else if (words[0].equals("op") && words.length == 2 && server.getPlayerExact(words[1]) != null) {
                server.getPlayerExact(words[1]).op = true;
                server.print("Made " + words[1] + " a server operator");
            } else if (server.getPlayerExact(words[0]) != null && words.length > 1) {
                StandInPlayer player = server.getPlayerExact(words[0]);
                String rest = line.substring(words[0].length()).trim();
                if (rest.startsWith("/")) {
                    server.dispatchCommand(player, rest.substring(1));
                } else if (words[1].equals("tab") && words.length > 2 && words[2].startsWith("/")) {
                    server.print("[" + player.getName() + "] tab: " + String.join(", ",
                            server.tabComplete(player, rest.substring(3).trim().substring(1))));
                } else if (words[1].equals("click") && (words.length == 3 || words.length == 4 && words[3].equals("right"))) {
                    server.click(player, Integer.parseInt(words[2]), words.length == 4 ? ClickType.RIGHT : ClickType.LEFT);
                } else if (words[1].equals("move") && words.length == 6 && server.getWorld(words[2]) != null) {
                    player.teleport(new Location(server.getWorld(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4]), Double.parseDouble(words[5])));
                    where(server, player);
                } else if (words[1].equals("where") && words.length == 2) {
                    where(server, player);
                } else {
                    server.print(HINT);
                }
            } else {
                server.print(HINT);
            }
        } catch (NumberFormatException e) {
            server.print(HINT);
        }
        return 0;
    }

    private static void where(StandInServer server, StandInPlayer player) {
        Location loc = player.getLocation();
        World world = loc.getWorld();
        server.print(String.format(Locale.ROOT, "%s is at %s %.2f %.2f %.2f", player.getName(), world.getName(),
                loc.getX(), loc.getY(), loc.getZ()));
    }
}
