/*
 * Lists the records of one type for one day. The day and type come from the "date" and "type"
 * extras, or from saved state under the same keys. onStart, a returned note edit and the day
 * buttons all call fillData, which loads the items on a worker thread, fills in contacts and
 * photos, and posts the finished list to the main thread, where it replaces oList and refreshes
 * the adapter. The public on...Click handlers take the ViewHolder from the clicked view's tag to
 * dial, message, show a picture, play a record or edit a note.
 */
package com.ixmeno.diary.gui;

import static com.ixmeno.diary.items.ItemCommon.EItemTypes.IT_CALL;
import static com.ixmeno.diary.items.ItemCommon.EItemTypes.IT_SMS;
import static com.ixmeno.diary.items.ItemCommon.EItemTypes.IT_UNKNOWN;
import static com.ixmeno.lib.utils.Dates.dayEnd;
import static com.ixmeno.lib.utils.Dates.dayStart;
import static com.ixmeno.lib.utils.Dates.getTimeNow;
import static com.ixmeno.lib.utils.Dates.MILLIS_IN_DAY;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.diary.R;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.gui.common.GrandActivity0Adv;
import com.ixmeno.diary.items.ItemCall;
import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.items.ItemCommon.EItemTypeNames;
import com.ixmeno.diary.items.ItemCommon.EItemTypes;
import com.ixmeno.diary.items.ItemCommon.ViewHolder;
import com.ixmeno.diary.items.ItemRecord.ViewRecordHolder;
import com.ixmeno.diary.items.ItemSMS;
import com.ixmeno.diary.items.ItemWithContact;
import com.ixmeno.diary.utils.AsyncSaveUpdatedItems;
import com.ixmeno.diary.utils.ContactPhotoCache;
import com.ixmeno.diary.utils.PlayRecordModule;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;

import java.util.ArrayList;

/**
 * деятельность по просмотру результатов по дню
 */
public class ListActivity extends GrandActivity0Adv {
	/**код запроса редактирования заметки*/
	private static int NOTE_REQ_CODE = 1;
	private ListView oListView;
	/**заголовок даты*/
	private TextView oTVDate;
	/**показываемая дата*/
	private long nViewDate = 0;
	/**первая дата, для которой есть записи*/
	private long nStartDate = 0;
	/**тип отображаемого списка*/
	private EItemTypes eType = IT_UNKNOWN;
	/**список пунктов*/
	private ArrayList<ItemCommon> oList = new ArrayList<ItemCommon>();
	/**
	 * Created only for call and SMS lists; for other types it stays null.
	 */
	private ContactPhotoCache oImageCache;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		if (savedInstanceState == null) {
			Intent oIntent = getIntent();
			nViewDate = oIntent.getLongExtra("date", 0);
			// Maps the ordinal back to the enum. A missing extra gives 0, the first constant, and
			// an index outside the enum throws ArrayIndexOutOfBoundsException.
			eType = EItemTypes.values()[oIntent.getIntExtra("type", 0)];
		} else {
			nViewDate = savedInstanceState.getLong("date", 0);
			eType = EItemTypes.values()[savedInstanceState.getInt("type", 0)];
		}
		oTVDate = (TextView) findViewById(R.id.tv_date);
		// Dividers are kept only for the call list.
		if (eType != IT_CALL) ((ListView) findViewById(R.id.list)).setDividerHeight(0);
		if (eType == IT_CALL || eType == IT_SMS) oImageCache = new ContactPhotoCache(getApplicationContext());
		
