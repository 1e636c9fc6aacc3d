/*
 * Feeds LibraryObject rows to an AdapterView. Each row inflates animate_object_item once, and
 * later calls reuse it through the Holder kept in the view's tag. A row shows the object's
 * filename next to a bitmap that UtilsGalleZo loads by that filename through the app's Global.
 */
package tv.bellalia.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.gallezo.UtilsGalleZo;

public class LibraryObjectAdapter extends BaseAdapter{
    Activity activity;
    public ArrayList<LibraryObject> list;

    /**
     * A null list reads as an empty adapter rather than throwing.
     */
    @Override
    public int getCount() {
        if(list==null) return 0;
        return list.size();
    }

    /**
     * This returns null for every position, so callers read rows from `list` directly.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * The position doubles as the row id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public LibraryObjectAdapter(Activity _activity, ArrayList<LibraryObject> _list){
        list = _list;
        activity=_activity;
    }

    /**
     * Caches the two child views so recycled rows skip findViewById.
     */
    private static class Holder{
        public TextView textView;
        public ImageView image;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Holder holder;
        if(view==null){
            view=activity.getLayoutInflater().inflate(R.layout.animate_object_item, parent, false);
            holder=new Holder();
            holder.textView = (TextView) view.findViewById(R.id.textView);
            holder.image = (ImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        }else{
            holder=(Holder)view.getTag();
        }
        // Every call fetches the bitmap for its row again, whether the view was just inflated or
        // reused.
        holder.textView.setText(list.get(position).getFilename());
        // The application context is cast to Global, so the app's Application class must be
        // Global.
        Global global = (Global) parent.getContext().getApplicationContext();
        Bitmap bitmap = UtilsGalleZo.getBitmapFromLibrary(global,list.get(position).getFilename());
        holder.image.setImageBitmap(bitmap);
        holder.textView.setText(list.get(position).getFilename());
        return view;
    }
}
