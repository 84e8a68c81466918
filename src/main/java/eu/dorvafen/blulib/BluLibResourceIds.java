/*
 * Groups string resource IDs as int constants under one nested holder, each a distinct value
 * sharing the high bytes 0x7f07. Declarations run mostly in name order, not numeric order, and the
 * values skip numbers, so no ID can be worked out from a neighbour by adding one. Every field is a
 * compile-time constant, so javac copies its value into any class that reads it, and a changed
 * value reaches those classes only once they are recompiled too.
 */
package eu.dorvafen.blulib;

/**
 * Declares no constructor, so Java supplies a public one; an instance carries no state because
 * every member is static.
 */
public final class BluLibResourceIds
{
	/**
	 * The constants are primitive ints, so they can serve as switch case labels, which works only
	 * while all values stay distinct.
	 */
	public static final class StringResourceIds
	{
		public static final int MKT = 0x7f070035;

		public static final int OK = 0x7f070036;

		/**
		 * The double-underscore names from here to __startRecordingDelay take consecutive values,
		 * 0x7f070037 through 0x7f07004a, one apart.
		 */
		public static final int __carrier = 0x7f070037;

		/**
		 * Differs from decisionParam1 at 0x7f070069; the prefixed and plain forms of a name are
		 * separate constants, so using one in place of the other refers to another entry.
		 */
		public static final int __decisionParam1 = 0x7f070038;

		public static final int __decisionParam2 = 0x7f070039;

		public static final int __decisionParam3 = 0x7f07003a;

		public static final int __description = 0x7f07003b;

		public static final int __finishRecordingPin = 0x7f07003c;

		public static final int __location = 0x7f07003d;

		/**
		 * Pairs with maxTemp (0x7f07009f) and defMaxTemp (0x7f07006e): three names, three
		 * different values.
		 */
		public static final int __maxTemp = 0x7f07003e;

		public static final int __measurementCycle = 0x7f07003f;

		public static final int __minTemp = 0x7f070040;

		public static final int __producerName = 0x7f070041;

		public static final int __productDescription = 0x7f070042;

		public static final int __readTempPin = 0x7f070043;

		public static final int __recipientName = 0x7f070044;

		public static final int __refrigerationType = 0x7f070045;

		public static final int __senderEmail = 0x7f070046;

		public static final int __senderName = 0x7f070047;

		public static final int __shippingBill = 0x7f070048;

		public static final int __startByButton = 0x7f070049;

		public static final int __startRecordingDelay = 0x7f07004a;

		/**
		 * Numbering resumes at 0x7f07004c after __startRecordingDelay's 0x7f07004a; no field in
		 * this class holds 0x7f07004b.
		 */
		public static final int action_settings = 0x7f07004c;

		public static final int activationEnergy = 0x7f07004d;

		public static final int activationEnergyUnit = 0x7f07004e;

		public static final int add_new_profile = 0x7f07004f;

		public static final int android_nosupported_info = 0x7f070050;

		/**
		 * Breaks the run: 0x7f070125 sits between 0x7f070050 and 0x7f070053, far above its
		 * neighbours, so a field's place in the list says nothing about its value.
		 */
		public static final int app_name = 0x7f070125;

		public static final int authorization = 0x7f070053;

		public static final int avg_temp = 0x7f070054;

		public static final int avg_temp_recorded = 0x7f070055;

		public static final int bluTagStringEms = 0x7f070057;

		/**
		 * Holds a resource ID, not a length; used directly as a number it would give 0x7f070058,
		 * so the referenced text has to be read first.
		 */
		public static final int bluTagStringMaxLen = 0x7f070058;

		public static final int blueTagId = 0x7f070059;

		public static final int breaches_count = 0x7f07005b;

		public static final int breaches_duration = 0x7f07005c;

		public static final int calibrationDate = 0x7f07005d;

		public static final int cancel = 0x7f07005e;

		public static final int chart_activity_label = 0x7f07005f;

		public static final int chooseProfile = 0x7f070060;

		public static final int choose_profiles_to_import = 0x7f070061;

		public static final int close = 0x7f070062;

		public static final int customProperty = 0x7f070065;

