/*
 * Creates a new note or edits an existing one. When an "id" extra is given, that ItemNote is
 * loaded and its title and text fill the fields. OK either copies the fields into the item or
 * builds a new note stamped with the current time, stores it with Items_DB.putItem and finishes
 * with RESULT_OK. Cancel finishes with RESULT_CANCELED. onGetState and onSetState keep the typed
 * text in the bundle under "title" and "text".
 */
package com.ixmeno.diary.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmeno.diary.R;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.gui.common.GrandActivity0Adv;
import com.ixmeno.diary.items.ItemNote;

public class NoteActivity extends GrandActivity0Adv 
{
	private EditText oEdTitle, oEdText;
	
	private ItemNote	oItem=null;

	
	@Override
	protected void onCreate(Bundle oSavedInstanceState) 
	{
		super.onCreate(oSavedInstanceState);
		
		setContentView(R.layout.activity_note);
		
		oEdTitle = (EditText) findViewById(R.id.ed_title);
		oEdText = (EditText) findViewById(R.id.ed_text);
		
		long nId = getIntent().getLongExtra("id", -1);
		if (nId != -1)
		{
			((TextView) findViewById(R.id.tv_title)).setText(R.string.note_edit);
			// The record for nId must be an ItemNote, or the cast throws.
			oItem = (ItemNote) Items_DB.getInstance(getApplicationContext()).getItem(nId);
			oEdTitle.setText(oItem.getTitle());
			oEdText.setText(oItem.getComments());
		}
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// oItem is null only when no id was passed, so a new record is created instead of
				// updating one.
				if (oItem != null) 
				{
					oItem.setTitle(oEdTitle.getText().toString());
					oItem.setText(oEdText.getText().toString());
				}
				else oItem = new ItemNote(System.currentTimeMillis(), oEdTitle.getText().toString(), oEdText.getText().toString());
				
				Items_DB.getInstance(getApplicationContext()).putItem(oItem);
				// The result carries the starting intent, so the caller reads back the same "id"
				// extra; for a new note there is none and the caller gets -1.
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
		
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	
	@Override
	protected void onGetState(Bundle oState)
	{
		super.onGetState(oState);
		
		oState.putString("title", oEdTitle.getText().toString());
		oState.putString("text", oEdText.getText().toString());
	}

	
	@Override
	protected void onSetState(Bundle oState)
	{
		oEdTitle.setText(oState.getString("title"));
		oEdText.setText(oState.getString("text"));
		
		super.onSetState(oState);
	}
}
