/*
 * Holds a name with an integer attribute, a language and translated names, and converts it to and
 * from a compact text form. parse reads name:attribute>code:n1,n2;code:n3, and toStringValue
 * writes name>code:n1,n2;... back without the attribute or language. Equality and hashing use
 * attribute, name and language only, so name and language must both be set before either is
 * called.
 */
package com.fenvovel.onboard.index.address.street;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RichName {

    private int attribute;
    private String name;
    private String language;
    private List<TransName> transNames;

    public RichName() {
    }

    public RichName(RichName richName) {
        this.attribute = richName.attribute;
        this.name = richName.name;
        this.language = richName.language;
        // The translation list is shared, not copied, so changes through one object show in the
        // other.
        this.transNames = richName.transNames;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TransName> getTransNames() {
        return transNames;
    }

    public void setTransNames(List<TransName> richTranslateNames) {
        this.transNames = richTranslateNames;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RichName richName = (RichName) o;

        if (attribute != richName.attribute) return false;
        if (!name.equals(richName.name)) return false;
        if (!language.equals(richName.language)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = attribute;
        result = 31 * result + name.hashCode();
        result = 31 * result + language.hashCode();
        return result;
    }

    /**
     * The language is never set here and stays null until setLanguage is called.
     */
    public static RichName parse(String str) {
        RichName richName = new RichName();
        String[] arr = str.split(">");
        assert arr.length <= 2;
        int index = arr[0].lastIndexOf(":");
        // A colon at index 0, or none, leaves the whole part as the name. Example: "Main St:3"
        // gives name "Main St" and attribute 3; "Main:St" fails to parse "St", so the name stays
        // "Main:St" with attribute 0.
        if (index > 0) {
            try {
                int attribute = Integer.parseInt(arr[0].substring(index + 1, arr[0].length()));
                richName.attribute = attribute;
                richName.setName(arr[0].substring(0, index));
            } catch (NumberFormatException e) {
                richName.setName(arr[0]);
            }
        } else {
            richName.setName(arr[0]);
        }

        if (arr.length == 2) {
            String[] transNames = arr[1].split(";");
            if (transNames.length > 0) {
                List<TransName> list = new ArrayList<>();
                for (String name : transNames) {
                    // Example: "7:Haupt,Main;9:Rue" gives (Haupt,7), (Main,7) and (Rue,9). A part
                    // without a colon is skipped, and a non-numeric code throws
                    // NumberFormatException out of parse.
                    String[] transName = name.split(":");
                    String languageCode = transName[0];
                    if (transName.length >= 2) {
                        String[] realName = transName[1].split(",");
                        for (String rName : realName) {
                            TransName name1 = new TransName();
                            name1.setName(rName);
                            name1.setTransLanCode(Integer.valueOf(languageCode));
                            list.add(name1);
                        }
                    }

                }
                richName.setTransNames(list);
            }
        }
        return richName;
    }

    public String toStringValue() {

        StringBuilder sb = new StringBuilder(this.name + ">");

        Map<String, StringBuilder> map = new HashMap<>();

        for (TransName name : transNames) {
            // Translations are grouped by language code; group order follows HashMap iteration, so
            // it is not fixed. transNames must not be null.
            StringBuilder stringBuilder = map.get(String.valueOf(name.getTransLanCode()));
            if (stringBuilder == null) {
                stringBuilder = new StringBuilder();
                map.put(String.valueOf(name.getTransLanCode()), stringBuilder);
            }
            stringBuilder.append(name.getName()).append(",");
        }

        for (Map.Entry<String, StringBuilder> entry : map.entrySet()) {
            sb.append(entry.getKey()).append(":");
            // Each group ends in a comma, which is dropped here.
            sb.append(entry.getValue().length() > 0 ? entry.getValue().substring(0, entry.getValue().length() - 1) : entry.getValue());
            sb.append(";");
        }
        String s = sb.toString();
        // Removes the trailing semicolon, or the ">" when there are no translations, giving e.g.
        // "Main St>7:Haupt,Main" or just "Main St".
        return s.substring(0, s.length() - 1);
    }

    public int getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        return this.name + ":" + this.language;
    }

    public boolean isTag(AddressNameAttribute.Tag tag) {
        return AddressNameAttribute.isTag(this.getAttribute(), tag);
    }
}
