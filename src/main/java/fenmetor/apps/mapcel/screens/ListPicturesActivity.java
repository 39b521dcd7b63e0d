/*
 * Lists picture files passed in by name, opens a tapped one in ShowPictureActivity, and drops it
 * from the list when that screen returns RESULT_OK. _pictures holds the full names, and the row
 * labels are built from it one per entry in the same order, so a row position is also an index
 * into _pictures. _showingPosition remembers which picture is open so that the result can remove
 * it. When the last picture goes, or the user presses back, the remaining list is handed back
 * under LIST.
 */
package fenmetor.apps.mapcel.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import fenmetor.apps.mapcel.R;

public class ListPicturesActivity extends AppCompatActivity {

    private ArrayList<String> _pictures;
    private int _showingPosition = 0;
    /**
     * Request code for the viewer; onActivityResult acts only on results that carry it.
     */
    private final int ACTIVITY_VIEW_PHOTO = 100;
    private String _prefix;
    /**
     * A TYPE of 1 labels rows with "Firma: ", and any other value, including a missing extra,
     * labels them with "Foto: ".
     */
    private int _type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listpictures);

        Intent intent = getIntent();
        _pictures = intent.getStringArrayListExtra("LIST");
        _prefix = (String) intent.getSerializableExtra("PREFIX");
        _type = intent.getIntExtra("TYPE", 0);
        // A screen recreated while the viewer is open keeps the removals made so far and the
        // picture being shown.
        if (savedInstanceState != null) {
            _pictures = savedInstanceState.getStringArrayList("LIST");
            _showingPosition = savedInstanceState.getInt("SHOWING");
        }

        ArrayList<String> pictures = new ArrayList<>();

        for(String picture: _pictures){
            if(_type == 1){
                // replace removes every occurrence of _prefix, not only a leading one; for
                // example, with prefix "/p/" the name "/p/a.jpg" becomes "Firma: a.jpg".
                pictures.add("Firma: " + picture.replace(_prefix, ""));
            }
            else{
                pictures.add("Foto: " + picture.replace(_prefix, ""));
            }
        }

        // Creating the list adapter
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pictures);

        // Data list
        ListView lstOptions = (ListView) findViewById(R.id.listpictures_optionlist);
        lstOptions.setAdapter(listAdapter);

        lstOptions.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is recorded before the viewer opens so that onActivityResult knows
                // which entry to drop.
                _showingPosition = i;
                ShowPicture(i);
            }
        });

        // View configuration
        setTitle(" Fotografías");
        getSupportActionBar().setLogo(R.drawable.ic_photo_library_24dp);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("LIST", _pictures);
        outState.putInt("SHOWING", _showingPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // It depends on the activity for which we receive the result
        switch (requestCode) {

            // Photo
            case ACTIVITY_VIEW_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Removing by index shifts later entries down by one. The adapter is rebuilt
                    // from _pictures below so that row positions match the indices again.
                    _pictures.remove(_showingPosition);

                    if (_pictures.size() > 0) {

                        ArrayList<String> pictures = new ArrayList<>();

                        for (String picture : _pictures) {
                            if (_type == 1) {
                                pictures.add("Firma: " + picture.replace(_prefix, ""));
                            } else {
                                pictures.add("Foto: " + picture.replace(_prefix, ""));
                            }
                        }

                        // Creating the list adapter
                        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pictures);

                        // Data list
                        ListView lstOptions = (ListView) findViewById(R.id.listpictures_optionlist);
                        lstOptions.setAdapter(listAdapter);

                        lstOptions.setOnItemClickListener(new ListView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                _showingPosition = i;
                                ShowPicture(i);
                            }
                        });

                    } else {
                        // Once nothing is left the screen closes itself, returning the now empty
                        // list with RESULT_OK.
                        Intent intent = getIntent();
                        intent.putStringArrayListExtra("LIST", _pictures);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED but still sends the current list, so removals made on this
        // screen reach the caller either way.
        Intent intent = getIntent();
        intent.putStringArrayListExtra("LIST", _pictures);
        setResult(RESULT_CANCELED, intent);

        super.onBackPressed();
    }

    void ShowPicture(int pos) {
        // Only the full name is passed; the viewer's answer comes back through onActivityResult
        // under ACTIVITY_VIEW_PHOTO.
        Intent intent = new Intent(this, ShowPictureActivity.class);
        intent.putExtra("NAME", _pictures.get(pos));
        startActivityForResult(intent, ACTIVITY_VIEW_PHOTO);
    }
}
