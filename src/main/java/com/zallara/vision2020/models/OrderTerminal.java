/*
 * Gson target for a terminal choice: JSON keys id and label fill terminalId and terminalLabel.
 */
package com.zallara.vision2020.models;

import com.google.gson.annotations.SerializedName;

public class OrderTerminal {
    @SerializedName("id")
    public String terminalId;

    @SerializedName("label")
    public String terminalLabel;
}
