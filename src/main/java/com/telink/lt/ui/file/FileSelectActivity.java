/*
 * Browses folders starting at external storage and returns the path of a tapped file to the
 * caller. showDir fills the files list and the adapter in the same sorted order, so a tapped row's
 * position indexes the matching File. Tapping a folder opens it, and back goes up one level until
 * the start folder is reached, where back closes the picker.
 */
package com.telink.lt.ui.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.lt.R;
import com.telink.lt.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * file picker: ends with RESULT_OK and the chosen file's absolute path in the extra "Result"
 */
public class FileSelectActivity extends BaseActivity {

    private File rootDir;
    private File currentDir;
    /**
     * Kept parallel to the adapter's entries: index i here is row i on screen.
     */
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView tv_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);
        setTitle("Select File");
        enableBackNav(true);
        tv_path = findViewById(R.id.tv_path);
        ListView lv_files = findViewById(R.id.lv_files);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lv_files.setAdapter(adapter);
        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because showDir adds the names in the same order as this list.
                File file = files.get(position);
                if (file.isDirectory()) {
                    showDir(file);
                } else {
                    // The path goes in the extra named Result, and the activity closes at once.
                    setResult(RESULT_OK, new Intent().putExtra("Result", file.getAbsolutePath()));
                    finish();
                }
            }
        });
        // The start folder also marks where back stops going up.
        rootDir = Environment.getExternalStorageDirectory();
        showDir(rootDir);
    }

    /**
     * lists the folder, folders first, each group by name
     */
    private void showDir(File dir) {
        currentDir = dir;
        tv_path.setText(dir.getAbsolutePath());
        files.clear();
        // listFiles returns null for an unreadable folder, which then shows as empty rather than
        // failing.
        File[] children = dir.listFiles();
        if (children != null) {
            Collections.addAll(files, children);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // A folder sorts before a file; within each group names compare
                // case-insensitively, so "b.bin" comes before "C.bin".
                if (f1.isDirectory() != f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        adapter.clear();
        for (File file : files) {
            // A trailing slash marks folders in the list.
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }

    /**
     * goes up one folder; at the start folder the pick is cancelled
     */
    @Override
    public void onBackPressed() {
        // At the start folder the default back closes the activity without setting a result, which
        // the caller sees as cancelled.
        if (currentDir.equals(rootDir)) {
            super.onBackPressed();
        } else {
            // Below the start folder a parent always exists, so the walk up stops at the start
            // folder.
            showDir(currentDir.getParentFile());
        }
    }
}
