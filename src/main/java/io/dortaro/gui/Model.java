/*
 * Fills the server tree from the saved servers, once per run: loadServersOnce clears the initial
 * flag after its first call, and loadServers adds one ServerTreeItem per saved name to
 * Controller's shared root on the FX thread.
 */
package io.dortaro.gui;

import io.dortaro.mii.ftp.preferences.Servers;

import java.util.Iterator;
import java.util.Map;

import javafx.application.Platform;

public class Model {

    private static boolean initial = true;

    /**
     * Load servers once on startup
     */
    public static void loadServersOnce() {

        if (initial) {
            loadServers();
        }
        initial = false;

    }

    /**
     * Load Servers
     */
    public static void loadServers() {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Iterator it = Servers.getServers().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();

                    ServerTreeItem treeItem = new ServerTreeItem((String) pairs.getKey());

                    Controller.getTreeItemRoot().getChildren().add(treeItem);

                }
            }
        });

    }
}
