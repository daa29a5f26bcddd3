package quaraNor.dataObjects;

/**
 * Blood pressure reading. GMD answer (17 chars): 3 to 8 date and time, 9
 * systolic mmHg, 10 diastolic mmHg, 11 pulse per minute, 12 to 15 zero.
 */
public class BPMMeasurement extends Measurement
{
	private int systolic;
	private int diastolic;
	private int pulse;

	public BPMMeasurement(char[] answer)
	{
		super(answer);
		// Single bytes with no scaling, so each value is at most 255.
		systolic = answer[9];
		diastolic = answer[10];
		pulse = answer[11];
	}

	@Override
	public String toString()
	{
		return dateTime + " systolic " + systolic + " mmHg, diastolic " + diastolic + " mmHg, pulse " + pulse + " /min";
	}
}
