package tv.bellalia.view;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;

/**
 * Universal Image Loader decoder for content Uris as well as files: the wrapped decoder reads
 * EXIF rotation from files only, so for a content Uri the rotation is asked of the
 * ContentResolver (the gallery's orientation column) and applied here.
 */
public class UILUriDecoder implements ImageDecoder {
    final ContentResolver resolver;
    final BaseImageDecoder decoder;

    public UILUriDecoder(ContentResolver resolver, BaseImageDecoder decoder) {
        this.resolver = resolver;
        this.decoder = decoder;
    }

    @Override
    public Bitmap decode(ImageDecodingInfo info) throws IOException {
        Bitmap bitmap = decoder.decode(info);
        String uri = info.getImageUri();
        if (bitmap == null || ImageDownloader.Scheme.ofUri(uri) != ImageDownloader.Scheme.CONTENT)
            return bitmap;

        int rotation = 0;
        Cursor cursor = null;
        try {
            cursor = resolver.query(Uri.parse(uri),
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                rotation = cursor.getInt(0);
        } catch (Exception e) {
            // not a gallery image: no orientation to apply
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (rotation == 0)
            return bitmap;

        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (rotated != bitmap)
            bitmap.recycle();
        return rotated;
    }
}
