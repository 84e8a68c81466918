/*
 * Lets the user manage stored profiles and reorder, add, edit and delete the entries inside each
 * one. A spinner lists the profile names from ProfileSet.load in the same order as its profile
 * list. Choosing a name sets currentProfile, binds a new ProfileAdapter over that profile's
 * entries and clears selectedPosition. Entry buttons and menu items change currentProfile's entry
 * list or the profile list directly, then refresh the adapters and set modified. The Save item
 * stores the set and clears modified, while up and back navigation ask for confirmation as long as
 * modified is still set.
 */
package eu.dorvafen.blutagcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.tag.ParameterRegistry;
import eu.dorvafen.blulib.tag.Profile;
import eu.dorvafen.blulib.tag.Profile.ProfileEntry;
import eu.dorvafen.blulib.tag.ProfileSet;
import pl.ulmonitor.tagctl.R;

public class ProfileManagerActivity extends MainActivity {
	
	/**
	 * Renders each entry as a name and a default value, and colours the row whose index equals the
	 * activity's selectedPosition, so a change of selection only shows after notifyDataSetChanged
	 * redraws the rows.
	 */
	private class ProfileAdapter extends ArrayAdapter<ProfileEntry> {

		/**
		 * Both colours are read from resources once, each time an adapter is built for a profile.
		 */
		private int backgroundColor;
    	private int selectedColor;
		
