/*
 * Builds the form for adding a server: a name, an MII URL, a digits-only port and two options, in
 * a two-column grid with labels on the left. Add reads the form into a new MIIFtpServer, stores it
 * under the name in the shared server map, saves that map to the preferences, appends a tree node
 * and hides the dialog stage held by Controller. Cancel only hides the stage, so the typed text
 * stays until reset is called.
 */
package io.dortaro.gui.dialogs;

import io.dortaro.gui.AttributeTextField;
import io.dortaro.gui.Controller;
import io.dortaro.gui.ServerTreeItem;
import io.dortaro.mii.ftp.MIIFtpServer;
import io.dortaro.mii.ftp.preferences.Servers;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class AddServerDialog extends GridPane {

    final TextField serverName = new TextField();
    final TextField serverURL = new TextField();
    final TextField serverPort = new AttributeTextField();
    /**
     * Checked means the server should fetch file sizes; addServer passes the inverse as fast mode.
     */
    final CheckBox serverSlow = new CheckBox("Get file sizes (Slow)");
    final CheckBox serverArc = new CheckBox("Archive mode (Access to project archives)");
    final Button add = new Button("Add");
    final Button cancel = new Button("Cancel");

    public TextField getServerName() {
        return serverName;
    }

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

    public Button getAdd() {
        return add;
    }

    public Button getCancel() {
        return cancel;
    }

    public AddServerDialog() {
        super();

        setHgap(10);
        setVgap(10);
        setPadding(new Insets(10, 10, 10, 10));

        Label title = new Label("Add Server");
        title.setStyle("-fx-font-size: 20pt;");
        add(title, 0, 0);
        // Spans both columns so the wide title does not widen the label column.
        setColumnSpan(title, 2);

        add(new Label("Name:"), 0, 1);
        serverName.setPrefWidth(400);
        add(serverName, 1, 1);

        add(new Label("URL:"), 0, 2);
        serverURL.setPromptText("http://host:50000");
        add(serverURL, 1, 2);

        add(new Label("Port:"), 0, 3);
        serverPort.setMaxWidth(80);
        add(serverPort, 1, 3);

        add(serverSlow, 1, 4);
        add(serverArc, 1, 5);

        GridPane btnGrid = new GridPane();
        btnGrid.setHgap(10);
        btnGrid.add(add, 0, 0);
        btnGrid.add(cancel, 1, 0);
        add(btnGrid, 1, 6);

        /*
        * On Click Events
        * */
        getAdd().setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                addServer();
            }
        });

        getCancel().setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Controller.getDialogStage().hide();
            }
        });
    }

    /**
     * Add the server of the form, save it and show it in the tree; a form with no name or no port adds nothing
     */
    public void addServer() {
        String name = getServerName().getText().trim();
        // The name is trimmed before the check, so a name of blanks counts as empty; the port
        // field holds digits only, so parseInt below fails only on a number beyond int range.
        if (name.isEmpty() || getServerPort().getText().isEmpty()) {
            return;
        }

        // An unchecked slow box gives fast mode true; the URL is only trimmed.
        MIIFtpServer miiFtpServer = new MIIFtpServer(getServerURL().getText().trim(), Integer.parseInt(getServerPort().getText()), !getServerSlow().isSelected(), getServerArc().isSelected());

        // put replaces any server already held under this name, and saveServers then rewrites the
        // preferences from the whole map.
        Servers.getMiiftpservers().put(name, miiFtpServer);
        Servers.saveServers(Servers.getMiiftpservers());

        Controller.getTreeItemRoot().getChildren().add(new ServerTreeItem(name));
        Controller.getDialogStage().hide();
    }

    /**
     * Clear the form
     */
    public void reset() {
        getServerName().clear();
        getServerURL().clear();
        getServerPort().clear();
        getServerSlow().setSelected(false);
        getServerArc().setSelected(false);
    }
}
