/*
 * Holds one lazily created registry that maps string resource ids to parameter keys, with
 * insertion order kept. It lists the product keys first and then the device keys, and that order
 * defines the positions used by getByIndex and indexOf. fromName resolves a key name by trying the
 * product enum first and then the device enum. Both enums implement ParameterKey, whose name() is
 * met by the enum's own name().
 */
package eu.dorvafen.blulib.tag;

import eu.dorvafen.blulib.BluLibResourceIds.StringResourceIds;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterRegistry {
	
	public static enum ProductParameter implements ParameterKey {
		__productDescription,
		__producerName,
		__senderName,
		__recipientName,
		__shippingBill,
		__location,
		__description,
		__carrier,
		__senderEmail,
		__refrigerationType};

	public static enum DeviceParameter implements ParameterKey {
		__measurementCycle,
		__minTemp,
		__maxTemp,
		__decisionParam1,
		__decisionParam2,
		__decisionParam3,
		__startByButton,
		__startRecordingDelay,
		__readTempPin,
		__finishRecordingPin,
		__activationEnergy};

		/**
		 * A LinkedHashMap keeps put order, so positions follow the constructor. If two resource
		 * ids are equal, the later put replaces the value but keeps the first position.
		 */
		protected LinkedHashMap<Integer, ParameterKey> parameters;
		
		private static ParameterRegistry instance;
		
		public static ParameterRegistry getInstance() {
			if (instance == null) {
				instance = new ParameterRegistry();
			}
			return instance;
		}
		
		/**
		 * If the name is in neither enum, the second valueOf throws IllegalArgumentException to
		 * the caller.
		 */
		public static ParameterKey fromName(String name) {
			ParameterKey parameterKey;
			try {
				parameterKey = ProductParameter.valueOf(name);
			} catch (IllegalArgumentException e) {
				parameterKey = DeviceParameter.valueOf(name);
			}
			return parameterKey;
		}
		
		/**
		 * Walks the entries in order up to position index. An index past the end returns the last
		 * entry. A negative index leaves e null, so getValue throws NullPointerException.
		 */
		public ParameterKey getByIndex(int index) {
			Iterator<Map.Entry<Integer, ParameterKey>> iterator = parameters.entrySet().iterator();
			int i = 0;
			Map.Entry<Integer, ParameterKey> e = null;
			while (iterator.hasNext() && i <= index) {
				e = iterator.next();
				i++;
			}
			return e.getValue();
		}
		
		private ParameterRegistry() {
			super();
			parameters = new LinkedHashMap<Integer, ParameterKey>();
			// product properties
			parameters.put(StringResourceIds.__productDescription, ProductParameter.__productDescription);
			parameters.put(StringResourceIds.__producerName, ProductParameter.__producerName);
			parameters.put(StringResourceIds.__senderName, ProductParameter.__senderName);
			parameters.put(StringResourceIds.__recipientName, ProductParameter.__recipientName);
			parameters.put(StringResourceIds.__shippingBill, ProductParameter.__shippingBill);
			parameters.put(StringResourceIds.__location, ProductParameter.__location);
			parameters.put(StringResourceIds.__description, ProductParameter.__description);
			parameters.put(StringResourceIds.__carrier, ProductParameter.__carrier);
			parameters.put(StringResourceIds.__senderEmail, ProductParameter.__senderEmail);
			parameters.put(StringResourceIds.__refrigerationType, ProductParameter.__refrigerationType);
			// device properties
			parameters.put(StringResourceIds.__measurementCycle, DeviceParameter.__measurementCycle);
			parameters.put(StringResourceIds.__minTemp, DeviceParameter.__minTemp);
			parameters.put(StringResourceIds.__maxTemp, DeviceParameter.__maxTemp);
			parameters.put(StringResourceIds.__decisionParam1, DeviceParameter.__decisionParam1);
			parameters.put(StringResourceIds.__decisionParam2, DeviceParameter.__decisionParam2);
			parameters.put(StringResourceIds.__decisionParam3, DeviceParameter.__decisionParam3);
			parameters.put(StringResourceIds.__startByButton, DeviceParameter.__startByButton);
			parameters.put(StringResourceIds.__startRecordingDelay, DeviceParameter.__startRecordingDelay);
			parameters.put(StringResourceIds.__readTempPin, DeviceParameter.__readTempPin);
			parameters.put(StringResourceIds.__finishRecordingPin, DeviceParameter.__finishRecordingPin);
		}
		
		public LinkedHashMap<Integer, ParameterKey> getParameters() {
			return parameters;
		}

		/**
		 * Compares with equals in insertion order and returns the first matching position. A key
		 * not in the map also gives 0, the same as the first entry.
		 */
		public int indexOf(ParameterKey parameter) {
			int i = 0;
			for (Map.Entry<Integer, ParameterKey> e : parameters.entrySet()) {
				if (e.getValue().equals(parameter)) {
					return i;
				}
				i++;
			}
			return 0;
		}
		
		public interface ParameterKey {
			String name();	
		}
}
