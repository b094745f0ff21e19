package com.ixmeno.diary.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixmeno.diary.R;
import com.ixmeno.diary.TestHost;
import com.ixmeno.diary.gui.pass.PasswordCreateActivity;
import com.ixmeno.diary.gui.pass.PasswordRemindActivity;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The portal, the password screens and the update notice. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest
{
	@Before
	public void setUp()
	{
		TestHost.resetSingletons();
		TestHost.bindService();
	}

	private Activity open(Class<? extends Activity> cActivity)
	{
		return Robolectric.buildActivity(cActivity).setup().get();
	}

	private void click(Activity oActivity, int nId)
	{
		oActivity.findViewById(nId).performClick();
		// The looper runs so the click's posted work completes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(Activity oActivity, int nId, String sText)
	{
		((EditText) oActivity.findViewById(nId)).setText(sText);
	}

	private String started(Activity oActivity)
	{
		// Each call takes the next started activity off the queue, so one click is read once.
		return shadowOf(oActivity).getNextStartedActivity().getComponent().getClassName();
	}

	private String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	private String password()
	{
		// "private" holds the stored password. An empty string means no password is set.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("private", "");
	}

	@Test
	public void withoutPasswordLoginOpensMainAndOtherButtonCreates()
	{
		Activity oPortal = open(PortalActivity.class);
		// Without a password, the password field is hidden.
		assertEquals(View.GONE, oPortal.findViewById(R.id.l_pass).getVisibility());
		assertEquals(oPortal.getString(R.string.btn_pass_ask_create), ((Button) oPortal.findViewById(R.id.btn_pass)).getText().toString());
		click(oPortal, R.id.btn_pass);
		assertEquals(PasswordCreateActivity.class.getName(), started(oPortal));
		click(oPortal, R.id.btn_login);
		assertEquals(MainActivity.class.getName(), started(oPortal));
	}

	@Test
	public void createPasswordChecksInputThenPortalAsksForIt()
	{
		Activity oCreate = open(PasswordCreateActivity.class);
		type(oCreate, R.id.ed_pass, "secret");
		// The confirmation differs, so a toast is shown and nothing is stored.
		type(oCreate, R.id.ed_pass_confirm, "other");
		click(oCreate, R.id.btn_create_pass);
		assertEquals(oCreate.getString(R.string.notify_pass_diff), toast());
		assertEquals("", password());

		Spinner oQuestion = (Spinner) oCreate.findViewById(R.id.tv_question);
		// The last question entry shows the own-question field.
		oQuestion.setSelection(oQuestion.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, oCreate.findViewById(R.id.ed_question_own).getVisibility());
		// The passwords now match, but the own question is still empty.
		type(oCreate, R.id.ed_pass_confirm, "secret");
		click(oCreate, R.id.btn_create_pass);
		assertEquals(oCreate.getString(R.string.notify_question_empty), toast());
		assertEquals("", password());

		type(oCreate, R.id.ed_question_own, "My cat?");
		type(oCreate, R.id.ed_answer, "Tom");
		click(oCreate, R.id.btn_create_pass);
		// A complete form closes the screen.
		assertTrue(oCreate.isFinishing());
		// neither the password nor the answer is kept as typed
		String sStored = password() + PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("answer", "");
		assertTrue(sStored, password().length() > 0 && !sStored.contains("secret") && !sStored.contains("Tom"));

		Activity oPortal = open(PortalActivity.class);
		assertEquals(View.VISIBLE, oPortal.findViewById(R.id.l_pass).getVisibility());
		assertEquals(oPortal.getString(R.string.btn_login_text_w_pass), ((Button) oPortal.findViewById(R.id.btn_login)).getText().toString());
		type(oPortal, R.id.ed_pass, "secret");
		click(oPortal, R.id.btn_login);
		assertEquals(MainActivity.class.getName(), started(oPortal));
	}

	@Test
	public void withPasswordOnlyTheRightOneOpensMain()
	{
		// The password is written straight into preferences, bypassing the create screen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("private", "secret").commit();
		Activity oPortal = open(PortalActivity.class);
		type(oPortal, R.id.ed_pass, "wrong");
		click(oPortal, R.id.btn_login);
		assertEquals(View.VISIBLE, oPortal.findViewById(R.id.tv_wrong).getVisibility());
		// After a wrong password, no screen is started.
		assertEquals(null, shadowOf(oPortal).getNextStartedActivity());

		// With a password set, this button opens the reminder instead of the create screen.
		click(oPortal, R.id.btn_pass);
		assertEquals(PasswordRemindActivity.class.getName(), started(oPortal));
		type(oPortal, R.id.ed_pass, "secret");
		click(oPortal, R.id.btn_login);
		assertEquals(MainActivity.class.getName(), started(oPortal));
	}

	@Test
	public void reminderChecksAnswerAndEmptyPasswordRemovesIt()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("private", "secret").putString("question", "My cat?").putString("answer", "Tom").commit();
		Activity oRemind = open(PasswordRemindActivity.class);
		assertEquals("My cat?", ((TextView) oRemind.findViewById(R.id.tv_question)).getText().toString());
		type(oRemind, R.id.ed_answer, "Jerry");
		click(oRemind, R.id.btn_check);
		assertEquals(oRemind.getString(R.string.notify_wrong_answer), toast());
		// After a wrong answer, the new-password form stays hidden.
		assertEquals(View.GONE, oRemind.findViewById(R.id.l_ask_password).getVisibility());

		type(oRemind, R.id.ed_answer, "Tom");
		click(oRemind, R.id.btn_check);
		assertEquals(View.VISIBLE, oRemind.findViewById(R.id.l_ask_password).getVisibility());
		type(oRemind, R.id.ed_pass, "new1");
		type(oRemind, R.id.ed_pass_confirm, "new1");
		click(oRemind, R.id.btn_create_pass);
		// The new password is stored, not as typed.
		assertTrue(password(), password().length() > 0 && !password().contains("new1"));
		Activity oPortal = open(PortalActivity.class);
		type(oPortal, R.id.ed_pass, "new1");
		click(oPortal, R.id.btn_login);
		assertEquals(MainActivity.class.getName(), started(oPortal));

		oRemind = open(PasswordRemindActivity.class);
		type(oRemind, R.id.ed_answer, "Tom");
		click(oRemind, R.id.btn_check);
		// Submitting with both password fields empty removes the password.
		click(oRemind, R.id.btn_create_pass);
		assertEquals(oRemind.getString(R.string.notify_delete_pass), toast());
		assertEquals("", password());
	}

	@Test
	public void updateActionShowsStoredUpdateAndOffersStore()
	{
		// An update packet with version 7 is stored before the portal opens with the update
		// intent.
		SimpleDataCommon.getInstance(RuntimeEnvironment.getApplication()).setUpPacket("{\"name\":\"update\",\"ver\":7,\"type\":\"hard\"}");
		Activity oPortal = Robolectric.buildActivity(PortalActivity.class, SettingsCommon.updateIntent).setup().get();
		AlertDialog oDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String sMessage = shadowOf(oDialog).getMessage().toString();
		assertTrue(sMessage, sMessage.contains("7") && sMessage.contains(oPortal.getString(R.string.update_want_update_now)));

		oDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent oStore = shadowOf(oPortal).getNextStartedActivity();
		// Accepting opens the store page for this package.
		assertEquals("market://details?id=com.ixmeno.diary", oStore.getDataString());
	}
}
