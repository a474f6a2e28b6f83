/*
 * Holds one alias name with a weight and an attached flag, with value equality over all three
 * fields and its own serialized form.
 */
package com.fenvovel.search.knowledge.datatype;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * To specify aliasName. e.g. GAS => Gasoline
 */

public class Alias implements Serializable {

	private static final long serialVersionUID = 4901031124173735945L;

	String aliasName;
	/**
	 * Kept as float although the constructor and setter take double, so precision beyond float is
	 * lost on store.
	 */
	float weight;
	boolean isAttached;

	public Alias(String aliasName, double weight, boolean isAttached) {
		this.aliasName = aliasName;
		this.weight = (float) weight;
		this.isAttached = isAttached;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public double getWeight() {
		// Rounds to two decimals on read, e.g. a stored 0.456f gives round(45.6...) = 46, so 0.46.
		return Math.round(weight * 100.0) / 100.0;
	}

	public boolean isAttached() {
		return isAttached;
	}

	public void setAttached(boolean isAttached) {
		this.isAttached = isAttached;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setWeight(double weight) {
		this.weight = (float) weight;
	}

	@Override
	public String toString() {
		return "\nAlias [aliasName=" + aliasName + ", weight=" + weight
		    + ", isAttached=" + isAttached + "]";
	}

	public Alias(Alias alias) {
		// The float weight widens to double and is cast back, so the copy's weight is
		// bit-identical.
		this(alias.aliasName, alias.weight, alias.isAttached);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result =
		    prime * result + ((aliasName == null) ? 0 : aliasName.hashCode());
		result = prime * result + (isAttached ? 1231 : 1237);
		// Weight is compared by float bits, so 0.0f and -0.0f differ while NaN equals NaN,
		// matching equals below.
		result = prime * result + Float.floatToIntBits(weight);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Alias other = (Alias) obj;
		if (aliasName == null) {
			if (other.aliasName != null)
				return false;
		} else if (!aliasName.equals(other.aliasName))
			return false;
		if (isAttached != other.isAttached)
			return false;
		if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
			return false;
		return true;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {

		// Stream form is the name, the weight as a double, then the flag. writeUTF throws on a
		// null name, and readObject must read the same three values in this order.
		oos.writeUTF(aliasName);
		oos.writeDouble(weight);
		oos.writeBoolean(isAttached);
	}

	private void readObject(ObjectInputStream ois) throws IOException,
	    ClassNotFoundException {

		aliasName = ois.readUTF();
		weight = (float)ois.readDouble();
		isAttached = ois.readBoolean();
	}
}
