/*
 * Shows one day of the diary: a date header with previous and next buttons, a count for each
 * record type, and buttons that open per-type lists, take a photo, write a note or record a voice
 * note. DayChange keeps nViewDate, the start of the shown day, between the first recorded day and
 * today, then counts that day's records on an AsyncTask and writes them into the counters. The
 * count buttons pass nViewDate and a type ordinal to ListActivity, or only the date to
 * MapActivity. Recording is driven by RecorderUnit callbacks, which share bIsAudioRecording with
 * the click handler and onDestroy and redraw the record button with a ring sized by the input
 * level.
 */
package com.ixmeno.diary.gui;

import static com.ixmeno.lib.utils.Dates.dayEnd;
import static com.ixmeno.lib.utils.Dates.dayStart;
import static com.ixmeno.lib.utils.Dates.getTimeNow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Log;
import com.ixmeno.diary.R;
import com.ixmeno.diary.db.Items_DB;
import com.ixmeno.diary.items.ItemCommon.EItemTypes;
import com.ixmeno.diary.service.PhotoUnit;
import com.ixmeno.diary.service.RecorderUnit;
import com.ixmeno.diary.service.RecorderUnit.OnRecordEventListener;
import com.ixmeno.lib.utils.Dates;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * "каркас" вкладки дня
 */
public class DataFragment extends Fragment {

	/**
	 * Application context taken in onCreate; used to build intents and toasts and to reach the
	 * database.
	 */
	private Context oContext; 
	/**заголовок даты и счетчики для кнопок*/
	private TextView oTVDate, oCntMsg, oCntCalls, oCntRoutes, oCntPhoto, oCntAudio, oCntNote;
	/**показываемая дата*/
	private long nViewDate = Dates.dayStart(Dates.getTimeNow());
	/**первая дата, для которой есть записи*/
	private long nStartDate = 0;
	/**индикатор занятности загрузки данных при дефолтном обновлении*/
	private View oPbDayChange;
	/**контрол времени записи аудио*/
	private TextView oTVRecTime;
	/**кнопка для кнопки записи*/
	private ImageButton oBtnRecAudio;
	/** Признак активности записи*/
	private AtomicBoolean bIsAudioRecording = new AtomicBoolean(false);
	/**главный элемент отображения фрагмента*/
	private View oMainView;
	
