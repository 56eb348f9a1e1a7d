/*
 * Loads every image path from the MediaStore once in onCreate and shows them in a grid through an
 * inline adapter. A tap stores the chosen file in the static Global.imageFile and finishes, so the
 * caller learns the choice only by reading that field after this screen closes; leaving without a
 * tap leaves the field as it was.
 */
package com.android.hbs.beibouchat.im.image;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.im.activity.BaseActivity;
import com.android.hbs.beidouchat.im.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks an image of the phone's: its images in a grid, newest first; a tap hands the image's file
 * back through Global.imageFile and closes the picker.
 */
public class TestPicActivity extends BaseActivity {

	/**
	 * Filled once in onCreate and never changed after, so grid positions index it directly.
	 */
	private final List<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bd_activity_image_grid);
		// Only the DATA column is asked for, so column 0 below is the file path.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the grid empty.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
		GridView grid = (GridView) findViewById(R.id.gridview);
		// Resource 0 is never inflated, because getView inflates its own item layout.
		grid.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.bd_item_image_grid, parent, false);
				}
				Glide.with(TestPicActivity.this).load(new File(paths.get(position))).centerCrop()
						.into((ImageView) convertView.findViewById(R.id.image));
				return convertView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set before finish, so the value is in place by the time this screen closes.
				Global.imageFile = new File(paths.get(position));
				finish();
			}
		});
	}
}