		public static final int customPropertyName = 0x7f070066;

		public static final int data_loading_please_wait = 0x7f070068;

		/**
		 * Consecutive with decisionParam2 and decisionParam3 (0x7f070069 to 0x7f07006b), in the
		 * same order as the prefixed trio at 0x7f070038 to 0x7f07003a.
		 */
		public static final int decisionParam1 = 0x7f070069;

		public static final int decisionParam2 = 0x7f07006a;

		public static final int decisionParam3 = 0x7f07006b;

		/**
		 * The def* names run consecutively from 0x7f07006c to 0x7f070070, each separate from the
		 * IDs of activationEnergy, maxTemp, measurementCycle and minTemp.
		 */
		public static final int defActivationDelay = 0x7f07006c;

		public static final int defActivationEnergy = 0x7f07006d;

		public static final int defMaxTemp = 0x7f07006e;

		public static final int defMesurCycle = 0x7f07006f;

		public static final int defMinTemp = 0x7f070070;

		public static final int define_profile_prop = 0x7f070071;

		public static final int delete_profile = 0x7f070072;

		public static final int deletion = 0x7f070073;

		public static final int dont_remove_tag = 0x7f070074;

		public static final int downloading_certificate = 0x7f070076;

		public static final int downloading_nfc_data = 0x7f070077;

		public static final int duration = 0x7f070079;

		public static final int edit_profile_name = 0x7f07007a;

		public static final int enable_nfc = 0x7f07007d;

		public static final int end_time = 0x7f07007e;

		public static final int enterData = 0x7f07007f;

		public static final int enter_finish_PIN = 0x7f070080;

		public static final int enter_profile_name = 0x7f070081;

		public static final int enter_temps_PIN = 0x7f070082;

		public static final int enter_username_and_password = 0x7f070083;

		public static final int entry_pos_ack = 0x7f070084;

		public static final int error = 0x7f070085;

		public static final int exit = 0x7f070087;

		public static final int exit_no_save_ack = 0x7f070088;

		public static final int ext_temp = 0x7f070089;

		public static final int finishRecording = 0x7f07008a;

		/**
		 * Separate from __finishRecordingPin (0x7f07003c) and finishRecordingPinUsed (0x7f07008c);
		 * the three names map to three distinct values.
		 */
		public static final int finishRecordingPin = 0x7f07008b;

		public static final int finishRecordingPinUsed = 0x7f07008c;

		public static final int finish_last_activity = 0x7f07008d;

		public static final int firmware = 0x7f07008e;

		public static final int full_temperature_report = 0x7f07008f;

		public static final int hardware = 0x7f070091;

		public static final int hello_world = 0x7f070092;

		public static final int humidity = 0x7f070093;

		public static final int import_profiles = 0x7f070094;

		public static final int info = 0x7f070095;

		public static final int invalid_username_or_password = 0x7f070098;

		public static final int limit_breached = 0x7f07009b;

		public static final int loggerExpirationDate = 0x7f07009d;

		public static final int longest_breach_duration = 0x7f07009e;

		public static final int maxTemp = 0x7f07009f;

		public static final int max_temp_recorded = 0x7f0700a0;

		public static final int measurementCycle = 0x7f0700a1;

		/**
		 * Declared before minTemp yet one higher, 0x7f0700a4 against 0x7f0700a3, so numeric order
		 * and declaration order disagree here.
		 */
		public static final int min_temp_recorded = 0x7f0700a4;

		public static final int minTemp = 0x7f0700a3;

		public static final int model = 0x7f0700a5;

		public static final int new_recording_created = 0x7f0700a6;

		/**
		 * Another outlier: 0x7f070143 sits between new_recording_created (0x7f0700a6) and nfc_info
		 * (0x7f0700a8), and no field here takes 0x7f0700a7.
		 */
		public static final int nfc_device_name = 0x7f070143;

		public static final int nfc_info = 0x7f0700a8;

		public static final int nfc_nosupported_info = 0x7f0700a9;

		public static final int noBlutagDedected = 0x7f0700ab;

		public static final int noDefValue = 0x7f0700ac;

		public static final int no = 0x7f0700aa;

		public static final int no_temperatures = 0x7f0700b0;

