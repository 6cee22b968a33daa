/*
 * Shows one course (title, image and description from the launching intent) and sells either that
 * single course or an all-courses item through an in-app billing helper kept in the shared
 * Variabili class. On creation the helper is set up only if none exists, and then both product ids
 * are queried. The inventory listener prices and enables the buttons and records in caso what is
 * already owned. A finished purchase, or the activate button for an owned item, starts a
 * background POST that validates the purchase with the server. On a "success" reply the helper is
 * disposed and either Lezione is opened or a result is returned to the caller; back and onDestroy
 * also dispose and clear it.
 */
package time.com.pallesi.com.osmcorsi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import time.com.pallesi.com.osmcorsi.object.CourseDetail;
import time.com.pallesi.com.osmcorsi.util.IabHelper;
import time.com.pallesi.com.osmcorsi.util.IabResult;
import time.com.pallesi.com.osmcorsi.util.Inventory;
import time.com.pallesi.com.osmcorsi.util.Purchase;

public class Appinpurchase extends AppCompatActivity implements OnClickListener {

	TextView text,titoloText,titoloTextdescr;
	String textlingua;
	private Button buyButton, clickButton,buyButton02;
	ImageView imageview,bt1;

	/**
	 * Prefix completed in onCreate by appending the course id, so id "42" gives
	 * "com.osm.osmcorsi.42".
	 */
	String ITEM_SKU = "com.osm.osmcorsi.";//+variabile lesson
	static String ITEM_SKU2 = "com.osm.osmcorsi.allcourses";
	String id,titolo,lessons,image,descrizione,indice;
	Resources resources;
	SharedPreferences settings;
	CourseDetail courseDetail;

	/**
	 * Set by the inventory listener: 1 when the all-courses item is owned, 2 when only this course
	 * is owned, and left at 0 otherwise; onClick uses it to choose which course id to validate.
	 */
	int caso = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = getSharedPreferences("OSM", 0);
		textlingua = settings.getString(getString(R.string.lingua), null);
		Configuration configuration = getResources().getConfiguration();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Resources are built from the current assets, display metrics and configuration; the
		// listeners use them to load the toast and button strings.
		resources = new Resources(getAssets(), metrics, configuration);

