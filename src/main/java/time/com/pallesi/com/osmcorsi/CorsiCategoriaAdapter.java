/*
 * Shows CorsiCategorie courses as fixed-width cards whose sizes are derived from a given width,
 * with a placeholder image, a marker for free courses, and a title and description that share
 * seven lines. Tapping a card runs JSONAsyncTask2, which requests the course detail for the
 * current language. The task reads the reply as body text via Jsoup, parses the JSON into a
 * CourseDetail with partners, tutors and lessons, and opens DettaglioCorso. Failures show alerts
 * through Metodi. The error field set in doInBackground decides which path onPostExecute takes,
 * and a non-200 reply disconnects the connection before returning.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import time.com.pallesi.com.osmcorsi.object.CorsiCategorie;
import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.object.Partners;
import time.com.pallesi.com.osmcorsi.object.Tutors;

public class CorsiCategoriaAdapter extends RecyclerView.Adapter<CorsiCategoriaAdapter.ViewHolder> {

    /**
     * Backing list. getItemCount returns its size, so it must not be null.
     */
    List<CorsiCategorie> listcorsi;

    private Context context;

    private  String lingua;

    /**
     * Reference width in pixels. The card width is 34% of it and the image height 17%.
     */
    private int width1;

    public CorsiCategoriaAdapter(List<CorsiCategorie> listcorsi, int width1, Context context,String lingua ) {
        this.listcorsi = listcorsi;
        this.width1=width1;
        this.context = context;
        this.lingua = lingua;


    }


    @Override
    public CorsiCategoriaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // infla il layout e lo passa al ViewHolder, in modo da poterli visualizzare
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_single, parent, false);
        return new CorsiCategoriaAdapter.ViewHolder(view);


    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The multiply comes before the divide, so integer division does not reduce the factor to
        // 0. For example, width1 = 1080 gives 34 * 1080 / 100 = 367 px.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(34*width1/100, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.cardView.setLayoutParams(param);


        // The image gets the same width as the card, while its height is set just below.
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(34*width1/100, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.image.setLayoutParams(param1);

        // Height is half the width: for 1080 this is 17 * 1080 / 100 = 183 px against 367 px wide.
        // Because the params are changed in place, requestLayout is needed for them to take
        // effect.
        holder.image.getLayoutParams().height= 17*width1/100;
        holder.image.getLayoutParams().width= 34*width1/100;


        holder.image.requestLayout();



        // The bitmap is scaled to fit inside 300x300 while keeping its aspect ratio. The
        // placeholder shows until loading finishes, and also on a recycled card until the new
        // image arrives.
        Picasso.get().load(listcorsi.get(position).getImage()).resize(300,300).centerInside().placeholder(R.drawable.appiconplace).into(holder.image);

        // getFree() must not be null. Only the exact value "Si" makes prezzo visible; any other
        // hides it again on a recycled card.
        if (listcorsi.get(position).getFree().equals("Si")) {
            holder.prezzo.setVisibility(View.VISIBLE);
        } else {
            holder.prezzo.setVisibility(View.GONE);
        }


        // The title is set first, so its line count is known by the time the pre-draw listener
        // runs.
        holder.titolo.setText(listcorsi.get(position).getTitle());

        // Runs once, just before the next draw, when titolo has been laid out and getLineCount is
        // valid. Removing itself first keeps it from firing on every frame.
        holder.titolo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                holder.titolo.getViewTreeObserver().removeOnPreDrawListener(this);
                // The description is filled only after the title is measured, so its line limit is
                // set together with its text.
                holder.descrizione.setText(listcorsi.get(position).getDescription());

                // title and description share at most 7 lines
                int c=0;

                // Example: a 2-line title leaves 5 lines for the description. A title of 7 or more
                // lines gives 0, which shows no description lines.
                if(holder.titolo.getLineCount()<7) {
                    c = 7-holder.titolo.getLineCount();
                }
                holder.descrizione.setMaxLines(c);



                return true;
            }
        });




        // The click reads the list item at the position captured in this bind.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String id = listcorsi.get(position).getCourseID();
                // A new task per click, because an AsyncTask instance runs only once. The URL
                // carries the hashed key, userId, course ID and language.
                new JSONAsyncTask2().execute(Variabili.url3 + "courseDetail?encryptedKey=" +  Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER") + "&userID=" + Variabili.userId + "&courseID=" + id +"&lang=" + lingua);


            }
        });
    }






    /**
     * Holds the views of one item_list_single row, looked up once. cardView and image get fresh
     * layout params on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView titolo;
        public TextView descrizione;
        public LinearLayout linear;
        LinearLayout container;
        private CardView cardView;
        private TextView prezzo;
        public TextView livello;

        public ViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.imageCorso);
            titolo = itemView.findViewById(R.id.corso1);
            descrizione = itemView.findViewById(R.id.descrizione1);
            cardView = itemView.findViewById(R.id.linearwidth);
            prezzo = itemView.findViewById(R.id.testprezzo);


        }
    }

    /**
     * Inner class, so onPostExecute can use the adapter's context for dialogs and to start
     * DettaglioCorso.
     */
    public class JSONAsyncTask2 extends AsyncTask<String, Void, String> {

        String free;

        BufferedReader in = null;
        int resCode = -1;
        /**
         * Set to 1 only when an exception is caught or the URL is not HTTP. It decides whether
         * onPostExecute parses the reply.
         */
        int error =0;
        OutputStream os = null;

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

                // A non-HTTP connection is flagged and routed to the IOException catch.
                if (!(connection instanceof HttpURLConnection)){
                    error=1;
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection  httpconn  = (HttpURLConnection) connection;
                httpconn.setAllowUserInteraction(false);
                httpconn.setInstanceFollowRedirects(true);
                // Timeouts in milliseconds: 8 s to read, 10 s to connect.
                httpconn.setReadTimeout(8000);
                httpconn.setConnectTimeout(10000);
                httpconn.setRequestMethod("GET");
                httpconn.setDoInput(true);
                httpconn.setDoOutput(true);
                httpconn.connect();

                // Blocks until the server's status line arrives.
                resCode = httpconn.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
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
                            while ((line = in.readLine()) != null) {
                                sb.append(line);

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only the visible text of body is returned, so HTML wrapping around the JSON
                    // is removed. The finally block still closes the reader after this return.
                    org.jsoup.nodes.Document doc = Jsoup.parse(sb.toString(), "http://html.it/");
                    return doc.select("body").text();



                } else {
                    // On a non-200 reply, sb stays null and error stays 0. The empty string
                    // returned below then fails JSON parsing in onPostExecute, which shows the
                    // server-error alert.
                    httpconn.disconnect();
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
                // Runs on every exit path, including the return inside the 200 branch.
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

            if (sb!=null){
                return sb.toString();
            } else
                return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // A transport failure skips parsing and shows the generic server-error alert.
            if (error==0) {
                try {
                    // The parse needs a response key and, on success, a course object with every
                    // field read below. Any gap throws JSONException and leads to the generic
                    // alert.
                    JSONObject jObj = new JSONObject(result);

                    String response = jObj.getString("response");
                    // The comparison is exact and case-sensitive. Any other value becomes the
                    // alert message at the else branch.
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

                        // The partners, tutors and lessons arrays are required. Empty arrays
                        // produce empty lists.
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

                            // Each lesson must carry a likes array. Its strings are copied in
                            // order.
                            JSONArray array5= row4.getJSONArray("likes");

                            for (int i5 = 0; i5 < array5.length(); i5++) {

                                likes.add(array5.getString(i5));
                            }

                            // Lessons receives lessonID, completed, title, description, type, url,
                            // the likes list and favorited, in that order.
                            lessons.add(new Lessons(row4.getString("lessonID"), row4.getString("completed"), row4.getString("title"), row4.getString("description"),row4.getString("type"),  row4.getString("url"), likes, row4.getString("favorited")));



                        }


                        courseDetail.setListaLessons(lessons);




                        Intent intent = new Intent(context, DettaglioCorso.class);
                        // The detail is stored under the key "CourseDetail", which the receiving
                        // activity must use to read it back.
                        intent.putExtra("CourseDetail", courseDetail);
                        context.startActivity(intent);



                    } else {
                        // Shows the server's own response text under the localized attention
                        // title.
                        Metodi.getAlertRispostaServer(context.getString(R.string.attenzione), jObj.getString("response"), context).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    Metodi.getAlertErroreServer(context).show();


                }

            } else {
                // Also reached when doInBackground hit an exception or a non-HTTP URL.
                Metodi.getAlertErroreServer(context).show();

            }



        }
    }

    @Override
    public int getItemCount() {
        // Size of the backing list as given to the constructor.
        return listcorsi.size();
    }

}
