/*
 * Collects the settings for a new temperature recording in a form, checks them, and writes them to
 * an NFC tag once the user arms the write and holds a tag near the device. onCreate gives each
 * numeric field a range watcher and registers it in two lookups, one for validateForm and one for
 * profile defaults, then removes views the device layout does not support. Picking a profile in
 * the spinner rebuilds the free-text logistical fields. The Start button calls
 * startNewRecording(View), which validates the form and clears the idle flag, so the next tag in
 * onNewIntent runs an NfcTagTask whose readTag builds a TemperatureRecording from the form. A
 * preference decides whether the start is given as a delay in minutes or as a date and time picked
 * in two dialogs.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrelia.font.FontEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.data.DataList;
import eu.dorvafen.blulib.data.FieldNotFoundException;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.nfc.NfcForegroundHelper;
import eu.dorvafen.blulib.nfc.TagAsyncTask;
import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.prefs.AppPrefs.PrefKey;
import eu.dorvafen.blulib.prefs.AppPrefs.PrefMode;
import eu.dorvafen.blulib.prefs.AppPrefs.TempUnit;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.LayoutRegistry;
import eu.dorvafen.blulib.tag.Profile;
import eu.dorvafen.blulib.tag.Profile.ProfileEntry;
import eu.dorvafen.blulib.tag.ProfileSet;
import eu.dorvafen.blulib.tag.TagReader;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import eu.dorvafen.blulib.tag.TagMemoryMap.ConfigParameter;
import eu.dorvafen.blulib.tag.ParameterRegistry.DeviceParameter;
import eu.dorvafen.blutagcontrol.nfc.NfcTagTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.ulmonitor.tagctl.R;

/**
 * Also serves as the listener for both picker dialogs, so onDateSet and onTimeSet are called back
 * on this activity.
 */
