package tv.bellalia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The fonts offered for the title of a video. fontTexts, fontImages and fontFileNames are read in
 * parallel: the name, its picture and the font file in the assets' fonts folder. Each row shows
 * the picture and the name written in its font.
 */
public class FontSpinnerAdapter extends SimpleAdapter {
	public static String[] fontTexts = { "Oswald", "Anton", "Playball" };
	public static Integer[] fontImages = { R.drawable.font_oswald, R.drawable.font_anton, R.drawable.font_playball };
	public static String[] fontFileNames = { "Oswald-Regular.ttf", "Anton.ttf", "Playball-Regular.ttf" };

	private Context context;

	/** data holds one map a row, with the keys "Name" and "Image". */
	public FontSpinnerAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] titles, Integer[] images) {
		super(context, data, resource, new String[] { "Name", "Image" }, new int[] { R.id.font_name, R.id.font_image });
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setFont(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setFont(position, super.getDropDownView(position, convertView, parent));
	}

	private View setFont(int position, View row) {
		((TextView) row.findViewById(R.id.font_name)).setTypeface(Global.getTypeface(context, fontFileNames[position]));
		return row;
	}
}
