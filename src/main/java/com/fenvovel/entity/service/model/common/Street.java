/*
 * A street name in parts: body and type, plus a ready-made formatted name under the formatted_name
 * key. Nothing here builds formattedName from the other two, so each is set separately.
 */
package com.fenvovel.entity.service.model.common;

import com.google.gson.annotations.SerializedName;

public class Street {
    private String body;

    private String type;

    @SerializedName("formatted_name")
    private String formattedName;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormattedName() {
        return formattedName;
    }

    public void setFormattedName(String formattedName) {
        this.formattedName = formattedName;
    }
}
