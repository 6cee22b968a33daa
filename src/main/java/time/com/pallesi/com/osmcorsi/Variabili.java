/*
 * Holds process-wide state for the app as static fields (course, user, purchase, category and
 * upload values) that screens read and write directly, plus a few stateless helpers: timestamp
 * formatting, MD5 hex hashing, a lesson-completion check, an Android version label and locale
 * forcing. The static values last only as long as the process. A booking code and two like maps
 * are instance fields instead, so they are reached through the Application object rather than the
 * class.
 */
package time.com.pallesi.com.osmcorsi;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import time.com.pallesi.com.osmcorsi.object.Lessons;
import time.com.pallesi.com.osmcorsi.util.IabHelper;

public class Variabili extends Application {


    static String idCourse;
    static String titolo;
    static String descrizione;
    static int categorie;

    static String nomecorso;
    static int indice;
    static IabHelper mHelper;
    static int nacquisto=10000;
    static int ripristino;
    static String total;
    static String name, surname, id, mail;




    static  String url="https://www.courses-app.example/api1.5.0/";
    static  String url3="https://www.courses-app.example/api1.5.0/";


    static int  aggiornaLingua;
    static int connesso;
    /**
     * Only 20 slots are allocated, so writing at index 20 or higher throws
     * ArrayIndexOutOfBoundsException.
     */
    static String[] elencoCategorie = new String[20];


    static String foto;
    static String settore;
    static String livello;

    static Uri image;
    static String file;

    static String  nome;
    static String cognome;
    static String email;

    static String userId;


    static String corso;


    // Formats a timestamp as yyyyMMddHHmmss
    public static String convertiData(long data) {



        // Calendar.getInstance uses the device's default time zone, so the same millisecond value
        // can format differently on different devices.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(data);

        int ye= calendar.get(Calendar.YEAR);
        String minuti="" ;
        String secondi = "";
        // Minutes, seconds, hours, month and day are each zero-padded to two digits. For example,
        // minute 5 becomes "05" and minute 42 stays "42".
        if (calendar.get(Calendar.MINUTE)<10)minuti="0"+(String.valueOf(calendar.get(Calendar.MINUTE)));
        else minuti=String.valueOf(calendar.get(Calendar.MINUTE));
        if (calendar.get(Calendar.SECOND)<10)secondi="0"+String.valueOf(calendar.get(Calendar.SECOND));
        else secondi=String.valueOf(calendar.get(Calendar.SECOND));

        String ore=String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)<10?"0"+String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)):String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));

        String mesi;
        // Calendar.MONTH is zero-based, so January comes back as 0 and is shifted to 1 before
        // padding to "01".
        int mon= calendar.get(Calendar.MONTH) + 1;
        if ( mon<10)mesi="0"+String.valueOf(mon);
        else mesi=String.valueOf( mon);


        String giorni;
        int gio= calendar.get(Calendar.DAY_OF_MONTH)  ;
        if (gio<10) giorni="0"+String.valueOf(gio);
        else giorni=String.valueOf(gio);

        // The year is not padded, so the result is 14 characters long only for four-digit years.
        // For example, month 3, day 7, 9:05:03 yields year + "0307090503".
        return String.valueOf(ye)+mesi+giorni+ore+minuti+secondi;



    }


    //gestione del trasferimento dati della prenotazione in variabil.java
    private String codiceprenotazione;

    public String getCodice()
    {
        return codiceprenotazione;
    }

    /**
     * Returns the value it just stored, so the call can be used inside an expression.
     */
    public String setCodice(String codice)
    {
        codiceprenotazione = codice;
        return  codiceprenotazione;
    }

    static int excute;



    static String key ="YOUR_API_KEY";




    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // ORing with 0x100 forces three hex digits, and substring(1,3) keeps the last two,
                // which preserves a leading zero. For example, byte 0x0A becomes 0x10A, then
                // "10a", then "0a". The full digest gives 32 lowercase hex characters.
                sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException exc) {
            exc.printStackTrace();
            // If MD5 is unavailable, the stack trace is printed and the caller gets an empty
            // string instead of an exception.
            return "";
        }
    }




    /**
     * These maps are per instance rather than static, and only numerolike2 has accessors.
     */
    HashMap<String, String> elencolike2= new HashMap<String, String>();



    public HashMap<String, Integer> getNumerolike2() {
        return numerolike2;
    }

    public void setNumerolike2(HashMap<String, Integer> numerolike2) {

        this.numerolike2 = numerolike2;
    }

    HashMap<String, Integer> numerolike2= new HashMap<String, Integer>();




    static String lessons;
    static String free;


    /**
     * Stops at the first lesson whose completed value equals "No". Any other value counts as
     * completed, so an empty list returns true. A null completed value would throw
     * NullPointerException.
     */
    public static boolean getCorsiCompleti(ArrayList<Lessons> lessons)
    {
        for (int i = 0; i<lessons.size();i++)
        {
            if(lessons.get(i).getCompleted().equals("No")) return false;
        }
        return true;

    }

    static String[] spesaarray;
    static String[] products3;
    static String tutors;
    static String partners;
    static String  identifier;



    public static String getVersionAndroid() {

        String  android_version= "";


        // Maps the running SDK level to a display label. Any level not listed, lower or higher,
        // falls through to the default label.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.KITKAT:
                android_version = "Android 4.4";
                break;
            case Build.VERSION_CODES.KITKAT_WATCH:
                android_version = "Android 4.4W";
                break;
            case Build.VERSION_CODES.LOLLIPOP:
                android_version = "Android 5.0";
                break;

            case Build.VERSION_CODES.LOLLIPOP_MR1:
                android_version = "Android 5.1";
                break;
            case Build.VERSION_CODES.M:
                android_version = "Android 6.0";
                break;


            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                android_version = "Android 4.2";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                android_version = "Android 4.3";
                break;
            case Build.VERSION_CODES.N:
                android_version = "Android 7.0";
                break;
            case Build.VERSION_CODES.N_MR1:
                android_version = "Android 7.1";
                break;

            case Build.VERSION_CODES.O:
                android_version = "Android 8.0";
                break;
            case Build.VERSION_CODES.O_MR1:
                android_version = "Android 8.1";
                break;


            default:
                android_version = "Android P";
                break;

        }

        return android_version;
    }



    // Forces the app locale to en_US; the requested language is ignored
    public static void setLanguage(Context context,String language)
    {
        // The language argument is never read; the locale is always en_US.
        Locale temp = new Locale("en", "US");
        // Locale.setDefault changes the locale for the whole process, so later formatting and
        // parsing also use en_US.
        Locale.setDefault(temp);
        Configuration conf = new Configuration();
        conf.locale = temp;

        // Updating the application context's resources affects resources loaded afterwards. The
        // null metrics argument leaves the current display metrics unchanged.
        context.getApplicationContext().getResources().updateConfiguration(conf, null);

    }






}
