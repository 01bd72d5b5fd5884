/*
 * Shows an undecorated splash with a large title and an indeterminate progress bar while the
 * application loads, and hides it once the application is about to start.
 */
package io.dortaro.gui;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Splash shown while Main.init runs
 */
public class Preload extends Preloader {

    private Stage stage;

    @Override
    public void start(Stage stage) throws Exception {
        // Kept so the state-change handler, called later on this preloader, can hide the window.
        this.stage = stage;
        Label title = new Label("dortaro.io");
        title.setStyle("-fx-font-size: 30pt;");
        VBox box = new VBox(10, title, new ProgressBar());
        box.setStyle("-fx-alignment: center; -fx-padding: 20;");
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setScene(new Scene(box, 300, 150));
        stage.show();
    }

    @Override
    public void handleStateChangeNotification(StateChangeNotification info) {
        // BEFORE_START arrives just before the application's start method runs; other notification
        // types leave the splash showing.
        if (info.getType() == StateChangeNotification.Type.BEFORE_START) {
            stage.hide();
        }
    }
}
