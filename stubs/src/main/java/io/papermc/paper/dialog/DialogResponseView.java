package io.papermc.paper.dialog;

/** Stand-in for Paper's DialogResponseView: the values of a dialog's inputs when a button was pressed. */
@FunctionalInterface
public interface DialogResponseView {

    String getText(String key);
}
