/*
 * Deletes the file at path on a background thread, ignoring whether the delete succeeded.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<Void, Void, Void> {
    public final String path;

    public FileDeleteTask(String path) {
        this.path = path;
    }

    @Override
    public Void doInBackground(Void... voids) {
        new File(path).delete();
        return null;
    }
}