		public static final int not_supported = 0x7f0700b1;

		public static final int operation_not_completed_try_again = 0x7f0700b4;

		public static final int operation_successfully_completed = 0x7f0700b5;

		public static final int password = 0x7f0700b8;

		public static final int please_wait = 0x7f0700b9;

		public static final int predefinedProperty = 0x7f0700ba;

		public static final int profile_delete_ack = 0x7f0700bd;

		public static final int profile_is_not_set = 0x7f0700be;

		public static final int profiles_successfully_imported = 0x7f0700bf;

		public static final int propertyDefValue = 0x7f0700c0;

		public static final int putBlutagInRange = 0x7f0700c1;

		/**
		 * readTempPin, readTempPinUsed and readTemps are consecutive at 0x7f0700c2 to 0x7f0700c4,
		 * while __readTempPin at 0x7f070043 is a separate ID.
		 */
		public static final int readTempPin = 0x7f0700c2;

		public static final int readTempPinUsed = 0x7f0700c3;

		public static final int readTemps = 0x7f0700c4;

		public static final int read_Blutag_first = 0x7f0700c5;

		public static final int recordingNo = 0x7f0700c6;

		public static final int recording_was_finished = 0x7f0700ca;

		public static final int registrationFinishDate = 0x7f0700cc;

		public static final int registrationStartDate = 0x7f0700cd;

		public static final int rememberMe = 0x7f0700cf;

		public static final int report_generation = 0x7f0700d0;

		public static final int save_profiles = 0x7f0700d2;

		public static final int share_profile = 0x7f0700e3;

		public static final int share_profile_subject = 0x7f0700e4;

		public static final int share_temperatures = 0x7f0700e5;

		public static final int showTemps = 0x7f0700e6;

		public static final int show_route = 0x7f0700e7;

		public static final int startByButton = 0x7f0700e9;

		public static final int startRecordingDelay = 0x7f0700eb;

		public static final int start_new_recording = 0x7f0700ec;

		public static final int start_time = 0x7f0700ee;

		/**
		 * Paired with unsuccessfullUploadToCloud at 0x7f070101; the two names differ only by a
		 * prefix, so a caller has to pick the one it means.
		 */
		public static final int successfullUploadToCloud = 0x7f0700f0;

		public static final int temperature = 0x7f0700f1;

		public static final int temperature_unit = 0x7f0700f2;

		public static final int time = 0x7f0700f4;

		public static final int time_to_live = 0x7f0700f5;

		public static final int time_unit = 0x7f0700f6;

		/**
		 * Out of sequence at 0x7f07014c, the highest value in this class, while the other
		 * title_activity_* IDs run from 0x7f0700f7 to 0x7f0700fc.
		 */
		public static final int title_activity_blu_splash = 0x7f07014c;

		public static final int title_activity_download_certificate = 0x7f0700f7;

		public static final int title_activity_import_profiles = 0x7f0700f8;

		public static final int title_activity_profile_manager = 0x7f0700f9;

		public static final int title_activity_route = 0x7f0700fa;

		public static final int title_activity_start_new_recording = 0x7f0700fc;

		public static final int title_recording_detail = 0x7f0700fe;

		public static final int title_recording_list = 0x7f0700ff;

		public static final int total_duration = 0x7f070100;

		public static final int unsuccessfullUploadToCloud = 0x7f070101;

		/**
		 * utilizedDaysCount and utilizedRecordingsCount (0x7f070108, 0x7f070109) are declared
		 * ahead of uploadToCloud and uploadingToCloud yet valued above them (0x7f070104,
		 * 0x7f070105).
		 */
		public static final int utilizedDaysCount = 0x7f070108;

		public static final int utilizedRecordingsCount = 0x7f070109;

		public static final int uploadToCloud = 0x7f070104;

		public static final int uploadingToCloud = 0x7f070105;

		public static final int username = 0x7f070107;

		public static final int waitingForManualStart = 0x7f07010d;

		/**
		 * The last declared field, at 0x7f07010e, still lies below the outliers app_name,
		 * nfc_device_name and title_activity_blu_splash.
		 */
		public static final int yes = 0x7f07010e;

	}
}
