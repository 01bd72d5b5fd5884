/*
 * A tree row holding a server name, shown with the clear icon until start/stop replaces it.
 */
package io.dortaro.gui;

import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ServerTreeItem extends TreeItem<String> {

    public ServerTreeItem(String s) {
        super(s);
        setGraphic(new ImageView(new Image("io/dortaro/gui/resources/theclear.png")));
    }
}
