/*
 * Resets a forgotten password in two stages. It shows the stored recovery question and checks the
 * typed answer against the stored "answer" hash. A correct answer hides the question layout and
 * shows the password layout. The new password passes through checkInputData, and its hash replaces
 * the "private" preference, a key that PasswordCreateActivity also writes.
 */
package com.ixmeno.diary.gui.pass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.diary.R;
import com.ixmeno.diary.gui.common.GrandActivity0Adv;
import com.ixmeno.lib.utils.Crypto;

public class PasswordRemindActivity extends GrandActivity0Adv
{
	private EditText oEdPass;
	private EditText oEdPassConf;
	private EditText oEdAnswer;
	private TextView oQuestion;
	private Button oBtnCheck;
	private Button oBtnSave;
	private SharedPreferences oPref;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_remind);
		
		// Kept for the life of the activity and read by both click handlers.
		oPref			= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		oEdPass			= (EditText)findViewById(R.id.ed_pass);
		oEdPassConf		= (EditText)findViewById(R.id.ed_pass_confirm);
		oEdAnswer		= (EditText)findViewById(R.id.ed_answer);
		oQuestion		= (TextView)findViewById(R.id.tv_question);
		oBtnCheck		= (Button)findViewById(R.id.btn_check);
		oBtnSave		= (Button)findViewById(R.id.btn_create_pass);
		
		if (savedInstanceState != null)
		{
			oEdPass			.setText(savedInstanceState.getString("pass1"));
			oEdPassConf		.setText(savedInstanceState.getString("pass2"));
			oEdAnswer		.setText(savedInstanceState.getString("answer"));
			oQuestion		.setText(savedInstanceState.getString("question"));
		}
		
		// Runs after the restore block, so the question from preferences always replaces any
		// restored text; a missing preference leaves the label empty.
		oQuestion.setText(oPref.getString("question", ""));
		
		oBtnCheck.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				String sAnswer = oPref.getString("answer", "");
				// Only a matching answer reveals the password stage; otherwise a toast is shown
				// and the question stage stays visible.
				if (Crypto.checkSecretHash(oEdAnswer.getText().toString(), sAnswer))
				{
					findViewById(R.id.l_ask_question).setVisibility(View.GONE);
					findViewById(R.id.l_ask_password).setVisibility(View.VISIBLE);
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.notify_wrong_answer, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		oBtnSave.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (checkInputData())
				{
					// An empty new password passes validation; the user gets a warning toast, yet
					// the getSecretHash result for the empty text is still stored under "private".
					if (TextUtils.isEmpty(oEdPass.getText().toString()))
						Toast.makeText(getApplicationContext(), R.string.notify_delete_pass, Toast.LENGTH_LONG).show();
					
					oPref.edit().putString("private", Crypto.getSecretHash(oEdPass.getText().toString())).commit();
					
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}
	
	/**
	 * Only checks that both password fields hold equal text; two empty fields count as equal.
	 */
	protected boolean checkInputData()
	{
		boolean bResult = true;
		
		if (!oEdPass.getText().toString().equals(oEdPassConf.getText().toString()))
		{
			Toast.makeText(getApplicationContext(), R.string.notify_pass_diff, Toast.LENGTH_LONG).show();
			bResult = false;
		}
		
		return bResult;
	}
	
	@Override
	protected void onGetState(Bundle oState) 
	{
		// The question text saved here is restored in onCreate but then replaced by the preference
		// value.
		super.onGetState(oState);
		oState.putString("pass1", oEdPass.getText().toString());
		oState.putString("pass2", oEdPassConf.getText().toString());
		oState.putString("answer", oEdAnswer.getText().toString());
		oState.putString("question", oQuestion.getText().toString());
	}
}
