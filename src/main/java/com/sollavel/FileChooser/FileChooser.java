/*
 * A list activity that shows one folder at a time: show rebuilds the parallel entries and labels
 * lists, with a parent link first when there is one, then folders and matching files in one sorted
 * list. Tapping a folder calls show again; tapping a file returns its absolute path under the
 * result extra and finishes. The extra names come from two overridable methods, so a subclass can
 * read and answer under other keys.
 */
package com.sollavel.FileChooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses folders from EXTRA_INITIAL_PATH (a file's folder, a folder, or external storage when
 * neither exists) and lists the folders and the files with one of the given endings. A chosen file
 * is returned with RESULT_OK.
 */
public class FileChooser extends ListActivity {
	private static final String PARENT = "..";
	private File folder;
	private List<String> endings;
	/**
	 * Parallel to the adapter's labels, so a tapped position indexes the File behind that label.
	 */
	private final List<File> entries = new ArrayList<File>();

	/**
	 * Subclasses override these two to use other extra names.
	 */
	protected String extensionExtra() {
		return "filterFileExtension";
	}

	protected String resultExtra() {
		return "fileSelected";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		endings = getIntent().getStringArrayListExtra(extensionExtra());
		String initialPath = getIntent().getStringExtra("EXTRA_INITIAL_PATH");
		File start = initialPath == null ? null : new File(initialPath);
		// A file path starts the browser in its folder; no path, or a path that is neither file
		// nor folder, falls back to external storage.
		if (start != null && start.isFile()) start = start.getParentFile();
		if (start == null || !start.isDirectory()) start = Environment.getExternalStorageDirectory();
		show(start);
	}

	private void show(File newFolder) {
		folder = newFolder;
		setTitle(folder.getPath());
		entries.clear();
		List<String> labels = new ArrayList<String>();
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			labels.add(PARENT);
		}
		// listFiles gives null for an unreadable folder; the list then holds only the parent link.
		File[] files = folder.listFiles();
		if (files != null) {
			// Files sort by path name, so folders and files are interleaved rather than grouped.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() || hasEnding(file.getName())) {
					entries.add(file);
					labels.add(file.isDirectory() ? file.getName() + "/" : file.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	private boolean hasEnding(String name) {
		// Without the extension extra every file is shown; endings are matched as plain,
		// case-sensitive suffixes.
		if (endings == null) return true;
		for (String ending : endings) {
			if (name.endsWith(ending)) return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File chosen = entries.get(position);
		if (chosen.isDirectory()) {
			show(chosen);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(resultExtra(), chosen.getAbsolutePath()));
			finish();
		}
	}
}
