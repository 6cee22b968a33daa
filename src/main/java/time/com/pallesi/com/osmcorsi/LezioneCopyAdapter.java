/*
 * Shows each lesson of a CourseDetail as a row of elenco_lezioni2. The icon follows the lesson
 * type, and the lesson at the given index is tinted with the accent colour. Each row shows a
 * numbered title and the lesson description. Tapping a row opens the screen for that type, passing
 * the position and the whole course, and then tells the hosting Lezione terminato(true). The row
 * count is the size of the lesson list.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;

public class LezioneCopyAdapter extends RecyclerView.Adapter <LezioneCopyAdapter.ViewHolder> {
    /**
     * Position of the lesson currently open. Only that row's icon is tinted.
     */
    private int indice1;
    Context context;
    CourseDetail courseDetail;


    /**
     * The context parameter is a Lezione, so the cast back to Lezione in the click handler holds.
     */
    public LezioneCopyAdapter(Lezione context, CourseDetail courseDetail, int indice){
        indice1=indice;

        this.context=context;
        this.courseDetail=courseDetail;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.elenco_lezioni2, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Types are matched exactly and case-sensitively against YouTube, PDF and Test.
        if(courseDetail.getListaLessons().get(position).getType().equals("YouTube")) {
            holder.imagelez.setImageResource(R.mipmap.youtube2);
        }
        if(courseDetail.getListaLessons().get(position).getType().equals("PDF")) {
            holder.imagelez.setImageResource(R.mipmap.pdf);
        }
        if(courseDetail.getListaLessons().get(position).getType().equals("Test")) {
            holder.imagelez.setImageResource(R.mipmap.test);
        }
        // The tint is cleared on every other row because recycled holders can still carry the tint
        // from the position they showed before.
        if (indice1 == position) {
            holder.imagelez.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
        } else {
            holder.imagelez.clearColorFilter();
        }

        // Positions start at 0, so the first lesson shows as "1. " followed by its title.
        holder.textTitolo.setText(String.valueOf(position+1)+ ". "+courseDetail.getListaLessons().get(position).getTitle());
        holder.descrizione.setText(courseDetail.getListaLessons().get(position).getDescription());
        // The listener keeps the position of this bind, and that value is passed on as indice.
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=null;
                if(courseDetail.getListaLessons().get(position).getType().equals("PDF")) {
                    intent = new Intent(context, Webviewpdf.class);
                }
                if(courseDetail.getListaLessons().get(position).getType().equals("YouTube")) {
                    intent = new Intent(context, Lezione.class);
                }
                if(courseDetail.getListaLessons().get(position).getType().equals("Test")) {
                    intent=new Intent(context, TestActivity.class);
                }
                // Any other type opens nothing.
                if(intent==null) return;
                // The target screen gets the tapped position and the same CourseDetail, so it can
                // find the lesson in the list.
                intent.putExtra("indice",position);
                intent.putExtra("CourseDetail",courseDetail);
                context.startActivity(intent);
                ((Lezione) context).terminato(true);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per lesson.
        return courseDetail.getListaLessons().size();
    }
    /**
     * Looks up the title, description, container and icon views once per inflated row, so binding
     * does no further lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textTitolo;
        TextView descrizione;
        CheckBox checkbox;
        LinearLayout linearLayout;
        ImageView imagelez;

        public ViewHolder(View itemView) {
            super(itemView);
            textTitolo=itemView.findViewById(R.id.titolorosso);
            descrizione=itemView.findViewById(R.id.descrizione);
            linearLayout=itemView.findViewById(R.id.linear);
            imagelez=itemView.findViewById(R.id.icona_lez);
        }
    }
}
