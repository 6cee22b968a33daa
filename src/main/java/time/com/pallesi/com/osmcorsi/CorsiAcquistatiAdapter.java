/*
 * Binds the purchased-course list of CorsiAcquistati to RecyclerView rows, using one of two
 * layouts chosen by each Corso's purchased flag. A flag of "no" uses item_all_courses_acquistati,
 * and a tap calls load_acquisto on the activity. Any other value uses
 * item_all_courses_acquistati2, and a tap calls load_corso. The context passed to the constructor
 * must be a CorsiAcquistati, because both click handlers cast it.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import time.com.pallesi.com.osmcorsi.object.Corso;

public class CorsiAcquistatiAdapter extends RecyclerView.Adapter<CorsiAcquistatiAdapter.ViewHolder> {
    /**
     * View-type ids returned by getItemViewType; PURCHASE marks rows still to be bought, that is,
     * rows flagged "no".
     */
    private static final int PURCHASE = 1;
    private static final int NOTPURCHASE = 2;
    ArrayList<Corso> corsi;

    private Context context;

    /**
     * Swaps in the given list and redraws every row.
     */
    public void update( ArrayList<Corso> corsi ) {
        this.corsi = corsi;
        notifyDataSetChanged();
    }


    public CorsiAcquistatiAdapter( ArrayList<Corso> corsi, Context context ) {

        this.context = context;

        this.corsi = corsi;
    }


    @Override
    public ViewHolder onCreateViewHolder( ViewGroup viewGroup, int viewType ) {
        // Stays 0 only for an unknown type, and getItemViewType returns only the two constants.
        int layout = 0;

        switch ( viewType ) {
            case PURCHASE:
                layout = R.layout.item_all_courses_acquistati;
                break;
            case NOTPURCHASE:
                layout = R.layout.item_all_courses_acquistati2;
                break;

        }


        View v = LayoutInflater.from( viewGroup.getContext() ).inflate( layout, viewGroup, false );
        return new ViewHolder( v );
    }


    @Override
    public int getItemViewType( int position ) {
        // The comparison is exact and case-sensitive: "no" gives PURCHASE, while "No", "Si" or any
        // other text gives NOTPURCHASE.
        if ( corsi.get( position ).getPurchased().equals( "no" ) ) {
            return PURCHASE;
        } else {
            return NOTPURCHASE;
        }

    }

    @Override
    public void onBindViewHolder( final ViewHolder holder, final int position ) {


        if ( corsi.get( position ).getPurchased().equals( "no" ) ) {
            // Before the first draw, sets the image height to half its measured width, e.g. 600 px
            // wide → 300 px high, the same 2:1 ratio as the 300×150 resize. The listener removes
            // itself, so it runs once per bind.
            holder.imageView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            holder.imageView.getViewTreeObserver().removeOnPreDrawListener( this );

                            int width = holder.imageView.getMeasuredWidth();
                            holder.imageView.getLayoutParams().height = width / 2;
                            holder.imageView.requestLayout();
                            return true;
                        }
                    } );

            // Picasso scales the image to 300×150, center-crops it and shows appiconplace while
            // loading.
            Picasso.get().load( corsi.get( position ).getImage() ).resize( 300, 150 )
                    .centerCrop().placeholder(R.drawable.appiconplace)
                    .into( holder.imageView );


            holder.titolo.setText( corsi.get( position ).getTitle() );


            // position is captured at bind time; the four values become the purchase screen's
            // extras.
            holder.linearLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    ( (CorsiAcquistati) context ).load_acquisto( corsi.get( position ).getImage(), corsi.get( position ).getDescription(), corsi.get( position ).getCourseID(), corsi.get( position ).getTitle() );
                }
            } );


        } else {
            holder.imageView2.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            holder.imageView2.getViewTreeObserver().removeOnPreDrawListener( this );

                            int width = holder.imageView2.getMeasuredWidth();
                            holder.imageView2.getLayoutParams().height = width / 2;
                            holder.imageView2.requestLayout();
                            return true;
                        }
                    } );

            // This branch sets no placeholder, unlike the other one.
            Picasso.get().load( corsi.get( position ).getImage() ).resize( 300, 150 ).centerCrop().into( holder.imageView2 );
            holder.titolo2.setText( corsi.get( position ).getTitle() );

            holder.linearLayout2.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    ( (CorsiAcquistati) context ).load_corso( corsi.get( position ).getCourseID() );
                }
            } );


        }


    }

    @Override
    public int getItemCount() {
        return corsi.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView imageView2;
        TextView titolo;
        TextView titolo2;
        LinearLayout linearLayout;
        LinearLayout linearLayout2;


        /**
         * Both id sets are looked up for every layout, and ids absent from the inflated layout
         * yield null. onBindViewHolder touches only the set that matches the row's type.
         */
        public ViewHolder( View view ) {
            super( view );

            imageView = view.findViewById( R.id.image1 );
            imageView2 = view.findViewById( R.id.image01 );
            titolo = view.findViewById( R.id.testotitolo );
            titolo2 = view.findViewById( R.id.testotitolo2 );

            linearLayout = view.findViewById( R.id.frameAll );
            linearLayout2 = view.findViewById( R.id.frameAll2 );


        }

    }


}
