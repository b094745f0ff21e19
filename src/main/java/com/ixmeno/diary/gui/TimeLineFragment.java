package com.ixmeno.diary.gui;

import static com.ixmeno.lib.utils.Dates.dayStart;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixmeno.diary.R;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.items.ItemCommon;
import com.ixmeno.diary.items.ItemCommon.EItemTypes;
import com.ixmeno.diary.items.ItemDate;
import com.ixmeno.diary.items.ItemWithContact;
import com.ixmeno.diary.utils.AsyncSaveUpdatedItems;
import com.ixmeno.diary.utils.ContactPhotoCache;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Таймлайн: все записи, кроме мест, новые сверху, с датой при смене дня; старые подгружаются страницами
 */
public class TimeLineFragment extends Fragment
{
	/** размер страницы подгрузки */
	private static final int PAGE_SIZE = 20;
	/** загруженные записи, новые первыми */
	private ArrayList<ItemCommon> oItems = new ArrayList<ItemCommon>();
	/** строки списка: записи, даты и строка ожидания */
	private ArrayList<ItemCommon> oRows = new ArrayList<ItemCommon>();
	/** идёт подгрузка старых / новых; старых больше нет */
	private boolean bLoadingOld = false, bLoadingNew = false, bEnd = false;
	private Context oContext;
	private ContactPhotoCache oImageCache;
	private Handler oHandler = new Handler();
	private TimeLineAdapter oAdapter = new TimeLineAdapter();

	/** строка ожидания в конце списка, пока есть что подгружать */
	private final ItemCommon oWaitRow = new ItemCommon(-1, EItemTypes.IT_WAIT, 0)
	{
		@Override
		protected int getLayoutResTimeline()
		{
			return R.layout.item_wait_tl;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		oContext = getActivity().getApplicationContext();
		oImageCache = new ContactPhotoCache(oContext);
		buildRows();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View oView = inflater.inflate(R.layout.fragment_timeline, container, false);
		ListView oListView = (ListView) oView.findViewById(R.id.tl_list);
		oListView.setAdapter(oAdapter);
		oListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView oView, int nState)
			{
			}

			@Override
			public void onScroll(AbsListView oView, int nFirst, int nVisible, int nTotal)
			{
				// видна последняя строка (ожидание) - подгружаем старые
				if (!bEnd && nVisible > 0 && nFirst + nVisible >= nTotal) load(false);
			}
		});
		return oView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// первый раз - первая страница, потом - то, что появилось с тех пор
		load(!oItems.isEmpty() || bEnd);
	}

	/**
	 * Подгрузка в рабочем потоке: старых - страница до самой старой показанной, новых - всё после самой новой
	 */
	private void load(final boolean bNew)
	{
		if (bNew ? bLoadingNew : bLoadingOld) return;
		if (bNew) bLoadingNew = true;
		else bLoadingOld = true;
		final long nFrom = oItems.isEmpty() ? (bNew ? 0 : Long.MAX_VALUE) : oItems.get(bNew ? 0 : oItems.size() - 1).getTimeStamp();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final ArrayList<ItemCommon> oLoaded = new ArrayList<ItemCommon>();
				Items_DB oDB = Items_DB.getInstance(oContext);
				if (bNew)
				{
					// новые приходят по возрастанию времени
					ItemCommon[] vItems;
					long nTime = nFrom;
					while ((vItems = oDB.getRecordsAfter(nTime, PAGE_SIZE)).length > 0)
					{
						for (ItemCommon oItem : vItems) oLoaded.add(0, oItem);
						nTime = vItems[vItems.length - 1].getTimeStamp();
					}
				}
				else oLoaded.addAll(Arrays.asList(oDB.getRecordsBefore(nFrom, PAGE_SIZE)));
				// контакты и их фото, как в ListActivity
				for (ItemCommon oItem : oLoaded)
				{
					if (oItem.isItemWithContact() && oItem.getImage() == null)
					{
						if (!((ItemWithContact) oItem).hasContact())
							((ItemWithContact) oItem).restoreContact(oContext);
						((ItemWithContact) oItem).updateContactPhoto(oImageCache);
					}
				}
				oHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (bNew)
						{
							oItems.addAll(0, oLoaded);
							bLoadingNew = false;
						}
						else
						{
							oItems.addAll(oLoaded);
							bEnd = oLoaded.isEmpty();
							bLoadingOld = false;
						}
						new AsyncSaveUpdatedItems(oContext, oLoaded).execute();
						buildRows();
					}
				});
			}
		}).start();
	}

	/**
	 * Строки списка: дата перед каждым новым днём, в конце - ожидание, если есть ещё
	 */
	private void buildRows()
	{
		ArrayList<ItemCommon> oNewRows = new ArrayList<ItemCommon>();
		long nDay = 0;
		for (ItemCommon oItem : oItems)
		{
			if (dayStart(oItem.getTimeStamp()) != nDay)
			{
				nDay = dayStart(oItem.getTimeStamp());
				oNewRows.add(new ItemDate(nDay));
			}
			oNewRows.add(oItem);
		}
		if (!bEnd) oNewRows.add(oWaitRow);
		oRows = oNewRows;
		oAdapter.notifyDataSetChanged();
	}

	/**
	 * Запись скрыта - убираем её из таймлайна
	 */
	public void notifyItemDelete(ItemCommon oItem)
	{
		oItems.remove(oItem);
		buildRows();
	}

	/**
	 * Перечитать заметку после правки; -1 - новая заметка, подгружаем новые записи
	 */
	public void refresh(long nId)
	{
		if (nId == -1)
		{
			load(true);
			return;
		}
		for (int i = 0; i < oItems.size(); i++)
			if (oItems.get(i).getId() == nId) oItems.set(i, Items_DB.getInstance(oContext).getItem(nId));
		buildRows();
	}

	private class TimeLineAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return oRows.size();
		}

		@Override
		public Object getItem(int nPos)
		{
			return oRows.get(nPos);
		}

		@Override
		public long getItemId(int nPos)
		{
			return nPos;
		}

		@Override
		public View getView(int nPos, View oConvertView, ViewGroup oParent)
		{
			// инфлейтер окна: android:onClick строк попадает в MainActivity
			return oRows.get(nPos).getViewTimeline(getActivity().getLayoutInflater(), oConvertView, oParent, getResources());
		}
	}
}
