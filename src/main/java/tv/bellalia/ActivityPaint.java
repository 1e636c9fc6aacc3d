/*
 * Runs a drawing screen where the user paints over a photo or a blank canvas and saves the result.
 * In onCreate the source comes from the launching intent's path extra; outside stop-motion mode
 * with no path, a white 800x800 bitmap is used, and the tiled transparent_bg drawable is rendered
 * into tileBitmap behind the canvas. The toolbar click handlers change colour, stroke width, draw
 * mode, eraser and undo on the shared canvasPainting view, and the colour, size and mode handlers
 * then call updatePaint. Saving renders the canvas with drawToResultCanvas, writes it to a file,
 * recycles the canvas bitmaps, returns the file path in the result intent and finishes. The
 * GalleZo branch saves a PNG, checks and consumes coins, and records new files as LibraryObject
 * entries.
 */
package tv.bellalia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import java.io.File;
import java.io.IOException;

import tv.bellalia.model.LibraryObject;
import tv.bellalia.gallezo.UtilsGalleZo;
import tv.bellalia.view.CanvasPainting;
import tv.bellalia.view.ToastCustomed;

public class ActivityPaint extends ActivityIAPBase {
	public static final String TAG = "ActivityPaint";

	/**
	 * In stop-motion mode this holds a full file path; otherwise it is a name resolved against
	 * tempLibraryFolder, or null for a new blank drawing.
	 */
	public String path = null;

	/**
	 * Each selection is remembered so the next click can unmark it; they stay null until the first
	 * click.
	 */
	public Button selectedColorPickerButton = null;
	public Button selectedColorButton = null;
	public ImageButton selectedSizeButton = null;
	public ImageButton selectedModeButton = null;

	public CanvasPainting canvasPainting;
	public ImageView canvas_painting_background;

	public ImageButton undoButton;
	public ImageButton eraserButton;

	public View colorPickerContainer;
	ColorPicker colorPicker;

