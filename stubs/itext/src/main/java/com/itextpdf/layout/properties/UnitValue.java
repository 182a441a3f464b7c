// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.layout.properties;

public class UnitValue {

    public static final int POINT = 1;
    public static final int PERCENT = 2;

    private final int unitType;
    private final float value;

    public UnitValue(int unitType, float value) {
        this.unitType = unitType;
        this.value = value;
    }

    public static UnitValue createPointValue(float value) {
        return new UnitValue(POINT, value);
    }

    public static UnitValue createPercentValue(float value) {
        return new UnitValue(PERCENT, value);
    }

    /** Each value becomes its share of the sum, in percent. */
    public static UnitValue[] createPercentArray(float[] values) {
        float sum = 0;
        for (float v : values) {
            sum += v;
        }
        UnitValue[] result = new UnitValue[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = createPercentValue(sum == 0 ? 0 : values[i] * 100f / sum);
        }
        return result;
    }

    public boolean isPercentValue() {
        return unitType == PERCENT;
    }

    public float getValue() {
        return value;
    }

    /** Points for a point value; for a percent value its share of base. */
    public float resolve(float base) {
        return isPercentValue() ? base * value / 100f : value;
    }
}