public class StartNewRecordingActivity extends MainActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Holds the generated logistical field views; their ids run 1, 2, 3 in profile order, and
	 * startNewRecording(Tag) relies on that order to read them back.
	 */
	protected ViewGroup logisticalContainer;
	/**
	 * Profile chosen in the spinner; null until the first selection, and startNewRecording(View)
	 * will not arm a write while it is null.
	 */
	protected Profile profile;
	/**
	 * Text fields checked by validateForm; a field is taken out of this list when its view is
	 * removed from the layout.
	 */
	private ArrayList<TextView> inputViews;
	/**
	 * Maps predefined profile entries to the fixed form views that receive their default values in
	 * restoreLogisticalFields.
	 */
	private HashMap<DeviceParameter, View> viewsByKey;
	/**
	 * View ids of the delay-in-minutes group; removeUnusedStartFields keeps at most one of this
	 * group and the start date group, and onChangeManualStart enables or disables whichever
	 * remains.
	 */
	private static final int[] delayFieldIds = { R.id.startRecordingDelay, R.id.startRecordingDelayHeader, R.id.startRecordingDelayUnit};
	private static final int[] startRecordingFieldIds = { R.id.startRecording, R.id.startRecordingHeader };
	/**
	 * Arming state for onNewIntent: false means the next tag starts a write, true means tags are
	 * only passed to TagReader.connectTag. It starts true; startNewRecording(View) and the re-arm
	 * task set it false, and onNewIntent sets it back to true in one atomic step when it takes a
	 * tag for writing.
	 */
	private AtomicBoolean idle = new AtomicBoolean(true);
	/**
	 * Write task in flight, kept so onDestroy can dismiss its progress; cleared at the end of
	 * onResult.
	 */
	private NfcTagTask nfcTask = null;
	/**
	 * Date chosen in the date picker; it keeps the time of day it was created with until onTimeSet
	 * overwrites hours and minutes.
	 */
	private Calendar pickedDate = null;
	/**
	 * Start time used in date mode; null means no date was picked and the start delay is 0.
	 * onTimeSet points it at the same Calendar object as pickedDate.
	 */
	private Calendar pickedDateTime = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the number-input preference set to EDITOR selects the editor layout; any other
		// value, including an unset one, gives the default layout. Both layouts must contain every
		// view id looked up below.
		if( AppPrefs.PrefMode.EDITOR.name().equals(AppPrefs.getInstance(this).getString(PrefKey.setting_key_input_numbers))) {
			setContentView(R.layout.activity_start_new_recording_ed);
		} else {
			setContentView(R.layout.activity_start_new_recording);
		}

		inputViews = new ArrayList<TextView>();
		viewsByKey = new HashMap<DeviceParameter, View>();

		TextView view;
		// Each numeric field gets a watcher that sets or clears its error as the text changes, and
		// is added to both inputViews and viewsByKey. The measurement cycle accepts 10 to 7200.
		view = (TextView) findViewById(R.id.measurementCycle);
		view.addTextChangedListener( new IntRangeWatcher(10, 7200, view) );
		inputViews.add(view);
		viewsByKey.put(DeviceParameter.__measurementCycle, view);

		view = (TextView) findViewById(R.id.decisionParam1);
		view.addTextChangedListener( new IntRangeWatcher(10, 9999, view) );
		inputViews.add(view);
		viewsByKey.put(DeviceParameter.__decisionParam1, view);

		view = (TextView) findViewById(R.id.decisionParam2);
		view.addTextChangedListener( new IntRangeWatcher(0, 9999, view) );
		inputViews.add(view);
		viewsByKey.put(DeviceParameter.__decisionParam2, view);

		view = (TextView) findViewById(R.id.startRecordingDelay);
		// The delay is capped at Short.MAX_VALUE (32767) minutes, the same bound applied when a
		// picked date is turned into a delay.
		view.addTextChangedListener( new IntRangeWatcher(0, Short.MAX_VALUE, view) );
		inputViews.add(view);
		viewsByKey.put(DeviceParameter.__startRecordingDelay, view);

		view = (TextView) findViewById(R.id.minTemp);
		// Temperatures are checked in the unit the user has chosen, from -250 to 250, and
		// FloatRangeWatcher keeps one decimal.
		view.addTextChangedListener( new FloatRangeWatcher(-250, 250, view) );
		inputViews.add(view);
		viewsByKey.put(DeviceParameter.__minTemp, view);

		view = (TextView) findViewById(R.id.maxTemp);
		view.addTextChangedListener( new FloatRangeWatcher(-250, 250, view) );
		inputViews.add(view);
		viewsByKey.put(DeviceParameter.__maxTemp, view);
		
		view = (TextView) findViewById(R.id.activationEnergy);
		view.addTextChangedListener( new FloatRangeWatcher(-250, 250, view) );
		inputViews.add(view);
		viewsByKey.put(DeviceParameter.__activationEnergy, view);
		
		// The start-by-button checkbox goes only into viewsByKey, since it has no text to
		// validate.
		viewsByKey.put(DeviceParameter.__startByButton, findViewById(R.id.startByButton));
		
		initActionBar();

		logisticalContainer = (ViewGroup) findViewById(R.id.logisticalContainer);
		
		BlutagData.getInstance();

		// activation energy is never edited here
		View v = findViewById(R.id.activationEnergyTitle);
		((LinearLayout) v.getParent()).removeView(v);
		v = findViewById(R.id.activationEnergyLayout); 
		((LinearLayout) v.getParent()).removeView(v);
		// The view is taken out of inputViews so validateForm ignores it.
		v = findViewById(R.id.activationEnergy);
		inputViews.remove(v);
		viewsByKey.remove(v);

		// no manual start on this device
		if( LayoutRegistry.supportsStartByButton() == false ) {
			// Removing the content row takes the checkbox off the screen and out of viewsByKey, so
			// profile defaults no longer check it, though a __startByButton entry still disables
			// the delay field.
			v = findViewById(R.id.startByButtonContent);
			((LinearLayout) v.getParent()).removeView(v);
			v = findViewById(R.id.startByButton);
			inputViews.remove(v);
			viewsByKey.remove(DeviceParameter.__startByButton);
		}

		// no way to do breach duration
		if( LayoutRegistry.supportsBreachDuration() == false ) {
			v = findViewById(R.id.breachDurationTypeContent);
			((LinearLayout) v.getParent()).removeView(v);
		}

		// no start delay on this device: recording is always started by button
		if( LayoutRegistry.supportsStartDelay() == false ) {
			// The checkbox is forced on and locked, so startNewRecording(Tag) writes the
			// start-by-button value while the checkbox is in the layout.
			CheckBox startByButtonView = (CheckBox) findViewById(R.id.startByButton);
			startByButtonView.setEnabled(false);
			startByButtonView.setChecked(true);
			
			v = findViewById(R.id.startRecordingDelayHeader);
			((LinearLayout) v.getParent()).removeView(v);
			v = findViewById(R.id.startRecordingDelayContent);
			((LinearLayout) v.getParent()).removeView(v);
			v = findViewById(R.id.startRecordingDelay);
			inputViews.remove(v);
			viewsByKey.remove(startByButtonView);	 
		}

		// Layout defaults become hints. startNewRecording(Tag) parses the hint whenever its field
		// is left empty, so a hint must be a number in the display unit. A null default keeps the
		// hint from the layout.
		String s = LayoutRegistry.getDefaultMinTemp();
		if ( s != null) {
			((TextView) findViewById(R.id.minTemp)).setHint(s);
		}
		s = LayoutRegistry.getDefaultMaxTemp();
		if ( s != null) {			
			((TextView) findViewById(R.id.maxTemp)).setHint(s);
		}
		// The same unit symbol is shown on both temperature rows.
		String tempSymbol = AppPrefs.getInstance(getApplication()).getTempUnitSymbol();
		((TextView) findViewById(R.id.maxTempUnitSym)).setText(tempSymbol);
		((TextView) findViewById(R.id.minTempUnitSym)).setText(tempSymbol);

		// The start fields are trimmed before the spinner is set up; the spinner's selection
		// listener then fills the form from the chosen profile.
		removeUnusedStartFields();
		setupProfileSpinner(savedInstanceState);
	}

	/**
	 * Rebuilds the logistical fields for the current profile and copies its defaults into the
	 * fixed form views. Saved text comes from a CertificateData parsed from the bundle's
	 * logisticalData string and is looked up under keys "1", "2" and so on, which match the
	 * generated view ids; a missing key falls back to the entry's default. The same bundle from
	 * onCreate is reused on every spinner selection.
	 */
	protected void restoreLogisticalFields(Bundle savedInstanceState) {
		CertificateData data;
		if (savedInstanceState == null || savedInstanceState.getString("logisticalData") == null) {
			data = null;
		} else {
			data = new CertificateData(savedInstanceState.getString("logisticalData"));
		}
		// Cleared first so switching profile does not stack the previous profile's fields under
		// the new ones.
		logisticalContainer.removeAllViews();
		// n is both the saved-state key and the view id, and it only advances for generated
		// fields: a profile of [__minTemp, "Order", "Carrier"] gives ids 1 and 2 to Order and
		// Carrier.
		int n = 1;
		if (profile != null) {
			// One LayoutParams object, weight 1 with a top margin, is shared by every generated
			// field.
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			lparam.setMargins(0, (int) getResources().getDimension(R.dimen.inputTextTopMargin), 0, 0);
			for (ProfileEntry field : profile.getEntries()) {
				DeviceParameter key = keyFor(field);
				if (key != null) {
					// handle reserved fields
					if (key == DeviceParameter.__startByButton) {
						CheckBox startByButton = (CheckBox) viewsByKey.get(key);
						// Any non-empty default checks the box; an empty or null default leaves it
						// as it was and never unchecks it.
						if ((startByButton != null) && (field.getDefaultValue() != null) && !"".equals(field.getDefaultValue()) ){
							startByButton.setChecked(true);
						}
						// The delay field is disabled whenever the profile has a start-by-button
						// entry, whatever that entry's default is.
						TextView vStartRecordingDelay = (TextView) viewsByKey.get(DeviceParameter.__startRecordingDelay);
						if (vStartRecordingDelay != null) {
							vStartRecordingDelay.setEnabled(false);  // start by button implies start recording delay is not needed
						}
					} else {
						TextView view = (TextView) viewsByKey.get(key);
						if (view != null) {
							// Setting text fires the field's range watcher, so an out-of-range
							// default shows an error at once and makes validateForm fail.
							view.setText(field.getDefaultValue());
						}
					}
					// Keyed entries never get a generated view or an id, which keeps the id count
					// in step with startNewRecording(Tag).
					continue;
				}
				FontEditText fieldView = (FontEditText) getLayoutInflater().inflate(R.layout.blu_edit_text, null);
				if (field.isPredefined()) {
					// Predefined names are looked up as string resources of this package, so each
					// predefined logistical name needs a string resource of that name.
					fieldView.setHint(getString(getResources().getIdentifier(field.getName(), "string", getPackageName())));
				} else {
					fieldView.setHint(field.getName());
				}
				boolean done = false;
				if (data != null) {
					try {
						// A saved value takes precedence over the profile default, even when the
						// saved text is empty.
						fieldView.setText(data.getString(Integer.toString(n)));
						done = true;
					} catch (FieldNotFoundException e) {
						// That is completely OK
					}
				}
				if (!done && field.getDefaultValue() != null) {
					fieldView.setText(field.getDefaultValue());
				}
				// The id is taken from the same n used for the saved-state lookup above, so the
				// saved value and the view share one number.
				fieldView.setId(n++);
				fieldView.setLayoutParams(lparam);
				logisticalContainer.addView(fieldView);
			}
		}
	}

	/**
	 * Only predefined entries whose name exactly matches a DeviceParameter constant, such as
	 * "__minTemp", map to a form view; custom entries and unknown predefined names give null and
	 * become logistical fields.
	 */
	private DeviceParameter keyFor(ProfileEntry field) {
		if (field.isPredefined()) {
			try {
				return DeviceParameter.valueOf(field.getName());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onResume: tag dispatch is switched off whenever the activity pauses and
		// switched back on when it resumes.
		NfcForegroundHelper.disableNfcDispatch(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		NfcForegroundHelper.enableNfcDispatch(this);
	}

	@Override
	protected void onDestroy() {
		// A task still running has its progress display dismissed before the activity is torn
		// down.
		if (nfcTask != null) {
			nfcTask.dismissProgress();
		}
		super.onDestroy();
	}

	/**
	 * Button handler: with a profile and no field errors it clears idle, making the next tag a
	 * write, and asks the user to bring the tag near. Nothing is written here; the write happens
	 * in onNewIntent.
	 */
	public void startNewRecording(View view) {
		if (profile == null) {
			SnackbarHelper.showSnackbar(this, R.string.profile_is_not_set, false);
		} else if (!validateForm()) {
			return;
		} else {
			idle.set(false);
			// Dispatch is enabled again here because onResult turns it off after each write
			// attempt.
			NfcForegroundHelper.enableNfcDispatch(this);
			SnackbarHelper.showSnackbar(this, getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			return;
		}
		// The tag extra is removed once read, so this intent no longer carries a tag afterwards.
		intent.removeExtra(NfcAdapter.EXTRA_TAG);
		// compareAndSet succeeds only while armed (idle false) and flips the flag in the same
		// step, so a second tag arriving before the write ends is only connected and not written
		// again.
		if (!idle.compareAndSet(false, true)) {
			TagReader.getInstance().connectTag(tag);
			return;
		}
		// The task's readTag builds and writes the recording; onResult reports the outcome and
		// re-arms.
		NfcTagTask.ModeState state = new NfcTagTask.ModeState(NfcTagTask.Operation.StartNewRecording);
		nfcTask = new NfcTagTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, tag, state) {
			@Override
			protected void onResult(NfcTagTask.Result result) {
				NfcForegroundHelper.disableNfcDispatch(StartNewRecordingActivity.this);

				// Success, or a tag whose recording is already running, closes the screen with
				// RESULT_OK; any other failure keeps the form open for a retry.
				if (result.getSeverity() == NfcTagTask.Severity.OK) {					
					SnackbarHelper.showSnackbar(StartNewRecordingActivity.this, R.string.new_recording_created, true);
					StartNewRecordingActivity.this.setResult(Activity.RESULT_OK, null);
					StartNewRecordingActivity.this.finish();
				} else {
					// The already-started case is recognised by the exact message text.
					if (result.getMessage().equals("RECORDING_ALREADY_STARTED")) {
						SnackbarHelper.showSnackbar(StartNewRecordingActivity.this, R.string.recording_already_started, false);
						StartNewRecordingActivity.this.setResult(Activity.RESULT_OK, null);
						StartNewRecordingActivity.this.finish();
					} else { 
						SnackbarHelper.showSnackbar(StartNewRecordingActivity.this, R.string.operation_not_completed_try_again, false);
					}
				}
				// re-arm tag handling after a short pause
				new TagAsyncTask() {

					@Override
					protected void handleResult(String r) {
						// idle is cleared only after the three-second sleep, so the next tag can
						// start a write without pressing the button again, even after a failure;
						// during the sleep idle stays true and tags are only connected.
						idle.set(false);
					}

					@Override
					protected void doWork() {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
					}
				}.execute(new Void[2]);
				// Cleared once the result is handled, so onDestroy finds nothing to dismiss.
				nfcTask = null;
			}

			@Override
			protected void readTag(Tag tag) throws TagException {
				// Calls the Tag overload that builds the recording, not the button handler.
				StartNewRecordingActivity.this.startNewRecording(tag);
			}
		};
		nfcTask.execute(tag);
	}

	/**
	 * Lists profile names in ProfileSet order; a selection index is mapped back with
	 * getProfiles().get(pos), which depends on that order staying the same between the two calls.
	 * The bundle is captured by the listener for every later selection.
	 */
	protected void setupProfileSpinner(final Bundle savedInstanceState) {
		Spinner spinner = (Spinner) findViewById(R.id.profilesList);
		List<String> profileNames = new ArrayList<String>();
		for (Profile p : ProfileSet.getInstance(this).getProfiles()) {
			profileNames.add(p.getName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(this, android.R.layout.simple_spinner_item, profileNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				profile = ProfileSet.getInstance(StartNewRecordingActivity.this).getProfiles().get(pos);
				restoreLogisticalFields(savedInstanceState);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});
	}

	/**
	 * Whole minutes since the epoch, truncated, so 14:05:00 and 14:05:59 give the same minute.
	 */
	private long toMinutes(Date date) {
		return date.getTime() / 1000 / 60;
	}

	/**
	 * Reads the whole form into a TemperatureRecording and sends it to the tag; empty numeric
	 * fields fall back to their hints. Logistical values are stored under the entry names, not
	 * under the numeric ids used for saved state. A FieldNotFoundException from the data store is
	 * rethrown as TagException.
	 */
	protected void startNewRecording(Tag tag) throws TagException {
		TemperatureRecording recording = new TemperatureRecording();
		TextView view;
		CertificateData logisticalData = new CertificateData();
		// ids are counted the same way as in restoreLogisticalFields: from 1, and only for entries
		// that keyFor leaves unmapped.
		if (profile.getEntries() != null) {
			int id = 1;
			for (ProfileEntry field : profile.getEntries()) {
				if (keyFor(field) == null) {
					view = (TextView) logisticalContainer.findViewById(id++);
					try {
						logisticalData.put(field.getName(), view.getText());
					} catch (FieldNotFoundException e) {
						throw new TagException(e);
					}
				}
			}
		}
		// When a location is known it is added under "$$pos" as a one-element list holding
		// latitude, longitude and the current time in whole seconds since the epoch.
		Location loc = BlutagData.getInstance().getLocation();
		if (loc != null) {
			CertificateData pos = new CertificateData();
			pos.put("lat", loc.getLatitude());
			pos.put("lon", loc.getLongitude());
			pos.putLong("d", new Date().getTime() / 1000);
			DataList posList = new DataList();
			posList.add(pos);
			logisticalData.put("$$pos", posList);
			Log.i("logisticalData", logisticalData.toString(1));
		}
		recording.setLogisticalData(logisticalData);
		// The unit preference is read once and used for both temperature limits.
		TempUnit tempUnit = AppPrefs.getInstance(getApplication()).getTempUnit();

		view = (TextView) findViewById(R.id.measurementCycle);		
		// Text takes precedence; an empty or all-blank field uses the hint, so the hint must parse
		// with Integer.parseInt or the write fails with NumberFormatException.
		if(!isEmpty(view)) {
			recording.setMeasurementCycle(Integer.parseInt(view.getText().toString()) );
		}else {
			recording.setMeasurementCycle(Integer.parseInt(view.getHint().toString()) );			
		}

		view = (TextView) findViewById(R.id.minTemp);
		if(!isEmpty(view)) {
			// Limits are sent as tenths of a degree Celsius through toTenths, e.g. "-18.5" in °C
			// becomes -185.
			recording.setMinTemp(toTenths(view.getText().toString(), tempUnit));
		}else {
			recording.setMinTemp(toTenths(view.getHint().toString(), tempUnit));
		}

		view = (TextView) findViewById(R.id.maxTemp);
		if(!isEmpty(view)) {
			recording.setMaxTemp(toTenths(view.getText().toString(), tempUnit));
		}else {
			recording.setMaxTemp(toTenths(view.getHint().toString(), tempUnit));
		}

		view = (TextView) findViewById(R.id.decisionParam1);
		if(!isEmpty(view)) {
			recording.setDecisionParam1(Integer.parseInt(view.getText().toString()) );
		}else {
			recording.setDecisionParam1(Integer.parseInt(view.getHint().toString()) );			
		}
		
		view = (TextView) findViewById(R.id.decisionParam2);
		if(!isEmpty(view)) {
			recording.setDecisionParam2(Integer.parseInt(view.getText().toString()) );
		}else {
			recording.setDecisionParam2(Integer.parseInt(view.getHint().toString()) );			
		}

		// The breach duration box may have been removed in onCreate; when present and unchecked,
		// bit 15 is ORed into decision parameter 1, e.g. 30 becomes 30 | 0x8000 = 32798.
		CheckBox chk = (CheckBox) findViewById(R.id.breachDurationType);
		if(chk != null ) {
			if(chk.isChecked() == false)  {
				// need to set this flag bit
				recording.setDecisionParam1(recording.getDecisionParam1() | 0x8000);
			}
		}

		// A checked box writes Short.MIN_VALUE (-32768) as the delay; otherwise the delayed-start
		// preference chooses between the minutes field (DURATION) and the picked date.
		chk = (CheckBox) findViewById(R.id.startByButton);
		if(chk != null ) {
			if(chk.isChecked() == true)  {
				// need to set this flag bit
				recording.setStartDelay(Short.MIN_VALUE); 
			}else {
				PrefMode mode = AppPrefs.getInstance(this).getMode(PrefKey.setting_key_delayed_start_recording);
				if (mode == PrefMode.DURATION) {
					view = (TextView) findViewById(R.id.startRecordingDelay);
					if(!isEmpty(view)) {
						recording.setStartDelay(Integer.parseInt(view.getText().toString()));
					} else {
						recording.setStartDelay(Integer.parseInt(view.getHint().toString()));
					}
				} else {
					if( pickedDateTime == null) {
						recording.setStartDelay(0);
					} else {
						// The delay is the difference in whole epoch minutes, clamped to 0..32767:
						// picking 14:30 at 14:05:40 gives 25, and a time already past gives 0.
						long mt = toMinutes( pickedDateTime.getTime() ) - toMinutes( new Date() );
						if( mt < 0 ) {
							mt = 0;
						} else
						if( mt > Short.MAX_VALUE ) {
							mt = Short.MAX_VALUE;
						} 
						recording.setStartDelay((int) mt);
					}
				}
			}
		}else {
			// Without the checkbox in the layout, the same delay rules apply as for an unchecked
			// box.
			PrefMode mode = AppPrefs.getInstance(this).getMode(PrefKey.setting_key_delayed_start_recording);
			if (mode == PrefMode.DURATION) {
				view = (TextView) findViewById(R.id.startRecordingDelay);
				if(!isEmpty(view)) {
					recording.setStartDelay(Integer.parseInt(view.getText().toString()));
				} else {
					recording.setStartDelay(Integer.parseInt(view.getHint().toString()));
				}
			} else {
				if( pickedDateTime == null) {
					recording.setStartDelay(0);
				} else {
					long mt = toMinutes( pickedDateTime.getTime() ) - toMinutes( new Date() );
					if( mt < 0 ) {
						mt = 0;
					} else
					if( mt > Short.MAX_VALUE ) {
						mt = Short.MAX_VALUE;
					} 
					recording.setStartDelay((int) mt);
				}
			}
		}
		
		// A filled PIN field is parsed and its enabled flag set; an empty one writes 65535 and
		// leaves its enabled flag untouched.
		view = (TextView) findViewById(R.id.readTempPin);
		if(!isEmpty(view)) {
			recording.setReadTempPin(Integer.parseInt(view.getText().toString()));
			recording.setReadTempPinEnabled(true);
		}else {
			recording.setReadTempPin(65535);			
		}
		
		view = (TextView) findViewById(R.id.finishRecordingPin);
		if(!isEmpty(view)) {
			recording.setFinishRecordingPin(Integer.parseInt(view.getText().toString()));
			recording.setFinishRecordingPinEnabled(true);
		} else {
			recording.setFinishRecordingPin(65535);			
		}
		
		// When the activation energy view is found, its text or hint is sent; otherwise 0x53 is
		// written, and only if the tag layout has an activationEnergy config parameter.
		view = (TextView) findViewById(R.id.activationEnergy);
		if( view != null ) {
			if( !isEmpty(view) ) {
				recording.setActivationEnergy(Integer.parseInt(view.getText().toString()));
			} else {
				recording.setActivationEnergy(Integer.parseInt(view.getHint().toString()));			
			}
		} else {
			if( BlutagData.getInstance().getLayout().findConfigParam(ConfigParameter.activationEnergy) != null ) {
				recording.setActivationEnergy( 0x53 );
			}
		}

		Log.i("new recording", recording.getValues().toString());
		// Layouts that support it update the recording in place through updateRecording; the
		// others go through startNewRecording on the TagReader.
		if (LayoutRegistry.supportsRecordingUpdate()) {
			TagReader.getInstance().updateRecording(tag, recording);
		} else {
			TagReader.getInstance().startNewRecording(tag, recording);
		}
	}

	/**
	 * Text is checked after trimming, so "  " counts as empty and the hint is used.
	 */
	private static boolean isEmpty(TextView view) {
		return view.getText().toString().trim().length() == 0;
	}
	/**
	 * Converts a decimal string in the user's unit to whole tenths of a degree Celsius. Fahrenheit
	 * is converted first; integer division by 10 truncates toward zero, e.g. 0 °F gives -17.78 °C,
	 * -1778 hundredths, then -177 tenths. A non-numeric string throws NumberFormatException.
	 */
	public static int toTenths(String s, TempUnit tempUnit) {
		float t = Float.parseFloat(s);
		if (tempUnit == TempUnit.F) {
			t = (t - 32) * 5 / 9;
		}
		// truncated once rounded to hundredths, so float error (35.6 °F as 1.9999998 °C) loses no tenth
		return Math.round(t * 100) / 10;
	}

	/**
	 * Opens a four-digit picker in seconds, seeded with the current text or the hint. OK copies
	 * the picker text into the field, which re-runs its range watcher; Cancel leaves the field
	 * unchanged.
	 */
	public void enterMeasurementCycle(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);
		alert.setMessage(getString(R.string.measurementCycle));
		final TextView input = (TextView) findViewById(R.id.measurementCycle);
		String value;
		if( !isEmpty(input))
			value = input.getText().toString();
		else
			value = input.getHint().toString();
		final NumericInputView inputField = new NumericInputView(this, null);
		inputField.setSuffix("s").setDigitCount(4).setValue(value).buildPickers();
		alert.setView(inputField);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				input.setText(inputField.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();

	}

	/**
	 * Fahrenheit values get one more digit than Celsius: 4 against 3.
	 */
	private int temperatureDigitCount() {
		return AppPrefs.getInstance(getApplication()).getTempUnit() == TempUnit.F ? 4 : 3;
	}

	/**
	 * Same pattern as enterMeasurementCycle, but signed with one decimal and the unit symbol as
	 * suffix; the hint is also passed as the picker's default value.
	 */
	public void enterMaxTemp(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);
		alert.setMessage(getString(R.string.maxTemp));
		final TextView input = (TextView) findViewById(R.id.maxTemp);
		String hint = input.getHint().toString();
		String value;
		if( !isEmpty(input))
			value = input.getText().toString();
		else
			value = hint;
		final NumericInputView inputField = new NumericInputView(this, null);
		inputField.setSuffix(AppPrefs.getInstance(getApplication()).getTempUnitSymbol())
		.setDigitCount(temperatureDigitCount())
		.setSigned(true)
		.setDecimalCount(1)
		.setValue(value)
		.setDefaultValue(hint)
		.buildPickers();
		alert.setView(inputField);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				input.setText(inputField.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();

	}

	/**
	 * Three unsigned digits with the activation energy unit as suffix, otherwise built like the
	 * temperature dialogs.
	 */
	public void enterActivationEnergy(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);
		alert.setMessage(getString(R.string.activationEnergy));
		final TextView input = (TextView) findViewById(R.id.activationEnergy);
		String hint = input.getHint().toString();
		String value;
		if( !isEmpty(input))
			value = input.getText().toString();
		else
			value = hint;
		final NumericInputView inputField = new NumericInputView(this, null);
		inputField.setSuffix(getString(R.string.activationEnergyUnit))
		.setDigitCount(3)
		.setValue(value)
		.setDefaultValue(hint)
		.buildPickers();
		alert.setView(inputField);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				input.setText(inputField.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();

	}


	/**
	 * Every id passed here must still be in the layout, since each found view is used without a
	 * null check.
	 */
	private void setViewsEnabled(int[] ids, boolean b) {
		for( int i=0; i<ids.length; i++ ) {
			View v = findViewById(ids[i]);
			v.setEnabled(b);
		}

	}
	
	/**
	 * Removes each view found from its parent, which must be a LinearLayout.
	 */
	private void removeViews(int[] ids) {
		for( int i=0; i<ids.length; i++ ) {
			View v = findViewById(ids[i]);
			// a view that onCreate already removed (no start delay on this device) is skipped
			if (v != null)
				((LinearLayout) v.getParent()).removeView(v);
		}
	}
		
	// keeps either the delay fields or the start date fields, depending on the delayed start setting
	public void removeUnusedStartFields() { 
		// Only DURATION keeps the delay fields; any other mode, including an unset one, keeps the
		// start date fields.
		PrefMode mode = AppPrefs.getInstance(this).getMode(PrefKey.setting_key_delayed_start_recording);
		if (mode == PrefMode.DURATION) {
			removeViews(startRecordingFieldIds);
		} else {
			removeViews(delayFieldIds);
		}
	}


	/**
	 * Checkbox click handler: enables the remaining start group when the box is unchecked and
	 * disables it when checked, choosing the group by the same preference as
	 * removeUnusedStartFields.
	 */
	public void onChangeManualStart(View v) {
		CheckBox startByButtonView = (CheckBox) v.findViewById(R.id.startByButton);
		PrefMode mode = AppPrefs.getInstance(this).getMode(PrefKey.setting_key_delayed_start_recording);
		setViewsEnabled(( mode == PrefMode.DURATION ? delayFieldIds : startRecordingFieldIds), !startByButtonView.isChecked());
	}
	
 
	/**
	 * Four digits in minutes; enterDecisionParameter2 and enterStartRecordingDelay use the same
	 * settings on their own fields.
	 */
	public void enterDecisionParameter1(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);
		alert.setMessage(getString(R.string.decisionParam1));
		final TextView input = (TextView) findViewById(R.id.decisionParam1);
		String value;
		if( !isEmpty(input))
			value = input.getText().toString();
		else
			value = input.getHint().toString();
		final NumericInputView inputField = new NumericInputView(this, null);
		inputField.setSuffix("min").setDigitCount(4).setValue(value).buildPickers();
		alert.setView(inputField);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				input.setText(inputField.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();

	}

	public void enterDecisionParameter2(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);
		alert.setMessage(getString(R.string.decisionParam2));
		final TextView input = (TextView) findViewById(R.id.decisionParam2);
		String value;
		if( !isEmpty(input))
			value = input.getText().toString();
		else
			value = input.getHint().toString();
		final NumericInputView inputField = new NumericInputView(this, null);
		inputField.setSuffix("min").setDigitCount(4).setValue(value).buildPickers();
		alert.setView(inputField);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				input.setText(inputField.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();

	}

	/**
	 * The picker's four digits reach 9999 minutes, inside the delay watcher's limit of 32767.
	 */
	public void enterStartRecordingDelay(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);
		alert.setMessage(getString(R.string.startRecordingDelay));
		final TextView input = (TextView) findViewById(R.id.startRecordingDelay);
		String value;
		if( !isEmpty(input))
			value = input.getText().toString();
		else
			value = input.getHint().toString();
		final NumericInputView inputField = new NumericInputView(this, null);
		inputField.setSuffix("min").setDigitCount(4).setValue(value).buildPickers();
		alert.setView(inputField);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				input.setText(inputField.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();

	}

	/**
	 * Second step of the start date choice; it runs after onDateSet, which must already have set
	 * pickedDate. Hours and minutes are written into that same Calendar, seconds are zeroed and
	 * the second argument is ignored. The field shows the result in the locale's short date and
	 * time format.
	 */
	@Override
	public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
		pickedDateTime  = pickedDate;
		
		pickedDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		pickedDateTime.set(Calendar.MINUTE, minute);
		pickedDateTime.set(Calendar.SECOND, 0);		
		
		TextView view2;		
		view2 = (TextView) findViewById(R.id.startRecording);
		DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		view2.setText( df.format(pickedDateTime.getTime()) );
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		// A new GregorianCalendar holds the current instant, so set(year, month, day) keeps the
		// current hour and minute until onTimeSet replaces them.
		pickedDate = new GregorianCalendar();
		pickedDate.setTimeZone(TimeZone.getDefault());
		pickedDate.set(year, monthOfYear, dayOfMonth);
		
		Calendar now = Calendar.getInstance();
		
		Calendar baseCal;
		// The time picker opens at the previously chosen time, or at the current time on first
		// use, in 24-hour mode.
		if( pickedDateTime != null ) {
			baseCal = pickedDateTime; 
		} else {
			baseCal = now; 
		}
		
		final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(StartNewRecordingActivity.this, 
				baseCal.get(Calendar.HOUR_OF_DAY), 
				baseCal.get(Calendar.MINUTE), 
				true);
		timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
		
		timePickerDialog.setAccentColor(getResources().getColor(R.color.Blu));
		
		// Year, month and day are compared with now to detect today; only then is the earliest
		// selectable time set, one minute from now.
		if( (now.get(Calendar.YEAR) == year)  &&
			(now.get(Calendar.MONTH) == monthOfYear) &&
			(now.get(Calendar.DAY_OF_MONTH) == dayOfMonth)) {
			
			// selected date is today. do not allow selecting past minutes
			now.add(Calendar.MINUTE, 1);
			timePickerDialog.setMinTime(now.get(Calendar.HOUR_OF_DAY), 
					now.get(Calendar.MINUTE),
					0);
		}
		timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
	}
	


	/**
	 * First step of the start date choice: opens the date picker on the previously chosen date or
	 * today, limited to today through 21 days ahead. The chosen date arrives in onDateSet, which
	 * then opens the time picker.
	 */
	public void enterStartRecording(View view) {  
		Calendar now = Calendar.getInstance();
		
		Calendar baseCal;
		if( pickedDateTime != null ) {
			baseCal = pickedDateTime; 
		} else {
			baseCal = now; 
		}
		
		DatePickerDialog datePickerDialog = 
				DatePickerDialog.newInstance(
						this, 
						baseCal.get(Calendar.YEAR), 
						baseCal.get(Calendar.MONTH), 
						baseCal.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);

		datePickerDialog.setAccentColor( getResources().getColor( R.color.Blu ));
	
		// not allow dates from past
		datePickerDialog.setMinDate( now );
		// Adding to DAY_OF_YEAR rolls over month and year ends, so the limit is always 21 days
		// after today.
		now.add( Calendar.DAY_OF_YEAR, 21 );
		// .. or more than 21 days from now
		datePickerDialog.setMaxDate(now);
		datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
	}

	
	/**
	 * Fails on the first field whose error is set and whose text is non-empty. An empty field
	 * passes even with an error set, and startNewRecording(Tag) then uses its hint.
	 */
	private boolean validateForm() {
		if (inputViews != null) {
			for (TextView view : inputViews) {
				if (view.getError() != null && !"".equals(view.getText().toString())) {
					SnackbarHelper.showSnackbar(this, R.string.errorsInForm, false);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sets an error on its field while the text is not an integer within minValue..maxValue
	 * inclusive, and clears it otherwise. Empty text is skipped, so an error set earlier stays
	 * until valid text is entered.
	 */
	class IntRangeWatcher implements TextWatcher {
		private int minValue;
		private int maxValue;
		private TextView target;

		public IntRangeWatcher(int minValue, int maxValue, TextView target) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.target = target;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String toValidate = s.toString();
			if (toValidate != null && !"".equals(toValidate)) {
				try {
					int a = Integer.parseInt(toValidate);
					if (a >= minValue && a <= maxValue) {
						target.setError(null);
					} else {
						// Out-of-range values are sent to the same catch as unparsable text, so
						// both show one range message, e.g. "7201" for the measurement cycle.
						throw new NumberFormatException();
					}
				} catch(NumberFormatException n) {
					target.setError(getResources().getString(R.string.value_must_be_in_range, minValue, maxValue));
				}
			}
		}
	}

	/**
	 * Like IntRangeWatcher but for decimal text, and it also trims the text to one decimal place
	 * in the field itself before checking it.
	 */
	class FloatRangeWatcher implements TextWatcher {
		private float minValue;
		private float maxValue;
		private TextView target;
		/**
		 * Guards against re-entry: s.replace below triggers afterTextChanged again, and that
		 * nested call does nothing while this is true.
		 */
		private boolean updating = false;

		public FloatRangeWatcher(float minValue, float maxValue, TextView target) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.target = target;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if( ! updating) {
				updating = true;
				
				String toValidate = s.toString();
				if (toValidate != null && !"".equals(toValidate)) {
					
					// keep at most one digit after the decimal separator
					int midx = toValidate.indexOf('.');
					if( midx < 0 ) {
						midx = toValidate.indexOf(',');
					}
					// Keeps the separator plus one character after it: "12.345" becomes "12.3",
					// while "12." has nothing after the separator and is left alone.
					if( ( midx >= 0) && ( (toValidate.length() - midx) > 1) ) {
						toValidate = toValidate.substring(0, midx+2);
						s.replace(0, s.length(), toValidate);
					}					
					
					try {
						float a = Float.parseFloat(toValidate);
						if (a >= minValue && a <= maxValue) {
							target.setError(null);
						} else {
							throw new NumberFormatException();
						}
					} catch(NumberFormatException n) {
						target.setError(getResources().getString(R.string.value_must_be_in_range_float, minValue, maxValue));
					}
				}
				updating = false;
			}
		}
	}

	/**
	 * Mirrors enterMaxTemp for the minimum limit, with the same signed one-decimal picker and hint
	 * default.
	 */
	public void enterMinTemp(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);
		alert.setMessage(getString(R.string.minTemp));
		final TextView input = (TextView) findViewById(R.id.minTemp);
		String hint = input.getHint().toString();
		String value;
		if( !isEmpty(input))
			value = input.getText().toString();
		else
			value = hint;
		final NumericInputView inputField = new NumericInputView(this, null);
		inputField.setSuffix(AppPrefs.getInstance(getApplication()).getTempUnitSymbol())
		.setDigitCount(temperatureDigitCount())
		.setSigned(true)
		.setDecimalCount(1)
		.setValue(value)
		.setDefaultValue(hint)
		.buildPickers();
		alert.setView(inputField);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				input.setText(inputField.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();

	}
}
