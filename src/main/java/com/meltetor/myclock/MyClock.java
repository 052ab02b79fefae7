/*
 * Shows the stored alarms as a list ordered by when each alarm next fires, and lets the user add,
 * edit, clone, delete and switch alarms on or off. Each onResume runs loadUI, which opens a new
 * DBHandler cursor ordered by Time and calls sortAlarms to build three parallel arrays in display
 * order. The adapter and the click and context-menu handlers turn a displayed row into a cursor
 * row through alarmPositions. Toggling a row's checkbox writes the Active column and schedules or
 * cancels the system alarm through AlarmHandler, and a one-time dialog pointing to a store listing
 * is shown from onResume.
 */
package com.meltetor.myclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class MyClock extends Activity {

	// Declarations
	ListView list;
	/**
	 * Default shared preferences; the adapter reads smallList and firstWeekDay from it while
	 * building each row.
	 */
	SharedPreferences prefs;
	/**
	 * Read in loadUI from the themeColors preference and used both as the page background and as
	 * the colour of marked repeat days.
	 */
	int themeColor;
	Context c;
	DBHandler dh;
	/**
	 * Alarm rows ordered by Time, with columns read by index: 0 ID, 1 title, 2 time, 3 sound, 4
	 * repType, 5 repDays, 6 type, 7 active. Each loadUI closes it and replaces it.
	 */
	Cursor cursor;
	Toast mToast;
	Resources res;
	AlarmHandler ah;
	/**
	 * Parallel arrays filled by sortAlarms with one entry per cursor row, in display order
	 * (earliest next firing first): alarm ID, cursor row index, and next firing time in
	 * milliseconds. Displayed row i maps to cursor row alarmPositions[i].
	 */
	int[] alarmIDs;
	int[] alarmPositions;
	long[] alarmTimes;
	AudioManager volumeControl;
	LinearLayout header;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);

		// Every volume slider will control the alarm volume
		this.setVolumeControlStream(AudioManager.STREAM_ALARM);

		// Initialize some stuff
		res = getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		c = this;
		dh = new DBHandler(this);
		volumeControl = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ah = new AlarmHandler(c);
		ImageButton clock = (ImageButton) findViewById(R.id.fullscreen_clock);
		header = (LinearLayout) findViewById(R.id.header);
		clock.setOnClickListener(openClock);
		ImageButton add = (ImageButton) findViewById(R.id.add);
		add.setOnClickListener(addAlarm);
		list = (ListView) findViewById(R.id.alarm_list);
		// Item IDs 1, 2 and 3 must match the cases in onContextItemSelected.
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo info) {

				menu.add(0, 1, 0, res.getString(R.string.edit));
				menu.add(0, 2, 0, res.getString(R.string.remove));
				menu.add(0, 3, 0, res.getString(R.string.clone));
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View child, int pos,
					long id) {
				// pos is the displayed row; alarmPositions turns it into the cursor row that
				// editAlarm reads.
				editAlarm(alarmPositions[pos]);

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so changes made in the other alarm screens appear
		// in the list.
		loadUI();
		openMyClock2UpdateDialog();
	}

	void openMyClock2UpdateDialog() {
		SharedPreferences settings = getSharedPreferences("myClock2", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The flag lives in its own preferences file, so the dialog appears once unless that file
		// is cleared.
		if (settings.getBoolean("opened", false) == false) {

			AlertDialog.Builder alert = new AlertDialog.Builder(MyClock.this);
			// Not cancelable, so the dialog closes only through one of its two buttons.
			alert.setCancelable(false);
			alert.setTitle(R.string.myclock2);
			alert.setMessage(R.string.myclock2_has_been_released);
			alert.setPositiveButton(R.string.download_myclock2,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri
									.parse("market://details?id=com.meltetor.myclock2"));
							startActivity(i);
						}
					});

			alert.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});

			alert.show();
			// The flag is written right after show and before any button is pressed, so the dialog
			// is not shown again whichever button is chosen.
			editor.putBoolean("opened", true);
			editor.commit();
		}

	}

	void loadUI() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Falls back to a fixed blue when no theme colour has been saved.
		themeColor = prefs.getInt("themeColors", Color.parseColor("#0097FF"));
		LinearLayout background = (LinearLayout) this
				.findViewById(R.id.background);
		background.setBackgroundColor(themeColor);

		// Load the Alarms, closing the ones loaded before
		if (cursor != null) cursor.close();
		// sortAlarms must run before the adapter is set, because getView reads its arrays by
		// displayed position.
		cursor = dh.select(null, "Time ASC", null);
		sortAlarms();

		list.setAdapter(new AlarmAdapter(c));

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		// Only ID 1 is added in onCreateOptionsMenu; IDs 2 and 3 open the fullscreen clock and the
		// add screen. Unknown IDs return false.
		switch (item.getItemId()) {
		case 1:
			startActivity(new Intent(this, AlarmPreferences.class));
			break;
		case 2:
			startActivity(new Intent(this, FullscreenClock.class));
			break;
		case 3:
			startActivity(new Intent(this, AddAlarm.class));
			break;
		default:
			success = false;
		}
		return success;
	}

	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();
		// Displayed row, mapped to a cursor row through alarmPositions before each action.
		int position = info.position;
		boolean success = true;

		switch (menuItem.getItemId()) {
		case 1:
			editAlarm(alarmPositions[position]);
			break;
		case 2:
			removeAlarm(alarmPositions[position]);
			break;
		case 3:
			cloneAlarm(alarmPositions[position]);
			break;
		default:
			success = false;
		}
		return success;
	}

	private View.OnClickListener openClock = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(MyClock.this, FullscreenClock.class));
		}
	};

	private View.OnClickListener addAlarm = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(MyClock.this, AddAlarm.class));
		}
	};

	public class AlarmAdapter extends BaseAdapter {
		Context mContext;

		public AlarmAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			// Equals the length of the sortAlarms arrays, because both come from the same cursor.
			return cursor.getCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout wrapper;
			// The smallList preference picks the compact row layout; a new row is inflated on
			// every call.
			if (prefs.getBoolean("smallList", false)) {
				wrapper = (LinearLayout) inflater.inflate(
						R.layout.alarm_line_small, null);
			} else {
				wrapper = (LinearLayout) inflater.inflate(R.layout.alarm_line,
						null);
			}

			// Get Alarm values
			cursor.moveToPosition(alarmPositions[position]);
			String title = cursor.getString(1);
			String repDays = cursor.getString(5);
			long active = cursor.getLong(7);
			long repType = cursor.getLong(4);

			// Toggle button for alarm active
			CheckBox checkB = (CheckBox) wrapper.findViewById(R.id.activeToggle);
			// The checkbox's view ID is set to the alarm's database ID, so the listener below can
			// tell which alarm was toggled.
			checkB.setId(alarmIDs[position]);
			if (active == 1) {
				checkB.setChecked(true);
			} else {
				checkB.setChecked(false);
			}

			checkB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					// Set Alarm as active in DB
					int id = buttonView.getId();
					// Reads a fresh copy of the row by ID, and moveToFirst assumes the alarm still
					// exists. On check, the stored time (column 2) and repeat days (column 5) go
					// to AlarmHandler to schedule the alarm; on uncheck, only the system alarm is
					// cancelled.
					Cursor tempC = dh.select("ID=" + id, "Time ASC", "1");
					tempC.moveToFirst();

					if (isChecked) {
						ContentValues val = new ContentValues(1);
						val.put("Active", 1);
						dh.updateSelected(val, "ID=" + id);
						ah.setAlarm(tempC.getLong(2), id, true,
								tempC.getString(5), true);
					} else {
						ContentValues val = new ContentValues(1);
						val.put("Active", 0);
						dh.updateSelected(val, "ID=" + id);
						ah.cancelAlarm(id);
					}
					tempC.close();
					// Rows built again, and the edit they open, read the new Active value.
					cursor.requery();

				}
			});

			// Set up the list layout
			TextView textV = (TextView) wrapper.findViewById(R.id.list_title);
			textV.setText(title);
			textV = (TextView) wrapper.findViewById(R.id.list_date);
			// Shows the next firing time computed by sortAlarms, not the stored time, using
			// local-time Date getters. The month is zero-based, so index 2 becomes 03, and getYear
			// counts from 1900.
			Date d = new Date(alarmTimes[position]);
			String month;
			if ((d.getMonth() + 1) < 10) {
				month = "0" + (d.getMonth() + 1);
			} else {
				month = "" + (d.getMonth() + 1);
			}
			String day;
			if (d.getDate() < 10) {
				day = "0" + d.getDate();
			} else {
				day = "" + d.getDate();
			}
			String alarmDate = "" + (d.getYear() + 1900) + "-" + month + "-"
					+ day;
			textV.setText(alarmDate);
			textV = (TextView) wrapper.findViewById(R.id.list_time);
			String hour;
			// 0 means 24-hour output with no suffix, 1 appends AM and 2 appends PM.
			int ampm = 0;
			if (DateFormat.is24HourFormat(c)) {
				if (d.getHours() < 10) {
					hour = "0" + d.getHours();
				} else {
					hour = "" + d.getHours();
				}
			} else {
				// Hours above 12 lose 12, hour 0 becomes 12, and hours 12 to 23 are PM. Examples:
				// 13:05 gives 01:05 PM, 00:30 gives 12:30 AM and 12:00 gives 12:00 PM.
				int tempHour = d.getHours();
				ampm = 1;
				if (tempHour > 12) {
					tempHour -= 12;
				}
				// Midnight is shown as 12 AM on a 12-hour clock
				if (tempHour == 0) {
					tempHour = 12;
				}
				if (d.getHours() > 11) {
					ampm = 2;
				}
				if (tempHour < 10) {
					hour = "0" + tempHour;
				} else {
					hour = "" + tempHour;
				}
			}
			String minute;
			if (d.getMinutes() < 10) {
				minute = "0" + d.getMinutes();
			} else {
				minute = "" + d.getMinutes();
			}
			String alarmTime = hour + ":" + minute;
			if (ampm == 1) {
				alarmTime += " AM";
			} else if (ampm == 2) {
				alarmTime += " PM";
			}
			textV.setText(alarmTime);

			// Only repeating alarms colour their days. repDays is a string of 0 and 1 characters,
			// and it needs at least seven characters or substring throws.
			if (repType > 0) {
				// Take care of the firstWeekDay preference
				if (prefs.getBoolean("firstWeekDay", false) == false) {
					// starting with monday
					LinearLayout linearL;
					// With firstWeekDay false, character 0 colours the monday view and so on
					// through character 6 for sunday. A 1 uses the theme colour; anything else
					// uses the unmarked colour.
					linearL = (LinearLayout) wrapper.findViewById(R.id.monday);
					if (repDays.substring(0, 1).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper.findViewById(R.id.tuesday);
					if (repDays.substring(1, 2).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper
							.findViewById(R.id.wednesday);
					if (repDays.substring(2, 3).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper
							.findViewById(R.id.thursday);
					if (repDays.substring(3, 4).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper.findViewById(R.id.friday);
					if (repDays.substring(4, 5).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper
							.findViewById(R.id.saturday);
					if (repDays.substring(5, 6).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper.findViewById(R.id.sunday);
					if (repDays.substring(6, 7).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
				} else {
					// starting with sunday
					LinearLayout linearL;
					// With firstWeekDay true, each character goes to the next view: character 0
					// colours the tuesday view, through character 5 for sunday and character 6 for
					// monday.
					linearL = (LinearLayout) wrapper.findViewById(R.id.tuesday);
					if (repDays.substring(0, 1).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper
							.findViewById(R.id.wednesday);
					if (repDays.substring(1, 2).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper
							.findViewById(R.id.thursday);
					if (repDays.substring(2, 3).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper.findViewById(R.id.friday);
					if (repDays.substring(3, 4).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper
							.findViewById(R.id.saturday);
					if (repDays.substring(4, 5).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper.findViewById(R.id.sunday);
					if (repDays.substring(5, 6).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
					linearL = (LinearLayout) wrapper.findViewById(R.id.monday);
					if (repDays.substring(6, 7).equals("1")) {
						linearL.setBackgroundColor(themeColor);
					} else
						linearL.setBackgroundColor(res
								.getColor(R.color.week_not_marked));
				}
			} else {
				// One time alarm
				LinearLayout linearL;
				// One-time alarms set all seven day views to the unmarked colour.
				linearL = (LinearLayout) wrapper.findViewById(R.id.monday);
				linearL.setBackgroundColor(res
						.getColor(R.color.week_not_marked));
				linearL = (LinearLayout) wrapper.findViewById(R.id.tuesday);
				linearL.setBackgroundColor(res
						.getColor(R.color.week_not_marked));
				linearL = (LinearLayout) wrapper.findViewById(R.id.wednesday);
				linearL.setBackgroundColor(res
						.getColor(R.color.week_not_marked));
				linearL = (LinearLayout) wrapper.findViewById(R.id.thursday);
				linearL.setBackgroundColor(res
						.getColor(R.color.week_not_marked));
				linearL = (LinearLayout) wrapper.findViewById(R.id.friday);
				linearL.setBackgroundColor(res
						.getColor(R.color.week_not_marked));
				linearL = (LinearLayout) wrapper.findViewById(R.id.saturday);
				linearL.setBackgroundColor(res
						.getColor(R.color.week_not_marked));
				linearL = (LinearLayout) wrapper.findViewById(R.id.sunday);
				linearL.setBackgroundColor(res
						.getColor(R.color.week_not_marked));
			}

			return wrapper;
		}
	}

	void editAlarm(int pos) {
		// pos is a cursor row index, not a displayed row, so callers map it through alarmPositions
		// first. Every column, including ID and Active, is passed to the edit screen as an extra.
		cursor.moveToPosition(pos);
		Intent sendData = new Intent(this, EditAlarm.class);
		String title = cursor.getString(1);
		String repDays = cursor.getString(5);
		String sound = cursor.getString(3);
		long date = cursor.getLong(2);
		long active = cursor.getLong(7);
		int repType = cursor.getInt(4);
		int type = cursor.getInt(6);
		int id = cursor.getInt(0);
		sendData.putExtra("title", title).putExtra("date", date);
		sendData.putExtra("sound", sound).putExtra("type", type);
		sendData.putExtra("repType", repType).putExtra("repDays", repDays);
		sendData.putExtra("active", active).putExtra("id", id);
		startActivity(sendData);
	}

	void cloneAlarm(int pos) {
		cursor.moveToPosition(pos);
		// Sends the same extras as editAlarm except ID and Active, so the clone screen gets no
		// existing alarm ID.
		Intent sendData = new Intent(this, CloneAlarm.class);
		String title = cursor.getString(1);
		String repDays = cursor.getString(5);
		String sound = cursor.getString(3);
		long date = cursor.getLong(2);
		int repType = cursor.getInt(4);
		int type = cursor.getInt(6);
		sendData.putExtra("title", title).putExtra("date", date);
		sendData.putExtra("sound", sound).putExtra("type", type);
		sendData.putExtra("repType", repType).putExtra("repDays", repDays);
		startActivity(sendData);
	}

	void sortAlarms() {
		// Get a sorted list of the upcoming alarms
		cursor.moveToFirst();
		// All three arrays are sized from the cursor. An empty cursor gives empty arrays, and both
		// loops are skipped.
		alarmIDs = new int[cursor.getCount()];
		alarmPositions = new int[cursor.getCount()];
		alarmTimes = new long[cursor.getCount()];
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			alarmPositions[i] = i;
			alarmIDs[i] = cursor.getInt(0);
			// AlarmHandler turns the stored time and repeat days into the next time the alarm
			// would fire, which is the sort key.
			alarmTimes[i] = ah.getNextAlarm(cursor.getLong(2),
					cursor.getString(5));
		}
		// Insertion sort on alarmTimes that moves the ID and cursor position along with each time.
		// The strict > keeps equal times in their cursor (Time ASC) order. Example: times 900, 300
		// and 600 at rows 0, 1 and 2 sort to 300, 600, 900 with positions 1, 2, 0.
		for (int i = 1; i < alarmTimes.length; i++) {
			long tm = alarmTimes[i];
			int id = alarmIDs[i];
			int pos = alarmPositions[i];
			int j;
			for (j = i; j > 0 && alarmTimes[j - 1] > tm; j--) {
				alarmTimes[j] = alarmTimes[j - 1];
				alarmIDs[j] = alarmIDs[j - 1];
				alarmPositions[j] = alarmPositions[j - 1];
			}
			alarmTimes[j] = tm;
			alarmIDs[j] = id;
			alarmPositions[j] = pos;
		}
	}

	void removeAlarm(int position) {
		// position is a cursor row. Its ID is used for both the database delete and the
		// AlarmHandler cancel, and loadUI then rebuilds the cursor and the sorted arrays so that
		// the row leaves the list.
		cursor.moveToPosition(position);
		// Remove Alarm from DB
		dh.deleteSelected("ID = " + cursor.getInt(0));
		// Remove Alarm from system
		ah.cancelAlarm(cursor.getInt(0));
		// reload the alarmlist
		loadUI();
	}

}
