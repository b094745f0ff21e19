package com.ixmeno.diary.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.ixmeno.diary.R;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.gui.common.GrandActivity0Adv;
import com.ixmeno.diary.gui.common.ShareFacebookModule;
import com.ixmeno.diary.items.ItemCall;
import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.items.ItemRecord;
import com.ixmeno.diary.items.ItemSMS;
import com.ixmeno.diary.utils.PlayRecordModule;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;

/**
 * Начальное окно программы, в нем содержится таймлайн и списки сущностей и запись события
 */
public class MainActivity extends GrandActivity0Adv 
{
	//временные поля
	private ItemCommon oSelectedItem;
	private View oSelectedItemView;
	private PopupWindow oMenu;
	private ImageButton oBtnTimeline, oBtnList;
	
	private EViewMode	eMode;
	private TimeLineFragment fragmentTL = null;
	private DataFragment fragmentData = null;
	
	/**
	 * PIC_REQ_CODE is 0, the same request code the Facebook share screens use, so results from
	 * both fall through to the superclass in onActivityResult.
	 */
	static int PIC_REQ_CODE = 0, NOTE_REQ_CODE = 1;
	
	
	private enum EViewMode
	{
		VM_BUTTONS,		/** режим вывода кнопок+даты */
		VM_TIMELINE		/** режим вывода таймлайна */
	}
	


	/**
	 * Создание окна
	 * @param savedInstanceState 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		if (savedInstanceState == null) eMode = EViewMode.VM_TIMELINE;
		else
		{
			// The mode is stored as an enum ordinal under "viewmode". The timeline is the default
			// when the key is missing, and the stored value must be a valid index into values().
			eMode = EViewMode.values()[savedInstanceState.getInt("viewmode", EViewMode.VM_TIMELINE.ordinal())];
		}

		// обработчик нажатия по кнопкам переключения типа вывода
		View.OnClickListener onTitleBtnClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				toggleViewMode();
				updateFragments();
			}
		};
		
		oBtnTimeline = (ImageButton) findViewById(R.id.btn_mode_timeline);
		oBtnList = (ImageButton) findViewById(R.id.btn_mode_list);
		oBtnTimeline.setOnClickListener(onTitleBtnClickListener);
		oBtnList.setOnClickListener(onTitleBtnClickListener);
		
		updateFragments();
	}
	
	@Override
	protected void onGetState(Bundle oState)
	{
		super.onGetState(oState);
		oState.putInt("viewmode", eMode.ordinal());
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		EventCollector.createEvent(getApplicationContext(), "act.open", "main");
	}
	
	/**
	 * Обработчик остановки окна
	 */
	@Override
	protected void onStop()
	{
		PlayRecordModule.getInstance(this).stop();
		super.onStop();
	}
	

	/**
	 * Обработчик нажатия кнопки "back" 
	 * переводит в представление таймлайном, если сейчас показываются вкладки
	 * иначе закрывает программу 
	 */
	@Override
	public void onBackPressed()
	{
		if (eMode == EViewMode.VM_BUTTONS)
		{
			toggleViewMode();
			updateFragments();
		}
		else super.onBackPressed();
	}
	

