/*
 * Launcher login screen: onCreate sends the user straight to MainActivity when a LOGIN_TOKEN is
 * stored, and otherwise shows the form. The login button goes through HandleLogin, which checks
 * the fields and runs DoLogin. DoLogin shows the shared progress dialog and posts user and
 * password as JSON to the LOGIN_SERVER endpoint off the main thread. When the reply has a
 * non-empty token, it stores the session in the default SharedPreferences and in
 * MultiProcessVariablesDS, then opens MainActivity. Every failure ends in the same message box and
 * leaves the form open for another try.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.HttpClient;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.model.MultiProcessVariablesDS;

/**
 * Pantalla de inicio de sesión (launcher). Con un token guardado abre MainActivity de inmediato.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText _txtUser;
    private EditText _txtPassword;
    /**
     * Created by DoLogin.onPreExecute and dismissed in its onPostExecute; it lives on the activity
     * so both callbacks reach the same dialog.
     */
    private ProgressDialog _progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Checked before setContentView, so a logged-in user never sees the form.
        // DoLogin.onPostExecute writes the token, so one successful login skips this screen on
        // later launches until LOGIN_TOKEN is emptied.
        if (!TextUtils.isEmpty(sp.getString("LOGIN_TOKEN", ""))) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);

        setTitle(" Iniciar sesión");
        getSupportActionBar().setLogo(R.drawable.actiobar_icon);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        _txtUser = (EditText) findViewById(R.id.login_txtUser);
        _txtPassword = (EditText) findViewById(R.id.login_txtPassword);

        ((Button) findViewById(R.id.login_btnLogin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleLogin();
            }
        });
    }

    private void HandleLogin() {
        // Only the user name is trimmed, e.g. "  ana " becomes "ana"; the password is sent exactly
        // as typed, spaces included.
        String user = _txtUser.getText().toString().trim();
        String password = _txtPassword.getText().toString();

        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            MessageBox("Escriba su usuario y su contraseña.");
            return;
        }

        new DoLogin(user, password).execute();
    }

    private void openMain() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing takes the login screen off the back stack, so Back from MainActivity does not
        // return here.
        LoginActivity.this.finish();
    }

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

    private class DoLogin extends AsyncTask<Void, Void, String> {
        private final String _user;
        private final String _password;

        public DoLogin(String user, String password) {
            this._user = user;
            this._password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progress = new ProgressDialog(LoginActivity.this);
            _progress.setCancelable(false);
            _progress.setMessage("Iniciando sesión...");
            _progress.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
            String server = sp.getString("LOGIN_SERVER", "https://www.server.example/MapCELWS");

            try {
                JSONObject body = new JSONObject();
                body.put("user", _user);
                body.put("password", _password);
                return HttpClient.post("LOGIN", server + "/api/v1.0/login", body.toString());
            } catch (Exception e) {
                Logger.e("LOGIN", "LOGIN FAILED: " + e.getMessage());
                // Null tells onPostExecute that the request itself failed; it then shows the same
                // message as a rejected login.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            _progress.dismiss();

            String token = "";
            JSONObject data = null;
            if (result != null) {
                try {
                    data = new JSONObject(result);
                    token = data.optString("token", "");
                } catch (Exception e) {
                    Logger.e("LOGIN", "INVALID LOGIN ANSWER: " + e.getMessage());
                }
            }

            // data is null both when the request failed and when the reply was not valid JSON. A
            // parsed reply without a token leaves token empty, so all three cases fall into this
            // message.
            if (data == null || TextUtils.isEmpty(token)) {
                MessageBox("Usuario o contraseña incorrectos, o el servidor no está disponible. Por favor intente nuevamente.");
                return;
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("LOGIN_USER", _user);
            ed.putString("LOGIN_TOKEN", token);
            ed.putLong("LOGIN_TIME", System.currentTimeMillis());
            ed.putString("USER_SERVER_BASE", data.optString("serverBase", ""));
            ed.putString("USER_SERVER_AUX1", data.optString("serverAux1", ""));
            ed.putString("USER_SERVER_AUX2", data.optString("serverAux2", ""));
            // Everything is written before openMain, so MainActivity reads the new token and
            // server addresses. apply updates the in-memory preferences at once and writes to disk
            // in the background.
            ed.apply();

            // Token, base server and user are also copied to MultiProcessVariablesDS, the store
            // PreferencesActivity updates for USER_SERVER_BASE. The AUX addresses are kept only in
            // SharedPreferences.
            MultiProcessVariablesDS mpds = new MultiProcessVariablesDS(LoginActivity.this);
            mpds.open();
            mpds.set("LOGIN_TOKEN", token);
            mpds.set("USER_SERVER_BASE", data.optString("serverBase", ""));
            mpds.set("LOGIN_USER", _user);
            mpds.close();

            Logger.AppendLog("LOGIN. USER: " + _user);
            openMain();
        }
    }
}
