/*
 * Builds the rows for one folder at a time, with rows and the adapter's names kept aligned by
 * index. The checked list outlives folder changes, so checks come back when the user returns to a
 * folder. Each tap either opens a folder or toggles a file, and the OK button returns the checked
 * files in the order they were checked.
 */
package org.calbetor.selectfile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jxd.eim.R;

/**
 * The SelectFile plug-in's file list: shows the folder "path" (the external storage when empty),
 * its sub-folders first, then the files whose extension is one of "fileType" (comma separated;
 * all files when empty). A tap opens a folder (".." goes back up, as far as "path") or checks a
 * file, at most "maxCount" of them (no limit when 0); "确定" hands the checked files back as the
 * string lists fileName, filePath and fileSize (bytes).
 */
public class FileSelectionListActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * The starting folder; it is the only folder shown without a ".." row.
	 */
	private File root;
	private int maxCount;
	private String[] fileTypes;
	/** the folder or file of each row */
	private final List<File> rows = new ArrayList<File>();
	/**
	 * Files checked in any folder, in the order they were checked; it builds the result and
	 * restores row checks after each folder change.
	 */
	private final ArrayList<File> checked = new ArrayList<File>();
	private TextView pathView;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_selection);
		Intent intent = getIntent();
		String path = intent.getStringExtra("path");
		root = TextUtils.isEmpty(path) ? Environment.getExternalStorageDirectory() : new File(path);
		maxCount = intent.getIntExtra("maxCount", 0);
		String fileType = intent.getStringExtra("fileType");
		// Lower-cased so that extension matching ignores case, e.g. "PDF, .doc" splits into "pdf"
		// and " .doc", which isWanted trims and strips of dots.
		fileTypes = TextUtils.isEmpty(fileType) ? new String[0] : fileType.toLowerCase(Locale.ROOT).split(",");
		pathView = (TextView) findViewById(R.id.tv_file_path);
		listView = (ListView) findViewById(R.id.lv_files);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(this);
		findViewById(R.id.btn_file_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithFiles();
			}
		});
		showFolder(root);
	}

	private void showFolder(File folder) {
		rows.clear();
		List<String> names = new ArrayList<String>();
		// Below root, the first row holds the parent folder, so a tap on ".." goes through the
		// folder branch of onItemClick.
		if (!folder.equals(root)) {
			rows.add(folder.getParentFile());
			names.add("..");
		}
		File[] files = folder.listFiles();
		// listFiles gives null for an unreadable folder or on an I/O error; the folder is then
		// shown empty.
		if (files == null) {
			files = new File[0];
		}
		// Sorted by path, which within one folder means by name; the two passes below put folders
		// before files.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				rows.add(file);
				names.add(file.getName() + "/");
			}
		}
		for (File file : files) {
			if (file.isFile() && isWanted(file.getName().toLowerCase(Locale.ROOT))) {
				rows.add(file);
				names.add(file.getName());
			}
		}
		pathView.setText(folder.getPath());
		// Clears checks left from the previous folder, then rechecks the rows already in checked.
		listView.clearChoices();
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < rows.size(); i++) {
			listView.setItemChecked(i, checked.contains(rows.get(i)));
		}
	}

	private boolean isWanted(String name) {
		for (String type : fileTypes) {
			// Matches on the dot-prefixed suffix, e.g. type " .txt" becomes ".txt", which matches
			// "notes.txt" but not a file named "txt".
			if (name.endsWith("." + type.trim().replace(".", ""))) {
				return true;
			}
		}
		// With no types given, every file matches.
		return fileTypes.length == 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = rows.get(position);
		if (file.isDirectory()) {
			showFolder(file);
		} else if (checked.remove(file)) {
			listView.setItemChecked(position, false);
		} else if (maxCount > 0 && checked.size() >= maxCount) {
			listView.setItemChecked(position, false);
			Toast.makeText(this, "最多选择" + maxCount + "个文件", Toast.LENGTH_SHORT).show();
		} else {
			checked.add(file);
			listView.setItemChecked(position, true);
		}
	}

	private void finishWithFiles() {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<String> sizes = new ArrayList<String>();
		for (File file : checked) {
			names.add(file.getName());
			paths.add(file.getAbsolutePath());
			// Sizes are byte counts as strings; a file that no longer exists reports 0.
			sizes.add(String.valueOf(file.length()));
		}
		Intent data = new Intent();
		data.putStringArrayListExtra("fileName", names);
		data.putStringArrayListExtra("filePath", paths);
		data.putStringArrayListExtra("fileSize", sizes);
		setResult(RESULT_OK, data);
		finish();
	}
}
