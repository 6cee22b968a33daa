/*
 * Shows one course's detail as a vertical list: a banner image, a horizontal strip of partners and
 * tutors, a description block, then one row per lesson. Rows 0, 1 and 2 are fixed and each lesson
 * sits at its index plus 3, so getItemCount, getItemViewType and onBindViewHolder all rely on the
 * same offset of 3. Tapping a lesson's heart posts a like or dislike through SendRequest. On a
 * success reply, SendRequest flips the heart, adjusts the shown count and edits that lesson's
 * likes list inside the shared CourseDetail. update swaps in a new CourseDetail and redraws every
 * row.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;

public class DettaglioCorsiAdapter extends RecyclerView.Adapter<DettaglioCorsiAdapter.ViewHolder>{


    /**
     * View-type codes; the first three also equal the fixed positions of their rows, which lets
     * onBindViewHolder test the position directly against them.
     */
    private static final int BANNER = 0;
    private static final int PARTNERCORSI = 1;
    private static final int DESCRIZIONE = 2;
    private static final int ELENCO = 3;
    /**
     * Screen width in pixels, passed in by the activity; the banner is drawn at half of it.
     */
    private int dim;
    private Resources resources;
    private String lingua;
    /**
     * The same CourseDetail the activity holds; SendRequest changes its lessons' like lists.
     */
    private CourseDetail courseDetail;
    Context context;

    /**
     * One holder class serves all four layouts; findViewById returns null for views a layout
     * lacks, so only the fields that match the row's type are used.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        RecyclerView myList;
        ImageView imageView;
        LinearLayout ttcorsi;
        TextView t1,t2;
        TextView textTitolo;
        TextView descrizione;
        TextView textTitolo2;
        TextView descrizione2;
        ImageView cuore;
        TextView like;
        public ViewHolder(View v) {
            super(v);
            imageView=v.findViewById(R.id.imagec);
            t1=v.findViewById(R.id.nome1);
            t2=v.findViewById(R.id.nome2);
            myList=v.findViewById(R.id.horizontal_recycler_view);
            textTitolo=v.findViewById(R.id.title);
            descrizione=v.findViewById(R.id.dett_title);

            textTitolo2=v.findViewById(R.id.title2);
            descrizione2=v.findViewById(R.id.dett_title2);
            cuore=v.findViewById(R.id.imagelike2);
            like=v.findViewById(R.id.textlike2);
        }

    }

    /**
     * Replaces the data and redraws every row, since both the lesson count and the likes may have
     * changed.
     */
    public void update(CourseDetail newCourseDetail){
        courseDetail=newCourseDetail;
        notifyDataSetChanged();
    }

    public DettaglioCorsiAdapter(DettaglioCorso context, CourseDetail courseDetail, int dim, Resources resources, String lingua ) {
        this.context= context;
        this.courseDetail =courseDetail;
        this.dim=dim;
        this.resources=resources;
        this.lingua=lingua;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;
        int layoutId=0;
        // layoutId would stay 0 only for a type outside the four, which getItemViewType never
        // returns.
        switch (i) {
            case BANNER:
                layoutId = R.layout.image_item;
                break;
            case PARTNERCORSI:
                layoutId = R.layout.item_list_pd;
                break;
            case DESCRIZIONE:
                layoutId = R.layout.dettaglicorsi_item;
                break;
            case ELENCO:
                layoutId = R.layout.dett_item_corso02;
                break;
        }
        v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Comparing the position with type constants works because positions 0 to 2 map to the
        // same numbers in getItemViewType; every other position is a lesson.
        if(i==BANNER){
            // Height is half the screen width, e.g. a 1080 px wide screen gives a 540 px banner;
            // requestLayout applies the new height.
            viewHolder.imageView.getLayoutParams().height=dim/2;
            viewHolder.imageView.requestLayout();
            Picasso.get().load(courseDetail.getImage()).into(viewHolder.imageView);

        }else if(i==PARTNERCORSI){
            // A new inner adapter and layout manager are built each time this row is bound.
            PartnersTutorAdapter myAdapter = new PartnersTutorAdapter(courseDetail.getListaPartner(), courseDetail.getListaTutors(), context);


            LinearLayoutManager horizontalLayoutManager
                    = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            viewHolder.myList.setLayoutManager(horizontalLayoutManager);
            viewHolder.myList.setAdapter(myAdapter);
        }else if(i==DESCRIZIONE){
            viewHolder.textTitolo.setText(resources.getString(R.string.COURSE_DETAIL_DESCRIPTION));
            viewHolder.descrizione.setText(courseDetail.getDescription());
         }else {
            // lessons start after the banner, partner and description rows
            int j=i-3;
            // The heart's tag records liked ("1") or not liked ("0") for the click handler and
            // SendRequest to read later.
            if (courseDetail.getListaLessons().get(j).getLikes().contains(Variabili.userId)) {
                viewHolder.cuore.setImageResource(R.mipmap.like_selected);
                viewHolder.cuore.setTag("1");
            } else {
                viewHolder.cuore.setTag("0");
                viewHolder.cuore.setImageResource(R.mipmap.likes);
            }

            viewHolder.like.setText(String.valueOf(courseDetail.getListaLessons().get(j).getLikes().size()));
            // The listener reads the tag at click time, so a second tap after a confirmed like
            // sends a dislike.
            viewHolder.cuore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only connected users can like; everyone else gets a warning dialog.
                    if (Variabili.connesso == 1) {
                        String url = Variabili.url3 + "likeDislikeLesson?";
                        String tipo;
                        if (viewHolder.cuore.getTag().equals("1")) {
                            tipo = "dislike";
                        } else {
                            tipo = "like";
                        }
                        // The lesson index i-3 comes from the position captured when this row was
                        // bound.
                        String postData = "encryptedKey=" + Variabili.md5("YOUR_SECRET_KEY") + "&userID=" + Variabili.userId+
                                "&courseID="+courseDetail.getCourseID() +"&lessonID="+courseDetail.getListaLessons().get(i-3).getLessonID()+
                                "&type=" + tipo;
                        // Passing the heart, the count view and the lesson index lets the task
                        // update both the row and the lesson data when the reply arrives.
                        SendRequest request = new SendRequest(viewHolder.cuore, viewHolder.like, i - 3);
                        request.execute(url, postData);
                    } else {
                        Metodi.getAlertRispostaServer(resources.getString(R.string.attenzione), resources.getString(R.string.attenzionenonseiab), context).show();
                    }
                }
            });


            // Lessons are numbered from 1: position 3 shows "1. ".
            viewHolder.textTitolo2.setText(String.valueOf(i - 2) + ". " + courseDetail.getListaLessons().get(j).getTitle());
            viewHolder.descrizione2.setText(courseDetail.getListaLessons().get(j).getDescription());

        }
    }

    @Override
    public int getItemCount() {
        // Three fixed rows plus one per lesson; with no lessons only the banner, partners and
        // description show.
        return courseDetail.getListaLessons().size()+3;
    }


    @Override
    public int getItemViewType(int position) {
        if(position==0)return BANNER;
        if(position==1)return PARTNERCORSI;
        if(position==2)return DESCRIZIONE;
        return ELENCO;
    }

    /**
     * Runs one like or dislike request off the main thread and applies the reply on the main
     * thread; it expects execute(url, postData).
     */
    public class SendRequest extends AsyncTask<String, Void, String> {


        ImageView imageView;
        StringBuilder total;
        BufferedReader in = null;
        int error=0;
        TextView textView;
        int posizione;
        public SendRequest(ImageView imageView,TextView textView,int posizione){
            this.imageView=imageView;
            this.textView=textView;
            this.posizione=posizione;
        }

        @Override
        protected String doInBackground(String... params) {
            // The arguments reach getPost2 in the order postData, url.
            return Metodi.getPost2(params[1], params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject responseJson = new JSONObject(result);
                String response = responseJson.getString("response");
                // Any response other than "success" leaves both the view and the data unchanged.
                if (response.equals("success")) {
                    // The new count comes from the shown text, not the list size, e.g. 4 becomes 5
                    // on a like.
                    int valore=Integer.valueOf(textView.getText().toString());
                    // The tag tells which action the server just confirmed: "1" means a dislike,
                    // so the heart is cleared and the user is removed from the lesson's likes.
                    if (imageView.getTag().equals("1")) {
                        imageView.setTag("0");
                        imageView.setImageResource(R.mipmap.likes);
                        valore=valore-1;
                        textView.setText(String.valueOf(valore));
                        // The edited list is written back through setLikes and setListaLessons, so
                        // the activity's CourseDetail, later passed to the lessons screen, carries
                        // the change.
                        ArrayList<String> listaLike=courseDetail.getListaLessons().get(posizione).getLikes();
                        listaLike.remove(Variabili.userId);
                        ArrayList<Lessons> listaLezioni=courseDetail.getListaLessons();
                        Lessons lezione=listaLezioni.get(posizione);
                        lezione.setLikes(listaLike);
                        listaLezioni.set(posizione,lezione);
                        courseDetail.setListaLessons(listaLezioni);
                    } else {
                        // Otherwise the server confirmed a like, so the heart is filled and the
                        // user is added to the likes.
                        imageView.setTag("1");
                        imageView.setImageResource(R.mipmap.like_selected);
                        valore=valore+1;
                        textView.setText(String.valueOf(valore));
                        ArrayList<String> listaLike=courseDetail.getListaLessons().get(posizione).getLikes();
                        listaLike.add(Variabili.userId);
                        ArrayList<Lessons> listaLezioni=courseDetail.getListaLessons();
                        Lessons lezione=listaLezioni.get(posizione);
                        lezione.setLikes(listaLike);
                        listaLezioni.set(posizione,lezione);
                        courseDetail.setListaLessons(listaLezioni);
                    }

                }

            } catch (JSONException e) {

                e.printStackTrace();
                // A reply that is not JSON or lacks a "response" field shows a server-error
                // dialog.
                Metodi.getAlertErroreServer(context).show();

            }
        }
    }


}
