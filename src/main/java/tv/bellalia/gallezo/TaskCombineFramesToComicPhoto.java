/*
 * Background task that renders each project canvas and tiles it into one white page, in rows of
 * the given number of columns. It writes the page as comics.jpg and passes it to the activity's
 * result panel. Tile size and gutter width are fixed from the first frame, so later frames are
 * scaled into the same tile size. Progress is shown on the loading panel.
 */
package tv.bellalia.gallezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

import tv.bellalia.UtilsBellaLia;

/**
 * Lays the frames out as a comic page, left to right and top to bottom in the given number of
 * columns, with white gutters, and writes it as comics.jpg in the project folder (also the
 * project's cover). The page is as wide as one frame.
 */
public class TaskCombineFramesToComicPhoto extends AsyncTask<Void, Integer, File> {
    public static final String TAG = "TaskComicPhoto";

    private ActivityAnimate act;
    private int column;

    public TaskCombineFramesToComicPhoto(ActivityAnimate act, int column) {
        this.act = act;
        this.column = column;
    }

    @Override
    protected void onPreExecute() {
        act.loadingProgress.setProgress(0);
        act.loadingText.setText("");
        act.loadingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected File doInBackground(Void... params) {
        int frames = act.projectCanvases.size();
        // Rounds up so a partial last row still gets space; for example, 7 frames in 3 columns
        // give 3 rows.
        int rows = (frames + column - 1) / column;
        Bitmap page = null;
        Canvas canvas = null;
        int gutter = 0, tileWidth = 0, tileHeight = 0;
        Rect dst = new Rect();

        for (int i = 0; i < frames; i++) {
            Bitmap frame = act.canvasView.drawToBitmap(act.projectCanvases.get(i), -1);
            if (act.use_shape_rectangle) {
                frame = act.makeBitmapRectangle(frame);
            }
            // The page is sized once, from the first frame.
            if (page == null) {
                // For a 1200×900 first frame in 2 columns, the gutter is 20, the tile is (1200 -
                // 60) / 2 = 570 wide and 427 high, and the page is 20 + rows × 447 high.
                gutter = frame.getWidth() / 60;
                tileWidth = (frame.getWidth() - gutter * (column + 1)) / column;
                tileHeight = frame.getHeight() * tileWidth / frame.getWidth();
                page = Bitmap.createBitmap(frame.getWidth(), gutter + rows * (tileHeight + gutter), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(page);
                canvas.drawColor(Color.WHITE);
            }
            // Frame i goes to column i % column and row i / column, each step one tile plus one
            // gutter.
            int left = gutter + (i % column) * (tileWidth + gutter);
            int top = gutter + (i / column) * (tileHeight + gutter);
            dst.set(left, top, left + tileWidth, top + tileHeight);
            canvas.drawBitmap(frame, null, dst, null);
            frame.recycle();
            publishProgress((i + 1) * 100 / frames);
        }

        File comics = new File(act.Global().tempProjectFolder, "comics.jpg");
        try {
            UtilsBellaLia.saveBitmapToFile(page, comics);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + comics, e);
            // A null result makes onPostExecute skip the result panel.
            return null;
        }
        return comics;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        act.loadingProgress.setProgress(values[0]);
        act.loadingText.setText(values[0] + "%");
    }

    @Override
    protected void onPostExecute(File comics) {
        act.loadingContainer.setVisibility(View.GONE);
        // The result panel is not shown if the activity is already finishing.
        if (comics != null && !act.isFinishing()) {
            act.showResultContainer(comics);
        }
    }
}
