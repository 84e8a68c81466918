/*
 * A profile pairs a display name with a mutable list of entries. ProfileSet reads both from its
 * file and writes both back, and an entry's fields map one to one onto the stored name, predefined
 * and defaultValue keys.
 */
package eu.dorvafen.blulib.tag;

import java.util.ArrayList;

/**
 * A named, ordered list of the logistics entries that a new recording asks for.
 */
public class Profile {

	/**
	 * One logistics entry. A predefined entry's name is a ParameterRegistry key name, which is also
	 * the name of its label's string resource; a custom entry's name is its label. A null default
	 * value means there is none.
	 */
	public static class ProfileEntry {

		private String name;
		/**
		 * False until set, so a new entry counts as custom.
		 */
		private boolean predefined;
		private String defaultValue;

		public ProfileEntry(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isPredefined() {
			return predefined;
		}

		public void setPredefined(boolean predefined) {
			this.predefined = predefined;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}
	}

	private String name;
	/**
	 * Never null: created empty, handed out as it is, and never replaced.
	 */
	private ArrayList<ProfileEntry> entries = new ArrayList<ProfileEntry>();

	public Profile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The live list: callers reorder, add and remove entries in place.
	 */
	public ArrayList<ProfileEntry> getEntries() {
		return entries;
	}

	@Override
	public String toString() {
		// The bare name, so anything that shows a profile through toString shows its name.
		return name;
	}
}