		public ProfileAdapter(ArrayList<ProfileEntry> profileEntries) {
			super(ProfileManagerActivity.this, 0, profileEntries);
			this.backgroundColor = getResources().getColor(R.color.background);
			this.selectedColor = getResources().getColor(R.color.Blu);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; only new rows are inflated, without a parent.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_profile, null);
			// Both branches set the colour because a recycled row may still carry the highlight of
			// the row it showed before.
			if (position != selectedPosition) {
				convertView.setBackgroundColor(backgroundColor);
			} else
				convertView.setBackgroundColor(selectedColor);
			ProfileEntry profileEntry = getItem(position);
			TextView propertyName = (TextView) convertView
					.findViewById(R.id.propertyName);
			// Predefined entries store the name of a string resource of this package, which is
			// looked up here to show its text, so that name must match a string resource; custom
			// entries show their name as typed.
			if (profileEntry.isPredefined()) {
				int resourceId = getResources().getIdentifier(profileEntry.getName(),
						"string", getPackageName());
				propertyName.setText(getString(resourceId));
			} else {
				propertyName.setText(profileEntry.getName());
			}
			TextView defValue = (TextView) convertView.findViewById(R.id.propertDefValue);
			defValue.setText(profileEntry.getDefaultValue());
			// A null default leaves the field empty and shows the placeholder hint instead.
			if (profileEntry.getDefaultValue() == null) {
				defValue.setHint(getString(R.string.noDefValue));
			}
			return convertView;
		}
	}
	
	protected ProfileAdapter profileAdapter;
	protected Profile currentProfile;

	/**
	 * Index into currentProfile's entries that the move, edit and delete buttons act on;
	 * INVALID_POSITION means nothing is selected. It is reset whenever the list gets a new adapter
	 * for another profile.
	 */
	private int selectedPosition = ListView.INVALID_POSITION;
	protected ListView profileList;
	/**
	 * Position i of this spinner stands for profile i of ProfileSet.load(this).getProfiles();
	 * adding, renaming and deleting profiles keep both lists in the same order.
	 */
	private Spinner profilesSpinner;
	/**
	 * Set by every edit of profiles or entries, cleared only by a successful save, and read on
	 * leaving to decide whether to ask first.
	 */
	private boolean modified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_manager);
		profileList = (ListView) findViewById(R.id.listView);
		profileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The spinner is filled before the first profile is chosen; once laid out it may report
		// its initial selection through its listener, which picks the same first profile again.
		setupProfileSpinner();
		// With no stored profiles currentProfile stays null and no adapter is set, so the list is
		// empty and the entry buttons do nothing until a profile is added.
		currentProfile = ProfileSet.load(this).getProfiles().isEmpty() ? null : ProfileSet.load(this).getProfiles().get(0);
		if (currentProfile != null) {
			profileAdapter = new ProfileAdapter(currentProfile.getEntries());
			profileList.setAdapter(profileAdapter);
		}
		initActionBar();

		profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				profileList.setItemChecked(position, true);
				// Clicking the selected row again clears the selection; clicking any other row
				// selects it instead.
				if (selectedPosition == position) {
					selectedPosition = ListView.INVALID_POSITION;
					profileList.setItemChecked(position, false);
				} else {
					profileList.setItemChecked(position, true);
					selectedPosition = position;
				}
				// The redraw is needed because the highlight comes from selectedPosition in
				// getView, not from the list's checked state.
				profileAdapter.notifyDataSetChanged();

			}
		});
	}

	/**
	 * With unsaved changes the user must confirm before NavUtils.navigateUpFromSameTask is called; Cancel keeps the activity
	 * open.
	 */
	public void confirmNavigateUp() {
		if (modified) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.exit);
			dialog.setMessage(R.string.exit_no_save_ack);
			dialog.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							NavUtils.navigateUpFromSameTask(ProfileManagerActivity.this);
						}
					});
			dialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.show();
		} else
			NavUtils.navigateUpFromSameTask(this);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_profile_manager, menu);
		return true;
		
	}
	
	@Override
	public void onBackPressed() {
		// The back press only does something when NavUtils.getParentActivityIntent returns non-null; otherwise it is ignored.
		if (NavUtils.getParentActivityIntent(this) != null)
			confirmNavigateUp();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
		// The action bar home button follows the same rule as the back key.
		case android.R.id.home:
			if (NavUtils.getParentActivityIntent(this) != null)
				confirmNavigateUp();
			return true;
		// On TagException modified stays set, so leaving still asks for confirmation and the user
		// can try saving again.
		case R.id.save_profiles:
			try {
				ProfileSet.load(this).save(getApplicationContext());
				modified = false;
			} catch (TagException ex) {
				ex.printStackTrace();
				SnackbarHelper.showSnackbar(this, R.string.operation_not_completed_try_again, false);
			}
			return true;
		// Creates an empty profile named by the typed text; the name is taken as entered, so an
		// empty or repeated name is accepted.
		case R.id.add_new_profile: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.add_new_profile);
			builder.setMessage(R.string.enter_profile_name);
			
			final EditText nameEditText = (EditText)getLayoutInflater().inflate(R.layout.blu_edit_text, null);
			
			builder.setView(nameEditText);
			
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String profileName = nameEditText.getText()
									.toString();
							currentProfile = new Profile(profileName);
							ProfileSet.load(ProfileManagerActivity.this)
									.getProfiles().add(currentProfile);
							@SuppressWarnings("unchecked")
							ArrayAdapter<String> adapter = (ArrayAdapter<String>) profilesSpinner
									.getAdapter();
							// The name is added to the spinner before the selection is set,
							// because the new index, size minus one, must already exist in the
							// spinner's list; with three profiles the new one lands at index 3 in
							// both lists.
							adapter.add(profileName);
							profilesSpinner.setSelection(ProfileSet
									.load(ProfileManagerActivity.this)
									.getProfiles().size() - 1);
							adapter.notifyDataSetChanged();
							// The entry list is switched here directly, so the new profile's
							// entries show without waiting for the spinner's listener.
							profileAdapter = new ProfileAdapter(
									currentProfile.getEntries());
							profileList.setAdapter(profileAdapter);
							selectedPosition = ListView.INVALID_POSITION;
							modified = true;
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			
			builder.show();
			return true;
		}
		// Renames the current profile in place; nothing happens when no profile is loaded.
		case R.id.edit_profile_name: {
			if (currentProfile == null)
				return true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.edit_profile_name);
			builder.setMessage(R.string.enter_profile_name);
			final String oldName = currentProfile.getName();
			
			final EditText nameEditText = (EditText)getLayoutInflater().inflate(R.layout.blu_edit_text, null);
			nameEditText.setText(oldName);
			builder.setView(nameEditText);
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String newName = nameEditText.getText().toString();
							currentProfile.setName(newName);
							@SuppressWarnings("unchecked")
							ArrayAdapter<String> adapter = (ArrayAdapter<String>)profilesSpinner.getAdapter();
							int spinnerPosition = profilesSpinner.getSelectedItemPosition();
							// ArrayAdapter.remove drops the first name equal to oldName, and the
							// new name is put back at the spinner's current position so the
							// spinner order keeps matching the profile order.
							adapter.remove(oldName);
							adapter.insert(newName, spinnerPosition);
							adapter.notifyDataSetChanged();
							modified = true;
						}
					});
			
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
			return true;
		}
		// Deletes the profile shown in the spinner after confirmation; the position is read when
		// Yes is pressed, and a negative position means nothing is selected.
		case R.id.delete_profile: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.deletion);
			builder.setMessage(getString(R.string.profile_delete_ack));
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							int position = profilesSpinner.getSelectedItemPosition();
							if (position < 0)
								return;
							ProfileSet.load(ProfileManagerActivity.this).getProfiles().remove(position);
							@SuppressWarnings("unchecked")
							ArrayAdapter<String> adapter = (ArrayAdapter<String>) profilesSpinner
									.getAdapter();
							// getSelectedItem still returns the deleted profile's name here
							// because the spinner adapter has not been changed yet, so this
							// removal must follow that read.
							adapter.remove((String)profilesSpinner.getSelectedItem());
							adapter.notifyDataSetChanged();
							// The new current profile is the one that moved into the deleted slot,
							// or the previous one if the last was deleted: with three profiles,
							// deleting index 2 leaves size 2, so position becomes 1.
							if (position >= ProfileSet.load(ProfileManagerActivity.this).getProfiles().size()) {
								position--;
							}
							// Deleting the only profile gives position -1; the list is then bound
							// to the entries of a fresh profile so it no longer shows the deleted
							// entries.
							if (position < 0) {
								currentProfile = null;
								profileAdapter = new ProfileAdapter(new Profile("empty").getEntries());
							}
							else {
								currentProfile = ProfileSet.load(ProfileManagerActivity.this).getProfiles().get(position);
								profileAdapter = new ProfileAdapter(currentProfile.getEntries());
							}
							profileList.setAdapter(profileAdapter);
							selectedPosition = ListView.INVALID_POSITION;
							modified = true;
						}
					});

			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
			return true;
		}
			
		// Shares a fixed content URI as a text stream through a chooser; the read-grant flag lets
		// the chosen app open the stream, which the content provider registered for this authority
		// resolves.
		case R.id.menu_item_share: {
			Uri uri = Uri.parse("content://pl.ulmonitor.tagctl.ProfileManagerActivity/" + "shared/LogisticalProfiles.btp");
		    Intent share = ShareCompat.IntentBuilder.from(this)
		        .setType("text/plain")
		        .setSubject(getString(R.string.share_profile_subject))
		        .setStream(uri)
		        .setChooserTitle(R.string.share_profile_subject)
		        .createChooserIntent() 
		        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
		        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    // Grants read access on the uri directly to this one package, in addition to the flag
		    // on the intent.
		    grantUriPermission("com.google.android.gm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    startActivity(share);
		    return true;
		}

		default:return super.onOptionsItemSelected(item);
		}

	}	

	/**
	 * Builds the spinner from profile names in ProfileSet order, so a spinner position can be used
	 * as an index into the profile list.
	 */
	protected void setupProfileSpinner() {
		profilesSpinner = (Spinner) findViewById(R.id.profilesList);
		List<String> spinnerValues = new ArrayList<String>();
		for (Profile profile : ProfileSet.load(this).getProfiles()) {
			spinnerValues.add(profile.getName());
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinnerValues);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profilesSpinner.setAdapter(dataAdapter);

		profilesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Choosing a profile replaces the entry adapter and drops the entry selection,
				// since an index from the previous profile would point at an unrelated entry; this
				// alone does not set modified.
				currentProfile = ProfileSet.load(ProfileManagerActivity.this).getProfiles().get(position);
				profileAdapter = new ProfileAdapter(currentProfile.getEntries());
				profileList.setAdapter(profileAdapter);
				selectedPosition = ListView.INVALID_POSITION;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Moves the selected entry to index 0, shifting the entries above it down by one; nothing
	 * happens when nothing is selected or the entry is already first. For example [A,B,C,D] with C
	 * selected becomes [C,A,B,D] and the selection moves to 0.
	 */
	public void topProfileEntry(View view) {
		if (currentProfile != null) {
			if (selectedPosition <= 0)
				return;
			ArrayList<ProfileEntry> entries = currentProfile.getEntries();
			ProfileEntry buffer = entries.get(selectedPosition);
			for (int i = selectedPosition; i >= 1; i--) {
				entries.set(i, entries.get(i-1));
			}
			entries.set(0, buffer);
			selectedPosition = 0;
			profileAdapter.notifyDataSetChanged();
			modified = true;
		}
	}

	/**
	 * Swaps the selected entry with the one above it and keeps it selected; [A,B,C] with C at 2
	 * becomes [A,C,B] with selection 1.
	 */
	public void upProfileEntry(View view) {
		if (currentProfile != null) {
			if (selectedPosition <= 0)
				return;
			ArrayList<ProfileEntry> entries = currentProfile.getEntries();
			ProfileEntry buffer = entries.get(selectedPosition);
			entries.set(selectedPosition, entries.get(selectedPosition - 1));
			selectedPosition--;
			entries.set(selectedPosition, buffer);
			profileAdapter.notifyDataSetChanged();
			modified = true;
		}
	}
	
	/**
	 * Opens the entry dialog in add mode when entry is null and in edit mode otherwise, where the
	 * given entry object is changed in place. The user picks either a custom name typed into a
	 * text field or a predefined parameter from a spinner, plus an optional default value; without
	 * a current profile no dialog opens.
	 */
	public void showEntryDialog(final ProfileEntry entry) {
		if (currentProfile != null) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.define_profile_prop);

			LayoutInflater inflater = getLayoutInflater();
			ViewGroup root = (ViewGroup) inflater.inflate(
					R.layout.dialog_add_logistical_entry, null);
			
			final EditText customProp = (EditText) root.findViewById(R.id.customPropertyET);
			final EditText propertyDefValue = (EditText) root .findViewById(R.id.propertyDefValueET);
			RadioButton custTypeRB = (RadioButton) root .findViewById(R.id.customPropertyRB);
			// One-element arrays let the anonymous listeners below write values that the OK
			// handler reads later.
			final boolean[] isPredefined = new boolean[1];
			custTypeRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					customProp.setVisibility(isChecked ? View.VISIBLE
							: View.INVISIBLE);					
				}
			});
			final Spinner predefinedParamsSpinner = (Spinner) root.findViewById(R.id.predefinedPropertiesSpinner);
			RadioButton predefTypeRB = (RadioButton) root .findViewById(R.id.predefinedPropertyRB);
			predefTypeRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// isPredefined follows only this radio button; the custom button's listener
					// just toggles the text field's visibility.
					isPredefined[0] = isChecked;
					predefinedParamsSpinner.setVisibility(isChecked ? View.VISIBLE
							: View.INVISIBLE);
				}
			});
			
			final String[] selectedValue = new String[1];
			List<String> spinnerValues = new ArrayList<String>();
			// The spinner shows the registry's keys as string resources, and a spinner position is
			// turned back into a parameter by getByIndex, so the key order and the registry's
			// index order must match.
			for (Integer i : ParameterRegistry.getInstance().getParameters().keySet()) {
				spinnerValues.add(getString(i));
			}
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, spinnerValues);

			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			predefinedParamsSpinner.setAdapter(spinnerAdapter);
			
			predefinedParamsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Only the parameter's name is kept; it is what a predefined entry stores and
					// what the list adapter looks up as a string resource name.
					selectedValue[0] = ParameterRegistry.getInstance().getByIndex(position).name();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});

			builder.setView(root);

			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// In custom mode the typed text replaces any spinner choice, so the
							// name comes from whichever input the final radio state selects.
							if (!isPredefined[0])
								selectedValue[0] = customProp.getText().toString();
							ProfileEntry newEntry; 
							if (entry == null)
								newEntry = new ProfileEntry(selectedValue[0]);
							else {
								// Editing changes the existing object, which is already in the
								// entry list, so only a redraw is needed below.
								newEntry = entry;
								newEntry.setName(selectedValue[0]);
							}
							newEntry.setPredefined(isPredefined[0]);
							
							newEntry.setDefaultValue(propertyDefValue.getText() == null ? null : propertyDefValue.getText().toString());
							if (entry == null) {
								// A new entry is inserted at the selected position, or at the top
								// when nothing is selected, and is the selected entry then.
								if (selectedPosition == ListView.INVALID_POSITION)
									selectedPosition = 0;
								// For example entries [A,B,C] with B selected at 1 become
								// [A,N,B,C], and selectedPosition 1 now points at the new entry N.
								currentProfile.getEntries().add(selectedPosition, newEntry);
							}
							profileAdapter.notifyDataSetChanged();
							modified = true;
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			// The initial state is applied after the listeners are attached, so setChecked calls
			// that change a button's state also fire them; in add mode the entry starts out
			// predefined.
			if (entry == null) {
				isPredefined[0] = true;
			}
			else {
				isPredefined[0] = entry.isPredefined();
				customProp.setVisibility(entry.isPredefined() ? View.INVISIBLE : View.VISIBLE);
				predefinedParamsSpinner.setVisibility(entry.isPredefined() ? View.VISIBLE : View.INVISIBLE);
				custTypeRB.setChecked(!entry.isPredefined());
				predefTypeRB.setChecked(entry.isPredefined());
				if (!entry.isPredefined())
					customProp.setText(entry.getName());
				else {
					// Selects the registry index of the parameter whose name the entry stores, the
					// reverse of the getByIndex mapping used when a parameter is picked.
					predefinedParamsSpinner.setSelection(ParameterRegistry.getInstance().indexOf(ParameterRegistry.fromName(entry.getName())));
				}
				if (entry.getDefaultValue() != null)
					propertyDefValue.setText(entry.getDefaultValue());
			}
			builder.show();
		}
	}

	/**
	 * Opens the dialog in add mode; the new entry goes in at the selected position or at the top.
	 */
	public void addProfileEntry(View view) {
		
		showEntryDialog(null);
	}

	/**
	 * Only acts while an entry is selected; the selected entry object is then edited in place by
	 * the dialog.
	 */
	public void editProfileEntry(View view) {
		if (selectedPosition >= 0) {
			showEntryDialog(currentProfile.getEntries().get(selectedPosition));
		}
	}

	/**
	 * Asks for confirmation, then removes the selected entry and clears the selection; nothing
	 * happens without a selection.
	 */
	public void deleteProfileEntry(View view) {
		if (currentProfile != null) {
			if (selectedPosition < 0)
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.deletion);
			builder.setMessage(getString(R.string.entry_pos_ack));
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentProfile.getEntries().remove(selectedPosition);
							selectedPosition = ListView.INVALID_POSITION;
							profileAdapter.notifyDataSetChanged();
							modified = true;
						}
					});

			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		}
	}

	/**
	 * Swaps the selected entry with the one below and keeps it selected; the last entry stays put.
	 * For example [A,B,C] with A selected becomes [B,A,C] with selection 1.
	 */
	public void downProfileEntry(View view) {
		if (currentProfile != null) {
			if (selectedPosition < 0)
				return;
			ArrayList<ProfileEntry> entries = currentProfile.getEntries();
			int lastIdx = entries.size() - 1;
			if (selectedPosition == lastIdx)
				return;
			ProfileEntry buffer = entries.get(selectedPosition);
			entries.set(selectedPosition, entries.get(selectedPosition + 1));
			selectedPosition++;
			entries.set(selectedPosition, buffer);
			profileAdapter.notifyDataSetChanged();
			modified = true;
		}
	}

	/**
	 * Moves the selected entry to the end, shifting the entries below it up by one; [A,B,C,D] with
	 * B at 1 becomes [A,C,D,B] and the selection moves to 3.
	 */
	public void bottomProfileEntry(View view) {
		if (currentProfile != null) {
			if (selectedPosition < 0)
				return;
			ArrayList<ProfileEntry> entries = currentProfile.getEntries();
			int lastIdx = entries.size() - 1;
			if (selectedPosition == lastIdx)
				return;
			ProfileEntry buffer = entries.get(selectedPosition);
			for (int i = selectedPosition; i < lastIdx; i++) {
				entries.set(i, entries.get(i + 1));
			}
			entries.set(lastIdx, buffer);
			selectedPosition = lastIdx;
			profileAdapter.notifyDataSetChanged();
			modified = true;
		}
	}

}
