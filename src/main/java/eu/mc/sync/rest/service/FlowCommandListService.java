package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.logic.services.flowcommand.FlowCommandTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Retrieves the list of available flow commands from the bot
 * (<code>GET /v1/flow-commands</code>).
 */
public class FlowCommandListService implements FlowCommandTransport {

    /**
     * Both tokens keep the element type, so Gson does not hand back maps.
     */
    private static final Type NAME_LIST = new TypeToken<List<String>>() {
    }.getType();

    private static final Type COMMAND_LIST = new TypeToken<List<CommandTO>>() {
    }.getType();

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    /** A bot without the argument endpoint answers 404; ask it again only after this many fallbacks. */
    private static final int SKIP_TURNS_AFTER_404 = 30;

    /** Turns left to use the plain list endpoint without probing the detail endpoint. */
    private volatile int skipDetail;

    public FlowCommandListService(PlatformAdapter platform, Gson gson,
                                  HttpConnectionService connections,
                                  HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    /**
     * Fetches the flow commands together with their documented arguments and help text.
     *
     * <p>Tries the detail endpoint first. A bot without it (404) makes this fall back to the
     * plain name list, which is then returned with empty metadata.</p>
     *
     * @return the flow command list, or {@code null} if the list could not be read
     */
    @Override
    public List<FlowCommandInfo> fetchCommands() {
        if (ApiErrorState.hasAuthenticationFailed()) {
            return null;
        }
        // While the countdown runs, each call goes straight to the plain list. Example: after a
        // 404, the next 30 calls skip the detail endpoint and the 31st probes it again.
        if (skipDetail > 0) {
            skipDetail--;
        } else {
            List<FlowCommandInfo> detailed = fetchDetailed();
            if (detailed != null) {
                return detailed;
            }
            // skipDetail was 0 on entry to this branch, so only a 404 from fetchDetailed can have
            // changed it. A value still at 0 means a real failure, and then the plain list is not
            // tried either.
            if (skipDetail == 0) {
                // the fetch failed for a reason other than a missing endpoint
                return null;
            }
        }
        // Also reached in the very call that got the 404, so the caller still receives names at
        // once.
        return fetchNames();
    }

    /** Tries {@code GET /v1/flow-commands/detail}; null both for failure and for a missing endpoint. */
    private List<FlowCommandInfo> fetchDetailed() {
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay-bot.example/v1/flow-commands/detail").toURL();
            connection = connections.createGetConnection(url);

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);

            if (responseCode == 404) {
                platform.logDebug("This bot does not describe command arguments yet.");
                // Each 404 restarts the countdown at 30 turns.
                skipDetail = SKIP_TURNS_AFTER_404;
                return null;
            }
            // The global flag makes fetchCommands return null from now on without any request.
            if (responseCode == 401) {
                ApiErrorState.markAuthenticationFailed();
                platform.logSevere("Please set the token in the server config and restart the server.");
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                platform.logDebug("Flow commands not readable: HTTP " + responseCode + " "
                        + responseReader.drainError(connection));
                return null;
            }

            // An empty body gives null from Gson, which convert turns into an empty list.
            List<CommandTO> raw = gson.fromJson(responseReader.read(connection), COMMAND_LIST);
            return convert(raw);
        } catch (Exception e) {
            platform.logDebug("Could not fetch the flow commands: " + ApiOutage.describe(e));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Fallback against an older bot: only the plain names of {@code GET /v1/flow-commands}. */
    private List<FlowCommandInfo> fetchNames() {
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay-bot.example/v1/flow-commands").toURL();
            connection = connections.createGetConnection(url);

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);

            // Empty rather than null: the caller can tell "no flow commands here" apart from "list
            // could not be read".
            if (responseCode == 404) {
                // This instance does not offer flow commands -- not an error worth logging
                return Collections.<FlowCommandInfo>emptyList();
            }
            if (responseCode == 401) {
                ApiErrorState.markAuthenticationFailed();
                platform.logSevere("Please set the token in the server config and restart the server.");
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                platform.logDebug("Flow commands not readable: HTTP " + responseCode + " "
                        + responseReader.drainError(connection));
                return null;
            }

            List<String> names = gson.fromJson(responseReader.read(connection), NAME_LIST);
            List<FlowCommandInfo> commands = new ArrayList<FlowCommandInfo>();
            // A null list from an empty body yields an empty result, not null.
            if (names != null) {
                for (String name : names) {
                    commands.add(FlowCommandInfo.plain(name));
                }
            }
            return commands;
        } catch (Exception e) {
            platform.logDebug("Could not fetch the flow commands: " + ApiOutage.describe(e));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static List<FlowCommandInfo> convert(List<CommandTO> wire) {
        List<FlowCommandInfo> commands = new ArrayList<FlowCommandInfo>();
        if (wire == null) {
            return commands;
        }
        for (CommandTO command : wire) {
            // Entries without a name are dropped, and so are arguments without a name. An absent
            // "required" stays false.
            if (command == null || command.name == null) {
                continue;
            }
            List<FlowCommandInfo.Arg> args = new ArrayList<FlowCommandInfo.Arg>();
            if (command.args != null) {
                for (ArgTO arg : command.args) {
                    if (arg == null || arg.name == null) {
                        continue;
                    }
                    args.add(new FlowCommandInfo.Arg(arg.name, arg.type, arg.help, arg.required));
                }
            }
            commands.add(new FlowCommandInfo(command.name, command.help, args));
        }
        return commands;
    }

    /**
     * Wire shape of one entry in {@code GET /v1/flow-commands/detail}.
     */
    private static final class CommandTO {
        /**
         * Gson fills these private fields by reflection. The field names must match the JSON keys.
         */
        private String name;
        private String help;
        private List<ArgTO> args;
    }

    /**
     * Wire shape of one documented argument.
     */
    private static final class ArgTO {
        private String name;
        private String type;
        private String help;
        private boolean required;
    }
}
