/*
 * Fills one nested horizontal row for a single Corso2 with exactly two cells: cell 0 shows the
 * course number and second title and opens the course, and cell 1 is a remove control that shows
 * CustomDialogClass. Both click handlers cast the context to CorsiPreferiti, so this adapter works
 * only inside that activity. Both actions act only when Variabili.connesso is 1. The outer
 * position indice and the shared list are passed on so the dialog can remove the right entry.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import time.com.pallesi.com.osmcorsi.object.Corso2;

public class CorsiPreferitiAdapter2 extends RecyclerView.Adapter<CorsiPreferitiAdapter2.ViewHolder> {

    private static final int TITOLO = 1;
    private static final int SINGOLOCORSO = 2;

    private Context context;//Activity where this adapter is called
    Corso2 corso;
    int indice;
    String lingua;
    private ArrayList<Corso2> corsiArr;
    Resources resources;

    public CorsiPreferitiAdapter2(Context context, Resources resources, Corso2 corso, int indice, String lingua,ArrayList<Corso2> corsiArr) {
        this.context = context;
        this.corso=corso;
        this.resources=resources;
        this.indice=indice;
        this.lingua=lingua;
        this.corsiArr=corsiArr;
    }
    @Override
    public int getItemViewType(int position) {
        // The cell kind depends only on position, matching the fixed count of two.
        if(position==0) {
            return TITOLO;
        } else {
            return SINGOLOCORSO;
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case TITOLO:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dett_item_corso03, parent, false);
                break;
            case SINGOLOCORSO:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dett_item_corso05, parent, false);
                break;
        }
        return new ViewHolder(v);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if(position==0) {
            Log.d("fix",corso.getTitle2());
            // For example, getIndice 3 and getTitle2 "Intro" give "3. Intro".
            holder.textTitolo2.setText(corso.getIndice()+". "+corso.getTitle2());
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Variabili.connesso==1) {
                        // The next call passes getIndice() minus one, so the 3 shown in the label
                        // above becomes 2.
                        Log.d("fix","apertura corso "+corso.getCourseID());
                        ((CorsiPreferiti)context).load_corso(corso.getCourseID(),corso.getIndice()-1);
                    } else {
                        // When not connected, an alert built from the stored Resources is shown
                        // instead of opening the course.
                        Metodi.getAlertRispostaServer(resources.getString(R.string.attenzione),resources.getString(R.string.GENERAL_ERROR_MUST_BE_SIGNED),context).show();
                    }
                }
            });
        } else {
            holder.linearLayoutelimina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the open action, a tap here while not connected does nothing at all.
                    if (Variabili.connesso == 1) {
                        new CustomDialogClass(context, corso.getCourseID(), corso.getLessonID(), corsiArr, indice).show();
                    }
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        // Always two cells: the course cell and the remove cell.
        return 2;
    }
    /**
     * Each layout has only some of these ids, so the fields for the other cell kind are null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout linearLayoutelimina;
        TextView textTitolo2;
        LinearLayout linearLayout;
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            textTitolo2 = itemLayoutView.findViewById(R.id.title2);
            linearLayoutelimina = itemLayoutView.findViewById(R.id.lineaelimina);
            linearLayout = itemLayoutView.findViewById(R.id.linea00);
        }
    }
}
