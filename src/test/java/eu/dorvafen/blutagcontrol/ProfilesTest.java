/*
 * Drives the profile manager and import screens under Robolectric and checks what reaches the
 * saved profile file. Each test starts from a cleared ProfileSet singleton, so ProfileSet.load or
 * the next screen reads the file on disk instead of a cached set, and restart() does the same
 * mid-test to act as a new app start. UI steps go through small helpers. dialog() idles the main
 * looper before taking the newest AlertDialog, and ok() presses its positive button and idles
 * again. That way the work a dialog posts has run before the next assertion.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import eu.dorvafen.blulib.tag.Profile;
import eu.dorvafen.blulib.tag.Profile.ProfileEntry;
import eu.dorvafen.blulib.tag.ProfileSet;
import pl.ulmonitor.tagctl.R;

/** Profiles: editing and saving them on ProfileManagerActivity, sharing, importing a .btp file. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * Application context for ProfileSet.load and save, for the files and cache directories and
     * for string lookups, taken from BluApp before each test.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = BluApp.getInstance();
        restart();
    }

    /** Forgets the per-process set, as a fresh start of the app does. */
    private static void restart() throws Exception {
        // Clearing the cached instance is what makes a later load go back to the saved file;
        // without it a test would see the set left in memory by earlier steps.
        Singletons.clear(ProfileSet.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Idles first because dialogs are shown from tasks posted to the main looper; taking the
        // latest dialog before that could return the previous one.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ProfileManagerActivity startManager() {
        // setup() takes the activity through create, start and resume, and the extra idle runs
        // tasks those callbacks posted.
        ProfileManagerActivity a = Robolectric.buildActivity(ProfileManagerActivity.class).setup().get();
        idle();
        return a;
    }

    /** Adds a profile with a predefined and a custom entry, moves one to the top, saves and restarts. */
    @Test
    public void editedProfilesSurviveARestart() throws Exception {
        ProfileManagerActivity a = startManager();
        Spinner profiles = a.findViewById(R.id.profilesList);
        assertEquals("Standard", profiles.getSelectedItem()); // the shipped default set

        shadowOf(a).clickMenuItem(R.id.add_new_profile);
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText("Frozen goods");
        // The new profile is selected at once, and the entry actions that follow work on it.
        ok(d);
        assertEquals("Frozen goods", profiles.getSelectedItem());

        a.findViewById(R.id.addEntryButton).performClick(); // predefined is the dialog's default
        d = dialog();
        Spinner predefined = shadowOf(d).getView().findViewById(R.id.predefinedPropertiesSpinner);
        predefined.setSelection(9); // ParameterRegistry's 10th key, __refrigerationType
        idle();
        ok(d);

        // The custom entry comes from the same dialog, after its radio button is switched away
        // from the predefined default.
        a.findViewById(R.id.addEntryButton).performClick();
        d = dialog();
        View root = shadowOf(d).getView();
        root.findViewById(R.id.customPropertyRB).performClick();
        ((EditText) root.findViewById(R.id.customPropertyET)).setText("Pallet");
        ((EditText) root.findViewById(R.id.propertyDefValueET)).setText("EUR-1");
        ok(d);

        ListView list = a.findViewById(R.id.listView);
        // New entries go in at the top, so after two adds the list reads Pallet, then
        // refrigeration type. Selecting row 1 and pressing top gives refrigeration type, then
        // Pallet, the order asserted after the reload.
        shadowOf(list).performItemClick(1); // the predefined entry, below the new one
        a.findViewById(R.id.topEntryButton).performClick();
        shadowOf(a).clickMenuItem(R.id.save_profiles);

        restart();
        // Standard stays at index 0 and the added profile follows at index 1, so two profiles are
        // expected.
        List<Profile> saved = ProfileSet.load(context).getProfiles();
        assertEquals(2, saved.size());
        List<ProfileEntry> entries = saved.get(1).getEntries();
        assertEquals("Frozen goods", saved.get(1).getName());
        assertEquals("__refrigerationType", entries.get(0).getName());
        assertTrue(entries.get(0).isPredefined());
        assertEquals("Pallet", entries.get(1).getName());
        assertFalse(entries.get(1).isPredefined());
        assertEquals("EUR-1", entries.get(1).getDefaultValue());

        a = startManager(); // the fresh screen shows the saved profile, the label from the strings
        profiles = a.findViewById(R.id.profilesList);
        list = a.findViewById(R.id.listView);
        // A row of Standard's list is selected before switching profiles, to check that the
        // selection does not carry over to the other profile.
        shadowOf(list).performItemClick(4); // the last of Standard's five entries
        profiles.setSelection(1);
        idle();
        // Rows are built straight from the adapter: a predefined entry shows its string resource
        // label instead of its stored key, a custom one shows its default value.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(context.getString(R.string.__refrigerationType),
                ((TextView) row.findViewById(R.id.propertyName)).getText().toString());
        row = list.getAdapter().getView(1, null, list);
        assertEquals("EUR-1", ((TextView) row.findViewById(R.id.propertDefValue)).getText().toString());
        AlertDialog shown = dialog();
        a.findViewById(R.id.editEntryButton).performClick(); // the selection went with Standard's list
        // No new dialog means the edit button found nothing selected after the profile switch.
        assertSame(shown, dialog());

        a.findViewById(R.id.addEntryButton).performClick();
        d = dialog();
        ((Spinner) shadowOf(d).getView().findViewById(R.id.predefinedPropertiesSpinner)).setSelection(18); // the read PIN, after the other 18 keys
        idle();
        ok(d);
        a.findViewById(R.id.editEntryButton).performClick(); // the new entry is the selected one
        predefined = shadowOf(dialog()).getView().findViewById(R.id.predefinedPropertiesSpinner);
        assertEquals(context.getString(R.string.__readTempPin), predefined.getSelectedItem());
    }

    /** Deleting every profile leaves an empty screen that still works, also after a restart. */
    @Test
    public void deletingAllProfilesLeavesTheEmptyState() throws Exception {
        ProfileManagerActivity a = startManager();
        shadowOf(a).clickMenuItem(R.id.delete_profile);
        // Confirms deletion of the only profile, Standard.
        ok(dialog());
        assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getCount());
        a.findViewById(R.id.addEntryButton).performClick(); // entry actions do nothing now
        a.findViewById(R.id.topEntryButton).performClick();
        shadowOf(a).clickMenuItem(R.id.save_profiles);

        restart();
        assertTrue(ProfileSet.load(context).getProfiles().isEmpty()); // the saved empty set, not the default
        a = startManager();
        assertEquals(0, ((Spinner) a.findViewById(R.id.profilesList)).getCount());
        assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getCount());
    }

    /** Share hands on a content URI that the FileProvider opens to the saved file's text. */
    @Test
    public void sharedUriOpensTheSavedText() throws Exception {
        ProfileManagerActivity a = startManager();
        shadowOf(a).clickMenuItem(R.id.save_profiles);
        shadowOf(a).clickMenuItem(R.id.menu_item_share);
        // Share wraps a SEND intent in a chooser, so the stream URI is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());

        String saved = new String(Files.readAllBytes(
                new File(context.getFilesDir(), ProfileSet.FILE_NAME).toPath()), "UTF-8");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The \A delimiter makes next() return the whole stream as one token; an empty stream
            // would make it throw instead of returning an empty string.
            assertEquals(saved, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        assertTrue(saved.contains("Standard"));
    }

    /** A saved set copied to a .btp file and opened by a VIEW intent: only checked profiles are appended, and kept. */
    @Test
    public void importAppendsOnlyTheCheckedProfiles() throws Exception {
        // Starts from the default set, so the file written next holds Standard, Pharma and Cold
        // chain in that order.
        ProfileSet set = ProfileSet.load(context);
        Profile cold = new Profile("Cold chain");
        ProfileEntry entry = new ProfileEntry("Box");
        entry.setDefaultValue("12");
        cold.getEntries().add(entry);
        set.getProfiles().add(new Profile("Pharma"));
        set.getProfiles().add(cold);
        set.save(context);
        File copy = new File(context.getCacheDir(), "from-a-colleague.btp");
        Files.copy(new File(context.getFilesDir(), ProfileSet.FILE_NAME).toPath(), copy.toPath());
        // Removes the saved file so that the later load falls back to the default set.
        new File(context.getFilesDir(), ProfileSet.FILE_NAME).delete();
        restart(); // this phone has only the shipped default

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(copy));
        ImportProfilesActivity a = Robolectric.buildActivity(ImportProfilesActivity.class, view).setup().get();
        ListView list = a.findViewById(R.id.profilesList);
        // All three profiles of the copied file are listed, Standard included.
        assertEquals(3, list.getAdapter().getCount());
        // Checks Pharma and Cold chain and leaves the file's Standard unchecked, which is why the
        // result holds one Standard and not two.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        shadowOf(a).clickMenuItem(R.id.import_profiles);

        restart(); // the next start reads the saved file
        Spinner shown = startManager().findViewById(R.id.profilesList);
        // Three, not four: the default Standard plus the two checked profiles, appended after it
        // in file order.
        assertEquals(3, shown.getCount());
        assertEquals("Standard", shown.getItemAtPosition(0));
        assertEquals("Pharma", shown.getItemAtPosition(1));
        assertEquals("Cold chain", shown.getItemAtPosition(2));
        // The entry's default value survives the save, copy and import.
        assertEquals("12", ProfileSet.getInstance(context).getProfiles().get(2).getEntries().get(0).getDefaultValue());

        // a URI of another scheme is not read: the screen closes
        view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/p.btp"));
        assertTrue(Robolectric.buildActivity(ImportProfilesActivity.class, view).setup().get().isFinishing());
    }
}