	/**
	 * обработчик нажатий на кнопки фрагмента, вызывает соответсвующие Activity
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() { 
		
		@Override
		public void onClick(View v) {
			// Every list button passes the shown day's start as "date" and an EItemTypes ordinal
			// as "type", the keys ListActivity reads back through EItemTypes.values(); the routes
			// button opens MapActivity with the date only.
			switch(v.getId()) {
				case R.id.btn_messages: {
					Intent oIntent = new Intent(oContext, ListActivity.class);
					oIntent.putExtra("date", nViewDate);
					oIntent.putExtra("type", EItemTypes.IT_SMS.ordinal());
					startActivity(oIntent);
				} break;
				case R.id.btn_calls: {
					Intent oIntent = new Intent(oContext, ListActivity.class);
					oIntent.putExtra("date", nViewDate);
					oIntent.putExtra("type", EItemTypes.IT_CALL.ordinal());
					startActivity(oIntent);
				} break;
				case R.id.btn_routes: {
					Intent oIntent = new Intent(oContext, MapActivity.class);
					oIntent.putExtra("date", nViewDate);
					startActivity(oIntent);
				} break;
				case R.id.btn_photo: {
					Intent oIntent = new Intent(oContext, ListActivity.class);
					oIntent.putExtra("date", nViewDate);
					oIntent.putExtra("type", EItemTypes.IT_PHOTO.ordinal());
					oIntent.putExtra("showpreview", true);
					startActivity(oIntent);
				} break;
				case R.id.btn_audio: {
					Intent oIntent = new Intent(oContext, ListActivity.class);
					oIntent.putExtra("date", nViewDate);
					oIntent.putExtra("type", EItemTypes.IT_REC.ordinal());
					oIntent.putExtra("showplayer", true);
					startActivity(oIntent);
				} break;
				case R.id.btn_note: {
					Intent oIntent = new Intent(oContext, ListActivity.class);
					oIntent.putExtra("date", nViewDate);
					oIntent.putExtra("type", EItemTypes.IT_NOTE.ordinal());
					startActivity(oIntent);
				} break;
				// Any other view wired to this listener only shows a toast.
				default: 
					Toast.makeText(oContext, "Кнопка не работает", Toast.LENGTH_LONG).show();
			}
			
		}
	};
	
	
	/**
	 * Чтобы остановить имеющиеся записи с микрофона
	 */
	private RecorderUnit oAudioUnit;
	/**
	 * Обработчик нажатий на кнопку записи голосовой заметки
	 */
	private View.OnClickListener onRecordButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// When not recording, a fresh listener and RecorderUnit are built; the icon and the
			// flag change only when the unit reports onStart. When recording, the current unit is
			// asked to stop, and its onStop restores the button.
			if ( !bIsAudioRecording.get() ) {
				
				RecorderUnit.OnRecordEventListener oListener = new OnRecordEventListener() {
					// The raw level is divided by nKoef to get a ring radius in pixels, which is
					// clamped to nMin..nMax. For example, level 10000 gives 10000 / 200 = 50,
					// inside 45..57, while level 2000 gives 10 and is raised to 45.
					private double nKoef = 200;
					final int nSize = 115;
					final int nMin = 45;
					final int nMax = 57;
					// The icon is decoded in onStart and each onLevel draws on a copy of it, so
					// onLevel relies on onStart having run first.
					private Bitmap oBmp;			
					final Paint oPaint = new Paint();
					// The start time set in onStart is the baseline for the elapsed-time label.
					private long nRecStartTime;
					
					@Override
					public void onStop(String sFilePath) {
						Log.d("ON STOP RECORDING");
						// Clearing the flag first makes any level runnable that is still queued
						// skip its update, so it cannot overwrite the icon reset on the next line.
						bIsAudioRecording.set(false);
						oBtnRecAudio.setImageResource(R.drawable.icon_record);
						// Reloads the shown day's counts so the finished recording is counted,
						// then hides the timer.
						DayChange(0);
						oTVRecTime.setVisibility(View.GONE);
					}
					
					@Override
					public void onStart() {				
						Log.d("ON START RECORDING");
						oBtnRecAudio.setImageResource(R.drawable.icon_stop_emb);				
						bIsAudioRecording.set(true);
						// A 3-pixel anti-aliased outline in the recording colour; this paint draws
						// the level ring.
						oPaint.setColor(getResources().getColor(R.color.record_recording));
						oPaint.setAntiAlias(true);
						oPaint.setStyle(Style.STROKE);
						oPaint.setStrokeWidth(3);
						oBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_stop_emb);
						nRecStartTime = getTimeNow();
						oTVRecTime.setVisibility(View.VISIBLE);
						
					}
					
					@Override
					public void onLevel(int nLevel) {					
						Log.d("ON RECORD LEVEL " + nLevel);
						// The division is done in double and the cast truncates after clamping,
						// e.g. 11480 / 200 = 57.4 becomes 57.
						final int nVal = (int) Math.min(Math.max( nLevel / nKoef, nMin), nMax);
						Log.d("val = " + nVal + " nKoef = " + nKoef + " radius = " + nVal);
						// Each callback makes a new ARGB bitmap, copies the icon into it and draws
						// the ring at its centre, so oBmp itself is never altered.
						final Bitmap oSrcBitmap = Bitmap.createBitmap(oBmp.getWidth(), oBmp.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas tempCanvas = new Canvas(oSrcBitmap);					
						tempCanvas.drawBitmap(oBmp, 0, 0, null);
						tempCanvas.drawCircle(oSrcBitmap.getWidth() / 2, oSrcBitmap.getHeight() / 2, nVal, oPaint);
						
						// the button's own queue: the fragment may already be detached
						oBtnRecAudio.post(new Runnable() {
							
							@Override
							public void run() {
								// Skips the update if recording stopped before this runnable ran.
								if (bIsAudioRecording.get()) {
									oBtnRecAudio.setImageDrawable(new BitmapDrawable(getResources(), oSrcBitmap));									
									// The elapsed milliseconds become whole seconds for
									// formatElapsedTime, e.g. 75000 ms gives 75 and shows as
									// 01:15.
									oTVRecTime.setText(DateUtils.formatElapsedTime( (getTimeNow() - nRecStartTime) / Dates.MILLIS_IN_SECOND ));
								}
								
							}
						});
					}
				};
				// The unit is kept so that the else branch and onDestroy can stop it.
				oAudioUnit = new RecorderUnit(oContext, null, 60, oListener);
				
			} else {
				oAudioUnit.stopRecord();
			}

		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used instead of the activity so it stays valid for intents
        // and database calls made from callbacks.
        oContext = getActivity().getApplicationContext();
     }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);    	
    	// Not attached here; the view is kept because the lookups happen in onActivityCreated.
    	oMainView = inflater.inflate(R.layout.fragment_data, container, false);        
       return oMainView;
    }       
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// All view lookups below must come before the final DayChange(0), which writes to oTVDate,
    	// the counters and oPbDayChange.
    	super.onActivityCreated(savedInstanceState);
    	
		//инициализация кнопок
        oMainView.findViewById(R.id.btn_make_note).setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				Intent oIntent = new Intent(oContext, NoteActivity.class);
				// Started through the activity, so the result reaches the activity's
				// onActivityResult with MainActivity.NOTE_REQ_CODE, not this fragment.
				getActivity().startActivityForResult(oIntent, MainActivity.NOTE_REQ_CODE);				
			}
		});
        
        oMainView.findViewById(R.id.btn_make_photo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new PhotoUnit(oContext).MakeSnapShot();
				
				// Reloads the counts for the shown day after the snapshot call returns.
				DayChange(0);
			}
		});
        
        
        oTVRecTime = (TextView) oMainView.findViewById(R.id.tv_rectime);
        
        oBtnRecAudio = (ImageButton) oMainView.findViewById(R.id.btn_make_audio);
        // The shared listener toggles between start and stop based on bIsAudioRecording.
        oBtnRecAudio.setOnClickListener(onRecordButtonClickListener);
        
		//инициализация заголовка
        oMainView.findViewById(R.id.btn_date_up).setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View v) {
				// Next day; DayChange clamps at today, so repeated taps stay on today.
				DayChange(1);
			}
		});
        oMainView.findViewById(R.id.btn_date_down).setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				// Previous day; DayChange clamps at the first day that has records.
				DayChange(-1);
			}
		});
        oTVDate = (TextView) oMainView.findViewById(R.id.tv_date);
        oCntMsg = (TextView) oMainView.findViewById(R.id.tv_cnt_messages);
        oCntCalls= (TextView) oMainView.findViewById(R.id.tv_cnt_calls);
        oCntRoutes= (TextView) oMainView.findViewById(R.id.tv_cnt_routes);
        oCntPhoto= (TextView) oMainView.findViewById(R.id.tv_cnt_photo);
        oCntAudio= (TextView) oMainView.findViewById(R.id.tv_cnt_audio);
        oCntNote= (TextView) oMainView.findViewById(R.id.tv_cnt_note);
        oPbDayChange = oMainView.findViewById(R.id.pb_date);
        
        oMainView.findViewById(R.id.btn_messages).setOnClickListener(onButtonClick);
        oMainView.findViewById(R.id.btn_calls).setOnClickListener(onButtonClick);
        oMainView.findViewById(R.id.btn_routes).setOnClickListener(onButtonClick);
        oMainView.findViewById(R.id.btn_photo).setOnClickListener(onButtonClick);
        oMainView.findViewById(R.id.btn_audio).setOnClickListener(onButtonClick);
        oMainView.findViewById(R.id.btn_note).setOnClickListener(onButtonClick);
        
		// The first load shows today, the initial value of nViewDate.
		DayChange(0);
    }
    
    
    protected void DayChange(int nShift) {
    	// Moves the shown day by nShift days, where 0 just reloads, and then clamps it. It is
    	// never later than now, which snaps back to today's start, and never earlier than the
    	// first day that has records. The shift lands at noon of the new day and is rounded to its
    	// start, so a 23- or 25-hour day (a clock change) still moves exactly one day.
    	nViewDate = dayStart(nViewDate + Dates.MILLIS_IN_DAY * nShift + Dates.MILLIS_IN_DAY / 2);
		if (nViewDate > getTimeNow()) nViewDate = dayStart(getTimeNow());
		// The first recorded day is read from the database lazily, on the first backward step
		// only. Until then nStartDate is 0 and the lower clamp never applies.
		if (nShift < 0 && nStartDate == 0) nStartDate = Items_DB.getInstance(oContext).getStartDate();
		if (nViewDate < nStartDate) nViewDate = dayStart(nStartDate);		
		// %tF prints the date as yyyy-MM-dd in the default time zone.
		oTVDate.setText(String.format("%tF", nViewDate));
		
		// Counting runs on a background thread. onPreExecute and onPostExecute run on the UI
		// thread, showing the progress view and then filling the counters.
		new AsyncTask<Long, Integer, HashMap<EItemTypes, Integer>>() {
			Long nDate;
			@Override
			protected HashMap<EItemTypes, Integer> doInBackground(Long... params) {
				// The requested day is kept so onPostExecute can tell whether it is still the one
				// shown.
				nDate = params[0];
				return Items_DB.getInstance(oContext).getRecordsCount(nDate, dayEnd(nDate));
			}
			
			@Override
			protected void onPostExecute(HashMap<EItemTypes, Integer> oCounts) {
				// Long unboxes for the comparison. Counts for a day the user has already left are
				// dropped, and the progress view stays visible for the newer task to hide.
				if (nDate == nViewDate) {
					oCntMsg.setText("" + oCounts.get(EItemTypes.IT_SMS));
					oCntCalls.setText(""+oCounts.get(EItemTypes.IT_CALL));
					oCntRoutes .setText("" + oCounts.get(EItemTypes.IT_LOC));
					oCntPhoto .setText("" +oCounts.get(EItemTypes.IT_PHOTO));
					oCntAudio .setText("" +oCounts.get(EItemTypes.IT_REC));
					oCntNote .setText("" +oCounts.get(EItemTypes.IT_NOTE));

					oPbDayChange.setVisibility(View.GONE);
				}
				super.onPostExecute(oCounts);
			};

			
			@Override
			protected void onPreExecute() {
				// Shown before every load; hidden only by the task whose day is still current.
				oPbDayChange.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}
			
		}.execute(nViewDate);
    }
    
    @Override
    public void onDestroy() {
    	// a recording does not outlive the fragment: its level callbacks draw on its views
    	if (bIsAudioRecording.get()) oAudioUnit.stopRecord();
    	super.onDestroy();
    }

    /**
     * Public entry point to reload the counts for the day already shown, without moving it.
     */
    public void refresh() {
    	DayChange(0);
    }

}
