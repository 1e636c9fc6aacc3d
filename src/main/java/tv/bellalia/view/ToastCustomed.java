/*
 * Wraps a Toast whose view is inflated from the toast_customed layout, with the text placed in its
 * R.id.text view. show() needs an instance made by makeText, since the plain constructor leaves
 * the toast null.
 */
package tv.bellalia.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tv.bellalia.R;

/**
 * A centered Toast with the app's own layout, built once by makeText.
 */
public class ToastCustomed {
    Toast toast;

    public static ToastCustomed makeText(Context context, CharSequence text, int duration) {
        ToastCustomed toast = new ToastCustomed();

        // Inflated with no parent, as a toast's view stands alone.
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_customed, null);
        TextView tv = (TextView) layout.findViewById(R.id.text);
        tv.setText(text);
        toast.toast = new Toast(context);
        toast.toast.setGravity(Gravity.CENTER, 0, 0);
        toast.toast.setDuration(duration);
        toast.toast.setView(layout);
        return toast;
    }

    public void show() {
        toast.show();
    }
}
