/*
 * Shows the EULA in a read-only, wrapped text area, loaded from a resource beside this class, with
 * a Close button that hides the shared dialog stage.
 */
package io.dortaro.gui.dialogs;

import io.dortaro.gui.Controller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class EULADialog extends VBox {

    public EULADialog() {
        super(10);
        setPadding(new Insets(10, 10, 10, 10));

        TextArea eula = new TextArea(readEULA());
        eula.setEditable(false);
        eula.setWrapText(true);
        eula.setPrefSize(500, 300);

        Button close = new Button("Close");
        close.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Controller.getDialogStage().hide();
            }
        });

        getChildren().addAll(eula, close);
    }

    private static String readEULA() {
        // The name is relative, so EULA.txt is looked up in this class's package; its bytes are
        // decoded as UTF-8 and try-with-resources closes the stream.
        try (InputStream in = EULADialog.class.getResourceAsStream("EULA.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure becomes unchecked, so building the dialog fails instead of showing
            // empty text.
            throw new IllegalStateException("The EULA is missing", e);
        }
    }
}
