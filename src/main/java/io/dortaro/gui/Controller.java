/*
 * Keeps the GUI's shared objects in static fields and hands them out through getters, most of
 * which create their object on first call so every caller gets the same instance. Main must call
 * setPrimaryStage and setRoot before any getter that looks into the loaded layout or the primary
 * window, because getServersTreeView searches root and getDialogStage reads the primary stage's
 * scene. One dialog stage serves both the add-server and EULA dialogs, and callers swap its scene
 * before showing it.
 */
package io.dortaro.gui;

import io.dortaro.gui.dialogs.AddServerDialog;
import io.dortaro.gui.dialogs.EULADialog;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Controller {

    private static Parent root;
    private static Stage primaryStage;
    private static EULADialog eulaDialog;
    private static Scene eulaDialogScene;
    private static AddServerDialog addServerDialog;
    private static Scene addServerDialogScene;

    private static Menu addMenu;

    private static TreeView serversTreeView;
    private static TreeItem<String> treeItemRoot;

    private static Stage dialogStage;

    private static DetailGridPane detailGridPane;

    public static Parent getRoot() {
        return root;
    }

    public static void setRoot(Parent root) {
        Controller.root = root;
    }

    public static TreeView getServersTreeView() {
        if (serversTreeView == null) {
            serversTreeView = (TreeView) getRoot().lookup("#Servers");
            // Server items are children of the shared treeItemRoot, and hiding that root below
            // makes each server show as a top-level row.
            serversTreeView.setRoot(getTreeItemRoot());
            serversTreeView.setShowRoot(false);
            serversTreeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        }
        return serversTreeView;
    }

    public static DetailGridPane getDetailGridPane() {
        if (detailGridPane == null) {
            detailGridPane = new DetailGridPane();
        }
        return detailGridPane;
    }

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    public static void setPrimaryStage(Stage primaryStage) {
        Controller.primaryStage = primaryStage;
    }

    public static AddServerDialog getAddServerDialog() {
        if (addServerDialog == null) {
            addServerDialog = new AddServerDialog();
        }
        return addServerDialog;
    }

    public static Scene getAddServerDialogScene() {
        if (addServerDialogScene == null) {
            addServerDialogScene = new Scene(getAddServerDialog());
        }
        return addServerDialogScene;
    }

    public static Stage getDialogStage() {
        if (dialogStage == null) {
            dialogStage = new Stage();
            // Modality and owner can only be set before a stage is first shown, so they are
            // applied once, at creation; window-modal blocks input to the primary window while the
            // dialog is open.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(getPrimaryStage().getScene().getWindow());
            dialogStage.initStyle(StageStyle.UNDECORATED);
        }

        // Center the dialog over the primary stage once it has a size
        if (dialogStage.getWidth() > 0) {
            // A width of 0 means the stage has not been shown yet, so its first showing keeps
            // default placement. With the primary at x 100 and width 900 and a dialog 400 wide, x
            // becomes 100 + 450 - 200 = 350; y uses the heights the same way.
            dialogStage.setX(getPrimaryStage().getX() + (getPrimaryStage().getWidth() / 2) - (dialogStage.getWidth() / 2));
            dialogStage.setY(getPrimaryStage().getY() + (getPrimaryStage().getHeight() / 2) - (dialogStage.getHeight() / 2));
        }

        return dialogStage;
    }

    public static EULADialog getEulaDialog() {
        if (eulaDialog == null) {
            eulaDialog = new EULADialog();
        }
        return eulaDialog;
    }

    public static Scene getEulaDialogScene() {
        if (eulaDialogScene == null) {
            eulaDialogScene = new Scene(getEulaDialog());
        }
        return eulaDialogScene;
    }

    public static void cilCheckRoutine() {
        // Posted to the FX application thread so the menu change and the tree filling happen
        // there, and Model.loadServersOnce keeps a repeated call from adding the servers twice.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Enable menu and open previous servers
                Controller.getAddMenu().setDisable(false);
                Model.loadServersOnce();
            }
        });
    }

    public static Menu getAddMenu() {
        if (addMenu == null) {
            // The menu is titled File; Main fills it with the add and delete items and disables it
            // until cilCheckRoutine enables it.
            addMenu = new Menu("File");
        }
        return addMenu;
    }

    public static TreeItem<String> getTreeItemRoot() {
        if (treeItemRoot == null) {
            treeItemRoot = new TreeItem<String>("Root");
        }
        return treeItemRoot;
    }
}
