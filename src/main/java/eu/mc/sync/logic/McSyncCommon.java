package eu.mc.sync.logic;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.logic.services.command.CommandTransport;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.logic.services.flowcommand.FlowCommandTransport;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.CommandService;
import eu.mc.sync.rest.service.FlowCommandListService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.InteractionBatchService;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The platform-independent core: relays what happens on the server to the bot, runs the
 * commands given in Discord and keeps the flow commands up to date.
 */
public class McSyncCommon {

    /**
     * This is a fixed delay: 5 seconds pass between the end of one poll and the start of the next,
     * so polls never overlap.
     */
    static final int POLL_INTERVAL_SECONDS = 5;

    private final PlatformAdapter platform;
    private final BatchService batchService;
    private final CommandTransport commands;
    private final FlowCommandTransport flowCommands;
    private final ScheduledExecutorService poller;

    /** The flow commands last handed to the platform. */
    private List<FlowCommandInfo> registeredFlowCommands;

    public McSyncCommon(PlatformAdapter platform) {
        Gson gson = new Gson();
        HttpConnectionService connections = new HttpConnectionService(platform);
        HttpResponseReader responseReader = new HttpResponseReader();
        this.platform = platform;
        this.batchService = new BatchService(new InteractionBatchService(platform, gson, connections, responseReader), platform);
        this.commands = new CommandService(platform, gson, connections, responseReader);
        this.flowCommands = new FlowCommandListService(platform, gson, connections, responseReader);
        // A single thread means turns never run at the same time, so registeredFlowCommands needs
        // no lock. The thread is a daemon so it does not hold the JVM open.
        this.poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "mc-sync-poller");
            thread.setDaemon(true);
            return thread;
        });
        // With an initial delay of 0, the first poll runs right at server start.
        poller.scheduleWithFixedDelay(this::poll, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public void onJoin(PlayerJoinEvent event) {
        queue("join", event.getPlayerName(), null);
    }

    public void onQuit(PlayerQuitEvent event) {
        queue("quit", event.getPlayerName(), null);
    }

    public void onChat(ChatEvent event) {
        queue("chat", event.getPlayerName(), event.getMessage());
    }

    public void onDeath(PlayerDeathEvent event) {
        queue("death", event.getPlayerName(), event.getDeathMessage());
    }

    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        queue("advancement", event.getPlayerName(), event.getAdvancementId());
    }

    /**
     * A player ran a flow command; {@code line} is what was typed, without the slash.
     */
    public void onFlowCommand(String playerName, String line) {
        queue("flow_command", playerName, line);
    }

    /**
     * The message is null for join and quit.
     */
    private void queue(String type, String playerName, String message) {
        batchService.queueInteraction(new InteractionTO(type, playerName, message));
    }

    /**
     * One turn of the poller. It never throws: that would end all later turns.
     */
    private void poll() {
        String apiToken = platform.getApiToken();
        if (apiToken == null || apiToken.trim().isEmpty() || "YOUR_API_TOKEN".equals(apiToken)) {
            // No request without a token; InteractionBatchService reports it.
            return;
        }
        try {
            // Commands run one after another, and each is reported before the next runs.
            for (ServerCommandTO command : commands.fetchPending()) {
                commands.report(command.getId(), platform.runCommand(command.getCommand()));
            }
            List<FlowCommandInfo> fetched = flowCommands.fetchCommands();
            // Null means the list could not be read, so the current registration is kept. An
            // unchanged list is not handed over again every 5 seconds.
            if (fetched != null && !fetched.equals(registeredFlowCommands)) {
                registeredFlowCommands = fetched;
                platform.registerFlowCommands(fetched);
            }
        } catch (RuntimeException e) {
            platform.logSevere("MC-Sync: unexpected error while polling the bot: " + e);
        }
    }

    /**
     * Stops the poller and sends what is still queued.
     */
    public void shutdown() {
        // Not shutdownNow(): an interrupted name lookup is cached as failed, and the last batch would not get out.
        poller.shutdown();
        // The queue is sent after the poller stops taking new turns.
        batchService.shutdown();
    }
}
