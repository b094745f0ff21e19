package com.ixmeno.diary.gui.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.Request;
import com.ixmeno.diary.R;
import com.ixmeno.diary.TestHost;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.gui.MainActivity;
import com.ixmeno.diary.gui.PictureActivity;
import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.items.ItemPhoto;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the JPEG really encode and decode, so the share screen's bitmap width
 * and the posted bytes can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFacebookModuleTest
{
	private Application oApp;
	private ItemPhoto oPhoto;

	@Before
	public void setUp() throws Exception
	{
		TestHost.resetSingletons();
		oApp = RuntimeEnvironment.getApplication();
		TestHost.bindService();
		oPhoto = storePhoto("p1.jpg", Color.RED, 1000);
	}

	/** a real JPEG in the app's files, stored as a photo item; returns it read back with its id */
	private ItemPhoto storePhoto(String sName, int nColor, long nTime) throws Exception
	{
		Bitmap oBmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		oBmp.eraseColor(nColor);
		File oFile = new File(oApp.getFilesDir(), sName);
		FileOutputStream oOut = new FileOutputStream(oFile);
		oBmp.compress(Bitmap.CompressFormat.JPEG, 90, oOut);
		oOut.close();
		Items_DB oDB = Items_DB.getInstance(oApp);
		oDB.putItem(new ItemPhoto(nTime, oFile.getPath(), sName));
		ItemCommon[] vAll = oDB.getAllRecords();
		// The just-stored photo is taken as the last of all records; the copy read back carries
		// the id the database gave it.
		return (ItemPhoto) vAll[vAll.length - 1];
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the share screen as the opener's intent starts it; checks the photo and the prefilled caption */
	private ActivityController<ShareFacebookModule> openShare(Activity oOpener, long nId)
	{
		// The opener must start the share screen for a result; a plain start leaves nothing here
		// and this line fails.
		Intent oIntent = shadowOf(oOpener).getNextStartedActivityForResult().intent;
		assertEquals(ShareFacebookModule.class.getName(), oIntent.getComponent().getClassName());
		assertEquals(nId, oIntent.getLongExtra("id", -1));
		ActivityController<ShareFacebookModule> oCtrl = Robolectric.buildActivity(ShareFacebookModule.class, oIntent).setup();
		ShareFacebookModule oShare = oCtrl.get();
		// A width of 40 shows that the stored 40x30 picture is what the screen displays.
		Bitmap oShown = ((BitmapDrawable) ((ImageView) oShare.findViewById(R.id.im_image)).getDrawable()).getBitmap();
		assertEquals(40, oShown.getWidth());
		assertEquals(oShare.getString(R.string.share_photo_text), ((EditText) oShare.findViewById(R.id.ed_text)).getText().toString());
		return oCtrl;
	}

	/** clicks share and waits (bounded) for the post's callback to close the screen */
	private void shareAndWait(ShareFacebookModule oShare) throws Exception
	{
		oShare.findViewById(R.id.btn_share).performClick();
		// Up to 500 rounds of about 10 ms, roughly 5 s: the sleep lets the post run off the main
		// thread, and idle delivers its callback.
		for (int i = 0; i < 500 && !oShare.isFinishing(); i++)
		{
			idle();
			Thread.sleep(10);
		}
		assertTrue(oShare.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oShare).getResultCode());
	}

	/** opens the share screen for the photo, clicks nButton and gives an asynchronous post time to come */
	private ShareFacebookModule clickOnShareScreen(int nButton) throws Exception
	{
		ShareFacebookModule oShare = Robolectric.buildActivity(ShareFacebookModule.class,
				new Intent(oApp, ShareFacebookModule.class).putExtra("id", oPhoto.getId())).setup().get();
		oShare.findViewById(nButton).performClick();
		// Fifty fixed rounds of about 0.5 s with no early exit, since these callers wait for a
		// post that must not come.
		for (int i = 0; i < 50; i++)
		{
			idle();
			Thread.sleep(10);
		}
		return oShare;
	}

	@Test
	public void sharesFromPictureScreen() throws Exception
	{
		PictureActivity oPic = Robolectric.buildActivity(PictureActivity.class,
				new Intent(oApp, PictureActivity.class).putExtra("id", oPhoto.getId())).setup().get();
		oPic.findViewById(R.id.btn_share).performClick();
		ShareFacebookModule oShare = openShare(oPic, oPhoto.getId()).get();

		shareAndWait(oShare);
		Bundle oPost = Request.getLastPost();
		// The posted picture must equal the photo's big image data byte for byte.
		assertArrayEquals(oPhoto.getBigImageData(), oPost.getByteArray("picture"));
		assertEquals(oShare.getString(R.string.share_photo_text), oPost.getString("message"));
	}

	@Test
	public void sharesFromTimelineMenuWithEditedCaption() throws Exception
	{
		// новее, строкой выше: в меню берётся строка нажатой кнопки
		storePhoto("p2.jpg", Color.BLUE, 2000);
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		View oMenuBtn = null;
		// The timeline fills asynchronously, so poll up to about 5 s; the row is matched by its
		// holder's owner id, since p2 sits above p1.
		for (int n = 0; n < 500 && oMenuBtn == null; n++)
		{
			idle();
			ListView oList = (ListView) oMain.findViewById(R.id.tl_list);
			for (int i = 0; oList != null && i < oList.getChildCount(); i++)
			{
				Object oTag = oList.getChildAt(i).getTag();
				if (oTag instanceof ItemCommon.ViewHolder && ((ItemCommon.ViewHolder) oTag).oOwner.getId() == oPhoto.getId())
				{
					oMenuBtn = oList.getChildAt(i).findViewById(R.id.btn_item_menu);
				}
			}
			if (oMenuBtn == null) Thread.sleep(10);
		}
		assertNotNull("photo row in the timeline", oMenuBtn);
		oMenuBtn.performClick();
		shadowOf(oApp).getLatestPopupWindow().getContentView().findViewById(R.id.tv_post_facebook).performClick();

		// подпись правит пользователь и поворачивает экран: публикуется его текст
		ActivityController<ShareFacebookModule> oCtrl = openShare(oMain, oPhoto.getId());
		((EditText) oCtrl.get().findViewById(R.id.ed_text)).setText("my day");
		// Recreation stands in for the rotation; the edited caption must survive it and be the
		// text posted.
		oCtrl.recreate();
		shareAndWait(oCtrl.get());
		Bundle oPost = Request.getLastPost();
		assertArrayEquals(oPhoto.getBigImageData(), oPost.getByteArray("picture"));
		assertEquals("my day", oPost.getString("message"));
	}

	@Test
	public void photoWhoseFileIsGoneIsNotPosted() throws Exception
	{
		// The item's comments hold the file path that storePhoto gave it.
		new File(oPhoto.getComments()).delete();
		assertNull(oPhoto.getPicture());
		ShareFacebookModule oShare = clickOnShareScreen(R.id.btn_share);
		// An unreadable photo keeps the screen open and sends nothing.
		assertFalse(oShare.isFinishing());
		assertNull(Request.getLastPost());
	}

	@Test
	public void cancelPostsNothing() throws Exception
	{
		ShareFacebookModule oShare = clickOnShareScreen(R.id.btn_cancel);
		assertTrue(oShare.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oShare).getResultCode());
		assertNull(Request.getLastPost());
	}
}
