package com.ixmeno.diary.gui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ixmeno.diary.R;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.items.ItemPhoto;
import com.ixmeno.lib.utils.Log;

/**
 * Окно публикации фотографии (extra "id") на Facebook с подписью
 */
public class ShareFacebookModule extends GrandActivity0Adv
{
	private ItemPhoto oItem;
	private EditText oTextEdit;

	@Override
	protected void onCreate(Bundle oSavedInstanceState)
	{
		super.onCreate(oSavedInstanceState);
		setContentView(R.layout.activity_facebook_publishing);

		oItem = (ItemPhoto) Items_DB.getInstance(getApplicationContext()).getItem(getIntent().getLongExtra("id", -1));
		((ImageView) findViewById(R.id.im_image)).setImageBitmap(oItem.getBigImage());
		oTextEdit = (EditText) findViewById(R.id.ed_text);
		// после пересоздания текст восстановит сам EditText
		oTextEdit.setText(R.string.share_photo_text);

		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				share();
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

	/**
	 * Вход в Facebook, затем публикация фото с подписью
	 */
	private void share()
	{
		Session.openActiveSession(this, true, new Session.StatusCallback()
		{
			@Override
			public void call(Session oSession, SessionState eState, Exception oException)
			{
				if (oSession.isOpened())
				{
					postPhoto(oSession);
				}
				else if (oException != null)
				{
					Log.e("facebook login: " + oException.getMessage());
				}
			}
		});
	}

	private void postPhoto(Session oSession)
	{
		Bundle oParams = new Bundle();
		oParams.putByteArray("picture", oItem.getBigImageData());
		oParams.putString("message", oTextEdit.getText().toString());

		new Request(oSession, "me/photos", oParams, HttpMethod.POST, new Request.Callback()
		{
			@Override
			public void onCompleted(Response oResponse)
			{
				FacebookRequestError oError = oResponse.getError();
				if (oError != null)
				{
					Log.e("facebook post: " + oError.getErrorMessage());
					Toast.makeText(getApplicationContext(), oError.getErrorMessage(), Toast.LENGTH_LONG).show();
					return;
				}
				Log.d("facebook post ok: " + oItem.getId());
				setResult(RESULT_OK);
				finish();
			}
		}).executeAsync();
	}
}
