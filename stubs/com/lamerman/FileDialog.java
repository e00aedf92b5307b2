// Stand-in for the lamerman FileDialog library (no registry serves it): a small file chooser
// Activity, its view built in code, answering the intent extras the app passes.
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a file chooser in code from the launching intent's extras, keeps browsing inside the root
 * folder, and lists directories first, then files matching the format filter. A tap opens a
 * directory; in mode 0 a tap on a file only fills the name field and Ok finishes, otherwise the
 * tap finishes at once. The activity always returns RESULT_OK with the absolute path under
 * RESULT_PATH.
 */
public class FileDialog extends Activity {

    private File mRoot;
    private File mDir;
    private String[] mFormatFilter;
    private String mSaveAsExtension;
    private boolean mCanSelectDir;
    private final List<File> mFiles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mPathView;
    private EditText mNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean saveMode = intent.getIntExtra("SELECTION_MODE", 0) == 0;
        mCanSelectDir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
        mFormatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
        mSaveAsExtension = intent.getStringExtra("SAVE_AS_EXTENSION");
        int title = intent.getIntExtra("TITLE", 0);
        if (title != 0) {
            setTitle(title);
        }
        String root = intent.getStringExtra("ROOT_FOLDER_PATH");
        mRoot = new File(root != null ? root : "/").getAbsoluteFile();
        String start = intent.getStringExtra("START_PATH");
        File startDir = start != null ? new File(start).getAbsoluteFile() : mRoot;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPathView = new TextView(this);
        layout.addView(mPathView);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(mFiles.get(position), saveMode));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (saveMode) {
            mNameView = new EditText(this);
            mNameView.setSingleLine();
            layout.addView(mNameView);
            Button save = new Button(this);
            save.setText(android.R.string.ok);
            save.setOnClickListener(v -> save());
            layout.addView(save);
        }
        setContentView(layout);
        show(startDir.isDirectory() && isInsideRoot(startDir) ? startDir : mRoot);
    }

    private boolean isInsideRoot(File dir) {
        for (File f = dir; f != null; f = f.getParentFile()) {
            if (f.equals(mRoot)) {
                return true;
            }
        }
        return false;
    }

    private boolean accepts(File file) {
        if (file.isDirectory() || mFormatFilter == null) {
            return true;
        }
        String name = file.getName().toLowerCase();
        for (String extension : mFormatFilter) {
            if (name.endsWith(extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private void show(File dir) {
        mDir = dir;
        mPathView.setText(dir.getPath());
        mFiles.clear();
        mAdapter.clear();
        if (!dir.equals(mRoot) && dir.getParentFile() != null) {
            mFiles.add(dir.getParentFile());
            mAdapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
            for (File file : files) {
                if (accepts(file)) {
                    mFiles.add(file);
                    mAdapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
    }

    private void pick(File file, boolean saveMode) {
        if (file.isDirectory()) {
            show(file);
        } else if (saveMode) {
            mNameView.setText(file.getName());
        } else {
            finishWith(file);
        }
    }

    private void save() {
        String name = mNameView.getText().toString().trim();
        if (!name.isEmpty() && mSaveAsExtension != null
                && !name.toLowerCase().endsWith(mSaveAsExtension.toLowerCase())) {
            name += mSaveAsExtension;
        }
        File file = new File(mDir, name);
        if (file.isDirectory() && !mCanSelectDir) {
            show(file);
        } else {
            finishWith(file);
        }
    }

    private void finishWith(File file) {
        setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
        finish();
    }
}
