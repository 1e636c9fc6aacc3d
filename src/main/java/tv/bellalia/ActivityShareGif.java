package tv.bellalia;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

/**
 * The share screen of a GIF: it plays the GIF given in the "uri" extra, saves and shares it, and
 * runs the rating prompt or the ad chain as the video's share screen does.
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

		ad_hint = findViewById(R.id.share_ad_hint);
		popupSupportDialogOrShowAd();
	}
}
