/*
 * Holds one labeled context: a label, three doubles, feature ids and names, and two arrays of
 * parameters and active indexes that grow by appending. The setters for ids and names copy their
 * input, and the other array setters keep the caller's array. Every getter returns the internal
 * array itself, so changes a caller makes to it show up in this object.
 */
package opennlp.maxent;

import java.util.Arrays;

public class FeatureContext {
  private double prior;
  private double constantInverse;
  private double normal;
  private int[] featureIds;
  private String[] featureNames;
  /**
   * This starts as an empty array, not null, so the add methods and toString work before any
   * setter is called.
   */
  private double[] featureParameters = new double[0];
  private int[] activeFeatureIndexes = new int[0];
  private String label;

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int[] getActiveFeatureIndexes() {
    return activeFeatureIndexes;
  }

  public void setActiveFeatureIndexes(int[] activeFeatureIndexes) {
    // The caller's array is kept as is; a later addActiveFeatureIndex swaps in a new array and
    // leaves the caller's array unchanged.
    this.activeFeatureIndexes = activeFeatureIndexes;
  }

  public double getPrior() {
    return prior;
  }

  public void setPrior(double prior) {
    this.prior = prior;
  }

  public double getConstantInverse() {
    return constantInverse;
  }

  public void setConstantInverse(double constantInverse) {
    this.constantInverse = constantInverse;
  }

  public double getNormal() {
    return normal;
  }

  public void setNormal(double normal) {
    this.normal = normal;
  }

  public int[] getFeatureIds() {
    return featureIds;
  }

  public void setFeatureIds(int[] featureIds) {
    // A null argument is ignored and the previous ids stay; otherwise a copy is stored, so later
    // writes to the caller's array do not reach this object.
    if (featureIds != null) {
      this.featureIds = new int[featureIds.length];
      System.arraycopy(featureIds, 0, this.featureIds, 0, featureIds.length);
    }
  }

  public String[] getFeatureNames() {
    return featureNames;
  }

  /**
   * This follows the same rule as setFeatureIds: null is ignored and anything else is copied.
   */
  public void setFeatureNames(String[] featureNames) {
    if (featureNames != null) {
      this.featureNames = new String[featureNames.length];
      System.arraycopy(featureNames, 0, this.featureNames, 0,
          featureNames.length);
    }
  }

  public double[] getFeatureParameters() {
    return featureParameters;
  }

  public void setFeatureParameters(double[] featureParameters) {
    // There is no copy or null check here; after a null, addFeatureParameter throws
    // NullPointerException.
    this.featureParameters = featureParameters;
  }

  public void addFeatureParameter(double featureParameter) {
    // The array grows by exactly one slot per call, so n appends copy O(n²) elements; for example
    // [a,b,c] becomes [a,b,c,x].
    double[] tmpParams = new double[featureParameters.length + 1];
    System.arraycopy(featureParameters, 0, tmpParams, 0,
        featureParameters.length);
    tmpParams[tmpParams.length - 1] = featureParameter;
    featureParameters = tmpParams;
  }

  public void addActiveFeatureIndex(int activeFeatureIndex) {
    int[] tmpIndexes = new int[activeFeatureIndexes.length + 1];
    System.arraycopy(activeFeatureIndexes, 0, tmpIndexes, 0,
        activeFeatureIndexes.length);
    tmpIndexes[tmpIndexes.length - 1] = activeFeatureIndex;
    activeFeatureIndexes = tmpIndexes;
  }

  @Override
  public String toString() {
    // Arrays.toString prints "null" for ids or names that were never set.
    return "FeatureContext [label=" + label + ", prior=" + prior
        + ", constantInverse=" + constantInverse + ", normal=" + normal
        + ", featureNames=" + Arrays.toString(featureNames) + ", featureIds="
        + Arrays.toString(featureIds) + ", activeFeatureIndexes="
        + Arrays.toString(activeFeatureIndexes) + ", featureParameters="
        + Arrays.toString(featureParameters) + "]";
  }

}
