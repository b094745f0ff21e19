/*
 * Shows one photo at full size with its title, and lets the user step to the next or previous
 * photo, rotate it, or pass it to ShareFacebookModule; tapping the title closes the window. The
 * current photo is tracked by nItemId, taken from the "id" intent extra or from the saved state.
 * onStart loads the ItemPhoto for that id and refreshImage displays its big bitmap and title, or
 * the window finishes when the id is -1. The arrow buttons change oItem and nItemId together, so
 * the saved id always matches the photo shown.
 */
package com.ixmeno.diary.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.diary.R;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.gui.common.GrandActivity0Adv;
import com.ixmeno.diary.gui.common.ShareFacebookModule;
import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.items.ItemPhoto;

public class PictureActivity extends GrandActivity0Adv {
	private ImageView oImage;
	private TextView oNameView;
	
	private ItemPhoto oItem;
	private long nItemId;

	@Override
	protected void onCreate(Bundle oSavedInstanceState) {
		super.onCreate(oSavedInstanceState);
		setContentView(R.layout.activity_picture);
		
		if (oSavedInstanceState != null)
		{
			// getLong without a default gives 0 when "id" is missing from the bundle.
			nItemId = oSavedInstanceState.getLong("id");
		}
		else nItemId = getIntent().getLongExtra("id", -1);
		
		oImage = (ImageView) findViewById(R.id.im_image);		
		oNameView = (TextView) findViewById(R.id.tv_name);
		oNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Items_DB decides which photo comes next; null means there is none, and the
				// current photo stays on screen.
				ItemPhoto oNewItem = (ItemPhoto) Items_DB.getInstance(getApplicationContext()).getNextItem(nItemId, ItemCommon.EItemTypes.IT_PHOTO);
				if (oNewItem != null)
				{
					oItem = oNewItem;
					nItemId = oItem.getId();
					refreshImage();
				}
			}
		});
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemPhoto oNewItem = (ItemPhoto) Items_DB.getInstance(getApplicationContext()).getPrevItem(nItemId, ItemCommon.EItemTypes.IT_PHOTO);
				if (oNewItem != null)
				{
					oItem = oNewItem;
					nItemId = oItem.getId();
					refreshImage();
				}
			}
		});
		
		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent oIntent = new Intent(PictureActivity.this, ShareFacebookModule.class);
				// The share window receives the id of the photo currently shown, which may differ
				// from the one that opened this activity.
				oIntent.putExtra("id", nItemId);
				startActivityForResult(oIntent, 0);
			}
		});
		
		findViewById(R.id.btn_rot_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rotation and the reload run on the UI thread between showing and hiding the
				// progress bar. System.gc then asks the runtime to collect the replaced bitmap.
				showPB();
				oItem.rotateClockwize();
				refreshImage();
				System.gc();
				hidePB();
			}
		});
		findViewById(R.id.btn_rot_left).setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showPB();
				oItem.rotateAnticlockwize();
				refreshImage();
				System.gc();
				hidePB();
				
			}
		});
	}
	
	/**
	 * Show progress bar
	 */
	protected void showPB()
	{
		findViewById(R.id.pb_wait).setVisibility(View.VISIBLE);
	}
		
	/**
	 * Hide progress bar
	 */
	protected void hidePB()
	{
		findViewById(R.id.pb_wait).setVisibility(View.GONE);
	}
	
	@Override
	protected void onGetState(Bundle oSavedState)
	{
		super.onGetState(oSavedState);
		oSavedState.putLong("id", nItemId);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The photo is reloaded from Items_DB on every start, so oItem is set before any rotate
		// button can be pressed.
		if (nItemId != -1)
		{
			oItem = (ItemPhoto) Items_DB.getInstance(getApplicationContext()).getItem(nItemId);
			refreshImage();
		}
		else finish();
	}
	
	/**
	 * oItem must not be null here; its big image and title replace what is on screen.
	 */
	private void refreshImage()
	{
		oImage.setImageBitmap(oItem.getBigImage());
		oNameView.setText(oItem.getTitle());
	}
}
