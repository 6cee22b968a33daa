/*
 * Shows a title and a text passed in through the "titolo" and "testo" extras, keeping the layout
 * defaults when they are absent. button1 makes the sfondo1 view and the progress bar visible, and
 * nothing in this class hides them again. The close image finishes the activity.
 */
package time.com.pallesi.com.osmcorsi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Main3Activity extends AppCompatActivity implements View.OnClickListener{

    String testo,title;
    String requestId, routeId;
    TextView text,text2;
    Button b1,b2;
    ImageView close;
    ProgressBar pb;
    View v1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        text = findViewById(R.id.testo);
        text2 = findViewById(R.id.titnot);
        b1 = findViewById(R.id.button1);
        b1.setOnClickListener(this);
        v1 = findViewById(R.id.sfondo1);

        pb = findViewById(R.id.progressBar001);

        close = findViewById(R.id.close);
        close.setOnClickListener(this) ;

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            testo = extras.getString("testo");
            title = extras.getString("titolo");
            // routeId and requestId are read from the extras but not used anywhere else in this
            // class.
            routeId = extras.getString("routeId");
            requestId = extras.getString("requestId");
        }

        if(testo!=null){
            text.setText(testo);
        }

        if(title!=null){
            text2.setText(title);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button1:
                // Reveals the overlay and spinner only; this handler starts no other work.
                v1.setVisibility(View.VISIBLE);
                pb.setVisibility(View.VISIBLE);


                break;
            case R.id.close:
                finish();
                break;
        }
    }
}
