/*
 * Runs the CSV export off the main thread. doInBackground writes the report file and returns true
 * only if every row was written. onPostExecute then shows a toast on the given activity, saying
 * the export finished or failed.
 */
package com.solmefen.routerecorder;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solmefen.core.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Writes the report rows as a CSV file, Solmefen/RouteReport.csv under routesDirectory: one line a
 * row, cells joined by commas, and a cell quoted when it holds a comma, a quote or a line break.
 */
class ExportDataCSVTask extends AsyncTask<Void, Void, Boolean> {

    private static final String className = ExportDataCSVTask.class.getSimpleName();
    private final Activity activity;
    private final List<List<String>> data;

    ExportDataCSVTask(Activity activity, List<List<String>> data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File exportDir = new File(MainActivity.routesDirectory + "/Solmefen");
        // The result of mkdirs is not checked. If the folder is still missing, the FileWriter
        // throws an IOException and the task returns false.
        exportDir.mkdirs();
        // Any earlier report is overwritten. Try-with-resources closes the writer even when a
        // write throws.
        try (FileWriter writer = new FileWriter(new File(exportDir, "RouteReport.csv"))) {
            for (List<String> row : data) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < row.size(); i++) {
                    String cell = row.get(i);
                    if (cell.contains(",") || cell.contains("\"") || cell.contains("\n"))
                        cell = "\"" + cell.replace("\"", "\"\"") + "\"";
                    // A comma goes before every cell but the first, so a row of three cells gets
                    // two commas.
                    line.append(i > 0 ? "," : "").append(cell);
                }
                writer.write(line + "\n");
            }
            return true;
        } catch (IOException e) {
            Logger.logException(e, className);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        Toast.makeText(activity, done ? R.string.export_done : R.string.export_failed, Toast.LENGTH_LONG).show();
    }
}
