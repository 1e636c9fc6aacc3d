/*
 * Builds a centered toast from the toast_for_coins layout showing the given text. makeText casts
 * its context to ActivityIAPBase to inflate the layout, so it needs that kind of activity. show
 * displays the toast as built, while showNoCoin first hides the layout's image view.
 */
package tv.bellalia.gallezo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.R;

public class ToastForCoins {
    View layout;
    Toast toast;
    
    public static ToastForCoins makeText(Context context, CharSequence text, int duration) {
        ToastForCoins toast = new ToastForCoins();
        
        toast.layout = ((ActivityIAPBase)context).getLayoutInflater().inflate(R.layout.toast_for_coins, null);
        TextView tv = (TextView) toast.layout.findViewById(R.id.text);
        tv.setText(text);
        toast.toast = new Toast(context);
        toast.toast.setGravity(Gravity.CENTER, 0, 0);
        toast.toast.setDuration(duration);
        toast.toast.setView(toast.layout);
        return toast;
    }
    
    public void show () {
        toast.show();
    }
    
    public void showNoCoin () {
        layout.findViewById(R.id.image).setVisibility(View.GONE);
        toast.show();
    }
}
