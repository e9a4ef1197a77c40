/*
 * Runs the two download tasks and forwards their results to one caller. TaskDownloadXML fetches
 * the two feeds and TaskDownloadPdfs fetches the files. A task field that is not null marks that
 * task as running. The field is cleared again only when the task reports back through reload, and
 * only then can a new task of that kind start. PDF downloads are refused while either task runs,
 * so the XML step comes first.
 */
package cz.obmerio.iaip.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cz.obmerio.iaip.R;
import cz.obmerio.iaip.callback.Callback;
import cz.obmerio.iaip.data.DatabaseConnector;
import cz.obmerio.iaip.objects.FileEntity;

import java.util.ArrayList;

/**
 * Správce tasků a zdroj jejich volání. Nový task se spustí jen tehdy, pokud žádný stejného druhu
 * neběží.
 */
public class TaskManager implements Callback {
    /**
     * Created eagerly as a single shared instance. getInstance overwrites context and callback on
     * every call, so only the most recent caller gets reload and progress events.
     */
    private static TaskManager ourInstance = new TaskManager();
    public static final String TAG = TaskManager.class.getSimpleName();
    private Context context = null;
    private Callback callback = null;
    private TaskDownloadXML taskDownloadXML = null;
    private TaskDownloadPdfs taskDownloadPdfs = null;

    public static TaskManager getInstance(Context context, Callback callback) {
        ourInstance.context = context;
        ourInstance.callback = callback;
        return ourInstance;
    }

    private TaskManager() {
    }

    public boolean downloadXML(String storage_path) {
        boolean started = true;
        // A second request made while the XML task is still running is ignored, and the caller
        // sees false.
        if (taskDownloadXML == null) {
            Log.i(TAG, "xml start");
            taskDownloadXML = new TaskDownloadXML(context, this, storage_path);
            taskDownloadXML.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                    context.getResources().getString(R.string.xml_url),
                    context.getResources().getString(R.string.xml_url2)});
        } else {
            started = false;
        }

        return started;
    }

    /**
     * Stahování PDF dokumentů
     *
     * @param files_to_update    seznam pdf
     * @param storage_path       cesta úložiště
     * @param hasExternalStorage dostupnost externího (!) úložiště
     * @return zda bylo startováno
     */
    public boolean downloadPdfs(ArrayList<FileEntity> files_to_update, String storage_path,
                                Boolean hasExternalStorage) {
        boolean started;
        // The XML task also blocks this, so file lists are never downloaded while the feed is
        // still being refreshed.
        if (taskDownloadPdfs == null && taskDownloadXML == null) {
            Log.i(TAG, "pdfs start");
            taskDownloadPdfs = new TaskDownloadPdfs(context, files_to_update, storage_path, this, hasExternalStorage);
            taskDownloadPdfs.execute();
            started = true;
        } else { // Stahování nebylo zahájeno, jelikož už stahování nějaké probíhá
            started = false;
        }
        return started;
    }

    /*
     * Priorita pro záznam, např. při zobrazování lze stáhnout jen pdf, které se zobrazuje.
     */
    public synchronized void prioritize(FileEntity e, String storage_path, boolean hasExternalStorage) {
        // When idle, a one-entry download starts for just this file. If only the XML task is
        // running, nothing happens and the request is dropped.
        if (taskDownloadPdfs == null && taskDownloadXML == null) {
            ArrayList<FileEntity> td = new ArrayList<>();
            td.add(e);
            taskDownloadPdfs = new TaskDownloadPdfs(context, td, storage_path, this, hasExternalStorage);
            taskDownloadPdfs.execute();
        } else if (taskDownloadPdfs != null) {
            // The running task appends the entry to its queue unless that file name is already
            // done.
            taskDownloadPdfs.prioritize(e);
        }
    }

    public boolean isRunningXML() {
        return taskDownloadXML != null;
    }

    public boolean isRunningPdfs() {
        return taskDownloadPdfs != null;
    }

    @Override
    public void reload(String error, Object obj, Class caller) {
        // This is called from each task's onPostExecute. The matching field is cleared here, which
        // allows the next task of that kind to start.
        if (caller == TaskDownloadPdfs.class) {
            // pdfs
            taskDownloadPdfs = null; // vypnu

            Log.i(TAG, "pdfs end");

            // The PDF task passes its failed list, which it never leaves null. So "all" is marked
            // current after every PDF run, even when some files failed or when only one file was
            // prioritized.
            if (obj != null) { // update dojel do konce,
                DatabaseConnector.getInstance(context).setXmlTime("all"); // vse je aktualni
            }

        } else if (caller == TaskDownloadXML.class) {
            // xml
            taskDownloadXML = null; // vypnu
            Log.i(TAG, "xml end");
        }

        // predani vysledku volajicimu
        if (callback != null)
            callback.reload(error, obj, caller);
    }

    /**
     * Both numbers come straight from TaskDownloadPdfs: the count of processed queue entries and
     * the initial list size.
     */
    @Override
    public void progressUpdate(int done, int total_count) {
        if (callback != null)
            callback.progressUpdate(done, total_count);

    }
}
