package model2_1;

/**
 * An age of a scheme unit boundary, in Ma.
 */
public class IGDAge {

	private final double age;

	public IGDAge(double age) {
		this.age = age;
	}

	public IGDAge(IGDAge rhs) {
		this.age = rhs.age;
	}

	public double getAge() {
		return age;
	}
}
