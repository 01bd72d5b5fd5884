/*
 * Restricts a text field to ASCII digits by filtering each edit before it is applied.
 */
package io.dortaro.gui;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field that takes digits only, such as a port
 */
public class AttributeTextField extends TextField {

    public AttributeTextField() {
        super();
        setTextFormatter(new TextFormatter<String>(new UnaryOperator<TextFormatter.Change>() {
            @Override
            public TextFormatter.Change apply(TextFormatter.Change change) {
                // Tests the whole text after the edit, so pasting "8a" is refused outright; an
                // empty field passes, as * allows zero digits.
                return change.getControlNewText().matches("[0-9]*") ? change : null;
            }
        }));
    }
}
