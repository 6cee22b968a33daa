/*
 * Builds the scrolling home list: one banner row at the top, then one row per course category,
 * then a closing row. Each category row shows the category name, its course count and a nested
 * horizontal list served by CorsiCategoriaAdapter, and a tap on it opens Corsi1 for that category.
 * The banner JSON is fetched once by JSONAsyncTaskBanner into two static fields shared by every
 * adapter instance, so later binds load the image straight from them. The closing row asks
 * MainActivity for more categories while fewer than Variabili.categorie are loaded. The key list
 * must be rebuilt whenever the map is replaced, as the constructor and updateLista do.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import time.com.pallesi.com.osmcorsi.object.CorsiCategorie;
import time.com.pallesi.com.osmcorsi.object.Corso0;

/**
 * Adapter per la list degli argomenti dei corsi
 */

public class PaginaPrincipaleAdapter extends RecyclerView.Adapter<PaginaPrincipaleAdapter.ViewHolder> {
    /**
     * Category to its courses; its size sets the row count and the position of the closing row.
     */
    private HashMap<Corso0, List<CorsiCategorie>> hashMapList;

    /**
     * Keys in the map's iteration order, so list row p (1 to size) shows keylist.get(p - 1).
     */
    private ArrayList<Corso0> keylist;

    /**
     * Row width: half of it becomes the banner height, and it is passed on to each nested adapter.
     */
    private int width1;

    Resources resources;
    String lingua;
    Context context;

    private final static int BANNER = 0;
    private final static int ELENCO = 1;
    private final static int FINE = 2;

    /**
     * Static, so the fetched banner survives new adapter instances; while urlbanner is null, each
     * bind of row 0 starts a new fetch.
     */
    private static String urlbanner;
    private static String linkbanner;

