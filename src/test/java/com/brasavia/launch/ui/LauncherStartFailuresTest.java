/*
 * Starts one launcher for the whole class with the news URL pointing at a local socket that
 * accepts and never replies, and with the server's launcher.jar.md5 removed so that the update
 * check fails. One test checks that the main window shows and ends up as the only showing window;
 * the other checks that the FX thread still runs queued tasks while the news request hangs.
 */
package com.brasavia.launch.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavia.launch.TestWorld;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The start when the launcher update check fails, and while the news service does not answer.
 */
class LauncherStartFailuresTest {
    /** A news service that takes connections and never answers. */
    private static ServerSocket silentNews;
    /**
     * Accepted sockets are kept so they stay open; copy-on-write because the accept thread adds to
     * the list while the cleanup reads it.
     */
    private static final List<Socket> held = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startLauncher() throws Exception {
        // Port 0 lets the system choose a free port, bound to loopback only.
        silentNews = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    held.add(silentNews.accept());
                }
            } catch (Exception e) {
                // Closed at the end.
            }
        });
        // A daemon thread, so the blocked accept never keeps the JVM alive.
        accept.setDaemon(true);
        accept.start();
        TestWorld.start("squish_url=http://127.0.0.1:" + silentNews.getLocalPort() + "/");
        // Removed after start has copied the server folder and before launch, so reading the
        // launcher's checksum fails.
        Files.delete(TestWorld.server.resolve("launcher.jar.md5"));
        TestWorld.launch();
    }

    @AfterAll
    static void stopNews() throws Exception {
        // Closing the server socket makes accept throw, which ends the accept thread; the held
        // sockets are then closed one by one.
        silentNews.close();
        for (Socket socket : held) {
            socket.close();
        }
    }

    @Test
    void theWindowOpensAndTheSplashGoesWhenTheUpdateCheckFails() throws Exception {
        TestWorld.waitFor(() -> LaunchMain.instance() != null && LaunchMain.instance().getStage().isShowing());
        // The count is read on the FX thread; exactly one showing window means the splash has
        // gone.
        TestWorld.waitFor(() -> WaitForAsyncUtils.asyncFx(() -> Window.getWindows().stream().filter(Window::isShowing).count()).get(5, TimeUnit.SECONDS) == 1);
    }

    @Test
    void theWindowAnswersWhileTheNewsIsLoading() throws Exception {
        // Waits until the launcher has connected to the silent news service, so the news request
        // is pending.
        TestWorld.waitFor(() -> !held.isEmpty());
        CountDownLatch answered = new CountDownLatch(1);
        // Queued on the FX thread: if that thread were blocked by the news request, the latch
        // would not reach zero within 5 s.
        Platform.runLater(answered::countDown);
        assertTrue(answered.await(5, TimeUnit.SECONDS));
    }
}
