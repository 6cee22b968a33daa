/*
 * Shows a course's partners and then its tutors in one list. Positions 0 to P-1 are partners and
 * positions P onward are tutors, where P is the partner count, and each tutor row reads its item
 * at position - P. The view type picks the partner or tutor layout, and each section's heading
 * appears only on its first row. A tap opens the partner's URL, or the tutor's URL when it is not
 * empty, through an ACTION_VIEW intent.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import time.com.pallesi.com.osmcorsi.object.Partners;
import time.com.pallesi.com.osmcorsi.object.Tutors;

public class PartnersTutorAdapter extends RecyclerView.Adapter<PartnersTutorAdapter.ViewHolder> {

    private ArrayList<Partners> listaPartner;
    private ArrayList<Tutors> listaTutors;
    private Context context;
    private final static int PARTNER = 0;
    private final static int DOCENTI = 1;

    /**
     * With 2 partners and 3 tutors, positions 0 and 1 are PARTNER and positions 2 to 4 are
     * DOCENTI.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < listaPartner.size() && listaPartner.size() > 0)
            return PARTNER;
        if (listaTutors.size() > 0)
            return DOCENTI;
        return PARTNER;
    }


    public PartnersTutorAdapter(ArrayList<Partners> partners, ArrayList<Tutors> tutors, Context activita) {
        listaPartner = partners;
        listaTutors = tutors;
        context = activita;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case PARTNER:
                layout = R.layout.itemdettcorso;
                break;
            case DOCENTI:
                layout = R.layout.itemdettcorsodoc;
                break;
            default:
                layout = 0;
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new PartnersTutorAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Section headings are set only on the first row of each section: position 0 for partners,
        // and position P for tutors. Other rows clear them, since a recycled row may hold one.
        if (listaPartner.size() > 0 && position == 0) {
            holder.titolopart.setText(context.getString(R.string.COURSE_DETAIL_PARTNERS));
        } else if (position < listaPartner.size()) {
            holder.titolopart.setText("");
        }
        // With 2 partners the tutor heading goes on position 2; with no partners it goes on
        // position 0.
        if (listaTutors.size() > 0 && position == listaPartner.size()) {
            holder.titolodoc.setText(context.getString(R.string.COURSE_DETAIL_TUTORS));
        } else if (position > listaPartner.size()) {
            holder.titolodoc.setText("");
        }
        // The partner logo is scaled to fit inside a 200 by 200 pixel box without cropping.
        if (position < listaPartner.size() && listaPartner.size() > 0) {
            Picasso.get()
                    .load(listaPartner.get(position).getImage())
                    .resize(200, 200)
                    .centerInside()
                    .into(holder.image);
            holder.lclickpart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the captured position, so the tap opens the URL of the partner this row
                    // was bound with.
                    final Intent intent1 = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(listaPartner.get(position).getUrl()));
                    context.startActivity(intent1);
                }
            });
        }
        // The tutor index is the position less the partner count: with 2 partners, position 4
        // shows tutor 2.
        if (position >= listaPartner.size() && listaTutors.size() > 0) {
            Picasso.get()
                    .load(listaTutors.get(position - listaPartner.size()).getImage())
                    .resize(200, 200)
                    .centerInside()
                    .into(holder.imagedoc);
            holder.text.setText(listaTutors.get(position - listaPartner.size()).getName());
            holder.lclickdoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty tutor URL makes the tap do nothing.
                    if (!listaTutors.get(position - listaPartner.size()).getUrl().equals("")) {
                        final Intent intent1 = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(listaTutors.get(position - listaPartner.size()).getUrl()));
                        context.startActivity(intent1);
                    }
                }
            });
        }
    }

    // Returns the number of items in the data source
    @Override
    public int getItemCount() {
        // Partners and tutors together; with both lists empty the list has no rows.
        return listaPartner.size() + listaTutors.size();
    }

    /**
     * One holder serves both layouts, so the fields that belong to the other layout are not used
     * for a row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public ImageView image;
        public ImageView imagedoc;
        public TextView titolodoc;
        public TextView titolopart;
        public TextView text;
        private LinearLayout lclickpart;
        private LinearLayout lclickdoc;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imagepartner);
            imagedoc = itemView.findViewById(R.id.imagedoc);
            text = itemView.findViewById(R.id.textdoc);
            titolodoc = itemView.findViewById(R.id.titolodoc);
            titolopart = itemView.findViewById(R.id.titolopart);
            lclickpart = itemView.findViewById(R.id.dett_part);
            lclickdoc = itemView.findViewById(R.id.dett_doc);
        }
    }
}
