/*
 * Lets the user set a diary password with a recovery question and answer, and stores them in the
 * default shared preferences. onCreate binds the fields, puts back typed text from a saved bundle,
 * and wires the spinner and both buttons. The create button runs checkInputData and then
 * getQuestion. It writes the getSecretHash results for the password and the answer, plus the plain
 * question text, under "private", "answer" and "question". onGetState writes the same bundle keys
 * that onCreate reads back.
 */
package com.ixmeno.diary.gui.pass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixmeno.diary.R;
import com.ixmeno.diary.gui.common.GrandActivity0Adv;
import com.ixmeno.lib.utils.Crypto;

public class PasswordCreateActivity extends GrandActivity0Adv
{
	private EditText oEdPass;
	private EditText oEdPassConf;
	private EditText oEdOwnQuestion;
	private EditText oEdAnswer;
	private Spinner oQuestion;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_create);
		
		oEdPass			= (EditText)findViewById(R.id.ed_pass);
		oEdPassConf		= (EditText)findViewById(R.id.ed_pass_confirm);
		oEdOwnQuestion	= (EditText)findViewById(R.id.ed_question_own);
		oEdAnswer		= (EditText)findViewById(R.id.ed_answer);
		oQuestion		= (Spinner)findViewById(R.id.tv_question);
		
		// These keys must match those written in onGetState; a missing key gives null text or
		// position 0.
		if (savedInstanceState != null)
		{
			oEdPass.setText(savedInstanceState.getString("pass1"));
			oEdPassConf.setText(savedInstanceState.getString("pass2"));
			oEdOwnQuestion.setText(savedInstanceState.getString("ownquestion"));
			oEdAnswer.setText(savedInstanceState.getString("answer"));
			oQuestion.setSelection(savedInstanceState.getInt("question"));
		}
		
		((Spinner)findViewById(R.id.tv_question)).setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// The last spinner entry stands for a question the user writes, so the free-text
				// field is shown only while that entry is selected. With 4 entries, position 3
				// shows the field and positions 0 to 2 hide it.
				findViewById(R.id.ed_question_own).setVisibility(position == parent.getCount() - 1 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		findViewById(R.id.btn_create_pass).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (checkInputData())
				{
					// Runs only after validation passes; commit writes synchronously, so the
					// values are stored before RESULT_OK reaches the caller.
					SharedPreferences.Editor oPrefEd = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					oPrefEd.putString("private", Crypto.getSecretHash(oEdPass.getText().toString()));
					// The question is stored as readable text because PasswordRemindActivity reads
					// it back and shows it; only the password and answer go through
					// Crypto.getSecretHash.
					oPrefEd.putString("question", getQuestion());
					oPrefEd.putString("answer", Crypto.getSecretHash(oEdAnswer.getText().toString()));
					oPrefEd.commit();
					
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() 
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
	 * Shows a toast and returns false on the first rule that fails. The two password fields must
	 * be equal, and if the custom-question entry is chosen, its text must not be empty. Two empty
	 * password fields pass, and the answer is not checked.
	 */
	protected boolean checkInputData()
	{
		boolean bResult = true;
		
		if (!oEdPass.getText().toString().equals(oEdPassConf.getText().toString()))
		{
			Toast.makeText(getApplicationContext(), R.string.notify_pass_diff, Toast.LENGTH_LONG).show();
			bResult = false;
		}
		else if (oQuestion.getSelectedItemPosition() == oQuestion.getCount() - 1)
		{
			if (TextUtils.isEmpty(oEdOwnQuestion.getText().toString()))
			{
				Toast.makeText(getApplicationContext(), R.string.notify_question_empty, Toast.LENGTH_LONG).show();
				bResult = false;
			}
		}
		return bResult;
	}
	
	protected String getQuestion()
	{
		// Uses the same last-entry rule as the visibility listener: with 4 entries, position 3
		// returns the typed question and any other position returns the spinner item's text.
		if (oQuestion.getSelectedItemPosition() == oQuestion.getCount() - 1)
			return oEdOwnQuestion.getText().toString();
		else
			return oQuestion.getSelectedItem().toString();
	}
	
	/**
	 * Saves the typed text and the spinner position under the keys onCreate reads when the
	 * activity is recreated.
	 */
	@Override
	protected void onGetState(Bundle oState) 
	{
		super.onGetState(oState);
		oState.putString("pass1", oEdPass.getText().toString());
		oState.putString("pass2", oEdPassConf.getText().toString());
		oState.putString("ownquestion", oEdOwnQuestion.getText().toString());
		oState.putString("answer", oEdAnswer.getText().toString());
		oState.putInt("question", oQuestion.getSelectedItemPosition());
	}
}
