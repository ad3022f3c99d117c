// Stand-in for the Fabric loader and a Minecraft server: the host's part for the mod, and no more.
// It creates the mod's main entrypoint named in fabric.mod.json and calls it, fires SERVER_STARTED, then
// turns each line typed on its input into the event that the line names; "stop" or the end of the input
// fires SERVER_STOPPING. It registers one vanilla-like command, "say", for the commands given in Discord.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import eu.mc.sync.fabriclike.mixin.PlayerAdvancementsMixin;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_167;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7471;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class StandInServer {

    private final PrintStream out;
    private final MinecraftServer server;
    private final Map<String, class_3222> players = new HashMap<>();

    public StandInServer(PrintStream out) {
        this.out = out;
        this.server = new MinecraftServer(text -> out.println("[Server] " + text.getString()));
        server.method_3734().method_9235().register(class_2170.method_9247("say")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(context -> {
                    out.println("[" + context.getSource().method_9214() + "] " + StringArgumentType.getString(context, "message"));
                    return 1;
                })));
    }

    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer(System.out);
        standIn.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            standIn.handle(line);
        }
        standIn.stop();
    }

    public void start() throws Exception {
        try (Reader reader = new InputStreamReader(StandInServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Each entry under "main" is read as a plain class name string and constructed with
            // its no-argument constructor; Fabric Loader also accepts object entries with an
            // adapter and value, and on a dedicated server it calls the "server" entrypoints after
            // the "main" ones.
            for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        // Only SERVER_STARTED fires in this stub, unlike a Fabric server, which fires
        // SERVER_STARTING before it.
        onServerThread(() -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server));
        out.println("Server started. Type: join NAME | quit NAME | chat NAME TEXT | death NAME MESSAGE"
                + " | advancement NAME ID [partial] | run NAME /COMMAND ARGS | stop");
    }

    public void stop() {
        // Only SERVER_STOPPING fires in this stub; a Fabric server later fires SERVER_STOPPED once
        // shutdown ends.
        onServerThread(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server));
        out.println("Server stopped.");
    }

    /**
     * One typed line: the event it names happens on the server thread.
     */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words.length < 2) {
            out.println("Unknown line: " + line);
            return;
        }
        onServerThread(() -> fire(words[0], players.computeIfAbsent(words[1], class_3222::new), words.length > 2 ? words[2] : ""));
    }

    private void fire(String event, class_3222 player, String rest) {
        switch (event) {
            case "join":
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), new PacketSender() {
                }, server);
                break;
            case "quit":
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
                break;
            case "chat":
                // CHAT_MESSAGE fires directly in this stub, whereas Fabric first asks
                // ALLOW_CHAT_MESSAGE and skips it when that returns false.
                ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(new class_7471(class_2561.method_30163(rest)), player, new class_2556.class_7602());
                break;
            case "death":
                // AFTER_DEATH fires directly in this stub, whereas Fabric first asks ALLOW_DEATH,
                // which can cancel the death.
                ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, new class_1282(rest));
                break;
            case "advancement":
                String[] advancement = rest.split("\\s+");
                boolean done = advancement.length < 2 || !advancement[1].equals("partial");
                new AdvancementTracker(player, done).award(new class_8779(new class_2960(advancement[0])), "stand-in criterion");
                break;
            case "run":
                class_2168 source = new class_2168(player.method_5477().getString(), text -> out.println(toPlayer(player) + text.getString()));
                try {
                    server.method_3734().method_9235().execute(rest.startsWith("/") ? rest.substring(1) : rest, source);
                } catch (CommandSyntaxException e) {
                    out.println(toPlayer(player) + e.getMessage());
                }
                break;
            default:
                out.println("Unknown event: " + event);
        }
    }

    private static String toPlayer(class_3222 player) {
        return "[to " + player.method_5477().getString() + "] ";
    }

    private void onServerThread(Runnable task) {
        CompletableFuture.runAsync(task, server).join();
    }

    /**
     * Does Mixin's part, which cannot run outside Fabric: the mixin stands in for the tracker it is
     * mixed into, its @Shadow field holds the player, its @Shadow method answers the progress, and
     * its handler runs at award's return, as the injected code would.
     */
    private static final class AdvancementTracker extends PlayerAdvancementsMixin {

        private final boolean done;

        private AdvancementTracker(class_3222 player, boolean done) {
            this.done = done;
            try {
                Field owner = PlayerAdvancementsMixin.class.getDeclaredField("field_13391");
                owner.setAccessible(true);
                owner.set(this, player);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public class_167 method_12882(class_8779 advancement) {
            return new class_167(done);
        }

        /** A criterion was granted: award returns true. */
        private void award(class_8779 advancement, String criterion) {
            try {
                Method handler = PlayerAdvancementsMixin.class.getDeclaredMethod("mcsync$onAward", class_8779.class, String.class, CallbackInfoReturnable.class);
                handler.setAccessible(true);
                handler.invoke(this, advancement, criterion, new CallbackInfoReturnable<Boolean>("award", false, true));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