		oListView = (ListView) findViewById(R.id.list);
		// The adapter reads the oList field on every call, so assigning a new list and calling
		// refresh updates the view.
		oListView.setAdapter(new ItemListAdapter(getApplicationContext()));
		oListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The item supplies its own intent; when it returns null, the tap does nothing.
				Intent oIntent = oList.get(position).getIntentToProcess();
				if (oIntent != null) startActivity(oIntent);
			}
		});
		
		findViewById(R.id.btn_date_up).setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View v) { DayChange(1); }
		});
        findViewById(R.id.btn_date_down).setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View v) { DayChange(-1); }
		});
	}

	@Override
	protected void onGetState(Bundle oState) {
		super.onGetState(oState);
		// Saved under the same keys that onCreate and onSetState read.
		oState.putLong("date", nViewDate);
		oState.putInt("type", eType.ordinal());
	}
	
	@Override
	protected void onSetState(Bundle oState) {
		nViewDate = oState.getLong("date", 0);
		eType = EItemTypes.values()[oState.getInt("type", 0)];
		super.onSetState(oState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		fillData();
		// The event name indexes EItemTypeNames by the EItemTypes ordinal, so both enums must list
		// their types in the same order.
		EventCollector.createEvent(getApplicationContext(), "act.open", "list." + EItemTypeNames.values()[eType.ordinal()]);		
	}
	
	@Override
	protected void onStop() {
		// Playback stops whenever the activity leaves the screen.
		PlayRecordModule.getInstance(this).stop();
		super.onStop();
	}

	
	@Override
	protected void onActivityResult(int nReqCode, int nResCode, Intent oIntent) {
		// A note saved from onNoteClick reloads the list; any other result goes to the superclass.
		if (nReqCode == NOTE_REQ_CODE && nResCode == Activity.RESULT_OK) {
			fillData();
		} else
			super.onActivityResult(nReqCode, nResCode, oIntent);
	}
	
	/**
	 * Перечитываемый массив с новыми данными на следующий/предыдущий день
	 * @param nShift сдвиг в днях: 0 - текущий день, -1 - предыдущий, 1 - следующий
	 */
	protected void DayChange(int nShift) {
    	// The target lands at noon of the new day and is rounded down to its start, so a 23- or
    	// 25-hour day still moves exactly one day. It is then clamped between the first recorded
    	// day and today.
    	nViewDate = dayStart(nViewDate + MILLIS_IN_DAY * nShift + MILLIS_IN_DAY / 2);
		if (nViewDate > getTimeNow()) nViewDate = dayStart(getTimeNow());
		// The lower bound is fetched only on the first backward step; while it is 0, no clamp
		// applies.
		if (nShift < 0 && nStartDate == 0) nStartDate = Items_DB.getInstance(getApplicationContext()).getStartDate();
		if (nViewDate < nStartDate) nViewDate = dayStart(nStartDate);
		fillData();
	}

	/**
	 * перечитывание данных на новую дату
	 */
	private void fillData() {
		showPB();
		oTVDate.setText(String.format("%tF", nViewDate));
		// The items currently shown are handed to AsyncSaveUpdatedItems before a new load replaces
		// them.
		if (oList.size() > 0) new AsyncSaveUpdatedItems(getApplicationContext(), oList).execute();
		// Copied to a final local so the worker and the posted runnable compare against the day
		// they were started for.
		final long nDate = nViewDate;
		new Thread(new Runnable() {			
			@Override
			public void run() {
				Log.d("oList filling: type " + String.valueOf(eType));
				final ArrayList<ItemCommon> oListCopy = new ArrayList<ItemCommon>(); 
				// The worker loads the day it was started for. If several day changes start
				// several threads, only the one for the day still shown swaps its list in.
				final ItemCommon[] oTmpList = Items_DB.getInstance(getApplicationContext()).getRecords(nDate, dayEnd(nDate), eType);
				//грузим картинки
				for(ItemCommon oItem : oTmpList) {
					// Contacts and photos are resolved here, off the main thread, only for contact
					// items that have no image yet.
					if (oItem.isItemWithContact() && oItem.getImage() == null) {
						if (!((ItemWithContact)oItem).hasContact()) 
							((ItemWithContact)oItem).restoreContact(getApplicationContext());
						((ItemWithContact)oItem).updateContactPhoto(oImageCache);
					}
					oListCopy.add(oItem);
				}
				
				try {
					// A Handler on the main looper moves the list swap onto the UI thread.
					new Handler(getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (nDate != nViewDate) return;
							// The reference is replaced instead of refilling the shared list, so
							// the adapter never sees a half-built list.
							oList = oListCopy;
							((ItemListAdapter)oListView.getAdapter()).refresh();
							hidePB();
						}
					});
				} catch (Exception e) {}
				
				System.gc();
			}
		}).start();
	}


	/** показать индикатор подготовки данных*/
	protected void showPB() {
		findViewById(R.id.pb_wait).setVisibility(View.VISIBLE);
	}


	/** скрыть индикатор подготовки данных*/
	protected void hidePB() {
		findViewById(R.id.pb_wait).setVisibility(View.GONE);
	}

	
