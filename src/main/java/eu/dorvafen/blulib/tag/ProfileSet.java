/*
 * Loads the profile list once per process and writes it back. getInstance tries the saved file,
 * then the asset shipped with the app, then an empty set. read turns either source into text and
 * hands it to parse, which walks the profiles and entries arrays into Profile objects. save builds
 * the same document shape from the live list and overwrites the saved file, so the next process
 * start loads it. Callers edit the held instance, and save stores only what it contains.
 */
package eu.dorvafen.blulib.tag;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.data.DataList;
import eu.dorvafen.blulib.data.FieldNotFoundException;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.tag.Profile.ProfileEntry;

/**
 * The profiles of the app, one set per process. Its file is a CertificateData document:
 * {"profiles":[{"name":..., "entries":[{"name":..., "predefined":true, "defaultValue":...}, ...]}, ...]}
 * where a missing defaultValue means none.
 */
public class ProfileSet {

	/** The saved set, under the app's files folder (the FileProvider serves files/shared/). */
	public static final String FILE_NAME = "shared/LogisticalProfiles.btp";
	/** The set shipped in the app's assets, used until one is saved. */
	public static final String DEFAULT_ASSET = "default_profiles.btp";

	/**
	 * Set on the first getInstance and kept for the process; sets made by parse never replace it.
	 */
	private static ProfileSet instance;

	private ArrayList<Profile> profiles = new ArrayList<Profile>();

	/**
	 * Reads the set on first use: the saved file, else the shipped default, else an empty set.
	 */
	public static synchronized ProfileSet getInstance(Context context) {
		if (instance == null) {
			File file = new File(context.getFilesDir(), FILE_NAME);
			// A saved file that fails to read or parse falls through to the shipped default, not
			// straight to an empty set.
			instance = file.exists() ? read(context, file) : null;
			if (instance == null)
				instance = read(context, null);
			if (instance == null)
				instance = new ProfileSet();
		}
		return instance;
	}

	public static ProfileSet load(Context context) {
		return getInstance(context);
	}

	/** Reads the given file, or the shipped default for null; null when unreadable. */
	private static ProfileSet read(Context context, File file) {
		// The try closes either source, also when parsing fails.
		try (InputStream in = file != null ? new FileInputStream(file) : context.getAssets().open(DEFAULT_ASSET)) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to the end of the stream, where read gives -1.
			for (int n; (n = in.read(buffer)) > 0; )
				text.write(buffer, 0, n);
			// Decoded as UTF-8, as save writes; text that is no JSON object throws
			// IllegalArgumentException and an item that is no object throws
			// FieldNotFoundException, and the catch below turns both into null.
			return parse(new CertificateData(text.toString("UTF-8")));
		} catch (IOException | IllegalArgumentException | FieldNotFoundException e) {
			return null;
		}
	}

	/**
	 * Builds a set from a profiles document, e.g. an imported file. A document without profiles
	 * gives an empty set.
	 */
	public static ProfileSet parse(CertificateData data) {
		ProfileSet set = new ProfileSet();
		// Null when the key is missing or holds no array, which leaves the set empty.
		DataList list = data.getDataList("profiles");
		for (int i = 0; list != null && i < list.size(); i++) {
			// getData throws FieldNotFoundException for an item that is no object, so one bad item
			// fails the whole parse.
			CertificateData p = list.getData(i);
			// A missing name gives a profile named null.
			Profile profile = new Profile(p.getValue("name"));
			DataList entries = p.getDataList("entries");
			for (int j = 0; entries != null && j < entries.size(); j++) {
				CertificateData e = entries.getData(j);
				ProfileEntry entry = new ProfileEntry(e.getValue("name"));
				// getValue turns a stored boolean true into "true", so both true and the text
				// "true" count; anything else, a missing key too, gives false.
				entry.setPredefined("true".equals(e.getValue("predefined")));
				entry.setDefaultValue(e.getValue("defaultValue"));
				profile.getEntries().add(entry);
			}
			set.profiles.add(profile);
		}
		return set;
	}

	/**
	 * Writes the set to files/shared/LogisticalProfiles.btp.
	 */
	public void save(Context context) throws TagException {
		DataList list = new DataList();
		for (Profile profile : profiles) {
			CertificateData p = new CertificateData();
			p.put("name", profile.getName());
			DataList entries = new DataList();
			for (ProfileEntry entry : profile.getEntries()) {
				CertificateData e = new CertificateData();
				e.put("name", entry.getName());
				e.put("predefined", entry.isPredefined());
				// A null default passes null to put, which leaves the key out; parse reads that
				// back as null.
				e.put("defaultValue", entry.getDefaultValue());
				entries.add(e);
			}
			p.put("entries", entries);
			list.add(p);
		}
		CertificateData data = new CertificateData();
		data.put("profiles", list);
		File file = new File(context.getFilesDir(), FILE_NAME);
		// Creates files/shared/ on the first save; a folder that cannot be made shows up as the
		// IOException from opening the stream.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Replaces the whole file with 2-space indented text in UTF-8, the encoding read
			// expects.
			out.write(data.toString(2).getBytes("UTF-8"));
		} catch (IOException e) {
			// Wrapped with error code 0, keeping the IO message.
			throw new TagException(e);
		}
	}

	/** The live list: callers add, remove and append profiles in place. */
	public ArrayList<Profile> getProfiles() {
		return profiles;
	}
}
