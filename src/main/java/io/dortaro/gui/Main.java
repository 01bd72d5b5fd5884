/*
 * Starts the JavaFX application with a preloader, loads the main layout from Dortaro.fxml and
 * wires it together through Controller. start sets the primary stage and root before any
 * Controller getter that needs them, then redirects standard output and error into the log list,
 * adds the detail form to the split pane and builds the menus. Selecting a tree item loads that
 * server into the form, and the menu items open the shared dialog stage or delete the selected
 * server. The last step calls Controller.cilCheckRoutine, which enables the File menu and fills
 * the tree.
 */
package io.dortaro.gui;

import com.sun.javafx.application.LauncherImpl;

import io.dortaro.mii.ftp.MIIFtpServer;
import io.dortaro.mii.ftp.preferences.Servers;
import io.dortaro.mii.ftp.util.Logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void init() throws Exception {
        super.init();
        // Loading the font in init, before start builds the scene, makes its family available to
        // styles; the 12 is only the size of the returned Font.
        Font.loadFont(Main.class.getResource("/io/dortaro/gui/resources/SourceCodePro-Regular.ttf").toExternalForm(), 12);
    }

    public static void main(String[] args) {
        // LauncherImpl runs Preload as the preloader before Main starts.
        LauncherImpl.launchApplication(Main.class, Preload.class, args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {

        Controller.setPrimaryStage(primaryStage);
        // Both setters run before any lookup, since Controller's tree and dialog getters read
        // these values.
        Controller.setRoot(FXMLLoader.load(getClass().getResource("Dortaro.fxml")));

        primaryStage.setTitle("dortaro.io");
        primaryStage.getIcons().add(new Image("io/dortaro/gui/resources/appicon.png"));
        primaryStage.setScene(new Scene(Controller.getRoot(), 900, 700));
        primaryStage.show();

        // Console Output setup
        ListView<String> ls = (ListView<String>) Controller.getRoot().lookup("#log");
        ls.setStyle("-fx-font-family: monospace");
        Console console = new Console(ls);
        PrintStream ps = new PrintStream(console, true);
        System.setOut(ps);
        System.setErr(ps);

        // SplitPane setup and Detail form added
        SplitPane mysplitpane = (SplitPane) Controller.getRoot().lookup("#mysplitpane");
        // A divider at 0.2 gives the pane at index 0 one fifth of the width.
        mysplitpane.getItems().add(Controller.getDetailGridPane());
        mysplitpane.setDividerPosition(0, 0.2);

        /*
        * On click events
        * */
        Controller.getServersTreeView().getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                // A cleared selection gives a null item and a name with no stored server gives a
                // null server; either throws here, and the catch hides the whole detail pane,
                // which a later valid selection makes visible again.
                try {
                    TreeItem<String> treeItem = (TreeItem<String>) newValue;
                    MIIFtpServer theserver = Servers.getMiiftpservers().get(treeItem.getValue());
                    Controller.getDetailGridPane().loadSelectedServerDetails(treeItem.getValue(), theserver.getMIIServerURL(), String.valueOf(theserver.getServerControlPort()), !theserver.isFastMode(), theserver.isArchiveMode(), theserver.isStarted());
                    Controller.getDetailGridPane().setVisible(true);
                } catch (Exception e) {
                    Controller.getDetailGridPane().setVisible(false);
                }
            }
        });


        /*
        * Menu Items setup
        * */
        MenuItem addServer = new MenuItem("Add Server");
        addServer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                        // The same dialog instance and scene are reused on every opening, so it is
                        // reset first and then placed on the shared dialog stage.
                        Controller.getAddServerDialog().reset();
                        Controller.getDialogStage().setScene(Controller.getAddServerDialogScene());
                        Controller.getDialogStage().show();

                    }
                });
            }
        });

        MenuItem deleteServer = new MenuItem("Delete Server");
        deleteServer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ServerTreeItem treeItem = (ServerTreeItem) Controller.getServersTreeView().getSelectionModel().getSelectedItem();
                            // The selection is cleared before the item is removed, so the
                            // selection listener sees null and hides the detail pane instead of
                            // showing a deleted server.
                            Controller.getServersTreeView().getSelectionModel().clearSelection();
                            Controller.getTreeItemRoot().getChildren().remove(treeItem);

                            // The entry is removed by the item's name and the remaining map is
                            // written back; with nothing selected treeItem is null, and the
                            // exception's stack trace goes to the log list.
                            Servers.getMiiftpservers().remove(treeItem.getValue());
                            Servers.saveServers(Servers.getMiiftpservers());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        MenuItem viewEULA = new MenuItem("View EULA");
        viewEULA.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        Controller.getDialogStage().setScene(Controller.getEulaDialogScene());
                        Controller.getDialogStage().show();
                    }
                });
            }
        });

        //Disable add Menu
        Controller.getAddMenu().setDisable(true);
        // Add the menu items to the menu
        Controller.getAddMenu().getItems().add(addServer);
        Controller.getAddMenu().getItems().add(deleteServer);

        // Add the menus to the menu bar
        MenuBar menuBar = (MenuBar) Controller.getRoot().lookup("MenuBar");
        menuBar.setUseSystemMenuBar(true);
        menuBar.getMenus().add(Controller.getAddMenu());

        Menu helpMenu = new Menu("Help");
        // This item has no action handler and only shows the version text.
        helpMenu.getItems().add(new MenuItem("Version 0.0.1"));
        helpMenu.getItems().add(viewEULA);
        menuBar.getMenus().add(helpMenu);

        // Enable the menu and load the saved servers
        Controller.cilCheckRoutine();

    }

    private void setLoggingLevel(String level) {
        Logging.setLevel(level);
    }


    /**
     * Collects written characters until a newline and then passes the finished line to the log
     * list on the FX thread.
     */
    public static class Console extends OutputStream {
        private StringBuilder buffer = new StringBuilder();
        private ListView<String> output;

        /**
         * Holds finished lines between the writing thread and the FX thread, up to 1000 at once;
         * drainTo moves every waiting line in one batch.
         */
        BlockingQueue bq = new ArrayBlockingQueue(1000);

        public Console(ListView<String> ls) {
            this.output = ls;
        }

        @Override
        public void write(int i) throws IOException {
            // Each int is cast to one char, and the newline itself is not stored, so each list
            // entry is the line without it; the buffer is then emptied for the next line.
            if ((char) i == '\n') {
                bq.add(buffer.toString());
                buffer.delete(0, buffer.length());

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Once the list holds more than 3000 lines the oldest 2000 are dropped, so
                        // 3001 lines shrink to 1001 before new ones are appended.
                        if (output.getItems().size() > 3000) {
                            output.getItems().remove(0, 2000);
                        }
                        bq.drainTo(output.getItems());
                    }
                });
            } else {
                buffer.append((char) i);
            }
        }
    }

}
