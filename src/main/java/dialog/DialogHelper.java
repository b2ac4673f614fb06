/*
 * Builds two kinds of AlertDialog from a single shared instance. showDialog shows a title, text
 * that may hold clickable spans, and two buttons; it reports 0 for cancel and 1 for ok to its
 * listener. showInputDialog adds a length-capped text field and passes the field's text to its
 * listener on ok only; cancel just closes the dialog.
 */
package dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {
    public interface IClickListener {
        /** index 0 is the cancel button, 1 the ok button. */
        void onClick(int index);
    }

    public interface IInputListener {
        void onInput(String text);
    }

    private static final DialogHelper instance = new DialogHelper();

    public static DialogHelper getInstance() {
        return instance;
    }

    public void showDialog(Context context, String title, CharSequence content, boolean cancelable, String cancel, String ok, int cancelColor, int okColor, IClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(content).setCancelable(cancelable)
                .setNegativeButton(cancel, (d, w) -> listener.onClick(0))
                .setPositiveButton(ok, (d, w) -> listener.onClick(1)).show();
        // Links in the content take clicks only with a movement method.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setMovementMethod(LinkMovementMethod.getInstance());
        // A colour of 0 keeps the theme's colour; the buttons can be reached only after show.
        if (cancelColor != 0) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(cancelColor);
        if (okColor != 0) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(okColor);
    }

    public void showInputDialog(Context context, String title, String content, String text, String hint, int maxLength, IInputListener listener) {
        EditText input = new EditText(context);
        input.setText(text);
        input.setHint(hint);
        // The filter is set after setText, so it caps later edits but not the starting text.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // The field's text is read when ok is pressed, not when the dialog opens.
        new AlertDialog.Builder(context).setTitle(title).setMessage(content).setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> listener.onInput(input.getText().toString())).show();
    }
}
