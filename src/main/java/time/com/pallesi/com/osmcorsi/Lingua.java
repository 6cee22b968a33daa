/*
 * Lets the user choose Italian or English, stored under the lingua key in the private "OSM"
 * preferences. onCreate checks the box matching the stored code, and any value other than "it"
 * counts as English. Tapping a row saves the code and clears the cached Variabili.elencoCategorie
 * entries when the language really changes. It then applies the locale, sets
 * Variabili.aggiornaLingua to 1 and restarts this activity without animation so its texts reload.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.Locale;

public class Lingua extends AppCompatActivity implements View.OnClickListener{

    LinearLayout linearLayout1;
    LinearLayout linearLayout2;
    CheckBox checkBoxInglese;
    CheckBox checkBoxItaliano;
    SharedPreferences.Editor editor;
    SharedPreferences settings;
    String lingua;
    /**
     * True when the stored language was Italian as the screen opened, and compared with the chosen
     * row to detect a real change.
     */
    boolean ita;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lingua);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        settings = getSharedPreferences("OSM", MODE_PRIVATE);
        lingua = settings.getString(getString(R.string.lingua),
                null);

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        editor = getSharedPreferences("OSM", MODE_PRIVATE).edit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.whiteunderscore));
        }
        // Tints the up arrow black, and SRC_ATOP makes only the icon's own pixels take the colour.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorblack), PorterDuff.Mode.SRC_ATOP);

        linearLayout1=findViewById(R.id.linea1);
        linearLayout2=findViewById(R.id.linea2);
        linearLayout1.setOnClickListener(this);
        linearLayout2.setOnClickListener(this);

        checkBoxInglese=findViewById(R.id.lingua2);
        checkBoxItaliano=findViewById(R.id.lingua1);
        if(lingua.equals("it")) {
            ita=true;
            checkBoxItaliano.setChecked(true);
            checkBoxInglese.setChecked(false);
        }
        else{
            ita=false;
            checkBoxItaliano.setChecked(false);
            checkBoxInglese.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("prova","click button");
        // Any menu item, such as the up arrow enabled above, closes the screen.
        finish();
        item.getItemId();



        return super.onOptionsItemSelected(item);
    }

    /**
     * The locale comes only from position, with 0 for English and 1 for Italian. languageCode is
     * not read, and any other position leaves the locale unset.
     */
    public void setLanguage(String languageCode, int position)
    {
        Configuration configuration =new Configuration();

        switch(position) {
            case 0:
                configuration.locale = Locale.ENGLISH;
                break;
            case 1:
                configuration.locale = Locale.ITALIAN;

                break;
        }

        // Applies to this activity's Resources, and null keeps the current display metrics.
        getResources().updateConfiguration(configuration,null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.linea1:

                checkBoxInglese.setChecked(false);
                checkBoxItaliano.setChecked(true);
                // The cache is cleared only when switching from English to Italian, so picking the
                // current language again keeps it.
                if(!ita){
                    for(int i=0;i<Variabili.elencoCategorie.length;i++)
                        Variabili.elencoCategorie[i]=null;
                }
                editor.putString(getString(R.string.lingua), "it");
                // commit writes synchronously, so the value is stored before the activity
                // restarts.
                editor.commit();
                setLanguage("it",1);
                Variabili.aggiornaLingua=1;
                // finish followed by startActivity(getIntent()) recreates the screen under the new
                // locale, and overridePendingTransition(0, 0) hides the switch.
                finish();
                startActivity(getIntent());
                overridePendingTransition(0, 0);
                break;

            case R.id.linea2:

                checkBoxItaliano.setChecked(false);
                checkBoxInglese.setChecked(true);
                // Mirrors the Italian case, so the cache is cleared only when leaving Italian.
                if(ita) {
                    for (int i = 0; i < Variabili.elencoCategorie.length; i++)
                        Variabili.elencoCategorie[i] = null;
                }
                editor.putString(getString(R.string.lingua), "en");
                editor.commit();
                setLanguage("en", 0);
                Variabili.aggiornaLingua=1;
                finish();
                startActivity(getIntent());
                overridePendingTransition(0, 0);
                break;
        }

    }
}
