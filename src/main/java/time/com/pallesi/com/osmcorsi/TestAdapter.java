/*
 * Shows the questions of one Test in a RecyclerView, with a two-answer or three-answer layout
 * chosen from the size of each question's JSON answers array. Check boxes act as a single-choice
 * group: a tap stores the option number in rispData and the chosen answerID in idRispostaData on
 * the question object, then rebinds every row. During each bind, once finito reports no unanswered
 * question, the adapter sends the answers once through SendClient, shows the external button and
 * locks the boxes. setMostra turns on green marking of the right answers, setReset loads a new
 * Test and clears both flags, and SendClient clears inviato on failure so that a later bind
 * retries the upload.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import time.com.pallesi.com.osmcorsi.object.Test;

public class TestAdapter extends RecyclerView.Adapter<TestAdapter.ViewHolder> {

    Context context;

    /**
     * The Test shown; its question objects are edited in place by the check box listeners and read
     * by getRisposta, esatti and finito.
     */
    Test testList;

    /**
     * Set once the upload of a completed test has started, so repeated binds do not send it again;
     * cleared by setReset and by a failed upload.
     */
    private boolean inviato = false;

    /**
     * 0 or 1; at 1, binds colour each question's right answer green.
     */
    int mostra = 0;

    /**
     * Button owned by the hosting screen; the adapter only makes it visible and sets its layout
     * once every question is answered.
     */
    Button btn;

    /**
     * The view type values equal the answer counts they stand for, so getItemViewType can return
     * them directly.
     */
    private static final int DUO_QUESTION = 2;
    private static final int TRE_QUESTION = 3;

    public TestAdapter(Context context,Test testList, Button btn) {
        this.context = context;
        this.testList = testList;
        this.btn = btn;
    }

    /**
     * Holds the views of both layouts; findViewById returns null for ids the inflated layout
     * lacks, so only one of the two field sets is filled in any holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textTitolo, textopt1, textopt2,textopt3;
        CheckBox check1, check2;
        TextView textTitolo01, textopt01, textopt02,textopt03;
        CheckBox check01, check02,check03;


        public ViewHolder(View itemView) {
            super(itemView);

            textTitolo = itemView
                    .findViewById(R.id.testodomanda);
            textopt2 = itemView
                    .findViewById(R.id.textView2);
            textopt1= itemView
                    .findViewById(R.id.textView1);
            check1 = itemView
                    .findViewById(R.id.checkbox1);
            check2 = itemView
                    .findViewById(R.id.checkbox2);
            textTitolo01 = itemView
                    .findViewById(R.id.testodomanda02);
            check01 = itemView
                    .findViewById(R.id.checkbox01);
            check02 = itemView
                    .findViewById(R.id.checkbox02);
            check03 = itemView
                    .findViewById(R.id.checkbox03);
            textopt02 = itemView
                    .findViewById(R.id.textView02);
            textopt01 = itemView
                    .findViewById(R.id.textView01);
            textopt03 = itemView
                    .findViewById(R.id.textView03);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent,
                                            int viewType) {

        View view = null;
        // Any view type other than the two constants leaves view null; getItemViewType only ever
        // returns these two.
        switch (viewType) {
            case DUO_QUESTION:
               view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.testitemduo, parent, false);
                break;
            case TRE_QUESTION:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.testitem3, parent, false);
                break;
        }

        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        JSONArray jsonArray = null;

        try {
            // The answers are stored as a JSON array string and parsed again on every call; a
            // length of 2 gives the two-answer layout and 3 the three-answer layout.
            jsonArray = new JSONArray(testList.getListQuestion().get(position).getAnswers());
            if (jsonArray.length()==2){
                return DUO_QUESTION;
            }else if(jsonArray.length()==3){
                return TRE_QUESTION;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any other length, or text that cannot be parsed, falls back to the two-answer layout.
        return DUO_QUESTION;

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(testList.getListQuestion().get(position).getAnswers());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Holders are recycled, so each bind resets text, colours and check states from the
        // question data instead of trusting what the holder already shows.
        if (jsonArray.length()==2) {
            // Numbering starts at 1: position 0 shows as "1. " before the question text.
            holder.textTitolo.setText((position + 1) + ". " + testList.getListQuestion().get(position).getQuestion());

            JSONObject jsonObject1 = null;
            JSONObject jsonObject2 = null;
            try {
                jsonObject1 = new JSONObject(jsonArray.getString(0));
                jsonObject2 = new JSONObject(jsonArray.getString(1));

                holder.textopt1.setText("A. " + jsonObject1.getString("text"));
                holder.textopt2.setText("B. " + jsonObject2.getString("text"));

                holder.textopt1.setTextColor(Color.rgb(0, 0, 0));
                holder.textopt2.setTextColor(Color.rgb(0, 0, 0));

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // rispData holds the chosen option as "1", "2" or "3", and finito treats "0" as
            // unanswered; the boxes are always redrawn from this value.
            if (testList.getListQuestion().get(position).getRispData().equals("1")) {
                holder.check1.setChecked(true);
            } else {
                holder.check1.setChecked(false);
            }
            if (testList.getListQuestion().get(position).getRispData().equals("2")) {
                holder.check2.setChecked(true);
            } else {
                holder.check2.setChecked(false);
            }

            // Listeners are replaced on every bind and capture this row's position and answer
            // object, so a tap always updates the question bound here.
            final JSONObject finalJsonObject1 = jsonObject1;
            holder.check1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a box that is already checked unchecks it, skips the update, and the
                    // rebind that follows checks it again from rispData, so a chosen answer can be
                    // changed but not cleared.
                    if (holder.check1.isChecked()) {
                        holder.check2.setChecked(false);
                        testList.getListQuestion().get(position).setRispData("1");

                        try {
                            testList.getListQuestion().get(position).setIdRispostaData(finalJsonObject1.getString("answerID"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // Rebinds every row, which is what re-runs the completion check and the
                    // colouring below after each choice.
                    notifyDataSetChanged();
                }
            });
            final JSONObject finalJsonObject2 = jsonObject2;
            holder.check2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.check2.isChecked()) {
                        holder.check1.setChecked(false);
                        testList.getListQuestion().get(position).setRispData("2");
                        try {
                            testList.getListQuestion().get(position).setIdRispostaData(finalJsonObject2.getString("answerID"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            // Reaching zero unanswered questions during any bind starts the upload once and locks
            // this holder's boxes; later binds keep them locked.
            if (finito() == 0) {
                if (!inviato) {
                    new SendClient().execute(getRisposta().toString());
                    inviato = true;
                }

                btn.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 5, 10, 5);
                btn.setLayoutParams(params);
                holder.check1.setClickable(false);
                holder.check2.setClickable(false);

            }


            if (mostra == 1) {
                try {
                    // The question's right answer is compared with each option's answerID; a match
                    // turns that option green (0, 204, 0) and the rest stay black.
                    if (testList.getListQuestion().get(position).getRightAnswer().equals(jsonObject1.getString("answerID"))) {
                        holder.textopt1.setTextColor(Color.rgb(0, 204, 0));
                    } else {
                        holder.textopt1.setTextColor(Color.rgb(0, 0, 0));
                    }
                    if (testList.getListQuestion().get(position).getRightAnswer().equals(jsonObject2.getString("answerID"))) {
                        holder.textopt2.setTextColor(Color.rgb(0, 204, 0));
                    } else {
                        holder.textopt2.setTextColor(Color.rgb(0, 0, 0));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }else{

            holder.textTitolo01.setText((position + 1) + ". " + testList.getListQuestion().get(position).getQuestion());

            JSONObject jsonObject1 = null;
            JSONObject jsonObject2 = null;
            JSONObject jsonObject3 = null;

            try {
                jsonObject1 = new JSONObject(jsonArray.getString(0));
                jsonObject2 = new JSONObject(jsonArray.getString(1));
                jsonObject3 = new JSONObject(jsonArray.getString(2));

                holder.textopt01.setText("A. " + jsonObject1.getString("text"));
                holder.textopt02.setText("B. " + jsonObject2.getString("text"));
                holder.textopt03.setText("C. " + jsonObject3.getString("text"));

                holder.textopt01.setTextColor(Color.rgb(0, 0, 0));
                holder.textopt02.setTextColor(Color.rgb(0, 0, 0));
                holder.textopt03.setTextColor(Color.rgb(0, 0, 0));



            } catch (JSONException e) {
                e.printStackTrace();
            }


            if (testList.getListQuestion().get(position).getRispData().equals("1")) {
                holder.check01.setChecked(true);
            } else {
                holder.check01.setChecked(false);
            }
            if (testList.getListQuestion().get(position).getRispData().equals("2")) {
                holder.check02.setChecked(true);
            } else {
                holder.check02.setChecked(false);
            }

            // Exactly one of the three boxes ends up checked when rispData is "1" to "3"; for "0"
            // none is.
            if (testList.getListQuestion().get(position).getRispData().equals("3")) {
                holder.check03.setChecked(true);
            } else {
                holder.check03.setChecked(false);
            }

            final JSONObject finalJsonObject1 = jsonObject1;
            holder.check01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.check01.isChecked()) {
                        // The other two boxes are unchecked by hand so the three boxes behave as
                        // one single-choice group.
                        holder.check02.setChecked(false);
                        holder.check03.setChecked(false);


                        testList.getListQuestion().get(position).setRispData("1");

                        try {
                            testList.getListQuestion().get(position).setIdRispostaData(finalJsonObject1.getString("answerID"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            final JSONObject finalJsonObject3 = jsonObject3;
            holder.check03.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.check03.isChecked()) {
                        holder.check01.setChecked(false);
                        holder.check02.setChecked(false);
                        testList.getListQuestion().get(position).setRispData("3");
                        try {
                            testList.getListQuestion().get(position).setIdRispostaData(finalJsonObject3.getString("answerID"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            final JSONObject finalJsonObject2 = jsonObject2;
            holder.check02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.check02.isChecked()) {
                        holder.check01.setChecked(false);
                        holder.check03.setChecked(false);
                        testList.getListQuestion().get(position).setRispData("2");
                        try {
                            testList.getListQuestion().get(position).setIdRispostaData(finalJsonObject2.getString("answerID"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            // Same completion step as the two-answer branch: one upload guarded by inviato, then
            // locked boxes and the shown button.
            if (finito() == 0) {
                if (!inviato) {
                    new SendClient().execute(getRisposta().toString());
                    inviato = true;
                }

                holder.check01.setClickable(false);
                holder.check02.setClickable(false);
                holder.check03.setClickable(false);
                btn.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 5, 10, 5);
                btn.setLayoutParams(params);
            }
            if (mostra == 1) {
                try {
                    if (testList.getListQuestion().get(position).getRightAnswer().equals(jsonObject1.getString("answerID"))) {
                        holder.textopt01.setTextColor(Color.rgb(0, 204, 0));
                    } else {
                        holder.textopt01.setTextColor(Color.rgb(0, 0, 0));
                    }

                    if (testList.getListQuestion().get(position).getRightAnswer().equals(jsonObject2.getString("answerID"))) {
                        holder.textopt02.setTextColor(Color.rgb(0, 204, 0));
                    } else {
                        holder.textopt02.setTextColor(Color.rgb(0, 0, 0));
                    }

                    if (testList.getListQuestion().get(position).getRightAnswer().equals(jsonObject3.getString("answerID"))) {
                        holder.textopt03.setTextColor(Color.rgb(0, 204, 0));
                    } else {
                        holder.textopt03.setTextColor(Color.rgb(0, 0, 0));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }


    }

    /**
     * Builds {encryptedKey, userID, test:{lessonID, testID, questions:[{questionID,
     * selectedAnswer, rightAnswer}]}} from the current question objects; a JSONException stops
     * filling and returns whatever was added before it.
     */
    public JSONObject getRisposta() {

        JSONObject risposta = new JSONObject();
        try {
            risposta.put("encryptedKey", Variabili.md5("YOUR_API_KEY"));
            risposta.put("userID",Variabili.userId);
            JSONObject testJson = new JSONObject();
            testJson.put("lessonID", testList.getLessonID());
            testJson.put("testID",testList.getTestID());

            JSONArray jsonArray = new JSONArray();
            // One entry per question, in list order, whether or not it was answered.
            for (int i = 0; i < testList.getListQuestion().size(); i++) {
                JSONObject domanda = new JSONObject();

                domanda.put("questionID", testList.getListQuestion().get(i).getQuestionID());
                domanda.put("selectedAnswer", testList.getListQuestion().get(i).getIdRispostaData());
                domanda.put("rightAnswer", testList.getListQuestion().get(i).getRightAnswer());
                jsonArray.put(domanda);

            }

            testJson.put("questions", jsonArray);
            risposta.put("test",testJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return risposta;
    }

    public Test getTest() {

        return testList;
    }

    /**
     * Only sets the flag and rebinds; the colouring itself happens in onBindViewHolder.
     */
    public void setMostra(){
        mostra = 1;
        notifyDataSetChanged();
    }

    /**
     * Clearing inviato lets the new test be uploaded once it is completed, and mostra returns to 0
     * so the new questions start uncoloured.
     */
    public void setReset(Test testList){
        mostra = 0;
        inviato = false;
        this.testList = testList;
        notifyDataSetChanged();
    }


    /**
     * Counts questions whose stored answerID equals the right answer: with three questions where
     * two selections match, the result is 2.
     */
    public int esatti() {
        int i = 0;
        for (int j = 0; j < testList.getListQuestion().size(); j++) {
            if (testList.getListQuestion().get(j).getIdRispostaData().equals(testList.getListQuestion().get(j).getRightAnswer())) {
                i++;
            }
        }


        return i;
    }

    /**
     * Returns the number of questions still at "0"; zero means the test is complete.
     */
    private int finito() {
        int nonRisposte = 0;
        for (int j = 0; j < testList.getListQuestion().size(); j++) {
            if (testList.getListQuestion().get(j).getRispData().equals("0")) {
                nonRisposte++;
            }
        }

        return nonRisposte;
    }


    @Override
    public int getItemCount() {
        return testList.getListQuestion().size();
    }

    private class SendClient extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // The payload arrives as a string from getRisposta and is parsed back into a
            // JSONObject before Metodi.makeRequest posts it.
            String url = Variabili.url + "uploadTest.php";
            JSONObject json = null;

            try {
                json = new JSONObject(params[0]);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return Metodi.makeRequest(url, json);

        }

        @Override
        protected void onPostExecute(String jsonStr) {
            try {
                JSONObject jObject = new JSONObject(jsonStr);
                // On success inviato stays true, so later binds of the same test do not send it
                // again.
                if (jObject.getString("response").equals("success")) {

                } else {

                    // Not sent: the next bind of the completed test sends it again.
                    inviato = false;
                    Metodi.getAlertRispostaServer(context.getString(R.string.attenzione), jObject.getString("response"), context).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that cannot be parsed also counts as not sent, so the next bind of the
                // completed test tries again.
                inviato = false;
                Metodi.getAlertErroreServer(context).show();
            }
        }
    }

}
