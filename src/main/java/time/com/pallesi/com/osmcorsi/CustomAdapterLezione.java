/*
 * Backs the lesson ListView with four parallel lists given by CorsoApp: titles, descriptions, urls
 * and types, read at the same position. Each row shows the title, the description and an icon
 * picked from the type. Tapping a PDF row opens Webviewpdf with its url. YouTube and Test rows
 * open Lezione or TestActivity with every list and the course fields, then ask CorsoApp to finish.
 * The lists and the inflater are static, so each new instance replaces them for all instances.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapterLezione extends BaseAdapter  {
    Context context;
    /**
     * Static, so shared across instances and set by the newest constructor call.
     */
    private static ArrayList<String> products1;
    private static ArrayList<String> products2;
    public static ArrayList<String> products3;
    private static ArrayList<String> products4;
    private static LayoutInflater inflater;
    String corso,settore,titolo,descrizione,livello;
    private String lessons1,partners,tutor;

    public CustomAdapterLezione(CorsoApp corsoApp,
                                ArrayList<String> products1,
                                ArrayList<String> products2,
                                ArrayList<String> products3,
                                ArrayList<String> products4,
                                String corso,String settore,String titolo,String descrizione,String livello,
                                String lessons1,String partners,String tutor) {
        CustomAdapterLezione.products1 = products1;
        CustomAdapterLezione.products2 = products2;
        CustomAdapterLezione.products3 = products3;
        CustomAdapterLezione.products4 = products4;
        this.lessons1=lessons1;
        this.partners=partners;
        this.tutor=tutor;
        this.corso=corso;
        this.settore=settore;
        this.titolo=titolo;
        this.descrizione=descrizione;
        this.livello=livello;
        context = corsoApp;
        // The context is a CorsoApp, which the click handler relies on when it calls terminato.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count comes from the titles list only, so the other three lists need at least as
        // many entries.
        return products1.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not a lesson.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view is ignored, so no row is
        // reused.
        final Holder holder = new Holder();
        view = inflater.inflate(R.layout.elenco_lezioni, null);
        holder.textTitolo = view.findViewById(R.id.titolorosso);
        holder.descrizione = view.findViewById(R.id.descrizione);
        holder.linearLayout = view.findViewById(R.id.linear);
        holder.imagelez = view.findViewById(R.id.icona_lez);
        // A type other than these three leaves the layout's own icon in place.
        if(products4.get(position).equals("YouTube")){
            holder.imagelez.setImageResource(R.mipmap.youtube2);
        }
        if(products4.get(position).equals("PDF")){
            holder.imagelez.setImageResource(R.mipmap.pdf);
        }
        if(products4.get(position).equals("Test")){
            holder.imagelez.setImageResource(R.mipmap.test);
        }
        holder.textTitolo.setText(products1.get(position));
        holder.descrizione.setText(products2.get(position));

        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // PDF rows get only the url and leave CorsoApp open.
                if (products4.get(position).equals("PDF")) {
                    Intent intent = new Intent(context, Webviewpdf.class);
                    intent.putExtra("url", products3.get(position));
                    context.startActivity(intent);
                } else {
                    Intent intent = null;
                    if (products4.get(position).equals("YouTube")) {
                        intent = new Intent(context, Lezione.class);
                    }
                    if (products4.get(position).equals("Test")) {
                        intent = new Intent(context, TestActivity.class);
                        intent.putExtra("url", products3.get(position));
                    }
                    // Any other type opens nothing.
                    if (intent == null) return;
                    // The target screen gets the position and all the lists, so it can refer to
                    // the other lessons of the course.
                    intent.putExtra("indice", position);
                    intent.putExtra("titoli", products1);
                    intent.putExtra("link", products3);
                    intent.putExtra("type", products4);
                    intent.putExtra("corso", corso);
                    intent.putExtra("settore", settore);
                    intent.putExtra("lessons", lessons1);
                    intent.putExtra("partner", partners);
                    intent.putExtra("tutors", tutor);
                    intent.putExtra("titolocorso", titolo);
                    intent.putExtra("descrizionecorso", descrizione);
                    intent.putExtra("livellocorso", livello);
                    // Finishing CorsoApp right after the start removes it from the back stack.
                    context.startActivity(intent);
                    ((CorsoApp)context).terminato();
                }
            }
        });
        return view;
    }
    public class Holder {
        TextView textTitolo,descrizione;
        LinearLayout linearLayout;
        ImageView imagelez;
    }
}
