/*
 * Builds a vertical view of a picture followed by a centred caption. The constructor picks one of
 * three outcomes from the file: missing, unreadable or shown, and only the last adds an ImageView.
 * decode limits memory by asking the decoder for a power-of-two downsample.
 */
package fenmetor.apps.mapcel.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Shows the picture <external Pictures>/<imageId>.jpg with its id under it, or the id and why it
 * can't be shown.
 */
public class Banner extends LinearLayout {

    private static final int MAX_SIZE = 1024;

    public Banner(Context context, String imageId) {
        super(context);
        setOrientation(VERTICAL);

        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageId + ".jpg");
        String label = imageId;

        if (!file.exists()) {
            label = imageId + " (no encontrada)";
        } else {
            Bitmap bitmap = decode(file);
            if (bitmap == null) {
                label = imageId + " (no se puede leer)";
            } else {
                ImageView image = new ImageView(context);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                // Added before the caption, so the text sits under the picture.
                addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setText(label);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // Decodes the picture downsampled so that its larger side is about MAX_SIZE pixels.
    private static Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and no pixels; a file that is not an image leaves the
        // sizes non-positive and gives null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;

        int sample = 1;
        // Doubles the sample while halving once more still leaves the larger side at or above
        // MAX_SIZE; e.g. 4000 px: 4000/2 = 2000 ≥ 1024 gives 2, then 4000/4 = 1000 stops, so about
        // 2000 px are decoded.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIZE)
            sample *= 2;

        // Fresh options, so inJustDecodeBounds is off and the pixels are really decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
