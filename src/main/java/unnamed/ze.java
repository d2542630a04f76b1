package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A dialog built on the framework's AlertDialog.Builder. Each text is given as a string id or as
 * text (the text wins when both are given); the last int of the static setters marks the
 * arguments left at their defaults and is not needed here.
 */
public final class ze {
    private final Context context;
    private final AlertDialog.Builder builder;

    /** themeRes null keeps the context's dialog theme. */
    public ze(Context context, Integer themeRes, int defaults) {
        this.context = context;
        this.builder = themeRes == null ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeRes);
    }

    public static void e(ze dialog, Integer titleRes, CharSequence title, int defaults) {
        dialog.builder.setTitle(dialog.text(titleRes, title));
    }

    /** The third argument is null at every call and not used. */
    public static void b(ze dialog, Integer messageRes, CharSequence message, Function1<? super ze, Unit> unused, int defaults) {
        dialog.builder.setMessage(dialog.text(messageRes, message));
    }

    /** The negative button: a press closes the dialog, after calling onClick with it when given. */
    public static void c(ze dialog, Integer textRes, CharSequence text, Function1<? super ze, Unit> onClick, int defaults) {
        dialog.builder.setNegativeButton(dialog.text(textRes, text), (d, which) -> dialog.click(onClick));
    }

    /** The positive button: a press closes the dialog, after calling onClick with it when given. */
    public static void d(ze dialog, Integer textRes, CharSequence text, Function1<? super ze, Unit> onClick, int defaults) {
        dialog.builder.setPositiveButton(dialog.text(textRes, text), (d, which) -> dialog.click(onClick));
    }

    public void a(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void show() {
        builder.show();
    }

    private CharSequence text(Integer res, CharSequence text) {
        return text != null ? text : context.getText(res);
    }

    private void click(Function1<? super ze, Unit> onClick) {
        if (onClick != null) {
            onClick.invoke(this);
        }
    }
}
