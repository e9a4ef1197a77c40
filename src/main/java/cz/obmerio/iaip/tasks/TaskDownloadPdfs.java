package cz.obmerio.iaip.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import cz.obmerio.iaip.R;
import cz.obmerio.iaip.callback.Callback;
import cz.obmerio.iaip.constants.Constant;
import cz.obmerio.iaip.data.DatabaseConnector;
import cz.obmerio.iaip.objects.FileEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Downloads each entity's file in list order, plus any entries added through prioritize while it
 * runs. Each file name is handled at most once per run, and failures are collected for the
 * callback.
 */
public class TaskDownloadPdfs extends AsyncTask<String, Integer, Void> implements Constant {
    protected static final String TAG = TaskDownloadPdfs.class.getSimpleName();
    Context context;
    ArrayList<FileEntity> entities;
    DatabaseConnector db = null;
    String storage; // umístění stažených souborů
    String error = null; // pokud došlo k chybě, tady je
    Callback callback;
    boolean useExternal; // použít externí úložiště - sdcard (ne /data/data/...)
    HttpURLConnection conn; // aktuální spojení, po stažení se odpojí
    /**
     * Keyed by file name, so a second entry with the same name is skipped whether the first
     * succeeded or failed. Like queue, it is also used by prioritize on the UI thread, so both are
     * concurrent collections.
     */
    ConcurrentSkipListMap<String, FileEntity> done = new ConcurrentSkipListMap<String, FileEntity>(); // co uz bylo zpracovano (stazeno nebo selhalo)
    Queue<FileEntity> queue = new ConcurrentLinkedQueue<FileEntity>(); // co pořad zbývá ke stažení

    // záznamy, u kterých selhalo stažení pdf nebo uložení cesty - pro info uživateli
    ArrayList<FileEntity> failed = new ArrayList<FileEntity>();

    /**
     * Konstruktor
     *
     * @param context     kontext volajícího
     * @param entities    seznam entit určených ke stažení
     * @param storage     umístění úložiště stažených fileů
     * @param callback    callback uživatele, pokud něco potřebuje
     * @param useExternal použít externí úložiště
     */
    public TaskDownloadPdfs(Context context, ArrayList<FileEntity> entities, String storage, Callback callback,
                            Boolean useExternal) {
        this.context = context;
        this.entities = entities;
        db = DatabaseConnector.getInstance(context);
        this.storage = storage;
        this.callback = callback;
        this.useExternal = useExternal;
    }

    /**
     * Prubeh tasku
     *
     * @param values pole hodnot. zde vždy 2
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (callback != null)
            callback.progressUpdate(values[0], values[1]);
    }

    /**
     * Stahovani souboru z fronty
     *
     * @param params params, nebude pouzito
     * @return netreba
     */
    @Override
    protected Void doInBackground(String... params) {
        if (entities != null) {
            int index; // index pri plneni fronty
            int position = 0; // kolikaty zaznam z fronty je zpracovavan
            // The total is fixed at the starting list size. Entries added later by prioritize
            // still advance position, so the first progress value can go above the second.
            int entities_size = entities.size();

            // naplnim frontu
            for (index = 0; index < entities.size(); index++)
                queue.add(entities.get(index));

            while (!queue.isEmpty()) {
                FileEntity e = queue.remove();

                // A skipped duplicate still counts toward position, but no progress update is sent
                // for it.
                if (done.containsKey(e.getFname())) { // uz zpracovano/selhalo - nic se nedeje
                    position++;
                    continue;
                }

                File f = downloadPdf(e);
                // ulozeni aktualni cesty do souboru (po uspesnem stazeni)
                if (f != null && f.exists()) {
                    e.setLocal_path(f.getPath());
                    if (!db.saveLocalPath(e)) {
                        failed.add(e); // problem s ulozenim => failed array
                    }
                } else {
                    db.setAsFailed(e); // cele stazeni selhalo => oznaceni v db
                    failed.add(e);
                }

                // Recorded after success and after failure alike, so a failed file is not retried
                // in this run.
                done.put(e.getFname(), e);

                // aktualizovani progress baru <zpracovano>, <pocetZaznamu>
                publishProgress(position + 1, entities_size);
                position++;
            }
        }

        return null;
    }

