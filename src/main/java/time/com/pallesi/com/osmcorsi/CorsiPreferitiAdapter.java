/*
 * Shows a list of Corso2 entries in two row kinds. Entries with a category become heading rows
 * showing the title, and the rest become rows holding a horizontal nested RecyclerView driven by a
 * fresh CorsiPreferitiAdapter2. The row kind is decided per position from getCategory,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. The list
 * reference is handed to every nested adapter, so update and the nested adapters work on the same
 * ArrayList.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import time.com.pallesi.com.osmcorsi.object.Corso2;

public class CorsiPreferitiAdapter extends RecyclerView.Adapter<CorsiPreferitiAdapter.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TITOLO = 1;
    private static final int SINGOLOCORSO = 2;

    private Context context;//Activity where this adapter is called
    private String lingua;
    private ArrayList<Corso2> corsi;
    Resources resources;

    public CorsiPreferitiAdapter(ArrayList<Corso2> corsi, Context context, String lingua, Resources resources) {
        this.context = context;
        this.corsi=corsi;
        this.lingua=lingua;
        this.resources=resources;
    }
    @Override
    public int getItemViewType(int position) {
        // A non-null category marks a heading, so an entry whose getCategory returns any string
        // gives TITOLO; a null category gives SINGOLOCORSO.
        if(corsi.get(position).getCategory()!=null) {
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
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_titolo, parent, false);
                break;
            case SINGOLOCORSO:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dett_item_corso04, parent, false);
                break;
        }
        return new ViewHolder(v);
    }
    /**
     * Removes the entry at indice and redraws every row, which rebinds each nested adapter with
     * its new position. An indice outside 0..size-1 makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public void update(int indice){
        corsi.remove(indice);
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if(corsi.get(position).getCategory()!=null) {
            holder.textTitolo.setText(corsi.get(position).getTitle());
        } else {
            // The position passed here is what the nested adapter later hands to CustomDialogClass
            // as the index to remove from the shared list.
            CorsiPreferitiAdapter2 adapter2 = new CorsiPreferitiAdapter2(context,resources,corsi.get(position),position,lingua,corsi);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
            holder.recycleview.setLayoutManager(linearLayoutManager);
            holder.recycleview.setItemAnimator(new DefaultItemAnimator());
            holder.recycleview.setAdapter(adapter2);
        }
    }
    @Override
    public int getItemCount() {
        return corsi.size();
    }
    /**
     * Holds lookups for both layouts. findViewById returns null for ids the inflated layout lacks,
     * so only the fields of the matching row kind are usable.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textTitolo,textTitolo2,like,descrizione2;
        RecyclerView recycleview;
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            textTitolo = itemLayoutView.findViewById(R.id.title);
            descrizione2 = itemLayoutView.findViewById(R.id.dett_title2);
            recycleview = itemLayoutView.findViewById(R.id.recycleview);
            like = itemLayoutView.findViewById(R.id.textlike2);
        }
    }
}
