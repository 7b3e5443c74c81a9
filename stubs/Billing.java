/**
 * Stand-in for the operator's billing service, which is outside the program: it answers every
 * payment as unpaid. Only a test sets paidAnswer.
 */
public final class Billing {
	static boolean paidAnswer;

	private Billing() {
	}

	public static boolean pay(int price) {
		return paidAnswer;
	}
}
