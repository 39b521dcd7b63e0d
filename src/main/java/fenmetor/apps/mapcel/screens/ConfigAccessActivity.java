/*
 * Unlocks the editable preferences with a password. The OK button reads the entry and compares it
 * with the ACCESS_PASSWORD value in the default shared preferences. Only on an exact match does it
 * open PreferencesActivity with EDITABLE set to true and then close itself.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import fenmetor.apps.mapcel.R;

/**
 * Pide la contraseña de acceso (ACCESS_PASSWORD, guardada por la sincronización) y abre las
 * preferencias editables.
 */
public class ConfigAccessActivity extends AppCompatActivity {

    private EditText _txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configaccess);

        setTitle(" Configuración");
        getSupportActionBar().setLogo(R.mipmap.gear_big);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        _txtPassword = (EditText) findViewById(R.id.configaccess_txtPassword);

        ((Button) findViewById(R.id.configaccess_btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleBtnOk();
            }
        });
    }

    private void HandleBtnOk() {
        String password = _txtPassword.getText().toString();

        // Empty input is rejected before the lookup, so it never reaches the comparison.
        if (TextUtils.isEmpty(password)) {
            MessageBox("Escriba la contraseña de acceso.");
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String accessPassword = sp.getString("ACCESS_PASSWORD", "");

        if (!accessPassword.equals(password)) {
            // A wrong entry is cleared so the next try starts blank.
            _txtPassword.setText("");
            MessageBox("Contraseña incorrecta.");
            return;
        }

        Intent intent = new Intent(ConfigAccessActivity.this, PreferencesActivity.class);
        intent.putExtra("EDITABLE", true);
        startActivity(intent);
        // finish() removes this screen, so going back from the preferences does not return to the
        // password prompt.
        finish();
    }

    private void MessageBox(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so the dialog closes only through its OK button.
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
}
