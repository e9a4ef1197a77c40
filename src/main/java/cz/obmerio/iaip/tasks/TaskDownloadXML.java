package cz.obmerio.iaip.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import cz.obmerio.iaip.R;
import cz.obmerio.iaip.callback.Callback;
import cz.obmerio.iaip.objects.FileEntity;
import cz.obmerio.iaip.objects.Ftype;
import cz.obmerio.iaip.util.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Downloads and parses the XML feeds. The list of documents that need updating is returned through
 * the callback.
 */
public class TaskDownloadXML extends AsyncTask<String, ArrayList<FileEntity>, ArrayList<FileEntity>> {
    public static final String TAG = TaskDownloadXML.class.getSimpleName();
    Context context; // kontext, v němž je task spuštěn
    public String error = null; // chyba při stahování
    private String storage = null;
    private Callback callback; // volající pro navrat dat

    /**
     * Konstruktor
     *
     * @param context  context
     * @param callback callback pro vrácení dokumentů k aktualizaci
     */
    public TaskDownloadXML(Context context, Callback callback, String storage) {
        this.context = context;
        this.callback = callback;
        this.storage = storage;
    }

    /**
     * Stahovani jednotlivych XML, jejich parsovani a vraceni dokumentu k aktualizaci
     *
     * @param urls url zdroju xml
     * @return arraylist dokumentu ke stazeni
     */
    @Override
    protected ArrayList<FileEntity> doInBackground(String... urls) {
        // On either error the message goes to error and an empty list is returned, so the callback
        // never gets null from here.
        ArrayList<FileEntity> list;
        try {
            list = loadXmlFromNetwork(urls);
        } catch (IOException e) {
            error = context.getResources().getString(R.string.connection_error); // chyba s připojením
            e.printStackTrace();
            list = new ArrayList<>();
        } catch (XmlPullParserException e) {
            error = context.getResources().getString(R.string.xml_error); // chyba pri parsovani XML
            e.printStackTrace();
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Predani vysledku volajicimu
     *
     * @param for_update dokumenty k aktualizaci
     */
    @Override
    protected void onPostExecute(ArrayList<FileEntity> for_update) {
        super.onPostExecute(for_update);
        callback.reload(error, for_update, getClass());
    }

    /**
     * One parser reads every URL, so the returned list holds the files to update of all feeds.
     */
    private ArrayList<FileEntity> loadXmlFromNetwork(String[] urlString) throws IOException, XmlPullParserException {
        XMLParser xmlParser = new XMLParser(context);
        ArrayList<Ftype> entries = new ArrayList<>();
        InputStream stream;

        ArrayList<String> filenames = new ArrayList<>();

        for (int i = 0; i < urlString.length; i++) {
            // zparsuju
            stream = downloadUrl(urlString[i]);
            try {
                entries.addAll(xmlParser.parse(stream, urlString[i]));
                filenames.addAll(xmlParser.getFile_names());
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }

        // vycistim docasne soubory
        clearCache();
        return xmlParser.getNeeds_update();
    }

    private void clearCache() {
        try {
            String cache_path = context.getCacheDir().getPath();
            File fileCache = new File(cache_path);

            if (fileCache.exists() && fileCache.isDirectory()) {
                String[] children = fileCache.list();
                // File.delete removes only files and empty directories, so non-empty
                // subdirectories of the cache survive.
                for (int i = 0; i < children.length; i++) {
                    new File(fileCache, children[i]).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Otevře spojení na URL a stažená data uloží do dočasného souboru
     *
     * @param urlString url
     * @return data z URL
     * @throws IOException IO exceptions
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        String prefix = "iAIP-free-";

        // The device ID with the prefix is sent as the uuid query parameter. The URL must
        // therefore carry no query string of its own.
        String android_id = prefix + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        URL url = new URL(urlString + "?uuid=" + android_id);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        InputStream stream = conn.getInputStream();

        // cele xml se ulozi do temp souboru, ze ktereho se pak cte
        stream = downloadToTempAndReturnFileAsInput(stream, urlString);

        return stream;
    }

    private InputStream downloadToTempAndReturnFileAsInput(InputStream stream, String url_string) throws IOException {
        // get cache dir
        String cache_path = context.getCacheDir().getPath();
        // The name comes from the current milliseconds. An existing file with that name is
        // overwritten by the stream below.
        File cached = new File(cache_path + "/tmp" + (new Date()).getTime() + ".xml");

        if (!cached.exists()) {
            try {
                cached.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "cannot create cache file");
                // Falls back to the network stream so parsing still works without a cached copy.
                return stream; // vraci puvodni stream
            }
        }

        // pokud se zdari soubor vytvorit, ulozi se stream
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(cached);
            byte[] buf = new byte[512];
            int numRead;
            // With a non-empty buffer read never returns 0, so only -1 ends the loop.
            while ((numRead = stream.read(buf)) >= 0) {
                os.write(buf, 0, numRead);
            }
            os.flush();
            os.close();
            stream.close();

            Log.i(TAG, "cached " + cached.getPath());
            // a vraci nove vytvoreny soubor
            return new FileInputStream(cached);
        } catch (IOException e) {
            Log.e(TAG, "cache file not writeable");
            // Once copying has begun the network stream is partly read, so the error is passed on.
            if (os != null) {
                os.close();
                throw e;
            }
        }
        return stream; // vraci puvodni stream
    }
}