    /**
     * With 3 categories, position 0 is BANNER, positions 1 to 3 are ELENCO and position 4 (size +
     * 1) is FINE.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return BANNER;
        } else if (position == hashMapList.size() + 1) {
            return FINE;
        } else {
            return ELENCO;
        }
    }

    /**
     * Copies the keys in the LinkedHashMap's insertion order, so rows follow the order in which
     * categories were added.
     */
    public PaginaPrincipaleAdapter(MainActivity activita, int page, LinkedHashMap<Corso0, List<CorsiCategorie>> listDataChild, int width, int itemspage, int categorie, int pagecat, int _categoriepage, Resources _resources, String _lingua) {
        this.hashMapList = listDataChild;
        width1 = width;
        resources = _resources;
        lingua = _lingua;
        context = activita;
        keylist = new ArrayList<Corso0>();
        for (Corso0 key : hashMapList.keySet()) {
            keylist.add(key);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case BANNER:
                layout = R.layout.item_banner;
                break;
            case FINE:
                layout = R.layout.item_fine;
                break;
            case ELENCO:
                layout = R.layout.item_list_main;
                break;
            default:
                layout = 0;
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Replaces the data and rebuilds keylist before notifyDataSetChanged, because the redraw binds
     * rows by indexing keylist.
     */
    public void updateLista(HashMap<Corso0, List<CorsiCategorie>> listDataChild, int width, int page, int itemspage, int count, int currentCount) {
        this.hashMapList = listDataChild;
        width1 = width;
        keylist.clear();
        for (Corso0 key : hashMapList.keySet()) {
            keylist.add(key);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (position == 0) {
            // Keeps the banner at a 2:1 ratio, for example width 1080 gives height 540;
            // requestLayout makes the new height take effect.
            holder.imagebanner.getLayoutParams().height = width1 / 2;
            holder.imagebanner.requestLayout();
            // Fetches the banner only until its target URL is known; after that the cached image
            // link is reused.
            if (urlbanner == null) {

                // The request sends an MD5 hash of the key string as the encryptedKey query
                // parameter.
                String url = Variabili.url3 + "getBanner?encryptedKey=" + Variabili.md5("API_KEY_PLACEHOLDER");
                JSONAsyncTaskBanner connessione = new JSONAsyncTaskBanner(holder.imagebanner);
                connessione.execute(url);

            } else {
                Picasso.get()
                        .load(linkbanner)
                        .into(holder.imagebanner);
            }
            // The tap does nothing until the fetch has stored the banner's target URL.
            holder.imagebanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (urlbanner != null) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlbanner));
                        context.startActivity(intent);
                    }
                }
            });
        } else if (position == hashMapList.size() + 1) {
            Log.d("fix", "pagina caricata scroll");
            // For example, with 25 categories in total and 10 loaded, MainActivity is asked to
            // load more; the progress bar is hidden in both cases.
            if (Variabili.categorie > hashMapList.size()) {
                ((MainActivity) context).setLoadLista();
                holder.pb.setVisibility(View.INVISIBLE);
            } else {
                holder.pb.setVisibility(View.INVISIBLE);
            }
        } else {
            // position is captured by the listener, so the tap opens the category this row was
            // bound with.
            holder.ttcorsi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(context, Corsi1.class);
                    intent.putExtra("categoria", keylist.get(position - 1).getCategoryID());
                    intent.putExtra("nomecategoria", keylist.get(position - 1).getCategory());
                    context.startActivity(intent);
                }
            });
            holder.textTitolo.setText(keylist.get(position - 1).getCategory());
            // Exactly 1 course takes the singular string; any other count, 0 included, takes the
            // plural.
            if (hashMapList.get(keylist.get(position - 1)).size() == 1)
                holder.count.setText(hashMapList.get(keylist.get(position - 1)).size() + context.getString(R.string.COURSE));
            else
                holder.count.setText(hashMapList.get(keylist.get(position - 1)).size() + context.getString(R.string.COURSES));

            // A new nested adapter and horizontal layout manager are created on every bind of the
            // row.
            CorsiCategoriaAdapter adapter = new CorsiCategoriaAdapter(hashMapList.get(keylist.get(position - 1)), width1, context, lingua);

            RecyclerView.LayoutManager horizontalLayoutManager =
                    new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

            holder.myList.setLayoutManager(horizontalLayoutManager);


            holder.myList.setAdapter(adapter);

        }
    }

    // Returns the number of items in the data source
    @Override
    public int getItemCount() {
        // Two extra rows for the banner and the closing row; an empty map still gives 2.
        return hashMapList.size() + 2;
    }

    /**
     * A single holder serves all three layouts; findViewById returns null for ids missing from the
     * inflated layout, so only the fields of the row's own type are used.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        ImageView imagebanner;
        TextView textTitolo;
        TextView count;
        LinearLayout ttcorsi;
        RecyclerView myList;
        ProgressBar pb;

        public ViewHolder(View itemView) {
            super(itemView);
            imagebanner = itemView.findViewById(R.id.imagebanner);
            textTitolo = itemView.findViewById(R.id.titolo);
            count = itemView.findViewById(R.id.ncorsi);
            ttcorsi = itemView.findViewById(R.id.ttcorsi);
            myList = itemView.findViewById(R.id.item_corso);
            pb = itemView.findViewById(R.id.progressBar2);
        }
    }

    /**
     * Downloads the banner JSON on a background thread and applies it on the main thread in
     * onPostExecute; the error flag carries failure from one step to the other.
     */
    public class JSONAsyncTaskBanner extends AsyncTask<String, Void, String> {
        BufferedReader in = null;
        int resCode = -1;
        int error = 0;
        OutputStream os = null;
        ImageView image;

        private JSONAsyncTaskBanner(ImageView imageView) {
            this.image = imageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                URLConnection urlConnection = url.openConnection();
                if (!(urlConnection instanceof HttpURLConnection)) {
                    error = 1;
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection httpConn = (HttpURLConnection) urlConnection;
                httpConn.setAllowUserInteraction(false);
                // Follows redirects and gives up after 10 s without a connection or 8 s without
                // data.
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setReadTimeout(8000);
                httpConn.setConnectTimeout(10000);
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.connect();
                resCode = httpConn.getResponseCode();
                // Only a 200 reply is read; any other code disconnects and falls through to the
                // empty result.
                if (resCode == HttpURLConnection.HTTP_OK) {
                    try {
                        in = new BufferedReader(
                                new InputStreamReader(
                                        urlConnection.getInputStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    if (in != null) {
                        try {
                            // Lines are joined with no separator, which is enough for the JSON
                            // body.
                            while ((line = in.readLine()) != null) {
                                sb.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Strip any HTML wrapping and keep only the body text
                    return Jsoup.parse(sb.toString(), "http://html.it/")
                            .select("body").text();

                } else {
                    httpConn.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = 1;
            } finally {
                // Closing the reader runs on every path; a close failure also marks the fetch as
                // failed.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (os != null) {
                        os.close();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    error = 1;
                }
            }
            // A non-200 reply reaches this line with error still 0, so onPostExecute parses an
            // empty string, and the resulting JSONException is only logged.
            return "";


        }


        @Override
        protected void onPostExecute(String result) {
            if (error == 0) {
                try {
                    // Expects an object whose "banner" array has a first element with "image" and
                    // "url" fields.
                    JSONObject object = new JSONObject(result);
                    JSONArray resultArray = (JSONArray) object.get("banner");
                    JSONObject banner = resultArray.getJSONObject(0);
                    linkbanner = String.valueOf(banner.get("image"));
                    Picasso.get()
                            .load(linkbanner)
                            .into(image);
                    // The target URL is stored after the image starts loading, so if "url" is
                    // missing the next bind fetches again.
                    urlbanner = (String) banner.get("url");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }
}