//-------------------   слушатели событий -------------------	
	public void onCallClick(View v) {
		// The tag holds the row's ViewHolder, and its oOwner is cast to ItemCall. Any exception,
		// such as no dialer app, is only printed.
		ViewHolder oHolder = (ViewHolder) v.getTag();
		try {
			Uri oUri = Uri.parse("tel:" + ((ItemCall) oHolder.oOwner).getCaller());
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			Intent oIntent = new Intent(Intent.ACTION_DIAL, oUri);
			startActivity(oIntent);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onSMSClick(View v) {
		ViewHolder oHolder = (ViewHolder) v.getTag();

		try {
			// The sms: URI with ACTION_VIEW opens a messaging app addressed to the item's contact.
			Uri oUri = Uri.parse("sms:" + ((ItemSMS) oHolder.oOwner).getContact());
			Intent oIntent = new Intent(Intent.ACTION_VIEW);
			oIntent.setData(oUri);
			startActivity(oIntent);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onPhotoClick(View v) {
		ViewHolder oHolder = (ViewHolder) v.getTag();
		Log.d("click pic: "+ oHolder.oOwner.getId() + " -- " + oHolder.oOwner);
		
		Intent oIntent = new Intent(this, PictureActivity.class);
		oIntent.putExtra("id", oHolder.oOwner.getId());
		Log.d("intent id: "+oIntent.getLongExtra("id", -1));
		// Request code 0 is not handled by onActivityResult's own branch, so its result goes to
		// the superclass.
		startActivityForResult(oIntent, 0);

	}

	public void onPlayButtonClick(View v) {
		// The holder is taken from the view two levels above the button, so the button must sit
		// exactly that deep inside the row.
		PlayRecordModule.getInstance(this).onPlayClick((ViewRecordHolder) ((View)v.getParent().getParent()).getTag());
	}
	
	public void onNoteClick(View v) {
		ViewHolder oHolder = (ViewHolder) v.getTag();
		
		Intent oIntent = new Intent(this, NoteActivity.class);
		oIntent.putExtra("id", oHolder.oOwner.getId());
		// NOTE_REQ_CODE makes a saved edit trigger fillData in onActivityResult.
		startActivityForResult(oIntent, NOTE_REQ_CODE);
	}
	
	
	
//----------------- тип адаптера для listview ---------------------------------------	
	private class ItemListAdapter extends BaseAdapter {
		/**плагин создания видов для элементов списка*/
		private final LayoutInflater oInflater;

	    /**
	     * инициализация адаптера
	     * @param context контекст приложения
	     */
		public ItemListAdapter(Context context) {
			// The context argument is not used; the inflater comes from the activity.
			oInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemCommon oItem = oList.get(position);
			// Each item builds or reuses its own row view from convertView.
			return oItem.getView(oInflater, convertView, parent);
		}

		@Override
		public int getCount() {
			return oList.size();
		}

		@Override
		public Object getItem(int position) { return oList.get(position); }

		@Override
		public long getItemId(int position) { return position; }
		
		public void refresh() {
			// Called after oList is swapped, so the ListView asks for the count and rows again.
			notifyDataSetChanged();
		}
		
	}	


}
