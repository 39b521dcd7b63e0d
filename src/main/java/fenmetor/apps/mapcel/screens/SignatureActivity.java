/*
 * Lets the user draw a signature with a finger and saves it as a JPEG named by the NAME extra in
 * the app's external Pictures directory. The activity places a SignatureView in the pad container.
 * Save refuses a blank pad, renders the view's path to a bitmap and writes it, then finishes with
 * RESULT_OK. Clear empties the pad. Errors stay on this screen, with a dialog.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;

/**
 * Captures a finger-drawn signature and saves it as Pictures/<NAME>.jpg (RESULT_OK).
 */
public class SignatureActivity extends AppCompatActivity {

    /**
     * Base file name taken from the launching intent; HandleBtnSave appends ".jpg" to it.
     */
    private String _name;
    /**
     * The drawing surface, queried for emptiness and rendered to a bitmap at save time.
     */
    private SignatureView _signatureView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        _name = getIntent().getStringExtra("NAME");

        // The view is built in code and fills the pad container, so its drawing size is the size
        // of the pad.
        _signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(_signatureView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ((Button) findViewById(R.id.signature_btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleBtnSave();
            }
        });

        ((Button) findViewById(R.id.signature_btnClear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _signatureView.Clear();
            }
        });

        // View configuration
        setTitle(" Firma");
        getSupportActionBar().setLogo(R.drawable.ic_person_24dp);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Saves only when something has been drawn. Any exception while opening or writing the file is
     * logged and shown, and the activity stays open with no result. On success the launching
     * intent is returned with RESULT_OK.
     */
    private void HandleBtnSave() {
        if (_signatureView.IsEmpty()) {
            MessageBox("Dibuje su firma antes de guardarla.");
            return;
        }

        try {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), _name + ".jpg");
            // Opening the stream replaces any existing file with the same name.
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90. The bitmap comes from GetBitmap, so the white background is part
            // of the pixels.
            _signatureView.GetBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            Logger.e("SIGNATURE", "Cannot save signature: " + e.toString());
            MessageBox("No se pudo guardar la firma.");
            return;
        }

        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Shows a modal alert that cannot be dismissed by back or an outside tap, only by its single
     * OK button.
     */
    private void MessageBox(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Draws the finger's path in black on white.
     */
    public static class SignatureView extends View {

        /**
         * Holds every stroke since the last Clear. Each ACTION_DOWN starts a new subpath, so
         * separate strokes are not joined.
         */
        private final Path _path = new Path();
        private final Paint _paint = new Paint();
        /**
         * Becomes false at the first MOVE or UP. A plain tap (DOWN then UP) therefore counts as a
         * drawing, a dot drawn by the round cap.
         */
        private boolean _empty = true;

        public SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            _paint.setAntiAlias(true);
            _paint.setColor(Color.BLACK);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeJoin(Paint.Join.ROUND);
            _paint.setStrokeCap(Paint.Cap.ROUND);
            _paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(_path, _paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The raw action is not masked. Secondary-pointer and cancel events reach the default
            // branch, return false, and neither draw nor redraw.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    _path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    _path.lineTo(event.getX(), event.getY());
                    _empty = false;
                    break;
                default:
                    return false;
            }
            // Schedules onDraw so the new segment appears.
            invalidate();
            // Returning true for ACTION_DOWN is what keeps the later MOVE and UP events of the
            // gesture coming to this view.
            return true;
        }

        public boolean IsEmpty() {
            return _empty;
        }

        /**
         * Clears strokes and the empty flag together, so IsEmpty stays in step with what is drawn.
         */
        public void Clear() {
            _path.reset();
            _empty = true;
            invalidate();
        }

        /**
         * Renders to a new ARGB bitmap. The view's background colour is not part of the path, so
         * white is painted first.
         */
        public Bitmap GetBitmap() {
            // The size is clamped to at least 1x1, because createBitmap rejects zero sizes, as for
            // a view not yet laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(_path, _paint);
            return bitmap;
        }
    }
}
