/*
 * Shows, inside a WebView, the USER_SERVER_AUX2 address that LoginActivity stored at sign-in; when
 * that preference is empty, a message appears whose OK button closes the screen.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import fenmetor.apps.mapcel.R;

/**
 * Navegación externa: abre en un WebView la dirección USER_SERVER_AUX2 recibida al iniciar sesión.
 */
public class NavigationActivity extends AppCompatActivity {

    private WebView _webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        setTitle(" Navegación externa");
        getSupportActionBar().setLogo(R.drawable.actiobar_icon);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        _webView = (WebView) findViewById(R.id.navigation_webView);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String url = sp.getString("USER_SERVER_AUX2", "");

        // The empty check covers both a missing key and a login reply without serverAux2, since
        // LoginActivity stores "" in that case.
        if (TextUtils.isEmpty(url)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage("No hay una dirección de navegación configurada.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
            // Returning leaves the WebView blank behind the dialog; only the OK button, which
            // calls finish, leaves the screen.
            return;
        }

        _webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient, links followed from the page load inside this WebView
        // instead of opening an external browser.
        _webView.setWebViewClient(new WebViewClient());
        _webView.loadUrl(url);
    }
}
