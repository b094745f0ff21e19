package com.ixmeno.diary.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixmeno.diary.R;
import com.ixmeno.diary.gui.common.GrandActivity0Adv;
import com.ixmeno.diary.gui.pass.PasswordCreateActivity;
import com.ixmeno.diary.gui.pass.PasswordRemindActivity;
import com.ixmeno.lib.utils.Crypto;

/**
 * Стартовое окно: вход в дневник, по паролю, если он задан
 */
public class PortalActivity extends GrandActivity0Adv
{
	private SharedPreferences oPref;
	private EditText oEdPass;

	@Override
	protected void onCreate(Bundle oSavedInstanceState)
	{
		super.onCreate(oSavedInstanceState);
		setContentView(R.layout.activity_portal);

		oPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		oEdPass = (EditText) findViewById(R.id.ed_pass);

		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// без пароля вход свободный
				if (!hasPassword() || Crypto.checkSecretHash(oEdPass.getText().toString(), oPref.getString("private", "")))
				{
					startActivity(new Intent(PortalActivity.this, MainActivity.class));
					finish();
				}
				else
				{
					findViewById(R.id.tv_wrong).setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.btn_pass).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(PortalActivity.this, hasPassword() ? PasswordRemindActivity.class : PasswordCreateActivity.class));
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// пароль могли создать или удалить в окнах пароля
		boolean bHasPassword = hasPassword();
		findViewById(R.id.l_pass).setVisibility(bHasPassword ? View.VISIBLE : View.GONE);
		findViewById(R.id.tv_wrong).setVisibility(View.GONE);
		((Button) findViewById(R.id.btn_login)).setText(bHasPassword ? R.string.btn_login_text_w_pass : R.string.btn_login_text_wo_pass);
		((Button) findViewById(R.id.btn_pass)).setText(bHasPassword ? R.string.btn_pass_ask_remind : R.string.btn_pass_ask_create);
	}

	private boolean hasPassword()
	{
		return !TextUtils.isEmpty(oPref.getString("private", ""));
	}
}
