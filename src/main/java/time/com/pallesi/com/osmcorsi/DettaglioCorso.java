/*
 * Shows a course's detail screen from a CourseDetail passed in the launching Intent, lists it
 * through DettaglioCorsiAdapter, and opens the lessons screen from its start button. Users who are
 * not connected go to Login first unless the course is free, and a successful login then opens the
 * lessons screen. When the lessons screen returns a CourseDetail, it replaces the held one and the
 * adapter redraws with it.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;

public class DettaglioCorso extends AppCompatActivity implements View.OnClickListener {
    DettaglioCorsiAdapter mAdapter;
    CourseDetail courseDetail;
    Resources resources;
    SharedPreferences settings;
    String textlingua;
    String id,titolo,livello,descrizione,free,corso,settore,tutors,lessons,courseID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved language value is read from the "OSM" preferences and handed to the adapter.
        settings = getSharedPreferences("OSM", MODE_PRIVATE);
        textlingua = settings.getString(this.getString(R.string.lingua),null);
        Configuration conf = getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Builds a Resources from this activity's assets, display metrics and current
        // configuration; the adapter takes its strings from it.
        resources = new Resources(getAssets(),dm,conf);
        setContentView(R.layout.activity_dettaglio_corso);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView titolo = findViewById(R.id.titolo);
        Button btnStart =findViewById(R.id.btnstart);
        btnStart.setOnClickListener(this);

        Intent incomingIntent=this.getIntent();
        // The launching Intent must carry a "CourseDetail" extra; its title fills the title view.
        courseDetail=(CourseDetail) incomingIntent.getSerializableExtra("CourseDetail");
        titolo.setText(courseDetail.getTitle());



        // Screen width in pixels, which the adapter uses to size the banner.
        Display displaydim = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        displaydim.getSize(size);
        int dim=size.x;

        RecyclerView myList = findViewById(R.id.listdettagli);
        mAdapter = new DettaglioCorsiAdapter(this, courseDetail, dim,resources,textlingua );
        final LinearLayoutManager layoutManager
                = new LinearLayoutManager(DettaglioCorso.this, LinearLayoutManager.VERTICAL, false);
        myList.setLayoutManager(layoutManager);
        myList.setAdapter(mAdapter);
        // After 900 ms the list is scrolled back to its first row, the banner.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutManager.scrollToPosition(0);
            }
        }, 900);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before ECLAIR the back key is routed to onBackPressed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty override, so the back action does not close this screen; the up item handled in
     * onOptionsItemSelected does.
     */
    @Override
    public void onBackPressed() {
    }



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnstart) {
            // A course whose free flag is "Si" opens without login; otherwise a user who is not
            // connected goes to Login with request code 11.
            if (Variabili.connesso!=1 && !courseDetail.getFree().equals("Si")) {
                Intent intent = new Intent(this, Login.class);
                intent.putExtra("titolo", "login");
                intent.putExtra("indice", -1);
                startActivityForResult(intent, 11);
            } else {
                // Request code 10 opens the lessons screen with the current CourseDetail and index
                // -1.
                Intent intent = new Intent(this, Lezione.class);
                intent.putExtra("indice", -1);
                intent.putExtra("CourseDetail",courseDetail);
                startActivityForResult(intent,10);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 returns the course as changed in the lessons screen; it replaces the held one
        // and every row redraws.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                if (data!=null) {
                    this.courseDetail=(CourseDetail)data.getSerializableExtra("CourseDetail");
                    mAdapter.update(courseDetail);
                }
            }
        }
        // Code 11 is the login; the lessons screen opens only if the login succeeded and the
        // connected flag is now 1.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                if (Variabili.connesso==1) {
                    Intent intent = new Intent(DettaglioCorso.this, Lezione.class);
                    intent.putExtra("indice", -1);
                    intent.putExtra("CourseDetail",courseDetail);
                    startActivityForResult(intent,10);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
