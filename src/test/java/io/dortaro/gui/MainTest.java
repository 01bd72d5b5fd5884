/*
 * Drives the JavaFX window of Main through one fixed sequence of user steps, in which each test
 * builds on the state the one before left behind: the saved server, the added ones, the edited
 * port and the running server. Every read or change of the UI goes through fx, which runs it on
 * the FX application thread and waits for it. until polls a condition the same way, because the
 * window reacts after the action returns. Servers.saveServers clears the preferences node before
 * it writes, so the run starts from exactly one saved server. Assertions compare what the tree
 * shows with what Servers reads back from the preferences.
 */
package io.dortaro.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dortaro.gui.dialogs.AddServerDialog;
import io.dortaro.gui.dialogs.EULADialog;
import io.dortaro.mii.ftp.MIIFtpServer;
import io.dortaro.mii.ftp.preferences.Servers;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * What a user does in the window, one after the other, on a display (Xvfb where there is none)
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    /**
     * The main window that start builds, kept for the title check.
     */
    static Stage stage;
    /**
     * Port of the server "First"; later tests give it a new free port and reassign this field, so
     * each step reads the current value.
     */
    static int firstPort;

    @BeforeAll
    static void start() throws Exception {
        // The server is only saved here, never started; its port just has to be a valid number.
        Servers.saveServers(Collections.singletonMap("Saved", new MIIFtpServer("http://localhost:50000", freePort(), true, false)));
        firstPort = freePort();

        CompletableFuture<Void> started = new CompletableFuture<Void>();
        // Starts the FX toolkit without an Application subclass; the future completes on the FX
        // thread, and get waits at most 30 seconds before it throws TimeoutException.
        Platform.startup(() -> started.complete(null));
        started.get(30, TimeUnit.SECONDS);
        // Without this, closing the last shown window, such as the splash or a dialog stage, could
        // shut the FX platform down, and every later fx call would then wait until its timeout.
        Platform.setImplicitExit(false);
        // Calls init and then start, the order of the JavaFX life cycle, both on the FX thread.
        fx(() -> {
            Main main = new Main();
            main.init();
            stage = new Stage();
            main.start(stage);
        });
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so test lambdas can call methods that
     * declare Exception.
     */
    interface FxAction {
        void run() throws Exception;
    }

    /**
     * Any Throwable, failed assertions included, completes the future exceptionally, so get
     * rethrows it on the test thread wrapped in an ExecutionException instead of it being lost on
     * the FX thread.
     */
    static void fx(FxAction action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<Void>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }

    static void until(BooleanSupplier condition) throws Exception {
        // The deadline is 20 seconds; the condition is checked before the first sleep, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // A one-element array, because the lambda may not assign a local; the FX thread's
            // write is visible here once done.get has returned.
            boolean[] met = new boolean[1];
            fx(() -> met[0] = condition.getAsBoolean());
            if (met[0]) {
                return;
            }
            // Fails only after a reading of false past the deadline, so one check always happens
            // after time runs out.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Port 0 lets the system pick a free port; the socket closes at the end of the try, so the
     * caller can bind that port itself.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The values of the root's children, in the order the tree shows them.
     */
    static List<String> tree() {
        return Controller.getTreeItemRoot().getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList());
    }

    static void select(String name) throws Exception {
        // Selects by position in tree(); the wait on the detail pane's name makes sure the
        // following reads see this server's fields.
        fx(() -> Controller.getServersTreeView().getSelectionModel().select(tree().indexOf(name)));
        until(() -> Controller.getDetailGridPane().getServerName().getText().equals(name));
    }

    /**
     * A negative port leaves the port field empty. Item 0 of the File menu is Add Server.
     * EULADialog is shown on the same dialog stage, so the root's type tells which dialog is open.
     * The method does not wait after Add, so callers wait for the result themselves.
     */
    static void addServer(String name, int port, boolean slow, boolean archive) throws Exception {
        fx(() -> Controller.getAddMenu().getItems().get(0).fire());
        until(() -> Controller.getDialogStage().isShowing() && Controller.getDialogStage().getScene().getRoot() instanceof AddServerDialog);
        fx(() -> {
            AddServerDialog dialog = Controller.getAddServerDialog();
            dialog.getServerName().setText(name);
            dialog.getServerURL().setText("http://localhost:50000");
            dialog.getServerPort().setText(port < 0 ? "" : String.valueOf(port));
            dialog.getServerSlow().setSelected(slow);
            dialog.getServerArc().setSelected(archive);
            dialog.getAdd().fire();
        });
    }

    @Test
    @Order(1)
    void startsWithTheMenusAndTheSavedServers() throws Exception {
        Preload preload = new Preload();
        Stage[] splash = new Stage[1];
        // The splash should be showing as soon as start returns, and it should be hidden by the
        // BEFORE_START notification.
        fx(() -> preload.start(splash[0] = new Stage()));
        assertTrue(splash[0].isShowing());
        fx(() -> preload.handleStateChangeNotification(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START)));
        assertFalse(splash[0].isShowing());

        assertEquals("dortaro.io", stage.getTitle());
        // The Add menu is expected to become enabled once startup ends, with only the seeded
        // server in the tree.
        until(() -> !Controller.getAddMenu().isDisable() && tree().equals(List.of("Saved")));
        MenuBar menuBar = (MenuBar) Controller.getRoot().lookup("MenuBar");
        assertEquals(List.of("File", "Help"), menuBar.getMenus().stream().map(Menu::getText).collect(Collectors.toList()));
        // Order matters: addServer fires item 0 and deletesTheSelectedServer fires item 1.
        assertEquals(List.of("Add Server", "Delete Server"), Controller.getAddMenu().getItems().stream().map(i -> i.getText()).collect(Collectors.toList()));
        assertEquals(List.of("Version 0.0.1", "View EULA"), menuBar.getMenus().get(1).getItems().stream().map(i -> i.getText()).collect(Collectors.toList()));
    }

    @Test
    @Order(2)
    void addsServersThatAreKept() throws Exception {
        // The dialog's checkbox is named slow and the server stores fast mode, so slow = true is
        // expected to come back as isFastMode() false below.
        addServer("First", firstPort, true, false);
        // Waits for the dialog to close first, or the next addServer could match the dialog that
        // is still open.
        until(() -> !Controller.getDialogStage().isShowing());
        addServer("Second", freePort(), false, true);
        until(() -> tree().equals(List.of("Saved", "First", "Second")));

        // getServers builds new objects from the preferences each time, so this proves that the
        // dialog saved them.
        MIIFtpServer first = Servers.getServers().get("First");
        assertEquals(firstPort, first.getServerControlPort());
        assertFalse(first.isFastMode());
        assertFalse(first.isArchiveMode());
        assertTrue(Servers.getServers().get("Second").isArchiveMode());

        // The form is cleared each time; no name adds nothing and stays open; Cancel closes it
        addServer("", 2100, false, false);
        addServer("NoPort", -1, false, false);
        assertTrue(Controller.getDialogStage().isShowing());
        fx(() -> Controller.getAddServerDialog().getCancel().fire());
        assertFalse(Controller.getDialogStage().isShowing());
        // getServers returns a TreeMap, so the keys are sorted (First, Saved, Second), while the
        // tree keeps the order of adding (Saved, First, Second).
        assertEquals(List.of("First", "Saved", "Second"), List.copyOf(Servers.getServers().keySet()));
        assertEquals(3, tree().size());
    }

    @Test
    @Order(3)
    void selectingAServerShowsItsDetails() throws Exception {
        // Second was added with slow = false and archive = true, so only the archive box should be
        // checked.
        select("Second");
        DetailGridPane form = Controller.getDetailGridPane();
        assertEquals("http://localhost:50000", form.getServerURL().getText());
        assertTrue(form.getServerArc().isSelected());
        assertFalse(form.getServerSlow().isSelected());

        select("First");
        assertEquals(String.valueOf(firstPort), form.getServerPort().getText());
        assertTrue(form.getServerSlow().isSelected());
        assertFalse(form.getServerArc().isSelected());
        assertEquals("Start Server", form.getStartStop().getText());
        // Save stays disabled until a field has been edited.
        assertTrue(form.getSave().isDisable());
    }

    @Test
    @Order(4)
    void editsAreSavedOrCancelled() throws Exception {
        DetailGridPane form = Controller.getDetailGridPane();
        // Text with a non-digit is expected to be refused whole, so the field keeps the stored
        // port.
        fx(() -> form.getServerPort().setText("x1"));
        assertEquals(String.valueOf(firstPort), form.getServerPort().getText());

        // Any edit should enable Save and Cancel; Cancel should restore the stored port.
        fx(() -> form.getServerPort().setText("1"));
        until(() -> !form.getSave().isDisable() && !form.getCancel().isDisable());
        fx(() -> form.getCancel().fire());
        until(() -> form.getServerPort().getText().equals(String.valueOf(firstPort)));

        // A new free port, so the saved value can still be bound when test 5 starts the server.
        firstPort = freePort();
        fx(() -> form.getServerPort().setText(String.valueOf(firstPort)));
        until(() -> !form.getSave().isDisable());
        fx(() -> form.getSave().fire());
        until(() -> Servers.getServers().get("First").getServerControlPort() == firstPort);
    }

    @Test
    @Order(5)
    void startsAndStopsTheFtpServer() throws Exception {
        select("First");
        DetailGridPane form = Controller.getDetailGridPane();
        fx(() -> form.getStartStop().fire());
        until(() -> form.getStartStop().getText().equals("Stop Server"));
        // An FTP server greets a new connection with reply code 220, and the first three bytes
        // hold it.
        try (Socket socket = new Socket("localhost", firstPort)) {
            assertEquals("220", new String(socket.getInputStream().readNBytes(3)));
        }

        // Saving a running server moves it to the saved port
        int oldPort = firstPort;
        firstPort = freePort();
        fx(() -> form.getServerPort().setText(String.valueOf(firstPort)));
        fx(() -> form.getSave().fire());
        // Reads the cached map that the window works with; getServers would make new, unstarted
        // server objects from the preferences.
        until(() -> Servers.getMiiftpservers().get("First").isStarted());
        // The old port should refuse connections (a ConnectException, which is an IOException)
        // once the server has moved.
        assertThrows(IOException.class, () -> new Socket("localhost", oldPort).close());
        try (Socket socket = new Socket("localhost", firstPort)) {
            assertEquals("220", new String(socket.getInputStream().readNBytes(3)));
        }

        fx(() -> form.getStartStop().fire());
        until(() -> form.getStartStop().getText().equals("Start Server"));
        assertThrows(IOException.class, () -> new Socket("localhost", firstPort).close());
    }

    @Test
    @Order(6)
    void deletesTheSelectedServer() throws Exception {
        select("Second");
        // Item 1, Delete Server, acts on the server selected in the tree.
        fx(() -> Controller.getAddMenu().getItems().get(1).fire());
        until(() -> tree().equals(List.of("Saved", "First")));
        assertEquals(List.of("First", "Saved"), List.copyOf(Servers.getServers().keySet()));
    }

    @Test
    @Order(7)
    void showsAndClosesTheEULA() throws Exception {
        Menu help = ((MenuBar) Controller.getRoot().lookup("MenuBar")).getMenus().get(1);
        fx(() -> help.getItems().get(1).fire());
        until(() -> Controller.getDialogStage().isShowing() && Controller.getDialogStage().getScene().getRoot() instanceof EULADialog);
        EULADialog eula = Controller.getEulaDialog();
        // lookup returns the first node that has the style class, here the dialog's text area.
        assertTrue(((TextArea) eula.lookup(".text-area")).getText().contains("End User License Agreement"));
        fx(() -> ((Button) eula.lookup(".button")).fire());
        assertFalse(Controller.getDialogStage().isShowing());
    }

    @Test
    @Order(8)
    void theConsoleShowsWhatIsPrinted() throws Exception {
        // The window's console is expected to capture System.out, and it is polled because the
        // list may be updated later.
        System.out.println("printed to the console");
        ListView<String> log = (ListView<String>) Controller.getRoot().lookup("#log");
        until(() -> log.getItems().contains("printed to the console"));
    }
}
