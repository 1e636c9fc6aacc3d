package tv.bellalia;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

/**
 * The share screen of a GIF: it plays the GIF given in the "uri" extra.
 */
public class ActivityShareGif extends ActivityShareBase {

	public static final String TAG = "ActivityShareGif";

	public void onBackClick(View v) {
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_gif);

		Uri myUri = getIntent().getParcelableExtra("uri");
		if (shareVideoUri == null)
			shareVideoUri = myUri;

		// Ion plays the frames of an animated GIF
		Ion.with((ImageView) findViewById(R.id.gif)).load(myUri.toString());
	}
}
