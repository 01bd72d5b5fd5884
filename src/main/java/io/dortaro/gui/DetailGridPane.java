/*
 * Shows the selected server's details in a form and lets the user start or stop it, edit its URL,
 * port and two flags, then save or discard the edits. Each action finds its server in the shared
 * map from Servers by the name shown in serverName, so that label ties the form to one entry.
 * Field listeners enable Save and Cancel on any edit, while loadSelectedServerDetails fills the
 * fields with handlechange off so loading does not count as an edit. Most UI updates are posted
 * with Platform.runLater, and start/stop runs on a background thread.
 */
package io.dortaro.gui;

import io.dortaro.mii.ftp.MIIFtpServer;
import io.dortaro.mii.ftp.preferences.Servers;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class DetailGridPane extends GridPane {

    public Button getStartStop() {
        return startstop;
    }

    public Label getServerName() {
        return serverName;
    }

    final Label serverName = new Label();
    final TextField serverURL = new TextField();
    final TextField serverPort = new AttributeTextField();
    final CheckBox serverSlow = new CheckBox();

    Label serverURLlbl = new Label("URL:");
    Label serverPortlbl = new Label("Port:");

    public TextField getServerURL() {
        return serverURL;
    }

    public TextField getServerPort() {
        return serverPort;
    }

    public CheckBox getServerSlow() {
        return serverSlow;
    }

    public CheckBox getServerArc() {
        return serverArc;
    }

    final CheckBox serverArc = new CheckBox();
    final Button startstop = new Button("Start/Stop Server");
    final Button save = new Button("Save");

    public Button getCancel() {
        return cancel;
    }

    public Button getSave() {
        return save;
    }

    final Button cancel = new Button("Cancel");

    /**
     * Gate for the field listeners: true means a change came from the user and should enable Save
     * and Cancel; loadSelectedServerDetails clears it while it writes values.
     */
    boolean handlechange = true;

    public DetailGridPane() {
        super();


        // The form starts hidden and is shown once a server's details are loaded.
        setFormVisible(false);

        setAlignment(Pos.CENTER);
        setHgap(10);
        setVgap(10);
        setPadding(new Insets(5, 5, 5, 5));

        // Server info
        serverName.setStyle("-fx-font-size: 30pt;");
        serverName.setPrefWidth(400);
        serverName.setAlignment(Pos.CENTER);
        // Row 0 stays empty; the name spans both columns, and from row 3 down labels sit in column
        // 0 with inputs in column 1.
        add(serverName, 0, 1);
        setColumnSpan(serverName, 2);

        // Controls
        add(startstop, 1, 2);

        // Server Form
        add(serverURLlbl, 0, 3);

        serverURL.setPrefWidth(400);
        add(serverURL, 1, 3);

        add(serverPortlbl, 0, 4);

        serverPort.setPrefWidth(50);
        add(serverPort, 1, 4);

        serverSlow.setText("Get file sizes (Slow)");
        add(serverSlow, 1, 5);

        serverArc.setText("Archive mode (Access to project archives)");
        add(serverArc, 1, 6);

        GridPane btnGrid = new GridPane();
        btnGrid.add(save, 0, 0);
        btnGrid.add(cancel, 1, 0);

        add(btnGrid, 1, 7);

        // Nothing has been edited yet, so both buttons start disabled.
        save.setDisable(true);
        cancel.setDisable(true);

        // One listener instance serves both text fields and another serves both checkboxes; they
        // fire on every change, including programmatic setText calls, hence the handlechange
        // check.
        ChangeListener<String> stringChangeListener = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (handlechange) {
                    enableSave();
                }
            }
        };

        ChangeListener<Boolean> booleanChangeListener = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                if (handlechange) {
                    enableSave();
                }
            }
        };

        serverURL.textProperty().addListener(stringChangeListener);
        serverPort.textProperty().addListener(stringChangeListener);

        serverSlow.selectedProperty().addListener(booleanChangeListener);
        serverArc.selectedProperty().addListener(booleanChangeListener);

        /*
        * On Click Events
        * */
        getStartStop().setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Starting or stopping runs in a Task on a daemon thread so the FX thread is not
                // held and the thread does not keep the JVM alive at exit; button and icon updates
                // are posted back to the FX thread.
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        synchronized (this) {

                            // The server is found by the name in the label, which
                            // loadSelectedServerDetails set from the tree selection.
                            MIIFtpServer theserver = Servers.getMiiftpservers().get(getServerName().getText());

                            if (theserver.isStarted()) {
                                theserver.stop();
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The selected tree item is cast to ServerTreeItem and
                                        // gets the clear icon that new items also start with.
                                        getStartStop().setText("Start Server");
                                        ((ServerTreeItem) Controller.getServersTreeView().getSelectionModel().getSelectedItem()).setGraphic(new ImageView(new Image(
                                                "io/dortaro/gui/resources/theclear.png")));
                                    }
                                });
                            } else {
                                theserver.start();
                                // The status is checked again after start, and the label and green
                                // icon change only if the server reports that it is running.
                                if (theserver.isStarted()) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            getStartStop().setText("Stop Server");
                                            ((ServerTreeItem) Controller.getServersTreeView().getSelectionModel().getSelectedItem()).setGraphic(new ImageView(new Image(
                                                    "io/dortaro/gui/resources/thegreen.png")));
                                        }
                                    });
                                }
                            }

                        }
                        return null;
                    }
                };
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
            }
        });

        getSave().setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                saveSelectedServer();
            }
        });

        getCancel().setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Cancel discards edits by reloading the stored values, which also disables Save
                // and Cancel again.
                loadSelectedServer();
            }
        });


    }


    /**
     * Load selected server details into the form
     */
    public void loadSelectedServer() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no selection treeItem is null, and an unknown name gives a null server;
                    // either exception is caught below and hides the form.
                    TreeItem<String> treeItem = (TreeItem<String>) Controller.getServersTreeView().getSelectionModel().getSelectedItem();
                    MIIFtpServer theserver = Servers.getMiiftpservers().get(treeItem.getValue());
                    // The Slow checkbox shows the inverse of fast mode.
                    loadSelectedServerDetails(treeItem.getValue(), theserver.getMIIServerURL(), String.valueOf(theserver.getServerControlPort()), !theserver.isFastMode(), theserver.isArchiveMode(), theserver.isStarted());
                    setFormVisible(true);
                } catch (Exception e) {
                    setFormVisible(false);
                }
            }
        });
    }

    /**
     * Save selected server server details form
     */
    public void saveSelectedServer() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                // A running server makes way for the saved one, which runs in its place
                MIIFtpServer oldServer = Servers.getMiiftpservers().get(getServerName().getText());
                // The running state is read before the replacement is built, so the new server is
                // started only if the old one was running.
                boolean started = oldServer.isStarted();
                if (started) {
                    oldServer.stop();
                }

                // Integer.parseInt throws NumberFormatException for non-numeric port text, before
                // the map is changed or saved. The fast-mode argument is the inverse of the Slow
                // checkbox.
                MIIFtpServer miiFtpServer = new MIIFtpServer(getServerURL().getText(), Integer.parseInt(getServerPort().getText()), !getServerSlow().isSelected(), getServerArc().isSelected());

                // Putting under the same name replaces the old entry, and saveServers then
                // persists the whole map.
                Servers.getMiiftpservers().put(getServerName().getText(), miiFtpServer);
                Servers.saveServers(Servers.getMiiftpservers());

                if (started) {
                    miiFtpServer.start();
                }
            }
        });
    }


    /**
     * Enable save and cancel buttons
     */
    public void enableSave() {
        // The buttons stay enabled until the next load disables them.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                save.setDisable(false);
                cancel.setDisable(false);
            }
        });
    }

    /**
     * Load Server Details into the form
     */
    public void loadSelectedServerDetails(final String ServerName, final String ServerURL, final String Port, final boolean Slow, final boolean Arch, final boolean Started) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Listeners fire synchronously inside the setText and setSelected calls below, so
                // clearing the flag first keeps this load from enabling Save and Cancel; it is set
                // back only after the buttons are disabled.
                handlechange = false;

                getServerName().setText(ServerName);
                getServerURL().setText(ServerURL);
                getServerPort().setText(Port);
                getServerSlow().setSelected(Slow);
                getServerArc().setSelected(Arch);

                // The button text follows the Started value passed in, which callers take from the
                // server's isStarted.
                if (Started) {
                    getStartStop().setText("Stop Server");
                } else {
                    getStartStop().setText("Start Server");
                }

                save.setDisable(true);
                cancel.setDisable(true);

                handlechange = true;
                setFormVisible(true);
            }
        });
    }

    /**
     * Toggles every control and both labels together while the pane itself stays in the layout;
     * Main hides the whole pane separately with setVisible.
     */
    public void setFormVisible(boolean visible) {
        getServerName().setVisible(visible);
        getStartStop().setVisible(visible);
        getServerURL().setVisible(visible);
        getServerPort().setVisible(visible);
        getServerSlow().setVisible(visible);
        getServerArc().setVisible(visible);
        getSave().setVisible(visible);
        getCancel().setVisible(visible);
        serverURLlbl.setVisible(visible);
        serverPortlbl.setVisible(visible);
    }
}