    /**
     * Stáhne pdf daného záznamu do úložiště. Před stažením ověří místo na úložišti a vytvoří
     * nadřazený adresář. Pokud soubor již existuje a má stejnou velikost, znovu se nestahuje.
     *
     * @param e záznam souboru ke stažení
     * @return soubor v úložišti, při chybě null
     */
    private File downloadPdf(FileEntity e) {
        InputStream input = null;
        File output = null;
        StatFs stat;
        try {
            // zjistim volne misto
            if (useExternal) {
                stat = new StatFs(Environment.getExternalStorageDirectory().getPath()); // sdcard
            } else {
                stat = new StatFs(Environment.getDataDirectory().getPath()); // data/data/
            }

            long bytesAvailable;
            // The long getters exist from API 18. Before that, the int results are cast first so
            // the product cannot overflow: 4096-byte blocks times 1,000,000 blocks is
            // 4,096,000,000, past the int maximum of 2,147,483,647.
            if (Build.VERSION.SDK_INT > 17) {
                bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            }
            // musi tam byt aspon ~2x volne misto, nez je velikost souboru
            if (bytesAvailable > (e.getFsize() * 2)) {
                String url_part = db.getUrlPath(e); // cast url za url_base
                String url_base = context.getResources().getString(R.string.url_base);
                // sestaveni cesty k souboru
                String storage_dir;
                // Guarantees a separator so the file name becomes a child of storage rather than a
                // suffix of its last name part.
                if (storage.endsWith("/")) {
                    storage_dir = storage;
                } else {
                    storage_dir = storage + "/";
                }
                output = new File(storage_dir + e.getFname());
                // soubor musi lezet uvnitr uloziste
                if (!isInsideStorage(new File(storage_dir), output)) {
                    throw new IOException("invalid file name " + e.getFname());
                }
                // vytvoreni nadrazeneho adresare
                File parent = output.getParentFile();
                // The result of mkdirs is not checked; if the directory is missing, the
                // FileOutputStream below throws IOException instead.
                parent.mkdirs();

                // In this branch the status is not changed and nothing is downloaded.
                if (url_part == null || url_part.length() == 0) {
                    Log.e(TAG, "WTF záznam " + e.getFname());
                } else {
                    if (url_part.charAt(url_part.length() - 1) == '/') {
                        // odstranim koncove lomitko
                        url_part = url_part.substring(0, url_part.length() - 1);
                    }

                    String full_url;
                    if (url_part.equals("vfrmanual/actual")) {
                        // pro "vfrmanual/actual" jsou soubory v podadresari "/pdf/"
                        full_url = url_base + url_part + "/pdf/" + e.getFname();
                    } else {
                        full_url = url_base + url_part + "/" + e.getFname();
                    }

                    // stahnu soubor
                    input = downloadUrl(full_url);
                    // pokud uz existuje a ma stejnou velikost jako na serveru - nic se nedeje
                    if (!output.exists() || conn.getContentLength() != output.length()) {
                        FileOutputStream outputStream = new FileOutputStream(output);
                        byte data[] = new byte[1024];
                        int count;
                        // read returns -1 at end of stream, which ends the loop.
                        while ((count = input.read(data)) > 0) {
                            outputStream.write(data, 0, count);
                        }

                        outputStream.close();
                        input.close();
                        conn.disconnect();
                        e.setStatus(ERR_OK); // 1 = existuji (lokalne)
                    } else {
                        Log.i(TAG, output.getPath() + " exists");
                        input.close();
                        conn.disconnect();
                        e.setStatus(ERR_OK); // 1 = existuji (lokalne)
                    }
                }
            } else {
                error = context.getResources().getString(R.string.label_not_enough_space); // málo místa
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            if (conn != null) conn.disconnect();
            output = null;
            e.setStatus(ERR_NOT_ON_SERVER); // -1 = chyba pri stahovani
        }

        return output;
    }


    /**
     * Ověří, že soubor leží uvnitř adresáře úložiště
     *
     * @param base adresář úložiště
     * @param file soubor
     * @return true, pokud soubor leží v úložišti
     * @throws IOException IO exceptions
     */
    private static boolean isInsideStorage(File base, File file) throws IOException {
        // The separator is appended so that a base of "/x/pdf" does not accept "/x/pdf2/a.pdf".
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Otevře spojení na URL
     *
     * @param urlString url
     * @return data z URL
     * @throws IOException IO exceptions
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        // Kept in a field so downloadPdf can read the content length and disconnect afterwards.
        conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }

    /**
     * Přidá záznam do fronty ke stažení, pokud ještě nebyl zpracován
     *
     * @param e záznam ke stažení
     */
    public synchronized void prioritize(FileEntity e) {
        if (!done.containsKey(e.getFname()))
            queue.add(e);
    }

    /**
     * Konec
     *
     * @param aVoid netreba
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // failed is never null, so the receiver cannot tell a run with failures from a full
        // success by null alone.
        if (callback != null)
            callback.reload(error, failed, TaskDownloadPdfs.class);
    }
}
