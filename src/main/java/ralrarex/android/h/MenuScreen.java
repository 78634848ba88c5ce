package ralrarex.android.h;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import java.util.Vector;

import ralrarex.android.ui.IApplication;

/**
 * A native modal form: its titles, one edit field and its buttons are shown in an AlertDialog on
 * the UI thread. The thread that runs the form calls update() in a loop; update puts the dialog
 * up when it is not shown, and hands a pressed button to onItemAction (action 1) on that thread,
 * after the edit field's text has been copied into its InputItem. Back counts as the last button.
 * A pressed button closes the dialog, so a form that wants more input is shown again by the next
 * update.
 */
public class MenuScreen {

    private static int openForms;

    private final Vector<MenuItem> items = new Vector<MenuItem>();
    /** Buttons pressed on the UI thread, not yet handed to onItemAction. */
    private final Vector<MenuItem> pressed = new Vector<MenuItem>();
    private boolean showing;

    public MenuScreen() {
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
    }

    /**
     * @return whether a form is shown at the moment.
     */
    public static boolean isAnyOpen() {
        synchronized (MenuScreen.class) {
            return openForms > 0;
        }
    }

    /**
     * One step of the form: shows it if it is not up, or handles one pressed button.
     */
    public void update() {
        MenuItem item = null;
        synchronized (pressed) {
            if (!pressed.isEmpty()) {
                item = pressed.elementAt(0);
                pressed.removeElementAt(0);
            } else if (!showing) {
                showing = true;
                open();
            }
        }
        if (item != null) {
            onItemAction(item, 1);
        }
    }

    /**
     * Called with action 1 when a button is pressed.
     */
    public void onItemAction(MenuItem item, int action) {
    }

    /**
     * @return the width of the text in half-width columns: a full-width character takes two.
     */
    public int textWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            w += (c < 0x80 || (c >= 0xFF61 && c <= 0xFF9F)) ? 1 : 2;
        }
        return w;
    }

    private void open() {
        synchronized (MenuScreen.class) {
            openForms++;
        }
        final IApplication app = IApplication.getInstance();
        app.getHandler().post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(app);
                String title = "";
                InputItem input = null;
                Vector<ButtonItem> buttons = new Vector<ButtonItem>();
                for (int i = 0; i < items.size(); i++) {
                    MenuItem item = items.elementAt(i);
                    if (item instanceof TitleItem) {
                        title = title.length() == 0 ? item.text : title + "\n" + item.text;
                    } else if (item instanceof InputItem) {
                        input = (InputItem) item;
                    } else if (item instanceof ButtonItem) {
                        buttons.addElement((ButtonItem) item);
                    }
                }
                builder.setMessage(title);
                final InputItem field = input;
                final EditText edit = field == null ? null : new EditText(app);
                if (edit != null) {
                    edit.setSingleLine(true);
                    edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    edit.setText(field.text);
                    edit.setSelection(Math.max(0, Math.min(field.cursor, field.text.length())));
                    if (field.columns > 0) {
                        edit.setEms(field.columns);
                    }
                    builder.setView(edit);
                }
                for (int i = 0; i < buttons.size() && i < 3; i++) {
                    DialogInterface.OnClickListener l = press(buttons.elementAt(i), field, edit);
                    if (i == 0) {
                        builder.setPositiveButton(buttons.elementAt(i).text, l);
                    } else if (i == 1) {
                        builder.setNegativeButton(buttons.elementAt(i).text, l);
                    } else {
                        builder.setNeutralButton(buttons.elementAt(i).text, l);
                    }
                }
                final MenuItem back = buttons.isEmpty() ? null : buttons.lastElement();
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        closed(back, field, edit);
                    }
                });
                builder.show();
            }
        });
    }

    private DialogInterface.OnClickListener press(final MenuItem item, final InputItem field, final EditText edit) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                closed(item, field, edit);
            }
        };
    }

    /**
     * On the UI thread: the dialog has gone, by a button or by Back (item null: nothing to do).
     */
    private void closed(MenuItem item, InputItem field, EditText edit) {
        synchronized (pressed) {
            if (field != null && edit != null) {
                field.text = edit.getText().toString();
            }
            if (item != null) {
                pressed.addElement(item);
            }
            showing = false;
        }
        synchronized (MenuScreen.class) {
            openForms--;
        }
    }
}
