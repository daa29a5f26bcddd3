package quaraNor.dataObjects;

/**
 * Profile of the user stored on a monitor, read from its GPD answer: birth
 * date (year-1900, month, day) followed by gender (0 male, 1 female).
 */
public abstract class Profile
{
	protected String birthDate;
	protected boolean female;

	/**
	 * @param answer GPD answer
	 * @param index position of the birth date in the answer
	 */
	protected Profile(char[] answer, int index)
	{
		// The year is stored less 1900: byte 70 gives 1970.
		birthDate = String.format("%04d-%02d-%02d", 1900 + answer[index], (int) answer[index + 1],
				(int) answer[index + 2]);
		// Any gender byte other than 1 counts as male.
		female = answer[index + 3] == 1;
	}
}
