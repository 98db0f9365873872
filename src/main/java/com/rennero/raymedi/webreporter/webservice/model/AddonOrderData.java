/*
 * Wraps a list of AddonOrderModelInfo entries with a plain getter and setter.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import java.util.List;

public class AddonOrderData {

    /**
     * Stays null until setData is called; the list reference is stored and returned as is.
     */
    private List<AddonOrderModelInfo> data;

    public List<AddonOrderModelInfo> getData() {
        return data;
    }

    public void setData(List<AddonOrderModelInfo> data) {
        this.data = data;
    }
}
