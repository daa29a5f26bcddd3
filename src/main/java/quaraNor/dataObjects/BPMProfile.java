package quaraNor.dataObjects;

/**
 * Blood pressure monitor profile. GPD answer (13 chars): 3 user number (1 or
 * 2), 4 to 6 birth date, 7 gender, 8 to 11 zero.
 */
public class BPMProfile extends Profile
{
	private int user;

	public BPMProfile(char[] answer)
	{
		// The birth date starts at char 4 because char 3 holds the user number.
		super(answer, 4);
		user = answer[3];
	}
}
