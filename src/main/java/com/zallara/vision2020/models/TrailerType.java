/*
 * Gson target for a trailer type: JSON keys id and descr fill trailerTypeId and trailerTypeDesc.
 */
package com.zallara.vision2020.models;

import com.google.gson.annotations.SerializedName;

public final class TrailerType {
    @SerializedName("id")
    public String trailerTypeId;

    @SerializedName("descr")
    public String trailerTypeDesc;
}
