// Stand-in for LFilePicker (com.leon.lfilepickerlibrary), which is not served: its folder-listing picker screen.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.lfilepickerlibrary.R;
import com.leon.lfilepickerlibrary.model.ParamEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists a folder (the "param" extra's path, else external storage): its folders, walked into by a
 * click, and the files that pass the type and size filters. In file mode (chooseMode) a click picks
 * a file (toggles it in mutily mode, up to maxNum) and the add button answers the "paths" list; in
 * folder mode the add button answers the folder shown as "path". Back answers a cancel.
 */
public class LFilePickerActivity extends Activity {

    /**
     * Shows the folder as a plain ListView of names, with folders ending in "/" and picked files
     * marked "✓ ". The library's screen lists rows with file icons in a RecyclerView instead, and
     * applies the back icon and icon style options, which take no effect here.
     */
    private ParamEntity param;
    private File dir;
    private final List<File> files = new ArrayList<File>();
    private final ArrayList<String> selected = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        param = (ParamEntity) getIntent().getSerializableExtra("param");
        if (param == null) {
            param = new ParamEntity();
        }
        if (param.getTheme() != 0) {
            setTheme(param.getTheme());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lfile_picker);

        TextView title = (TextView) findViewById(R.id.lfile_title);
        title.setText(param.getTitle() == null ? "文件选择" : param.getTitle());
        if (param.getTitleStyle() != 0) {
            title.setTextAppearance(this, param.getTitleStyle());
        }
        if (param.getBackgroundColor() != null) {
            title.setBackgroundColor(Color.parseColor(param.getBackgroundColor()));
        }
        pathView = (TextView) findViewById(R.id.lfile_path);

        ListView list = (ListView) findViewById(R.id.lfile_list);
        TextView empty = (TextView) findViewById(R.id.lfile_empty);
        if (param.getNotFoundFiles() != null) {
            empty.setText(param.getNotFoundFiles());
        }
        list.setEmptyView(empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    show(file);
                    return;
                }
                String path = file.getAbsolutePath();
                if (!param.isMutilyMode()) {
                    selected.clear();
                    selected.add(path);
                    answer();
                } else if (selected.contains(path)) {
                    selected.remove(path);
                } else if (param.getMaxNum() > 0 && selected.size() >= param.getMaxNum()) {
                    Toast.makeText(LFilePickerActivity.this, "最多可选择" + param.getMaxNum() + "个文件", Toast.LENGTH_SHORT).show();
                } else {
                    selected.add(path);
                }
                show(dir);
            }
        });

        findViewById(R.id.lfile_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dir.getParentFile() != null) {
                    show(dir.getParentFile());
                }
            }
        });
        Button add = (Button) findViewById(R.id.lfile_add);
        if (param.getAddText() != null) {
            add.setText(param.getAddText());
        }
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (param.isChooseMode() && selected.isEmpty()) {
                    Toast.makeText(LFilePickerActivity.this, "请选择文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                answer();
            }
        });

        show(param.getPath() == null ? Environment.getExternalStorageDirectory() : new File(param.getPath()));
    }

    private void show(File folder) {
        dir = folder;
        pathView.setText(folder.getAbsolutePath());
        files.clear();
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File child : children) {
                if (child.isDirectory() || (param.isChooseMode() && accepts(child))) {
                    files.add(child);
                }
            }
        }
        adapter.clear();
        for (File file : files) {
            String name = file.getName();
            adapter.add(file.isDirectory() ? name + "/" : (selected.contains(file.getAbsolutePath()) ? "✓ " : "") + name);
        }
    }

    private boolean accepts(File file) {
        if (param.getFileSize() > 0 && (file.length() > param.getFileSize()) != param.isGreater()) {
            return false;
        }
        String[] types = param.getFileTypes();
        if (types == null || types.length == 0) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String type : types) {
            String suffix = type.toLowerCase(Locale.ROOT);
            if (name.endsWith(suffix.startsWith(".") ? suffix : "." + suffix)) {
                return true;
            }
        }
        return false;
    }

    private void answer() {
        Intent data = new Intent();
        if (param.isChooseMode()) {
            data.putStringArrayListExtra("paths", selected);
        } else {
            data.putExtra("path", dir.getAbsolutePath());
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