		setContentView(R.layout.activity_appinpurchase2);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// draw the status bar background with the app colour
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.whiteunderscore));
		}

		Variabili.nacquisto++;

			titoloText=findViewById(R.id.texttitolo);

		bt1=findViewById(R.id.back);
		bt1.setOnClickListener(this);

		titoloTextdescr=findViewById(R.id.textdescrizione);

		imageview=findViewById(R.id.imagecorso);

		Bundle extras = getIntent().getExtras();

		if(id!=null){
			Variabili.idCourse=id;
		}

		if(extras!=null) {
			titolo = extras.getString("titolocorso");
			id =extras.getString("id");
			lessons = extras.getString("lessons");
			image = extras.getString("image");
			descrizione=extras.getString("descrizione");
			id=extras.getString("id");
			titolo=extras.getString("corso");
			indice=extras.getString("indice");
			courseDetail = (CourseDetail) getIntent().getSerializableExtra("CourseDetail");
		}

		// Runs after the extras are read, so the course id from the intent is part of the product
		// id that is queried and bought below.
		ITEM_SKU = ITEM_SKU + id;
		titoloText.setText(titolo);

		Picasso.get().load(image).into(imageview);

		titoloTextdescr.setText(descrizione);

		text = findViewById(R.id.text001);

		buyButton = findViewById(R.id.btnbuy);
		buyButton.setOnClickListener(this);
		// All three buttons start disabled and are enabled only by the inventory listener once
		// ownership is known.
		buyButton.setEnabled(false);

		// buyButton2
		buyButton02 = findViewById(R.id.btnbuy02);
		buyButton02.setOnClickListener(this);
		buyButton02.setEnabled(false);

		buyButton.setBackgroundResource(R.drawable.buttoncorner2);
		buyButton02.setBackgroundResource(R.drawable.buttoncorner2);
		clickButton = findViewById(R.id.btnactive);
		clickButton.setOnClickListener(this);
		clickButton.setEnabled(false);

		// crea un oggetto helper.
		if (Variabili.mHelper == null) {
			// The helper is shared through Variabili, so a new one is built only when none exists.
			// Setup finishes asynchronously, and only a successful setup queries both product ids,
			// with details, so that prices can be shown.
			Variabili.mHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
			Variabili.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Toast.makeText(Appinpurchase.this, "Setup fallito", Toast.LENGTH_LONG).show();
					} else {
						ArrayList<String> skuList = new ArrayList<>();
						skuList.add(ITEM_SKU);
						skuList.add(ITEM_SKU2);
						Variabili.mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {

		case R.id.back:

			if(Variabili.mHelper!=null)
			{
				Variabili.mHelper.dispose();
			}
			// Clearing the shared reference makes the next onCreate build and set up a fresh
			// helper.
			Variabili.mHelper=null;

		finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
		break;
		
		case R.id.btnbuy:
			// Request code 10001 comes back through onActivityResult, where the helper consumes it
			// and then calls mPurchaseFinishedListener.
			Variabili.mHelper.launchPurchaseFlow(Appinpurchase.this, ITEM_SKU, 10001, mPurchaseFinishedListener, "mypurchasetoken");
		break;

		case R.id.btnbuy02:
			Variabili.mHelper.launchPurchaseFlow(Appinpurchase.this, ITEM_SKU2, 10001, mPurchaseFinishedListener, "mypurchasetoken");
			break;
		
		case R.id.btnactive:
			// Only an owned single course (caso 2) sends its own id. Otherwise "allCourses" is
			// sent, which matches the all-courses purchase that sets caso to 1.
			if(caso==2)
			{
		 new JSONAsyncTask0(this).execute(Variabili.url3+"validatePurchase",Variabili.md5("YOUR_API_SECRET"),Variabili.userId,id,Variabili.email);
			}
			else
			{
		 new JSONAsyncTask0(this).execute(Variabili.url3+"validatePurchase",Variabili.md5("YOUR_API_SECRET"),Variabili.userId,"allCourses",Variabili.email);
			}
		break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        // From API 5 on, the back key reaches super.onKeyDown, which calls the empty
        // onBackPressed, so the hardware back key never closes the screen and only the back view
        // does.
        if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
             onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    // il tasto indietro non fa nulla
    @Override
    public void onBackPressed() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The helper claims results from its own purchase flow; anything it does not handle goes
		// to the default handling.
		if (!Variabili.mHelper.handleActivityResult(requestCode, resultCode,data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		 if (Variabili.mHelper != null) Variabili.mHelper.dispose();
		 Variabili.mHelper=null;
	} 
	
	
	
	 /**
	  * Inner class, so it reads the activity's textlingua, courseDetail and indice directly. Any
	  * failure while connecting, writing or reading sets error to 1, and onPostExecute then shows
	  * the server error alert instead of parsing the reply.
	  */
	 class JSONAsyncTask0 extends AsyncTask<String, Void, String> {
		 
		 Appinpurchase login;

		 BufferedReader in=null;
		 int resCode=-1;
		 int error=0;
		 OutputStream os=null;
	 
		 private JSONAsyncTask0(Appinpurchase login) {
	         this.login = login;
		 }
		 
		    @Override
	 	    protected void onPreExecute() {
		        super.onPreExecute();
		    }

	 // encodes a form value; null is sent as "null"
	 private String encode(String value) {
		 try {
			 // String.valueOf makes a null value the text "null", and the encoding turns a space
			 // into "+", so "a b" is sent as "a+b".
			 return URLEncoder.encode(String.valueOf(value), "UTF-8");
		 } catch (UnsupportedEncodingException e) {
			 return String.valueOf(value);
		 }
	 }

	 @Override
	 protected String doInBackground(String... params) {

		 // params are URL, key, user id, course id and mail, in that order. For example, key "k",
		 // user "u" and course "7" give "encryptedKey=k&userID=u&courseID=7&mail=…&lang=…".
		 String urlParameters =  "encryptedKey="+encode(params[1])
			 +"&userID="+encode(params[2])
			 +"&courseID="+encode(params[3])
			 +"&mail="+encode(params[4])
			 +"&lang="+encode(textlingua);

		 byte[] postData       = urlParameters.getBytes(Charset.forName("UTF-8"));
		 // Content-Length counts the UTF-8 bytes, not the characters, so a non-ASCII character in
		 // a value adds more than one to the length.
		 int    postDataLength = postData.length;

		 /* Initialize a new HTTP POST request. */

		 URL url= null;
		 try {
			 url = new URL(params[0]);
		 } catch (MalformedURLException e) {
			 error=1;
			 e.printStackTrace();
		 }
		 HttpURLConnection conn= null;
		 try {
			 conn = (HttpURLConnection)url.openConnection();
		 } catch (IOException e) {
			 error=1;
			 e.printStackTrace();
		 }           
		 conn.setDoOutput(true);
		 // Redirects are not followed, so a redirect reply is read as the body itself.
		 conn.setInstanceFollowRedirects(false);
		 try {
			 conn.setRequestMethod("POST");
		 } catch (ProtocolException e) {
			 error=1;
			 e.printStackTrace();
		 }
		  conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		  conn.setRequestProperty("charset", "utf-8");
		  conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
		 conn.setUseCaches(false);

			 DataOutputStream wr= null;
			 try {
				 wr = new DataOutputStream(conn.getOutputStream());
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
			 if (postData != null && wr!=null) {
				 try {
					 wr.write(postData);
				 } catch (IOException e) {
					 error=1;
					 e.printStackTrace();
				 }
			 }

		 /* Catch InputStream to get response html from server. */

		 try {
			 in = new BufferedReader(
				 new InputStreamReader(conn.getInputStream()));
		 } catch (IOException e) {
			 error=1;
			 e.printStackTrace();
		 }

		 /* Set String to hold response as it is generated. */
		 StringBuilder sb = new StringBuilder();

		 /* Set String to contain the current line of response. */
		 String line = null;

		 /* Set up loop to capture all lines of response. */
		 if(in!=null) {
			 try {
				 while ((line = in.readLine()) != null) {
					 // Lines are joined without separators; this is enough for a JSON reply, where
					 // line breaks carry no meaning.
					 sb.append(line);
				 }
			 } catch (IOException e) {
				 e.printStackTrace();
				 error=1;
			 }
		 }
		 return sb.toString();
	 }
	   
	   
	   @Override
	 	   protected void onPostExecute(String result) 
	 	   {

		if(error==0) 
		{
		  try 
		  {

			// The reply must be a JSON object with a "response" string. A missing key or a body
			// that is not JSON throws JSONException and shows the same alert as a failure.
			JSONObject json=new JSONObject(result);

			if(json.getString("response").equals("success")) {

				if(Variabili.mHelper!=null){
					Variabili.mHelper.dispose();
				}
				Variabili.mHelper=null;

				if(courseDetail!=null)
				{
				// With a course detail available, the lesson screen opens directly at index -1,
				// and CLEAR_TOP removes activities above an existing Lezione.
				Intent	intent = new Intent(Appinpurchase.this, Lezione.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("indice", -1);
					intent.putExtra("CourseDetail", courseDetail);
					startActivity(intent);
				finish();
				}
				else 
				{
				// Without a course detail, the caller receives RESULT_OK with "dato" set to
				// "acquistato", plus the original indice when one was passed in.
				Intent data = new Intent();
				data.putExtra("dato","acquistato");
				
				if(indice!=null) {	
				data.putExtra("indice",indice);
				}

				 setResult(RESULT_OK, data);
				  finish();
				  overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
				}
				
			} else {
				Metodi.getAlertErroreServer(Appinpurchase.this).show();
			}
		 } catch (JSONException e)
		 {
		   e.printStackTrace();
		   Metodi.getAlertErroreServer(Appinpurchase.this).show();
		 }
		} else {
			Metodi.getAlertErroreServer(Appinpurchase.this).show();
		}
	  
	
	 }
	 }

		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				// On failure only a toast is shown. On success the bought item's product id
				// decides which course id, this one or "allCourses", is sent for server
				// validation.
				if (result.isFailure()) {
					// Handle error
					Toast.makeText(Appinpurchase.this, resources.getString(R.string.acquistofallito), Toast.LENGTH_LONG).show();
					return;
				}
				else if (purchase.getSku().equals(ITEM_SKU)) {

					new JSONAsyncTask0(Appinpurchase.this).execute(Variabili.url3 + "validatePurchase", Variabili.md5("YOUR_API_SECRET"), Variabili.userId, id, Variabili.email);
				}

				if (purchase.getSku().equals(ITEM_SKU2)) {

					new JSONAsyncTask0(Appinpurchase.this).execute(Variabili.url3 + "validatePurchase", Variabili.md5("YOUR_API_SECRET"), Variabili.userId, "allCourses", Variabili.email);
				}

			}
		};



	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// When the query fails, the buttons turn grey and unclickable and stay disabled from
			// onCreate.
			if (result.isFailure()) {
				// handle error here
				buyButton.setBackgroundColor(Color.GRAY);
				buyButton.setClickable(false);

				buyButton02.setBackgroundColor(Color.GRAY);
				buyButton02.setClickable(false);
			} else {
				// does the user have the premium upgrade?
				boolean mIsPremium1 = inventory.hasPurchase(ITEM_SKU);
				boolean mIsPremium2 = inventory.hasPurchase(ITEM_SKU2);

				// update UI accordingly


				buyButton.setBackgroundResource(R.drawable.buttoncorner);
				buyButton02.setBackgroundResource(R.drawable.buttoncorner);

				// The price from the product details is appended to each label only when details
				// came back for that id.
				if(inventory.hasDetails(ITEM_SKU2)) {
					buyButton02.setText(resources.getString(R.string.PURCHASE_BUTTON_2) + inventory.getSkuDetails(ITEM_SKU2).getPrice());
				}

				if(inventory.hasDetails(ITEM_SKU)) {
					buyButton.setText(resources.getString(R.string.PURCHASE_BUTTON_1) + inventory.getSkuDetails(ITEM_SKU).getPrice());
				}

				// Owning all courses makes both buy buttons unnecessary, so they stay disabled and
				// only activate is enabled. Otherwise the all-courses item can still be bought,
				// and the single course is offered for purchase or activation depending on
				// ownership.
				if(mIsPremium2){
					Toast.makeText(Appinpurchase.this, resources.getString(R.string.acquistogiaeffettuato), Toast.LENGTH_LONG).show();
					caso=1;
					clickButton.setEnabled(true);
				} else {
					buyButton02.setEnabled(true);
					clickButton.setEnabled(false);

					if (mIsPremium1) {
						Toast.makeText(Appinpurchase.this, resources.getString(R.string.acquistogiaeffettuato), Toast.LENGTH_LONG).show();
						caso = 2;

						clickButton.setEnabled(true);
						buyButton.setEnabled(false);

					} else {
						buyButton.setEnabled(true);
						clickButton.setEnabled(false);
					}
				}

			}
		}
	};

	public void consumeItem() {
	}

}
