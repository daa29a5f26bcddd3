package quaraNor.dataObjects;

/**
 * Body composition reading. GMD answer (34 chars): 3 to 8 date and time, 9-10
 * weight in 0.1 kg, 11-12 body fat in 0.1 %, 13 visceral fat level, 14-15
 * skeletal muscle in 0.1 %, 16-17 BMI in 0.1, 18-19 resting metabolism in
 * kcal, 20 body age, 21 to 32 zero.
 */
public class BCMMeasurement extends Measurement
{
	private double weight;
	private double bodyFat;
	private int visceralFat;
	private double skeletalMuscle;
	private double bmi;
	private int restingMetabolism;
	private int bodyAge;

	public BCMMeasurement(char[] answer)
	{
		super(answer);
		// Shift binds tighter than |, so the high byte moves up before the OR. Example: chars 9
		// and 10 of 0x31 and 0x03 give 0x0331 = 817, so 81.7 kg.
		weight = (answer[9] | answer[10] << 8) / 10.0;
		bodyFat = (answer[11] | answer[12] << 8) / 10.0;
		visceralFat = answer[13];
		skeletalMuscle = (answer[14] | answer[15] << 8) / 10.0;
		bmi = (answer[16] | answer[17] << 8) / 10.0;
		// Whole kcal with no tenths: 1702 is low byte 0xA6, high 0x06.
		restingMetabolism = answer[18] | answer[19] << 8;
		bodyAge = answer[20];
	}

	@Override
	public String toString()
	{
		return dateTime + " weight " + weight + " kg, body fat " + bodyFat + " %, visceral fat " + visceralFat
				+ ", skeletal muscle " + skeletalMuscle + " %, BMI " + bmi + ", resting metabolism " + restingMetabolism
				+ " kcal, body age " + bodyAge;
	}
}
