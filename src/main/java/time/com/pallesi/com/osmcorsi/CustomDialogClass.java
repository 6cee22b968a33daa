/*
 * Shows a bottom dialog with two choices for a lesson's remove action and reports the choice to
 * the hosting CorsiPreferiti. linea3 calls rimuoviLezione with the course id, lesson id, shared
 * list and index; linea4 calls annullarimuoviLezione with the index; either one closes the dialog.
 * The context must be a CorsiPreferiti because onClick casts it.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.ArrayList;

import time.com.pallesi.com.osmcorsi.object.Corso2;

public class CustomDialogClass extends Dialog implements View.OnClickListener {

    ArrayList<Corso2> corsiArr;
    public Context c;
    LinearLayout l3,l4;
    int indice;
    String courseid,lessonID;

    /**
     * With this constructor the ids and the list stay null and indice stays 0.
     */
    public CustomDialogClass(Context a) {
        super(a);
        this.c = a;
    }

    public CustomDialogClass(Context c, String courseid, String lessonID, ArrayList<Corso2> corsiArr, int indice) {
        super(c);
        this.c = c;
        this.courseid=courseid;
        this.lessonID=lessonID;
        this.corsiArr=corsiArr;
        this.indice=indice;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since the window rejects feature requests once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_click_lezione);
        Window window = getWindow();
        getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        // Gravity BOTTOM anchors the dialog to the bottom edge of the screen.
        window.setGravity(Gravity.BOTTOM);

        l3 = findViewById(R.id.linea3);
        l4 = findViewById(R.id.linea4);
        l3.setOnClickListener(this);
        l4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linea3:
                ((CorsiPreferiti)c).rimuoviLezione(courseid,lessonID,corsiArr,indice);
                dismiss();
                break;
            case R.id.linea4:
                ((CorsiPreferiti)c).annullarimuoviLezione(indice);
                dismiss();
                break;
        }
    }
}
