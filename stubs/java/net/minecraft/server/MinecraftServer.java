// Stand-in for Minecraft's server (not served by any registry): one server thread, the command manager and the console source.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public class MinecraftServer implements Executor {

    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread serverThread = new Thread(task, "Server thread");
        serverThread.setDaemon(true);
        return serverThread;
    });
    private final class_2170 commandManager = new class_2170();
    private final class_2168 console;

    public MinecraftServer(Consumer<class_2561> consoleOutput) {
        this.console = new class_2168("Server", consoleOutput);
    }

    /** Runs a task on the server thread. */
    @Override
    public void execute(Runnable task) {
        // Always queued, even from the server thread, where Minecraft runs it at once.
        thread.execute(task);
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** getCommandSource: the console */
    public class_2168 method_3739() {
        return console;
    }
}
