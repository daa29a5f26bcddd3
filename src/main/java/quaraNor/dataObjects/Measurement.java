package quaraNor.dataObjects;

/**
 * A reading downloaded from a monitor. Holds what all readings share: the
 * date and time the reading was taken.
 * <p>
 * Layout of the device answers parsed by the data objects: indices are
 * positions in the char[] returned by QuaraNor, chars 0 and 1 are "OK", char 2
 * is 0 and the last char is a checksum (XOR of chars 2 to length-2), which is
 * not checked. One char holds one byte (0-255). Values of several bytes are
 * little endian, low byte first. A date and time takes 6 chars: year-2000,
 * month, day, hour, minute, second.
 * <p>
 * Other answers: VER (15 chars) holds the firmware version text in chars 3 to
 * 10, GDN (8 chars) the number of stored readings in chars 4 and 6, GAT (5
 * chars) the auto transmission state in char 3. GMD answers the reading whose
 * index is in byte 5 of the command; index 0 is the oldest reading.
 */
public abstract class Measurement
{
	protected String dateTime;

	/**
	 * @param answer GMD answer, date and time in chars 3 to 8
	 */
	protected Measurement(char[] answer)
	{
		// Each char is cast because %d rejects a char with IllegalFormatConversionException; 2000
		// + char is already int. Year byte 26 gives 2026.
		dateTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", 2000 + answer[3], (int) answer[4], (int) answer[5],
				(int) answer[6], (int) answer[7], (int) answer[8]);
	}
}
