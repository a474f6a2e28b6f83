package com.fenvovel.onboard.index.address.street;

public class TransName {
    /**
     * Numeric language code parsed from a translation entry in RichName.parse; 0 until set.
     */
    private int transLanCode;

    private String name;

    public int getTransLanCode() {
        return transLanCode;
    }

    public void setTransLanCode(int transLanCode) {
        this.transLanCode = transLanCode;
    }

    /**
     * Getter of the property <tt>name</tt>
     *
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Setter of the property <tt>name</tt>
     *
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
}