	@Override
	public void onDestroy() {
		super .onDestroy();

		// tileBitmap is only created outside stop-motion mode, so it may be null here.
		if(tileBitmap!=null && tileBitmap.isRecycled()==false) {
			tileBitmap.recycle();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super .onCreate(savedInstanceState);

		if (Global().isStopmotionInGeneral()) {
			setContentView(R.layout.activity_paint_gallezo);
		} else {
			setContentView(R.layout.activity_paint_gallezo);
		}

		GlobalGalleZo.showCoinsInToast(this);

		canvasPainting = (CanvasPainting)findViewById(R.id.canvas_painting);
		canvas_painting_background = (ImageView)findViewById(R.id.canvas_painting_background);
		undoButton = (ImageButton)findViewById(R.id.paint_undo);
		eraserButton = (ImageButton)findViewById(R.id.paint_eraser);

		colorPickerContainer = findViewById(R.id.colorPickerContainer);
		colorPicker = (ColorPicker)findViewById(R.id.colorPicker);
		selectedColorPickerButton = (Button)findViewById(R.id.selectedColorPickerButton);

		OpacityBar colorPicker_opacitybar = (OpacityBar)findViewById(R.id.colorPicker_opacitybar);
		SaturationBar colorPicker_sbar = (SaturationBar)findViewById(R.id.colorPicker_sbar);
		ValueBar colorPicker_vbar = (ValueBar)findViewById(R.id.colorPicker_vbar);

		colorPicker.addOpacityBar(colorPicker_opacitybar);
		colorPicker.addSaturationBar(colorPicker_sbar);
		colorPicker.addValueBar(colorPicker_vbar);

		colorPicker.getColor();

		//Default Draw Mode
		onDrawModeClick(findViewById(R.id.drawModeDefault));

		final Intent intent;
		//init
		if(Global().isStopmotionInGeneral()) {
			intent = getIntent();
			path = intent.getStringExtra("MARK_INTENT_PAINT_PHOTO");
			// Returning right after finish stops onCreate from going on with no photo to load.
			if (path==null) {
				finish();
				return;
			}

			File originalPhoto = new File(path);
			if (originalPhoto.exists()==false) {
				finish();
				return;
			}

			Bitmap bitmap = UtilsBellaLia.scaleImageToBitmap(originalPhoto, Integer.MAX_VALUE);
			// Only in this branch is the photo itself shown as the background; the other branches
			// show the tiled bitmap.
			canvas_painting_background.setImageBitmap(bitmap);
			canvasPainting.initBitmap(bitmap);
		} else {
			intent = getIntent();
			path = intent.getStringExtra("MARK_INTENT_PAINT_PHOTO");

			// With no source file, onSaveGalleZoClick always creates a new object whatever the
			// tag, so the second save button is hidden.
			if (path==null) {
				//Hide the second save button
				findViewById(R.id.paint_save_button_gap).setVisibility(View.GONE);
				findViewById(R.id.paint_save_button2).setVisibility(View.GONE);

				//Default An empty bitmap
				int bitmapSize = 800;//Default size
				Bitmap bitmap = Bitmap.createBitmap(
					bitmapSize, 
					bitmapSize, 
					Bitmap.Config.ARGB_8888
				);

				Canvas bitmapCanvas = new Canvas(bitmap);
				// The fill makes the blank canvas opaque white instead of fully transparent.
				bitmapCanvas.drawColor(Color.WHITE);

				canvasPainting.initBitmap(bitmap);

				//Transparent BG
				tileBitmap = Bitmap.createBitmap(
					bitmapSize, 
					bitmapSize, 
					Bitmap.Config.ARGB_8888
				);

				// The tile bitmap has the same size as the drawing, so the repeated drawable
				// covers exactly the area under the canvas.
				Canvas tileBitmapCanvas = new Canvas(tileBitmap);
				BitmapDrawable bd = new BitmapDrawable(
					getResources(),
					BitmapFactory.decodeResource(getResources(), R.drawable.transparent_bg)
				);
				bd.setBounds(0, 0, bitmapSize, bitmapSize);
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				bd.draw(tileBitmapCanvas);
				canvas_painting_background.setImageBitmap(tileBitmap);

			} else {
				// Here path is a name inside tempLibraryFolder, not an absolute path as in the
				// stop-motion branch.
				File originalPhoto = new File(Global().tempLibraryFolder, path);
				Bitmap bitmap = UtilsBellaLia.scaleImageToBitmap(originalPhoto, Integer.MAX_VALUE);

				canvasPainting.initBitmap(bitmap);

				//Transparent BG
				tileBitmap = Bitmap.createBitmap(
					bitmap.getWidth(), 
					bitmap.getHeight(), 
					Bitmap.Config.ARGB_8888
				);

				Canvas tileBitmapCanvas = new Canvas(tileBitmap);
				BitmapDrawable bd = new BitmapDrawable(
					getResources(),
					BitmapFactory.decodeResource(getResources(), R.drawable.transparent_bg)
				);
				bd.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				bd.draw(tileBitmapCanvas);
				canvas_painting_background.setImageBitmap(tileBitmap);
			}
		}
		
		// Simulated taps let the default buttons' own click handlers set the starting colour and
		// size and mark themselves as selected.
		findViewById(R.id.paint_color_default).performClick();
		findViewById(R.id.paint_size_default).performClick();

		// When no paths exist yet, onUndoClick only dims the undo button, so it starts out looking
		// disabled.
		undoButton.performClick();

	}

	/**
	 * Owned by this activity and recycled in onDestroy.
	 */
	Bitmap tileBitmap;

	public void onPaintSaveClick(View v) {
		if (Global().isGalleZo()) {
			onSaveGalleZoClick(v);
			return;
		}

		File targetFile = null;
		boolean isOverWriteOriginal = false;
		String tag = (String)v.getTag();
		if ("savenew".equals(tag)) {
			// Every ".jpg" in the path is replaced, so "/a/b.jpg" becomes "/a/b-" plus four random
			// characters plus ".jpg"; a path without ".jpg" comes back unchanged.
			targetFile = new File(path.replace(".jpg", "-" + UtilsBellaLia.getRandomString(4) + ".jpg"));
		}
		if ("overwrite".equals(tag)) {
			targetFile = new File(path.replace(".jpg", "-" + UtilsBellaLia.getRandomString(4) + ".jpg"));
			// The target file name is built the same way as for "savenew"; only the flag returned
			// to the caller differs.
			isOverWriteOriginal = true;
		}

		try {
			Bitmap bitmap = canvasPainting.drawToResultCanvas();
			UtilsBellaLia.saveBitmapToFile(bitmap, targetFile);

			// The activity finishes right after saving, so the result bitmap and the canvas
			// bitmaps are released here.
			bitmap.recycle();

			canvasPainting.originalBitmap.recycle();
			canvasPainting.pathsBitmap.recycle();
		} catch (IOException e) {
			e.printStackTrace();
			ToastCustomed.makeText(this, getString(R.string.save_fail_image), Toast.LENGTH_LONG).show();
			// On failure the screen stays open and no result is set, so the user can try again.
			return;
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("MARK_INTENT_PAINT_PHOTO", targetFile.getAbsolutePath());
		resultIntent.putExtra("MARK_INTENT_PAINT_PHOTO_OVERWRITE", isOverWriteOriginal);
		setResult(Activity.RESULT_OK, resultIntent);

		finish();
		overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
	}
	public void onCloseClick(View v) {
		Intent resultIntent = new Intent();

		finish();
		overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
	}
	/**
	 * For a new drawing the target is a fresh object file, and the draw count is raised before
	 * anything is written. For "overwrite" the existing file in tempLibraryFolder is replaced.
	 */
	public void onSaveGalleZoClick(View v) {
		File targetFile = null;
		boolean isSaveNew = false;
		if (path==null) {//Auto new
			targetFile = UtilsGalleZo.getNewObjectFile(Global());
			isSaveNew = true;
			UtilsGalleZo.addDrawObjectCount(this, 1);
		} else {
			String tag = (String)v.getTag();
			if ("savenew".equals(tag)) {
				targetFile = UtilsGalleZo.getNewObjectFile(Global());
				isSaveNew = true;
				UtilsGalleZo.addDrawObjectCount(this, 1);
			}
			if ("overwrite".equals(tag)) {
				targetFile = new File(Global().tempLibraryFolder, path);
				isSaveNew = false;
			}
		}

		// Coins are consumed only after the PNG and any library record are saved, so a failed
		// write costs nothing.
		if (GlobalGalleZo.checkCoins(this, -1L)) {
			try {
				Bitmap bitmap = canvasPainting.drawToResultCanvas();

				UtilsBellaLia.saveBitmapToPNG(bitmap, targetFile);

				if (isSaveNew) {
					// The new entry goes after all existing ones: if the highest order is 7, it
					// gets 8.
					LibraryObject libObj = new LibraryObject(
						targetFile.getName(),
						LibraryObject.getMaxOrder()+1L
					);
					libObj.saveOrUpdateToRealm();
				}

				GlobalGalleZo.consumeCoins(this, -1L);

				bitmap.recycle();
			} catch (IOException e) {
				e.printStackTrace();
				ToastCustomed.makeText(this, getString(R.string.save_fail_image), Toast.LENGTH_LONG).show();
				return;
			}
		}

		canvasPainting.originalBitmap.recycle();
		canvasPainting.pathsBitmap.recycle();

		Intent resultIntent = new Intent();
		resultIntent.putExtra("MARK_INTENT_PAINT_PHOTO", targetFile.getAbsolutePath());
		setResult(Activity.RESULT_OK, resultIntent);

		finish();
		overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open colour picker, and only leaves the screen when the picker is
		// hidden.
		if (colorPickerContainer.getVisibility()==View.VISIBLE) {
			colorPickerContainer.setVisibility(View.GONE);
		} else {
			finish();
			overridePendingTransition(R.anim.push_down_out, R.anim.push_down_in);
		}
	}



	//Paint Color Selection
	public void onPaintColorClick(View v) {
		if(selectedColorButton!=null) {
			selectedColorButton.setText("");
		}
		selectedColorButton = (Button)v;
		selectedColorButton.setText("\u2713");

		String tag = (String)v.getTag();
		// The button tag holds a colour string for Color.parseColor, such as "#FF0000"; a
		// malformed tag throws IllegalArgumentException.
		canvasPainting.paintColor = Color.parseColor(tag);

		canvasPainting.updatePaint();

		//Cancel eraser
		eraserButton.setAlpha(0.3f);
		// Choosing a colour turns the eraser off; an alpha of 0.3 is the "off" state that
		// onEraserClick reads.
		canvasPainting.mPaint.setXfermode(null);
	}
	//Advance Color Selection
	public void onShowColorPickerClick(View v) {
		colorPickerContainer.setVisibility(View.VISIBLE);
		colorPicker.setOldCenterColor(colorPicker.getColor());
	}
	public void onHideColorPickerClick(View v) {
		colorPickerContainer.setVisibility(View.GONE);

		if(selectedColorButton!=null) {
			selectedColorButton.setText("");
		}
		// The picker's own button becomes the checked swatch, and its background shows the picked
		// colour.
		selectedColorButton = selectedColorPickerButton;
		selectedColorButton.setText("\u2713");

		//update background color
		selectedColorPickerButton.setBackgroundColor(colorPicker.getColor());
		canvasPainting.paintColor = colorPicker.getColor();

		canvasPainting.updatePaint();

		//Cancel eraser
		eraserButton.setAlpha(0.3f);
		canvasPainting.mPaint.setXfermode(null);
	}


	//Paint Size Selection
	public void onPaintSizeClick(View v) {
		if(selectedSizeButton!=null) {
			selectedSizeButton.setAlpha(0.3f);
		}
		selectedSizeButton = (ImageButton)v;
		selectedSizeButton.setAlpha(1.0f);

		String tag = (String)v.getTag();
		// The tag must be an integer string, or parseInt throws NumberFormatException.
		canvasPainting.paintStrokeWidth = Integer.parseInt(tag);
		canvasPainting.updatePaint();
	}
	//Mode Selection 1~5
	public void onDrawModeClick(View v) {
		if(selectedModeButton!=null) {
			selectedModeButton.setAlpha(0.3f);
		}
		selectedModeButton = (ImageButton)v;
		selectedModeButton.setAlpha(1.0f);

		String tag = (String)v.getTag();
		int tagInt = Integer.parseInt(tag);
		// Tags 1 to 5 map to modes; any other value keeps the current mode, but the button is
		// still marked selected and updatePaint still runs.
		switch(tagInt) {
		case 1:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.free);
			break;

		case 2:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.rectangle);
			break;

		case 3:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.oval);
			break;

		case 4:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.blocky);
			break;

