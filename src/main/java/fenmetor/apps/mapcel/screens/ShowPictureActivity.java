/*
 * Shows a picture stored as a JPEG under the app's external Pictures directory, named by the NAME
 * extra. The image is decoded at reduced size, and the delete button hands the launching intent
 * back as the result. Back navigation leaves no result set.
 */
package fenmetor.apps.mapcel.screens;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import fenmetor.apps.mapcel.R;

/**
 * Shows Pictures/<NAME>.jpg. "Eliminar" returns RESULT_OK, which tells ListPicturesActivity to
 * drop the picture; Back returns RESULT_CANCELED.
 */
public class ShowPictureActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showpicture);

        String name = getIntent().getStringExtra("NAME");
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + ".jpg");

        // Reducir la imagen a no más de 1024 px por lado.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only measures the file: it fills outWidth and outHeight without
        // allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // The factor keeps doubling until both sides fit in 1024; for example, 3000x2000 fails at
        // 1 (3000) and at 2 (1500), then passes at 4 (750x500). Powers of two keep the factor in
        // the form the decoder uses.
        while (options.outWidth / sample > 1024 || options.outHeight / sample > 1024)
            sample *= 2;
        // Full decoding must be switched back on here, or the second decode would again return
        // only the bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        ((ImageView) findViewById(R.id.showpicture_image)).setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));

        ((Button) findViewById(R.id.showpicture_btnDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing back the same intent lets the caller read NAME again and know which
                // picture to drop.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });

        // View configuration
        setTitle(" Fotografía");
        getSupportActionBar().setLogo(R.drawable.ic_photo_library_24dp);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
}
