/*
 * Imports logistical profiles from a file or content URI passed to the activity. onCreate takes
 * the URI from saved state or from the intent. loadProfiles reads the whole text, wraps it in
 * CertificateData and parses it with ProfileSet.parse, and the parsed profiles fill a multi-choice
 * list. The import menu item appends the checked profiles to the app's shared ProfileSet, saves it
 * and shows a snackbar. Any exception while loading or building the list finishes the activity.
 */
package eu.dorvafen.blutagcontrol;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.tag.Profile;
import eu.dorvafen.blulib.tag.ProfileSet;

import pl.ulmonitor.tagctl.R;

public class ImportProfilesActivity extends MainActivity {

    private ListView profilesList;
    private ProfileSet profileSet = null;

    /**
     * Saved under LOGISTICAL_PROFILES_URI so that a recreated activity reloads the same file after
     * the intent data has been cleared.
     */
    Uri fileUri;

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        
        save.putParcelable("LOGISTICAL_PROFILES_URI", fileUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_profiles);
        initActionBar();

        // After recreation the saved URI takes precedence over the intent's data.
        if(savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("LOGISTICAL_PROFILES_URI");
        } else {
            fileUri = getIntent().getData();
        }
        
        if (fileUri != null || profileSet != null) {
            
            // Clears the URI from the intent object, so later getIntent().getData() calls return
            // null; the saved state carries the URI instead.
            getIntent().setData(null);

            try {
                // If loadProfiles leaves profileSet null, because of an unsupported scheme or a
                // read error, the getProfiles() call below throws and the catch finishes the
                // activity.
                loadProfiles(fileUri);
                
                profilesList = (ListView) findViewById(R.id.profilesList);
                profilesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                final ArrayAdapter<Profile> adapter = new ProfileAdapter(profileSet.getProfiles());

                // Redrawing on every click lets getView recolour each row to match its new checked
                // state.
                profilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        adapter.notifyDataSetChanged();
                    }
                });
                
                profilesList.setAdapter(adapter);
                
            } catch(Exception ex) {
                finish();
            }
            
        }
    }

    /**
     * Only the content and file schemes are read; any other scheme returns without setting
     * profileSet. Each line is logged and rejoined with "\n", so every line ends with LF,
     * including the last.
     */
    private void loadProfiles(Uri fileUri) {
        String scheme = fileUri.getScheme();
        
        if("content".equals(scheme) || "file".equals(scheme)) {
            
            InputStream is = null;
            
            try {
                is = getContentResolver().openInputStream(fileUri);

                if (is != null) {
                    StringBuffer data = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line = null;

                    if (is != null) {
                        while ((line = reader.readLine()) != null) {
                            data.append(line + "\n");
                            Log.i("import", line);
                        }
                    }
                    
                    CertificateData cert = new CertificateData(data.toString());
                    profileSet = ProfileSet.parse(cert);
                }
            } catch (IOException e) {
                // an unreadable file leaves profileSet unset
            } finally {
                try {
                    // The stream is closed in finally whether reading succeeded or not; errors
                    // while closing are ignored.
                    if(is != null) is.close();
                } catch (IOException e) {
                    
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_import_profiles, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Acts only when a set was loaded; every other item, and the import item with no set, goes
        // to the superclass.
        if(item.getItemId() == R.id.import_profiles && profileSet != null) {
            // Checked profiles are appended in place to the shared list from
            // ProfileSet.getInstance, and the list is not compared against the profiles already
            // stored.
            ArrayList<Profile> profiles = ProfileSet.getInstance(this).getProfiles();
            for(int i= 0; i<profileSet.getProfiles().size(); i++){
                // Index i matches the list rows because the adapter was built from this same
                // profileSet list.
                if(profilesList.isItemChecked(i)){
                    profiles.add(profileSet.getProfiles().get(i));
                }
            }
            try {
                // A TagException from saving is only printed, and the success snackbar below is
                // shown either way.
                ProfileSet.getInstance(this).save(getApplicationContext());
            } catch (TagException ex) {
                ex.printStackTrace();
            }
            
            SnackbarHelper.showSnackbar(this, R.string.profiles_successfully_imported, true);

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Row adapter that colours each row by its ListView checked state. It casts parent to
     * ListView, so it only works inside a ListView.
     */
    private class ProfileAdapter extends ArrayAdapter<Profile> {
        
        private int backgroundColor;
        private int checkedColor;
        
        public ProfileAdapter(ArrayList<Profile> data) {
            super(ImportProfilesActivity.this, 0, data);

            backgroundColor = getResources().getColor(R.color.background);
            checkedColor = getResources().getColor(R.color.Blu);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            
            if (row == null) {
                // Reuses convertView when one is given, and otherwise inflates a built-in one-line
                // row without attaching it to a parent.
                row = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            }
            
            if(!((ListView)parent).isItemChecked(position)) {
                row.setBackgroundColor(backgroundColor);
            } else {
                row.setBackgroundColor(checkedColor); 
            }

            TextView tv = (TextView) row.findViewById(android.R.id.text1);
            Profile profile = getItem(position);
            // The row text comes from Profile.toString().
            tv.setText(profile.toString());
            
            return row;
        }

        
    }
}