		case 5:
			canvasPainting.setDrawMode(CanvasPainting.DrawMode.free_filled);
			break;

		}

		canvasPainting.updatePaint();
	}
	//Eraser
	public void onEraserClick(View v) {
		// The eraser state is kept only in the button alpha: 1.0 means on and 0.3 means off. The
		// CLEAR mode makes strokes wipe pixels instead of painting colour.
		if(eraserButton.getAlpha()==1.0f) {
			eraserButton.setAlpha(0.3f);
			canvasPainting.mPaint.setXfermode(null);
		} else {
			eraserButton.setAlpha(1.0f);
			canvasPainting.mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
	}
	//Undo
	public void onUndoClick(View v) {
		// mPaths and mPathPaints are parallel lists, so removing the last item of each keeps every
		// path paired with its paint; invalidate redraws without the removed stroke.
		if(canvasPainting.mPaths!=null && canvasPainting.mPaths.size()>0) {
			canvasPainting.mPaths.remove(canvasPainting.mPaths.size()-1);
			canvasPainting.mPathPaints.remove(canvasPainting.mPathPaints.size()-1);
			canvasPainting.invalidate();
			if(canvasPainting.mPaths.size()==0) {
				undoButton.setAlpha(0.3f);
			}
		} else {
			undoButton.setAlpha(0.3f);
		}
	}

}
