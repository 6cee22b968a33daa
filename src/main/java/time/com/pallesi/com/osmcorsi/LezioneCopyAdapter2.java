/*
 * Binds each lesson of a CourseDetail to a row with a type icon, title, description and a
 * completion checkbox, and tints the icon of the row whose position equals indice1. Tapping a row
 * opens the screen for that lesson type, passing the index and the whole CourseDetail, then calls
 * terminato(false) on the hosting Lezione. Tapping the checkbox posts a completion toggle through
 * JSONAsyncTask0, which runs the HTTP POST off the main thread. Back on the main thread it updates
 * the shared lesson list, the checkbox and a dialog or toast. The checkbox stays unclickable from
 * the tap until onPostExecute re-enables it.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.object.Lessons;

public class LezioneCopyAdapter2  extends RecyclerView.Adapter<LezioneCopyAdapter2.ViewHolder> {

    /**
     * Shared with the screens opened from a row, and changed in place by JSONAsyncTask0 when the
     * server confirms a change.
     */
    CourseDetail courseDetail;
    Resources resources;
    Context context;
    private String lingua;
    /**
     * Position of the lesson whose icon gets the accent tint; it is fixed for the adapter's life.
     */
    private int indice1;

    /**
     * ctx must be a Lezione because the row click handler casts context back to it to call
     * terminato.
     */
    public LezioneCopyAdapter2(Lezione ctx,
                               CourseDetail courseDetail,
                               int indice1,
                               Resources resources,
                               String lingua) {
        this.indice1=indice1;
        this.courseDetail = courseDetail;
        this.resources=resources;
        this.context=ctx;
        this.lingua=lingua;
    }

    @Override
    public LezioneCopyAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false so the RecyclerView, not the inflater, adds the row to the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.elenco_lezioni, parent, false);
        return new LezioneCopyAdapter2.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final LezioneCopyAdapter2.ViewHolder holder, final int position) {

        // Completion is a string flag: only exactly "No" shows the box unchecked, and any other
        // value, "Si" included, shows it checked.
        if (courseDetail.getListaLessons().get(position).getCompleted().equals("No"))
            holder.checkbox.setChecked(false);
        else
            holder.checkbox.setChecked(true);
        // By the time this runs the CheckBox has already toggled itself from the tap, so each
        // branch either reverts that or keeps the new state until the server answers.
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free courses ("Si") cannot track progress, so the box is forced back to
                // unchecked and a toast explains why, with no request sent.
                if(courseDetail.getFree().equals("Si")){
                    holder.checkbox.setChecked(false);
                    String msg=resources.getString(R.string.funzionenondisponibilepercorsigratuiti);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
                else if (courseDetail.getListaLessons().get(position).getCompleted().equals("Si")) {
                    //SE IL FLAG è VERO LO SETTO FALSO

                    holder.checkbox.setClickable(false);
                    // Arguments by index are 0 endpoint, 1 key hash, 2 user, 3 course, 4 lesson
                    // and 5 case code, where "1" asks to undo a completed lesson. Clicks were
                    // disabled just before so a second tap cannot start a parallel request for
                    // this row.
                    new JSONAsyncTask0(holder.checkbox, position).execute(Variabili.url+"completedLesson", Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER"), Variabili.userId, courseDetail.getCourseID(), courseDetail.getListaLessons().get(position).getLessonID(), "1");

                } else {
                    //SE IL FLAG è FALSO LO SETTO VERO
                    holder.checkbox.setClickable(false);
                    // Case "2" asks to mark the lesson done, and only this case makes
                    // onPostExecute check the box and show a congratulations dialog.
                    new JSONAsyncTask0(holder.checkbox, position).execute(Variabili.url+"completedLesson", Variabili.md5("ENCRYPTED_KEY_PLACEHOLDER"), Variabili.userId, courseDetail.getCourseID(), courseDetail.getListaLessons().get(position).getLessonID(), "2");
                }
            }
        });
        // Only these three type strings set an icon, and the comparison is case-sensitive.
        if (courseDetail.getListaLessons().get(position).getType().equals("YouTube"))
            holder.imagelez.setImageResource(R.mipmap.youtube2);
        if (courseDetail.getListaLessons().get(position).getType().equals("PDF"))
            holder.imagelez.setImageResource(R.mipmap.pdf);
        if (courseDetail.getListaLessons().get(position).getType().equals("Test"))
            holder.imagelez.setImageResource(R.mipmap.test);
        // The else branch must clear the filter because holders are recycled, otherwise a tint
        // applied for an earlier row would stay on a reused view.
        if (indice1 == position) {
            holder.imagelez.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
        } else {
            holder.imagelez.clearColorFilter();
        }
        holder.textTitolo.setText(courseDetail.getListaLessons().get(position).getTitle());
        holder.descrizione.setText(courseDetail.getListaLessons().get(position).getDescription());
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The type picks the target screen: PDF goes to Webviewpdf, YouTube to Lezione and
                // Test to TestActivity.
                Intent intent = null;
                if (courseDetail.getListaLessons().get(position).getType().equals("PDF"))
                    intent = new Intent(context, Webviewpdf.class);
                if (courseDetail.getListaLessons().get(position).getType().equals("YouTube"))
                    intent = new Intent(context, Lezione.class);
                if (courseDetail.getListaLessons().get(position).getType().equals("Test"))
                    intent = new Intent(context, TestActivity.class);
                // Any other type opens nothing.
                if (intent == null) return;
                // The opened screen receives the list index and the full CourseDetail, which
                // putExtra requires to be Parcelable or Serializable.
                intent.putExtra("indice", position);
                intent.putExtra("CourseDetail", courseDetail);
                context.startActivity(intent);
                ((Lezione) context).terminato(false);
            }
        });

    }

    /**
     * Returns the same instance the finished requests change, so callers see their completion
     * updates.
     */
    public CourseDetail getCorsi(){return courseDetail;}

    @Override
    public int getItemCount() {
        // The row count follows the lesson list, so an empty list shows no rows.
        return courseDetail.getListaLessons().size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textTitolo;
        TextView descrizione;
        CheckBox checkbox;
        LinearLayout linearLayout;
        ImageView imagelez;



        public ViewHolder(View itemView) {
            super(itemView);
            textTitolo = itemView.findViewById(R.id.titolorosso);
            descrizione = itemView.findViewById(R.id.descrizione);

            linearLayout = itemView.findViewById(R.id.linear);
            imagelez = itemView.findViewById(R.id.icona_lez);
            checkbox = itemView.findViewById(R.id.checkboxfatto);


            imagelez= itemView.findViewById(R.id.icona_lez);
        }
    }


    /**
     * It is an inner class so it can reach the adapter's courseDetail, lingua, context and
     * resources. Its fields carry caso, the error flag and the reader from doInBackground to
     * onPostExecute.
     */
    class JSONAsyncTask0 extends AsyncTask<String, Void, String> {
        String caso;
        BufferedReader in = null;
        int resCode = -1;
        CheckBox ckb;
        /**
         * Set to 1 by failures while building the URL, opening the connection, writing or reading,
         * and onPostExecute parses the body only while it is still 0.
         */
        int error = 0;
        /**
         * Index in the lesson list, taken at tap time, that onPostExecute updates.
         */
        int posizione;
        OutputStream os = null;

        private JSONAsyncTask0(CheckBox ckb, int posizione) {
            this.ckb = ckb;
            this.posizione = posizione;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... paths) {
            // Kept so that onPostExecute knows which action was requested.
            caso = paths[5];
            // The form body is built by hand. userID comes from Variabili.userId rather than
            // paths[2], and lang comes from the adapter's lingua.
            String dati = "encryptedKey=" + paths[1] + "&userID=" + Variabili.userId + "&courseID=" + paths[3] + "&lessonID=" + paths[4] + "&lang=" + lingua;
            // Content-Length must be the byte count, not the character count: a 10-character body
            // with one accented letter encodes to 11 UTF-8 bytes.
            byte[] data = dati.getBytes(Charset.forName("UTF-8"));
            int postDataLength = data.length;
            URL url = null;
            try {
                url = new URL(paths[0]);
            } catch (MalformedURLException e) {
                error = 1;
                e.printStackTrace();
            }
            // parte la connessione
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                error = 1;
                e.printStackTrace();
            }
            con.setDoOutput(true);
            // Redirects are not followed, so a 3xx answer is read as the response itself rather
            // than reissued.
            con.setInstanceFollowRedirects(false);
            try {
                con.setRequestMethod("POST");
            } catch (ProtocolException e) {
                error = 1;
                e.printStackTrace();
            }
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "utf-8");
            con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            con.setUseCaches(false);
            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream(con.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The body is sent only if the output stream could be opened.
            if (data != null && wr != null) {
                try {
                    wr.write(data);
                    wr.close();
                } catch (IOException e) {
                    error = 1;
                    e.printStackTrace();
                }
            }
            //risposta del server
            try {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            } catch (IOException e) {
                error = 1;
                e.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which the JSON parse does not need.
            if (in != null) {
                String line = "";
                try {
                    while (true) {
                        if ((line = in.readLine()) == null) break;
                        sb.append(line);
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error = 1;
                }
            }
            con.disconnect();
            // Returns an empty string when nothing was read, and that fails JSON parsing if error
            // is still 0.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {

            String response="";
            // This runs on the main thread, so the checkbox, dialogs and toasts can be touched
            // directly.
            if (error == 0) {
                try {
                    JSONObject jr = new JSONObject(result);
                    // getString throws JSONException when the key is missing, which sends control
                    // to the catch below.
                    response=jr.getString("response");
                    // On "success" the lesson is marked "Si" in the shared list whatever case was
                    // sent, and the list is written back through setListaLessons.
                    if(response.equals("success")) {

                        ArrayList<Lessons> listaLessons2=courseDetail.getListaLessons();
                        Lessons lezione=listaLessons2.get(posizione);
                        lezione.setCompleted("Si");
                        listaLessons2.set(posizione,lezione);
                        courseDetail.setListaLessons(listaLessons2);
                        if (caso.equals("2")) {
                            ckb.setChecked(true);
                            ckb.setClickable(true);
                            // Variabili.getCorsiCompleti decides from the updated list whether to
                            // show the course-complete message with the course title appended, or
                            // the single-lesson message.
                            if(Variabili.getCorsiCompleti(courseDetail.getListaLessons())) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(resources.getString(R.string.LESSONS_CONGRATULATIONS));
                                builder.setMessage(resources.getString(R.string.LESSONS_COURSE_COMPLETED) + courseDetail.getTitle());
                                builder.setCancelable(true);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });
                                final AlertDialog alert = builder.create();
                                alert.show();

                            }  else {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(resources.getString(R.string.LESSONS_CONGRATULATIONS));
                                builder.setMessage(resources.getString(R.string.LESSONS_LESSON_COMPLETED));
                                builder.setCancelable(true);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    } else if (response.equals("Stato lezione ripristinato")) {
                        // This reply confirms the undo: the lesson goes back to "No", the box is
                        // unchecked and re-enabled, and a toast says the lesson is still to do.
                        ArrayList<Lessons> listaLessons2=courseDetail.getListaLessons();
                        Lessons lezione=listaLessons2.get(posizione);
                        lezione.setCompleted("No");
                        listaLessons2.set(posizione,lezione);
                        courseDetail.setListaLessons(listaLessons2);
                        ckb.setChecked(false);
                        ckb.setClickable(true);
                        String msg90=resources.getString(R.string.lezionedafare);
                        Toast.makeText(context,msg90, Toast.LENGTH_SHORT).show();
                    } else{
                        // Any other reply flips the box back to its state before the tap and
                        // re-enables it, leaving the data unchanged.
                        if(ckb.isChecked())
                            ckb.setChecked(false);
                        else
                            ckb.setChecked(true);
                        ckb.setClickable(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A body that is not a JSON object with a response key is treated as a server
                    // error: the tap is reverted and a server error alert is shown.
                    if(ckb.isChecked())
                        ckb.setChecked(false);
                    else
                        ckb.setChecked(true);
                    ckb.setClickable(true);
                    Metodi.getAlertErroreServer(context).show();
                }
            } else {
                // On a connection or URL failure the tap is reverted and a toast says the server
                // could not be reached.
                ckb.setClickable(true);
                if(ckb.isChecked())
                    ckb.setChecked(false);
                else
                    ckb.setChecked(true);
                String msg5=resources.getString(R.string.impossibilecontattareilserver);
                Toast.makeText(context, msg5, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
