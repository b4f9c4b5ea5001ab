package com.valberen.android.data;

/**
 * A boxed int for Item's is_alcohol, which the Gson parsers fill leniently. Two instances are
 * equal when their values are, so Item.equals and hashCode compare by value.
 */
public class MyInteger {
	private int val;

	public MyInteger(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}

	@Override
	public int hashCode() {
		return val;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return val == ((MyInteger) obj).val;
	}

	@Override
	public String toString() {
		return String.valueOf(val);
	}
}
