/*
 * Implements PlatformAdapter for the service tests by recording log lines in lists and returning a
 * settable token. Running commands and registering flow commands throw, as those tests need
 * neither.
 */
package eu.mc.sync;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A platform that records its log lines, for the tests of the services.
 */
public class TestPlatform implements PlatformAdapter {

    /**
     * Copy-on-write, so a test can read a list while another thread adds to it.
     */
    public final List<String> info = new CopyOnWriteArrayList<>();
    public final List<String> debug = new CopyOnWriteArrayList<>();
    public final List<String> severe = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a test can change the token mid-run; HttpConnectionService reads it for every
     * connection.
     */
    public volatile String apiToken = "test-token";

    @Override
    public void logInfo(String message) {
        info.add(message);
    }

    @Override
    public void logDebug(String message) {
        debug.add(message);
    }

    @Override
    public void logSevere(String message) {
        severe.add(message);
    }

    @Override
    public String getApiToken() {
        return apiToken;
    }

    @Override
    public boolean getDevMode() {
        return false;
    }

    @Override
    public CommandResultTO runCommand(String command) {
        throw new UnsupportedOperationException("the services' tests run no command");
    }

    @Override
    public void registerFlowCommands(List<FlowCommandInfo> commands) {
        throw new UnsupportedOperationException("the services' tests register no command");
    }
}
