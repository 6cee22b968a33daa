/*
 * Shows a list of Corso0 courses as cards in a RecyclerView, each with an image loaded by Picasso,
 * a title and a description, and slides each card in the first time its position is bound. Tapping
 * a card starts a JSONAsyncTask that requests that course's detail for the current language. The
 * task reads the reply in doInBackground and records failures in its error field. onPostExecute
 * runs on the main thread: it either builds a CourseDetail with partners, tutors and lessons and
 * opens DettaglioCorso, or shows an alert through Metodi.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import time.com.pallesi.com.osmcorsi.object.Corso0;
import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.Partners;
import time.com.pallesi.com.osmcorsi.object.Tutors;

public class CorsiAdapter extends RecyclerView.Adapter<CorsiAdapter.ViewHolder> {

    /**
     * Language code sent as the lang query parameter of every course-detail request made from this
     * adapter.
     */
    private String lingua;
    /**
     * Used to load the slide animation, build alert dialogs and start DettaglioCorso. No new-task
     * flag is added to the intent, so it has to be a context that can start an activity directly.
     */
    private Context context;

    public CorsiAdapter(List<Corso0> listCorsi, Context context, String lingua){
        this.listCorsi = listCorsi;
        this.context=context;
        this.lingua=lingua;
    }

    /**
     * The list reference is kept as given, and getItemCount reads its size, so it must not be
     * null.
     */
    List<Corso0> listCorsi;

    @Override
    public CorsiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // infla il layout e lo passa al ViewHolder, in modo da poterli visualizzare
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_all_courses, parent, false);
        return new CorsiAdapter.ViewHolder(view);


    }

    /**
     * Looks up the four views of one inflated item_all_courses row once, so each bind reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ImageView image;
        public TextView titolo;
        public TextView descrizione;
        LinearLayout container;
        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image1);
            titolo = itemView.findViewById(R.id.testotitolo);
            descrizione = itemView. findViewById(R.id.testodescrizione);
            container=itemView.findViewById(R.id.frameAll);

        }
    }

    /**
     * Highest position animated so far. It starts at -1 so that position 0 animates on its first
     * bind.
     */
    private int lastPosition = -1;



    @Override
    public void onBindViewHolder(final CorsiAdapter.ViewHolder holder, final int i) {

        Picasso.get().load(listCorsi.get(i).getImage()).into(holder.image);
        holder.titolo.setText(listCorsi.get(i).getTitle());
        holder.descrizione.setText(listCorsi.get(i).getDescription());
        // Copied into a final local so the click listener sends this row's course ID as it was at
        // bind time.
        final String id = listCorsi.get(i).getCourseID();

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is built on every click, since an AsyncTask instance can be executed
                // only once. The URL joins url3, the courseDetail endpoint, the hashed key,
                // userId, the course ID and the language.
                new JSONAsyncTask().execute(Variabili.url3 + "courseDetail?encryptedKey=" +  Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER") + "&userID=" + Variabili.userId + "&courseID=" + id +"&lang=" + lingua);


            }
        });

        // Runs on every bind. Only positions above lastPosition actually animate.
        setAnimation(holder.container, i);
    }

    /**
     * Slides the view in from the left only when position is above lastPosition, then raises
     * lastPosition. For example, after rows 0 to 5 have been shown, scrolling back to row 2 plays
     * nothing, while a first bind of row 6 animates.
     */
    private void setAnimation(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }


    @Override
    public int getItemCount() {
        return listCorsi.size();
    }

    /**
     * Inner (non-static) class, so it can reach the adapter's context for dialogs and the activity
     * start. Its fields carry state from doInBackground to onPostExecute of the same run.
     */
    public class JSONAsyncTask extends AsyncTask<String, Void, String> {

        BufferedReader in = null;
        int resCode = -1;
        /**
         * Stays 0 unless an exception is caught. A non-200 reply leaves it at 0.
         */
        int error =0;
        OutputStream os = null;
        String idd,titsett,tit,livel,cors,free,descr,linkimg;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            StringBuilder sb = null;

            try {
                String urlString = params[0]; // URL to call
                URL url = new URL(urlString);


                URLConnection connection = url.openConnection();

                // openConnection can return a non-HTTP connection for other URL schemes. That case
                // is flagged and sent to the IOException catch below.
                if (!(connection instanceof HttpURLConnection)){
                    error=1;
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection  httpconn  = (HttpURLConnection) connection;
                httpconn.setAllowUserInteraction(false);
                httpconn.setInstanceFollowRedirects(true);
                // Timeouts are in milliseconds: 8 s to read and 10 s to connect.
                httpconn.setReadTimeout(8000);
                httpconn.setConnectTimeout(10000);
                httpconn.setRequestMethod("GET");
                httpconn.setDoInput(true);
                httpconn.setDoOutput(true);
                httpconn.connect();

                // getResponseCode sends the request and blocks until the status line arrives.
                resCode = httpconn.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    // If the stream cannot be opened, in stays null, the builder stays empty, and
                    // an empty body text is returned.
                    try{
                        in = new BufferedReader(new InputStreamReader(
                                connection.getInputStream()));
                    } catch (IOException e  ) {
                        e.printStackTrace();
                    }

                    sb = new StringBuilder();

                    if (in != null) {
                        try {
                            String line = "";
                            // readLine drops line terminators, so the lines are joined with no
                            // newlines. JSON does not depend on them.
                            while ((line = in.readLine()) != null) {
                                sb.append(line);

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Jsoup parses the reply as HTML and returns only the text of body, which
                    // removes any markup around the JSON. This text, not sb, is what reaches
                    // onPostExecute on a 200 reply.
                    org.jsoup.nodes.Document doc = Jsoup.parse(sb.toString(), "http://html.it/");
                    return doc.select("body").text();



                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                error=1;
            }

            catch (IOException e) {
                e.printStackTrace();
                error=1;
            }
            finally {
                // Also runs after the return in the 200 branch, so the reader is closed on every
                // path.
                try {
                    if (in!=null){
                        in.close();
                    }
                    if (os!=null){
                        os.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error=1;
                }
            }

            // Reached when the status is not 200 or an exception was caught; sb is null here. With
            // error still 0, onPostExecute then fails to parse the empty string and shows the
            // server-error alert.
            if (sb!=null){
                return sb.toString();
            } else
                return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // A transport failure goes straight to the generic alert without any parsing.
            if (error==0) {
                try {
                    JSONObject jObj = new JSONObject(result);

                    // Any missing key or wrong type throws JSONException, which leads to the
                    // generic alert, so no partly filled detail is ever opened.
                    String response = jObj.getString("response");
                    // Only the exact value "success" proceeds. Any other value is shown to the
                    // user as the alert message.
                    if (response.equals("success")) {

                        JSONObject corso = jObj.getJSONObject("course");

                        final CourseDetail courseDetail = new CourseDetail();

                        courseDetail.setCourseID(corso.getString("courseID"));
                        courseDetail.setCategoryID(corso.getString("categoryID"));
                        courseDetail.setCategory(corso.getString("category"));
                        courseDetail.setLevel(corso.getString("level"));
                        courseDetail.setTitle(corso.getString("title"));
                        courseDetail.setDescription(corso.getString("description"));
                        courseDetail.setImage(corso.getString("image"));
                        courseDetail.setFree(corso.getString("free"));

                        // The partners, tutors and lessons arrays must all be present. An empty
                        // array gives an empty list.
                        JSONArray array2= corso.getJSONArray("partners");

                        ArrayList<Partners> partners = new ArrayList<>();

                        for (int i2 = 0; i2 < array2.length(); i2++) {

                            JSONObject row2 = array2.getJSONObject(i2);

                            partners.add(new Partners(row2.getString("partnerID"), row2.getString("url"), row2.getString("image") ));
                        }


                        courseDetail.setListaPartner(partners);

                        JSONArray array3= corso.getJSONArray("tutors");

                        ArrayList<Tutors> tutors = new ArrayList<>();

                        for (int i3 = 0; i3 < array3.length(); i3++) {

                            JSONObject row3 = array3.getJSONObject(i3);
                            tutors.add(new Tutors(row3.getString("tutorID"), row3.getString("name"), row3.getString("url"), row3.getString("image") ));

                        }


                        courseDetail.setListaTutors(tutors);


                        JSONArray array4= corso.getJSONArray("lessons");

                        ArrayList<Lessons> lessons = new ArrayList<>();

                        for (int i4 = 0; i4 < array4.length(); i4++) {

                            JSONObject row4 = array4.getJSONObject(i4);

                            ArrayList<String> likes = new ArrayList<>();

                            // Each lesson needs its own likes array of strings, collected in
                            // order.
                            JSONArray array5= row4.getJSONArray("likes");

                            for (int i5 = 0; i5 < array5.length(); i5++) {

                                likes.add(array5.getString(i5));
                            }

                            lessons.add(new Lessons(row4.getString("lessonID"), row4.getString("completed"), row4.getString("title"), row4.getString("description"),row4.getString("type"),  row4.getString("url"), likes, row4.getString("favorited")));



                        }


                        courseDetail.setListaLessons(lessons);




                        Intent intent = new Intent(context, DettaglioCorso.class);
                        // The CourseDetail travels as an intent extra under the key
                        // "CourseDetail", and the receiver must use the same key to get it back.
                        intent.putExtra("CourseDetail", courseDetail);
                        context.startActivity(intent);



                    } else {
                        // Shows the server's response text under the localized attention title.
                        Metodi.getAlertRispostaServer(context.getString(R.string.attenzione), jObj.getString("response"), context).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    Metodi.getAlertErroreServer(context).show();


                }

            } else {
                Metodi.getAlertErroreServer(context).show();

            }



        }
    }


}
