/*
 * Lets the user browse folders and pick one file. showDir fills mFiles and the list rows in the
 * same order, so a clicked position maps straight to its File. onListItemClick then either shows
 * that folder or returns the file.
 */
package com.galmefen.super2048;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A file picker. It lists the folder given as the intent's data under the title of the extra
 * "explorer_title"; a folder opens, ".." goes up, and a file ends it with RESULT_OK and the file's
 * Uri as data.
 */
public class ExDialog extends ListActivity {
    /**
     * Parallel to the adapter rows: index i here is list position i, with the parent folder first
     * when there is one.
     */
    private final List<File> mFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("explorer_title"));
        // The starting folder comes from the intent's data Uri, which must be present.
        showDir(new File(getIntent().getData().getPath()));
    }

    private void showDir(File dir) {
        mFiles.clear();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // A filesystem root has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            mFiles.add(dir.getParentFile());
            rows.add(row(R.drawable.ex_folder, "..", ""));
        }
        // listFiles gives null when the folder can't be read, which leaves only the ".." row.
        File[] files = dir.listFiles();
        if (files != null) {
            // File sorts by path name, so entries appear in name order with folders and files
            // mixed.
            Arrays.sort(files);
            for (File file : files) {
                mFiles.add(file);
                rows.add(file.isDirectory() ? row(R.drawable.ex_folder, file.getName(), "")
                        : row(R.drawable.ex_doc, file.getName(), file.length() + " B"));
            }
        }
        setListAdapter(new SimpleAdapter(this, rows, R.layout.listview,
                new String[] {"img", "title", "info"}, new int[] {R.id.img, R.id.title, R.id.info}));
    }

    private static Map<String, Object> row(int img, String title, String info) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("img", img);
        row.put("title", title);
        row.put("info", info);
        return row;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = mFiles.get(position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
