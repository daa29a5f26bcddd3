package quaraNor.dataObjects;

/**
 * Body composition monitor profile. GPD answer (12 chars): 3 to 5 birth date,
 * 6 gender, 7-8 height in 0.1 cm, 9-10 zero.
 */
public class BCMProfile extends Profile
{
	private double height;

	public BCMProfile(char[] answer)
	{
		super(answer, 3);
		// Tenths of a cm, low byte first: 1705 gives 170.5.
		height = (answer[7] | answer[8] << 8) / 10.0;
	}
}