	/**
	 * переключает тип окна (между таймлайном и вкладками)
	 */
	private void toggleViewMode()
	{
		// Flips between the two modes: ordinal 0 (VM_BUTTONS) becomes 1, and 1 (VM_TIMELINE)
		// becomes 0. This only works while the enum has exactly two constants.
		eMode = EViewMode.values()[1 - eMode.ordinal()];
	}
	
	
	/**
	 * Выполняет смену фрагментов (при изменении режима вывода) 
	 */
	private void updateFragments()
	{
		if (eMode == EViewMode.VM_BUTTONS)
		{
			PlayRecordModule.getInstance(this).stop(); // остановка воспроизведения, если играет
			// Each fragment is created once and reused, so switching modes back and forth swaps
			// the same two instances.
			if (fragmentData == null) fragmentData = new DataFragment();
			getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.rotate_in, R.anim.rotate_out)
				.replace(R.id.fragment_container, fragmentData)
				.commit();
		}
		else if (eMode == EViewMode.VM_TIMELINE)
		{
			if (fragmentTL == null) fragmentTL = new TimeLineFragment();
			getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.rotate_in, R.anim.rotate_out)
				.replace(R.id.fragment_container, fragmentTL)
				.commit();
		}
		
		//обновление картинок кнопок
		oBtnList.setSelected(eMode == EViewMode.VM_BUTTONS);
		oBtnTimeline.setSelected(eMode == EViewMode.VM_TIMELINE);
	}
	
	
	/**
	 * Обработчик нажатия кнопки звонка: открывает окно вызова контакта
	 * @param v 
	 */
	public void onCallClick(View v)
	{
		final ItemCommon.ViewHolder oHolder = (ItemCommon.ViewHolder) v.getTag();
		try
		{
			// The catch covers a holder whose owner is not an ItemCall and a device with no app
			// for ACTION_DIAL. Either way the click is ignored.
			Uri oUri = Uri.parse( "tel:" + ((ItemCall) oHolder.oOwner).getCaller());
			Intent oIntent = new Intent(Intent.ACTION_DIAL, oUri);
			startActivity(oIntent);
		}
		catch (Exception oExp)
		{
			oExp.printStackTrace();
		}
	}
	
	/**
	 * Обработчик нажатия кнопки отправки смс: открывает окно создания смс
	 * @param v 
	 */
	public void onSMSClick(View v)
	{
		final ItemCommon.ViewHolder oHolder = (ItemCommon.ViewHolder) v.getTag();
		try
		{
			Uri oUri = Uri.parse( "sms:" + ((ItemSMS) oHolder.oOwner).getContact());
			Intent oIntent = new Intent(Intent.ACTION_VIEW);
			oIntent.setData(oUri);
			startActivity(oIntent);			
		}
		catch (Exception oExp)
		{
			oExp.printStackTrace();
		}
	}
	
	
	
	/**
	 * Обработчик нажатия кнопки воспроизведения аудио записи
	 * @param v 
	 */
	public void onPlayButtonClick(View v)
	{
		// The tagged row view sits exactly three parents above the play button. Changing the item
		// layout nesting breaks this lookup.
		final ItemRecord.ViewRecordHolder oHolder = (ItemRecord.ViewRecordHolder) ((View) v.getParent().getParent().getParent()).getTag();
		PlayRecordModule.getInstance(this).onPlayClick(oHolder);
	}
	
	
	/**
	 * Обработчик нажатия на фотке: открывает окно просмотра картинки
	 * @param v 
	 */
	public void onPhotoClick(View v)
	{
		// The same three-level parent walk as onPlayButtonClick, reaching the row that carries the
		// ViewHolder tag.
		final ItemCommon.ViewHolder oHolder = (ItemCommon.ViewHolder) ((View) v.getParent().getParent().getParent()).getTag();
		Log.d("click pic: " + oHolder.oOwner.getId() + " -- " + oHolder.oOwner);
		
		Intent oIntent = new Intent(this, PictureActivity.class);
		oIntent.putExtra("id", oHolder.oOwner.getId());
		Log.d("intent id: " + oIntent.getLongExtra("id", -1));
		startActivityForResult(oIntent, PIC_REQ_CODE);
	}
	

	/**
	 * Обработчик нажатия на заметке: открывает окно редактирования заметки
	 * @param v 
	 */
	public void onNoteClick(View v)
	{
		final ItemCommon.ViewHolder oHolder = (ItemCommon.ViewHolder) v.getTag();
		
		Intent oIntent = new Intent(this, NoteActivity.class);
		oIntent.putExtra("id", oHolder.oOwner.getId());
		startActivityForResult(oIntent, NOTE_REQ_CODE);
	}
	
	

	/**
	 * Обработчик нажатия на кнопке контекстного меню
	 * @param v 
	 */	
	public void onBtnItemMenuClick(View v)
	{
		// The menu button sits two parents below the tagged row view.
		oSelectedItemView = (View) v.getParent().getParent();
		ItemCommon.ViewHolder oHolder = (ItemCommon.ViewHolder) oSelectedItemView.getTag();
		
		oSelectedItem = oHolder.oOwner; //сохранение выделенной записи
		
		// Only photo items get a popup. For other types the selection is stored, but no menu
		// appears.
		if (oSelectedItem.getType() == ItemCommon.EItemTypes.IT_PHOTO)
		{
			Log.d("create photo context menu");
			View oMenuView = getLayoutInflater().inflate(R.layout.menu_photo, null);
			oMenu = new PopupWindow(this);
			oMenu.setContentView(oMenuView);
			oMenu.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			oMenu.showAsDropDown(v);
			// This is set after showAsDropDown, so update() is needed to apply it to the window
			// already on screen.
			oMenu.setOutsideTouchable(true);
			oMenu.update();
		}
	}
	
	/**
	 * Обработчик нажатия по пустому месту при открытом контекстном меню; закрывает меню
	 * @param v 
	 */	
	public void onMenuSpaceClick(View v)
	{
		Log.d("space" + v.getId());
		// Can be called when no popup is open, so the null check keeps dismiss from running on
		// nothing.
		if (oMenu != null) 
		{
			oMenu.dismiss();
			oMenu = null;
		}
	}


	
	
	/**
	 * Обработчик нажатия на пункте контекстного меню
	 * @param v 
	 */	
	public void onPopupMenuItemClickListener(View v)
	{
		Log.d("Click v = " + v.getId());
		switch (v.getId())
		{
		case R.id.tv_hide: //скрыть
			Log.d("HIDE PICTURE");
			oSelectedItem.hide();
			Items_DB.getInstance(getApplicationContext()).putItem(oSelectedItem);
			// Only the timeline fragment is told about the hidden item. The list fragment picks up
			// the change from the database when it next loads.
			if (fragmentTL != null) fragmentTL.notifyItemDelete(oSelectedItem);
			oSelectedItem = null;
			break;
		case R.id.tv_post_facebook: //постинг на facebook
			Log.d("POST TO FACEBOOK");
			Intent oIntent = new Intent(this, ShareFacebookModule.class);
			oIntent.putExtra("id", oSelectedItem.getId());
			startActivityForResult(oIntent, 0);
			oSelectedItem = null;
			break;
		}
		oMenu.dismiss();
		oMenu = null;
	}
	
	
	/**
	 * Дополнительная обработка результата выполнения активити
	 * @param nReqCode 
	 * @param nResCode 
	 * @param oIntent 
	 */	
	@Override
	protected void onActivityResult(int nReqCode, int nResCode, Intent oIntent) 
	{
		// Only successful note edits are handled here. The shown fragment of the mode is refreshed,
		// and the note id is -1 if the result intent has none.
		if (nReqCode == NOTE_REQ_CODE && 
				nResCode == RESULT_OK) 
		{
			if(eMode == EViewMode.VM_TIMELINE) 
			{				
				fragmentTL.refresh(oIntent.getLongExtra("id", -1));
			}
			else if(eMode == EViewMode.VM_BUTTONS) 
			{
				fragmentData.refresh();
			}
		}
		else 
		{
			super.onActivityResult(nReqCode, nResCode, oIntent);
		}
	}
}
