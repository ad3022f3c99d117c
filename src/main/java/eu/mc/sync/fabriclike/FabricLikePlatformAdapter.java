/*
 * Connects the core to a Fabric-like server. The constructor reads config/mc-sync.properties once,
 * writing defaults when the file is absent, and keeps the token and dev flag for the getters.
 * runCommand hands a command to the server thread and blocks until it ends. registerFlowCommands
 * adds in-game commands, and their runs go back to the core through FabricLikeEntrypoint.common().
 */
package eu.mc.sync.fabriclike;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.platform.PlatformAdapter;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * The server side of a Fabric-like loader: its log, its config file, its console and its commands.
 */
public class FabricLikePlatformAdapter implements PlatformAdapter {

    /** In the server's folder. */
    static final Path CONFIG_FILE = Paths.get("config", "mc-sync.properties");

    private static final Logger LOGGER = Logger.getLogger("MC-Sync");

    private final MinecraftServer server;
    private final String apiToken;
    private final boolean devMode;

    public FabricLikePlatformAdapter(MinecraftServer server) {
        this.server = server;
        Properties config = loadConfig();
        // A missing key yields the placeholder, which the core's poller treats as no token; spaces
        // left by hand editing are trimmed.
        this.apiToken = config.getProperty("api-token", "YOUR_API_TOKEN").trim();
        // parseBoolean is true only for "true" in any case, so "yes" leaves dev mode off.
        this.devMode = Boolean.parseBoolean(config.getProperty("dev-mode", "false").trim());
    }

    /**
     * Reads the config file, and writes it with the defaults when there is none.
     */
    private Properties loadConfig() {
        Properties config = new Properties();
        try {
            // An existing file is returned as read, and any key it lacks takes the constructor's
            // default.
            if (Files.exists(CONFIG_FILE)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
                    config.load(reader);
                }
                return config;
            }
            config.setProperty("api-token", "YOUR_API_TOKEN");
            config.setProperty("dev-mode", "false");
            Files.createDirectories(CONFIG_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE)) {
                config.store(writer, "MC-Sync: api-token is the token of your Discord bot");
            }
            logInfo("MC-Sync: wrote " + CONFIG_FILE.toAbsolutePath() + "; enter the bot's API token there and restart the server.");
        } catch (IOException e) {
            logSevere("MC-Sync: could not read " + CONFIG_FILE.toAbsolutePath() + " -- " + e.getMessage());
        }
        return config;
    }

    @Override
    public void logInfo(String message) {
        LOGGER.info(message);
    }

    @Override
    public void logDebug(String message) {
        if (devMode) {
            LOGGER.info("[debug] " + message);
        }
    }

    @Override
    public void logSevere(String message) {
        LOGGER.severe(message);
    }

    @Override
    public String getApiToken() {
        return apiToken;
    }

    @Override
    public boolean getDevMode() {
        return devMode;
    }

    /**
     * Runs the command on the server thread, as the console would.
     */
    @Override
    public CommandResultTO runCommand(String command) {
        // The server is the executor, so the command runs on the server thread while join blocks
        // the caller. A syntax error, such as an unknown command, comes back as unsuccessful with
        // the parser's message.
        return CompletableFuture.supplyAsync(() -> {
            try {
                int result = server.method_3734().method_9235().execute(command, server.method_3739());
                return new CommandResultTO(true, "Command ran (result " + result + ")");
            } catch (CommandSyntaxException e) {
                return new CommandResultTO(false, e.getMessage());
            } catch (RuntimeException e) {
                return new CommandResultTO(false, "The command failed: " + e);
            }
        }, server).join();
    }

    /**
     * Registers each flow command as {@code /name} with one greedy argument.
     */
    @Override
    public void registerFlowCommands(List<FlowCommandInfo> commands) {
        // This runs later on the server thread, so the method returns before the commands exist.
        server.execute(() -> {
            for (FlowCommandInfo command : commands) {
                // The bare literal runs with empty arguments; the greedy "args" node takes the
                // rest of the line, spaces included.
                server.method_3734().method_9235().register(class_2170.method_9247(command.getName())
                        .executes(context -> runFlowCommand(command, context.getSource(), ""))
                        .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                                .executes(context -> runFlowCommand(command, context.getSource(), StringArgumentType.getString(context, "args")))));
            }
            logInfo("MC-Sync: flow commands in game: " + FlowCommandInfo.names(commands));
        });
    }

    /**
     * A player ran a flow command: relayed to the bot, or the usage line when arguments are missing.
     */
    private int runFlowCommand(FlowCommandInfo command, class_2168 source, String args) {
        String arguments = args.trim();
        // The empty check is needed because "".split gives one element; "  Berlin   C " trims and
        // splits into 2.
        int given = arguments.isEmpty() ? 0 : arguments.split("\\s+").length;
        if (given < command.requiredCount()) {
            // With too few arguments only the usage line goes back to the sender, and 0 is
            // returned.
            source.method_9213(class_2561.method_30163(command.usage()));
            return 0;
        }
        McSyncCommon common = FabricLikeEntrypoint.common();
        // While the server stops, common is null and the run is dropped yet still returns 1.
        // Otherwise the relayed line is the name plus the trimmed arguments, as "weather Berlin".
        if (common != null) {
            common.onFlowCommand(source.method_9214(), arguments.isEmpty() ? command.getName() : command.getName() + " " + arguments);
        }
        return 1;
    }
}
